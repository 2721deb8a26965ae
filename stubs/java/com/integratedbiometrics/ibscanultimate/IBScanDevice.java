// Stand-in for the Integrated Biometrics IBScanUltimate SDK's IBScanDevice
// (com.integratedbiometrics.ibscanultimate): an open scanner. What lies on its platen is an 8-bit
// image in the folder named by the system property stubs.input (default stubs/input), one file a
// capture type: finger.png (flat single finger), two_fingers.png (flat two fingers) and
// rolled_finger.png (the whole rolled impression); no file is an empty platen. Fingers are the runs
// of columns that hold dark (ridge) pixels. A capture polls the platen, tells the platen state and the
// finger count, sends previews (a rolled capture uncovers the impression from left to right) and
// ends with the image and one segment a finger. calculateNfiqScore gives a plain quality figure on
// NFIQ's scale; no served package encodes WSQ, so wsqEncodeToFile writes the plain deflated record
// of the U.are.U stand-in's Compression ("RAWZ", width, height, resolution, pixels) in its stead.
package com.integratedbiometrics.ibscanultimate;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

public class IBScanDevice {
    private static final String TAG = IBScanDevice.class.getName();

    /* The platen is looked at every POLL_MS; a flat capture takes PREVIEWS previews. */
    private static final long POLL_MS = 100;
    private static final int PREVIEWS = 2;
    /* A pixel darker than INK is a ridge; a column with enough ridge pixels belongs to a finger. */
    private static final int INK = 160;
    private static final int BLOCK = 16;
    private static final double RIDGE_CONTRAST = 20.0;
    private static final int BLANK = 230;
    private static final int WSQ_MAGIC = 0x5241575A; // "RAWZ", as the U.are.U stand-in reads it

    /** Capture types. */
    public enum ImageType {
        TYPE_NONE,
        FLAT_SINGLE_FINGER,
        ROLL_SINGLE_FINGER,
        FLAT_TWO_FINGERS
    }

    /** Capture resolutions. */
    public enum ImageResolution {
        RESOLUTION_500
    }

    /** Whether anything lies on the platen. */
    public enum PlatenState {
        CLEARD,
        HAS_FINGERS
    }

    /** The fingers on the platen against the number the capture wants. */
    public enum FingerCountState {
        FINGER_COUNT_OK,
        TOO_MANY_FINGERS,
        TOO_FEW_FINGERS,
        NON_FINGER
    }

    /** Quality of each finger on the platen. */
    public enum FingerQualityState {
        GOOD,
        FAIR,
        POOR
    }

    /** Where the roll of a rolled capture is. */
    public enum RollingState {
        ROLLING,
        DONE
    }

    /** Rolling state and the column the roll has reached. */
    public static class RollingData {
        public final RollingState rollingState;
        public final int rollingLineX;

        RollingData(RollingState rollingState, int rollingLineX) {
            this.rollingState = rollingState;
            this.rollingLineX = rollingLineX;
        }
    }

    /** The corners of a finger's segment in the image, clockwise from top left. */
    public static class SegmentPosition {
        public final int x1, y1, x2, y2, x3, y3, x4, y4;

        SegmentPosition(int left, int top, int right, int bottom) {
            x1 = left;
            y1 = top;
            x2 = right;
            y2 = top;
            x3 = right;
            y3 = bottom;
            x4 = left;
            y4 = bottom;
        }
    }

    /** An 8-bit grey image, row by row with pitch bytes a row. */
    public static class ImageData {
        public final byte[] buffer;
        public final int width;
        public final int height;
        public final int pitch;
        public final int bitsPerPixel;

        ImageData(byte[] buffer, int width, int height) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
            this.pitch = width;
            this.bitsPerPixel = 8;
        }

        /** The image at its own size. */
        public Bitmap toBitmap() {
            return toBitmapScaled(width, height);
        }

        /** The image scaled to width x height. */
        public Bitmap toBitmapScaled(int dstWidth, int dstHeight) {
            return toBitmapScaled(dstWidth, dstHeight, null, -1);
        }

        /** The image scaled to width x height, with the rolling line drawn while it rolls. */
        public Bitmap toBitmapScaled(int dstWidth, int dstHeight, RollingState rollingState, int rollingLineX) {
            if (dstWidth <= 0 || dstHeight <= 0 || width <= 0 || height <= 0) {
                return null;
            }
            int lineX = rollingState == RollingState.ROLLING && rollingLineX >= 0 ? rollingLineX * dstWidth / width : -1;
            int[] colors = new int[dstWidth * dstHeight];
            for (int y = 0; y < dstHeight; y++) {
                int sy = y * height / dstHeight;
                for (int x = 0; x < dstWidth; x++) {
                    int v = buffer[sy * pitch + x * width / dstWidth] & 0xFF;
                    colors[y * dstWidth + x] = x == lineX ? 0xFF00FF00 : 0xFF000000 | v << 16 | v << 8 | v;
                }
            }
            return Bitmap.createBitmap(colors, dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        }

        ImageData crop(int left, int top, int right, int bottom) {
            int w = right - left + 1;
            int h = bottom - top + 1;
            byte[] out = new byte[w * h];
            for (int y = 0; y < h; y++) {
                System.arraycopy(buffer, (top + y) * pitch + left, out, y * w, w);
            }
            return new ImageData(out, w, h);
        }
    }

    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private volatile IBScanDeviceListener listener;
    private volatile Thread capture;
    private volatile RollingData rollingData = new RollingData(RollingState.DONE, -1);

    IBScanDevice(UsbDevice usbDevice, UsbDeviceConnection connection) {
        this.usbDevice = usbDevice;
        this.connection = connection;
    }

    public void setScanDeviceListener(IBScanDeviceListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isOpened() {
        return connection != null;
    }

    public boolean isCaptureActive() throws IBScanException {
        checkOpen();
        return capture != null;
    }

    /** Starts a capture; its events come to the listener from another thread. */
    public synchronized void beginCaptureImage(ImageType imageType, ImageResolution resolution, int captureOptions)
            throws IBScanException {
        Log.d(TAG, "beginCaptureImage - " + imageType);
        checkOpen();
        if (capture != null) {
            throw new IBScanException(IBScanException.Type.CAPTURE_STILL_RUNNING);
        }
        if (imageType == null || imageType == ImageType.TYPE_NONE) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
        Thread thread = new Thread(() -> runCapture(imageType), "IBScanDevice-capture");
        thread.setDaemon(true);
        capture = thread;
        thread.start();
    }

    /** Stops the capture without a result. */
    public synchronized void cancelCaptureImage() throws IBScanException {
        Log.d(TAG, "cancelCaptureImage");
        checkOpen();
        Thread thread = capture;
        if (thread == null) {
            throw new IBScanException(IBScanException.Type.CAPTURE_NOT_RUNNING);
        }
        capture = null;
        thread.interrupt();
    }

    /** Where the roll of the running rolled capture is. */
    public RollingData getRollingInfo() throws IBScanException {
        checkOpen();
        return rollingData;
    }

    /** Stops any capture and closes the device. */
    public synchronized void close() throws IBScanException {
        Log.d(TAG, "close");
        Thread thread = capture;
        capture = null;
        if (thread != null) {
            thread.interrupt();
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Quality on NFIQ's scale, 1 (best) to 5 (worst): the share of the image's non-blank blocks
     * that hold ridges of good contrast.
     */
    public int calculateNfiqScore(ImageData image) throws IBScanException {
        if (image == null || image.bitsPerPixel != 8 || image.buffer == null) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
        int finger = 0;
        int ridged = 0;
        for (int by = 0; by + BLOCK <= image.height; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= image.width; bx += BLOCK) {
                double sum = 0;
                double sum2 = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        int v = image.buffer[y * image.pitch + x] & 0xFF;
                        sum += v;
                        sum2 += v * v;
                    }
                }
                double n = BLOCK * BLOCK;
                double mean = sum / n;
                if (mean < BLANK) {
                    finger++;
                    if (Math.sqrt(Math.max(0, sum2 / n - mean * mean)) >= RIDGE_CONTRAST) {
                        ridged++;
                    }
                }
            }
        }
        if (finger == 0) {
            return 5;
        }
        return Math.max(1, Math.min(5, 5 - (int) Math.floor(5.0 * ridged / finger)));
    }

    /**
     * Writes the 8-bit image to the file as the plain deflated record described at the top of this
     * file (no served package encodes WSQ). Returns 0.
     */
    public int wsqEncodeToFile(String fileName, byte[] image, int width, int height, int pitch, int bitsPerPixel,
                               int pixelPerInch, double bitRate, String commentText) throws IBScanException {
        if (fileName == null || image == null || width <= 0 || height <= 0 || bitsPerPixel != 8
                || Math.abs(pitch) < width || image.length < (height - 1) * Math.abs(pitch) + width) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
        // bitRate and commentText are ignored here, while the SDK's WSQ encoder uses them for the
        // compression rate and the file's comment.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(14).putInt(WSQ_MAGIC).putInt(width).putInt(height)
                .putShort((short) pixelPerInch).array(), 0, 14);
        return writeRecord(fileName, out, image, width, height, pitch);
    }

    private int writeRecord(String fileName, ByteArrayOutputStream header, byte[] image, int width, int height,
                            int pitch) throws IBScanException {
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            int row = pitch > 0 ? y : height - 1 - y;
            System.arraycopy(image, row * Math.abs(pitch), pixels, y * width, width);
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(pixels);
        deflater.finish();
        drain(deflater, header);
        deflater.end();
        try (FileOutputStream file = new FileOutputStream(fileName)) {
            header.writeTo(file);
        } catch (IOException e) {
            Log.w(TAG, "wsqEncodeToFile - " + e.getMessage());
            throw new IBScanException(IBScanException.Type.FILE_IO);
        }
        return 0;
    }

    private static void drain(Deflater deflater, ByteArrayOutputStream out) {
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(chunk);
            out.write(chunk, 0, n);
        }
    }

    private void checkOpen() throws IBScanException {
        if (!isOpened()) {
            throw new IBScanException(IBScanException.Type.DEVICE_NOT_OPENED);
        }
    }

    /* The capture thread: polls the platen until the wanted fingers lie on it, or it is stopped. */
    private void runCapture(ImageType imageType) {
        Thread self = Thread.currentThread();
        int wanted = imageType == ImageType.FLAT_TWO_FINGERS ? 2 : 1;
        PlatenState platen = null;
        FingerCountState count = null;
        try {
            Thread.sleep(POLL_MS);
            tell(l -> l.deviceAcquisitionBegun(this, imageType));
            while (capture == self) {
                ImageData image = sense(imageType);
                List<int[]> fingers = image == null ? new ArrayList<>() : findFingers(image);
                PlatenState p = fingers.isEmpty() ? PlatenState.CLEARD : PlatenState.HAS_FINGERS;
                if (p != platen) {
                    platen = p;
                    tell(l -> l.devicePlatenStateChanged(this, p));
                }
                FingerCountState c = fingers.isEmpty() ? FingerCountState.NON_FINGER
                        : fingers.size() < wanted ? FingerCountState.TOO_FEW_FINGERS
                        : fingers.size() > wanted ? FingerCountState.TOO_MANY_FINGERS
                        : FingerCountState.FINGER_COUNT_OK;
                if (c != count) {
                    count = c;
                    tell(l -> l.deviceFingerCountChanged(this, c));
                }
                if (c == FingerCountState.FINGER_COUNT_OK) {
                    acquire(self, imageType, image, fingers);
                    return;
                }
                Thread.sleep(POLL_MS);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "runCapture - stopped");
        } catch (RuntimeException e) {
            Log.e(TAG, "runCapture - " + e, e);
        } finally {
            synchronized (this) {
                if (capture == self) {
                    capture = null;
                }
            }
        }
    }

    /* Previews, then the result, unless the capture is stopped on the way. */
    private void acquire(Thread self, ImageType imageType, ImageData image, List<int[]> fingers)
            throws InterruptedException {
        FingerQualityState[] qualities = new FingerQualityState[fingers.size()];
        ImageData[] segments = new ImageData[fingers.size()];
        SegmentPosition[] positions = new SegmentPosition[fingers.size()];
        for (int i = 0; i < fingers.size(); i++) {
            int[] f = fingers.get(i);
            segments[i] = image.crop(f[0], f[1], f[2], f[3]);
            positions[i] = new SegmentPosition(f[0], f[1], f[2], f[3]);
            int nfiq = nfiq(segments[i]);
            qualities[i] = nfiq <= 2 ? FingerQualityState.GOOD : nfiq == 3 ? FingerQualityState.FAIR
                    : FingerQualityState.POOR;
        }
        tell(l -> l.deviceFingerQualityChanged(this, qualities));
        if (imageType == ImageType.ROLL_SINGLE_FINGER) {
            int left = fingers.get(0)[0];
            int right = fingers.get(0)[2];
            for (int step = 1; step <= PREVIEWS * 2; step++) {
                int lineX = left + (right - left) * step / (PREVIEWS * 2);
                rollingData = new RollingData(RollingState.ROLLING, lineX);
                ImageData partial = uncover(image, lineX);
                preview(self, partial);
            }
            rollingData = new RollingData(RollingState.DONE, right);
        } else {
            for (int i = 0; i < PREVIEWS; i++) {
                preview(self, image);
            }
        }
        synchronized (this) {
            if (capture != self) {
                return;
            }
            capture = null;
        }
        tell(l -> l.deviceAcquisitionCompleted(this, imageType));
        tell(l -> l.deviceImageResultAvailable(this, image, imageType, segments));
        tell(l -> l.deviceImageResultExtendedAvailable(this, null, image, imageType, fingers.size(), segments,
                positions));
    }

    private void preview(Thread self, ImageData image) throws InterruptedException {
        if (capture != self) {
            throw new InterruptedException();
        }
        tell(l -> l.deviceImagePreviewAvailable(this, image));
        Thread.sleep(POLL_MS);
    }

    private int nfiq(ImageData image) {
        try {
            return calculateNfiqScore(image);
        } catch (IBScanException e) {
            return 5;
        }
    }

    /* The image with the columns right of lineX still blank. */
    private static ImageData uncover(ImageData image, int lineX) {
        byte[] out = image.buffer.clone();
        for (int y = 0; y < image.height; y++) {
            for (int x = lineX + 1; x < image.width; x++) {
                out[y * image.pitch + x] = (byte) 0xFF;
            }
        }
        return new ImageData(out, image.width, image.height);
    }

    /* The platen image for the capture type, or null for an empty platen. */
    private static ImageData sense(ImageType imageType) {
        String name = imageType == ImageType.FLAT_TWO_FINGERS ? "two_fingers.png"
                : imageType == ImageType.ROLL_SINGLE_FINGER ? "rolled_finger.png" : "finger.png";
        File file = new File(System.getProperty("stubs.input", "stubs/input"), name);
        if (!file.isFile()) {
            return null;
        }
        try {
            BufferedImage img = ImageIO.read(file);
            if (img == null) {
                Log.w(TAG, "sense - not an image: " + file);
                return null;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            byte[] grey = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgb = img.getRGB(x, y);
                    grey[y * w + x] = (byte) ((((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587
                            + (rgb & 0xFF) * 114) / 1000);
                }
            }
            return new ImageData(grey, w, h);
        } catch (IOException e) {
            Log.w(TAG, "sense - " + e.getMessage());
            return null;
        }
    }

    /*
     * Fingers as {left, top, right, bottom}, left to right: runs of columns that hold ridge pixels,
     * joined across small gaps, leaving out slivers.
     */
    private static List<int[]> findFingers(ImageData image) {
        int w = image.width;
        int h = image.height;
        int minInk = Math.max(2, h / 50);
        int gap = Math.max(4, w / 25);
        boolean[] inked = new boolean[w];
        for (int x = 0; x < w; x++) {
            int n = 0;
            for (int y = 0; y < h; y++) {
                if ((image.buffer[y * image.pitch + x] & 0xFF) < INK) {
                    n++;
                }
            }
            inked[x] = n >= minInk;
        }
        List<int[]> fingers = new ArrayList<>();
        int x = 0;
        while (x < w) {
            if (!inked[x]) {
                x++;
                continue;
            }
            int left = x;
            int right = x;
            while (x < w && x - right <= gap) {
                if (inked[x]) {
                    right = x;
                }
                x++;
            }
            if (right - left + 1 >= gap) {
                int top = h;
                int bottom = -1;
                for (int y = 0; y < h; y++) {
                    for (int c = left; c <= right; c++) {
                        if ((image.buffer[y * image.pitch + c] & 0xFF) < INK) {
                            top = Math.min(top, y);
                            bottom = y;
                            break;
                        }
                    }
                }
                fingers.add(new int[]{left, top, right, bottom});
            }
        }
        return fingers;
    }

    private interface Event {
        void to(IBScanDeviceListener listener);
    }

    /* Tells the listener; a fault in it is logged, not let loose on this thread. */
    private void tell(Event event) {
        IBScanDeviceListener l = listener;
        if (l == null) {
            return;
        }
        try {
            event.to(l);
        } catch (RuntimeException e) {
            Log.e(TAG, "listener - " + e, e);
        }
    }
}
