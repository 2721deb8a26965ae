// Stand-in for the UPEK PTAPI (com.upek.android.ptapi) session with a TouchChip area sensor on
// USB. What lies on the sensor is the image file finger.png (any format ImageIO reads) in the
// folder named by the system property stubs.input (default stubs/input); no file, no finger.
package com.upek.android.ptapi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.upek.android.ptapi.struct.PtInfo;
import com.upek.android.ptapi.struct.PtSessionCfgV5;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * An open session with one sensor of 256 x 360 pixels at 508 pixels per inch. Status codes
 * besides PtGlobal's: -1040 no finger before the time-out, -1041 cancelled (thread interrupted),
 * -1042 session closed.
 */
class SensorConnection implements PtConnectionAdvancedI {
    private static final String TAG = SensorConnection.class.getName();

    private static final int WIDTH = 256;
    private static final int HEIGHT = 360;
    private static final int RESOLUTION = 508;
    private static final String FINGER_FILE = "finger.png";
    private static final int POLL_MS = 50;

    static final int TIMEOUT = -1040;
    static final int CANCELLED = -1041;
    static final int CLOSED = -1042;

    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection usb;
    private PtSessionCfgV5 cfg = new PtSessionCfgV5();

    SensorConnection(UsbManager manager, UsbDevice device, UsbDeviceConnection usb) {
        this.manager = manager;
        this.device = device;
        this.usb = usb;
    }

    @Override
    public synchronized PtInfo info() throws PtException {
        check();
        PtInfo info = new PtInfo();
        info.sensorType = 0;
        info.imageWidth = WIDTH;
        info.imageHeight = HEIGHT;
        info.imageResolution = RESOLUTION;
        return info;
    }

    @Override
    public synchronized void close() throws PtException {
        if (usb == null) {
            throw new PtException(CLOSED, "session closed");
        }
        usb.close();
        usb = null;
    }

    @Override
    public synchronized PtSessionCfgV5 getSessionCfgEx(short version) throws PtException {
        check();
        checkVersion(version);
        return cfg.copy();
    }

    @Override
    public synchronized void setSessionCfgEx(short version, PtSessionCfgV5 cfg) throws PtException {
        check();
        checkVersion(version);
        this.cfg = cfg.copy();
    }

    /**
     * In this stub this only checks the session and nothing is formatted, unlike the PTAPI call,
     * which erases the sensor's non-volatile memory.
     */
    @Override
    public synchronized void formatInternalNVM(int flags, byte[] key, byte[] data) throws PtException {
        check();
    }

    /**
     * In this stub this only checks the session and no calibration runs, unlike the PTAPI call,
     * which calibrates the sensor.
     */
    @Override
    public synchronized void calibrate(int type) throws PtException {
        check();
    }

    /**
     * In this stub imageType is ignored and the same 8-bit grey image is returned whatever type is
     * asked for, unlike the PTAPI grab, which delivers the requested image type.
     */
    @Override
    public byte[] grab(byte imageType, int timeoutMs) throws PtException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (this) {
                check();
            }
            byte[] image = sense();
            if (image != null) {
                return image;
            }
            if (timeoutMs >= 0 && System.currentTimeMillis() > end) {
                throw new PtException(TIMEOUT, "no finger on the sensor");
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PtException(CANCELLED, "grab cancelled");
            }
        }
    }

    /**
     * The 8-bit image of what lies on the sensor, centred, with white (255) where nothing
     * touches; null without a finger.
     */
    private static byte[] sense() {
        File file = new File(System.getProperty("stubs.input", "stubs/input"), FINGER_FILE);
        if (!file.isFile()) {
            return null;
        }
        BufferedImage img;
        try {
            img = ImageIO.read(file);
        } catch (IOException e) {
            Log.w(TAG, "sense - " + e.getMessage());
            return null;
        }
        if (img == null) {
            return null;
        }
        byte[] raw = new byte[WIDTH * HEIGHT];
        Arrays.fill(raw, (byte) 255);
        int ox = (img.getWidth() - WIDTH) / 2;
        int oy = (img.getHeight() - HEIGHT) / 2;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int sx = x + ox;
                int sy = y + oy;
                if (sx >= 0 && sy >= 0 && sx < img.getWidth() && sy < img.getHeight()) {
                    int p = img.getRGB(sx, sy);
                    int grey = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                    raw[y * WIDTH + x] = (byte) grey;
                }
            }
        }
        return raw;
    }

    private void check() throws PtException {
        if (usb == null) {
            throw new PtException(CLOSED, "session closed");
        }
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getDeviceName().equals(device.getDeviceName()) && PtGlobal.isSensor(d)) {
                return;
            }
        }
        throw new PtException(PtGlobal.SENSOR_NOT_RESPONDING, "sensor does not answer");
    }

    private static void checkVersion(short version) throws PtException {
        if (version != 5) {
            throw new PtException(PtGlobal.INVALID_PARAMETER, "session configuration version " + version);
        }
    }
}
