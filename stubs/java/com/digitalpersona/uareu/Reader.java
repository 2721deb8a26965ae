// Stand-in for the DigitalPersona U.are.U SDK's Reader (com.digitalpersona.uareu): a U.are.U
// scanner on USB. What lies on its sensor is the image file "finger.png" (any format ImageIO
// reads, turned to 8-bit gray) in the folder named by the system property stubs.input (default
// stubs/input); no file is an empty sensor.
package com.digitalpersona.uareu;

import android.content.Context;

import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbDeviceInfo;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Reader {

    /** The file that holds what is on the sensor. */
    public static final String INPUT_FILE = "finger.png";

    /** Access priorities. */
    public enum Priority {
        COOPERATIVE,
        EXCLUSIVE
    }

    /** Image processing modes. */
    public enum ImageProcessing {
        IMG_PROC_DEFAULT,
        IMG_PROC_PIV
    }

    /** Reader states. */
    public enum ReaderStatus {
        READY,
        BUSY,
        NEED_CALIBRATION,
        FAILURE
    }

    /** Outcomes of a capture. */
    public enum CaptureQuality {
        GOOD,
        TIMED_OUT,
        CANCELED,
        NO_FINGER,
        FAKE_FINGER,
        FINGER_TOO_LEFT,
        FINGER_TOO_RIGHT,
        FINGER_TOO_HIGH,
        FINGER_TOO_LOW,
        FINGER_OFF_CENTER,
        SCAN_SKEWED,
        SCAN_TOO_SHORT,
        SCAN_TOO_LONG,
        SCAN_TOO_SLOW,
        SCAN_TOO_FAST,
        SCAN_WRONG_DIRECTION,
        READER_DIRTY
    }

    /** What identifies the reader. */
    public static class Description {
        public String name;
        public String serial_number;
        public int vendor_id;
        public int product_id;
    }

    /** The reader's state. */
    public static class Status {
        public ReaderStatus status;
    }

    /** The outcome of a capture: the image (null when none), its quality and score (0-100). */
    public static class CaptureResult {
        public CaptureQuality quality;
        public int score;
        public Fid image;

        @Override
        public String toString() {
            return " quality " + quality + ", score " + score;
        }
    }

    /** Receives the result of CaptureAsync. */
    public interface CaptureCallback {
        void CaptureResultEvent(CaptureResult result);
    }

    private final Context context;
    private final Description description = new Description();
    private volatile boolean open;
    private volatile Thread captureThread;

    Reader(Context context, DPFPDDUsbDeviceInfo info) {
        this.context = context;
        description.name = info.DeviceName;
        description.serial_number = String.format("%04X%04X-%d", info.DeviceVID, info.DevicePID, info.DeviceID);
        description.vendor_id = info.DeviceVID;
        description.product_id = info.DevicePID;
    }

    public Description GetDescription() {
        return description;
    }

    /** Opens the reader; it must still be plugged in, with the host's permission. */
    public void Open(Priority priority) throws UareUException {
        try {
            if (!DPFPDDUsbHost.DPFPDDUsbCheckAndRequestPermissions(context, null, description.name)) {
                throw new UareUException(UareUException.INVALID_DEVICE, "no permission for " + description.name);
            }
        } catch (DPFPDDUsbException e) {
            throw new UareUException(UareUException.INVALID_DEVICE, "reader " + description.name + " is gone");
        }
        open = true;
    }

    public void Close() throws UareUException {
        checkOpen();
        CancelCapture();
        open = false;
    }

    /** READY while open and plugged in, BUSY while capturing, else FAILURE. */
    public Status GetStatus() throws UareUException {
        Status s = new Status();
        if (!open || !plugged()) {
            s.status = ReaderStatus.FAILURE;
        } else if (captureThread != null) {
            s.status = ReaderStatus.BUSY;
        } else {
            s.status = ReaderStatus.READY;
        }
        return s;
    }

    /** Captures what is on the sensor now. */
    public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout)
            throws UareUException {
        // This stub ignores the timeout, resolution and processing mode and reads the sensor once,
        // at once. The U.are.U SDK's Capture waits up to the timeout for a finger.
        checkOpen();
        return scan(format);
    }

    /** Captures on a thread of its own and hands the result to the callback. */
    public void CaptureAsync(final Fid.Format format, ImageProcessing processing, int resolution, int timeout,
                             final CaptureCallback callback) throws UareUException {
        checkOpen();
        if (captureThread != null) {
            throw new UareUException(UareUException.FAILURE, "capture in progress");
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CaptureResult result;
                try {
                    result = scan(format);
                } catch (Throwable e) {
                    result = new CaptureResult();
                    result.quality = CaptureQuality.READER_DIRTY;
                }
                boolean canceled = captureThread != Thread.currentThread();
                captureThread = null;
                if (canceled) {
                    result = new CaptureResult();
                    result.quality = CaptureQuality.CANCELED;
                }
                try {
                    callback.CaptureResultEvent(result);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, "UareU capture");
        captureThread = t;
        t.start();
    }

    /** Takes one frame of the stream. */
    public CaptureResult GetStreamImage(Fid.Format format, ImageProcessing processing, int resolution)
            throws UareUException {
        checkOpen();
        return scan(format);
    }

    public void StopStreaming() throws UareUException {
        checkOpen();
    }

    public void CancelCapture() throws UareUException {
        checkOpen();
        captureThread = null;
    }

    private void checkOpen() throws UareUException {
        if (!open) {
            throw new UareUException(UareUException.NOT_OPEN, "reader not open");
        }
    }

    private boolean plugged() {
        return DPFPDDUsbHost.DPFPDDUsbGetDeviceCount(context) > 0;
    }

    private CaptureResult scan(Fid.Format format) throws UareUException {
        if (!plugged()) {
            throw new UareUException(UareUException.INVALID_DEVICE, "reader unplugged");
        }
        CaptureResult result = new CaptureResult();
        File file = new File(System.getProperty("stubs.input", "stubs/input"), INPUT_FILE);
        BufferedImage img = null;
        if (file.isFile()) {
            try {
                img = ImageIO.read(file);
            } catch (IOException e) {
                img = null;
            }
        }
        if (img == null) {
            result.quality = CaptureQuality.NO_FINGER;
            return result;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] gray = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y);
                gray[y * w + x] = (byte) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
            }
        }
        int nfiq = 5;
        try {
            nfiq = new Quality().NfiqRaw(gray, w, h, 500, 8, Quality.QualityAlgorithm.QUALITY_NFIQ_NIST);
        } catch (UareUException e) {
            // too small to judge: no finger
        }
        result.score = (6 - nfiq) * 20;
        if (nfiq == 5) {
            // nothing with ridges on the sensor
            result.quality = CaptureQuality.NO_FINGER;
            return result;
        }
        result.quality = CaptureQuality.GOOD;
        result.image = new Fid(format, new Fid.Fiv(gray, w, h, result.score));
        return result;
    }
}
