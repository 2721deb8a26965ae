/*
 * Captures irises through a service bound under the trident2 product name, with the camera plugged
 * at 0x24C4:0xC001 and PGM eye images in the input directory. The left and right images get
 * different sizes (64×48 and 80×60), so the size checks in assertEyeImage also catch an eye
 * returned on the wrong side. Tests cover capture of both eyes and of one eye, and closing an open
 * fingerprint scanner when only one device may run. They also cover a cancel before the camera
 * appears, and failures with no camera or no eye images. Gate readings are checked only where the
 * GPIO files exist.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;

import com.zalrimex.ServiceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Iris capture on a Trident 2 with the iris camera (USB 0x24C4:0xC001), through the service's
 * Messenger. The camera sees the eye images the test writes to stubs.input (left.pgm, right.pgm).
 */
@RunWith(RobolectricTestRunner.class)
public class IrisTest {
    private static final int CAMERA_VID = 0x24C4;
    private static final int CAMERA_PID = 0xC001;

    /** Writes an 8-bit binary PGM eye image whose grey level at (x, y) is (3x + 5y) mod 256. */
    private static void writeEye(File dir, String name, int w, int h) throws IOException {
        // One byte per pixel in row-major order at index y·w + x; the byte cast keeps the low 8
        // bits, which gives the mod 256.
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = (byte) (3 * x + 5 * y);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // The P5 header holds the magic, then width and height, then maxval 255, each ended by
            // a newline; the raw pixel bytes follow.
            out.write(("P5\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(pixels);
        }
    }

    /** A Trident 2N power gate's direction file; it exists only inside stubs/device-sysfs. */
    private static String gate(int gpio) throws IOException {
        Path path = Paths.get("/sys/class/gpio/gpio" + gpio + "/direction");
        // Returns null when the file is absent; otherwise the trimmed direction, such as "high".
        return Files.exists(path) ? Files.readString(path).trim() : null;
    }

    private static Bundle eye(String which) {
        Bundle b = new Bundle();
        b.putString(ServiceConstants.DATA_TYPE, which);
        return b;
    }

    private static void assertEyeImage(Bundle data, String bitmapKey, String pathKey, int w, int h) {
        Bitmap bitmap = data.getParcelable(bitmapKey);
        assertNotNull(bitmapKey, bitmap);
        assertEquals(w, bitmap.getWidth());
        assertEquals(h, bitmap.getHeight());
        // Uses the same formula as writeEye: at (7, 4) it gives 21 + 20 = 41, whatever the image
        // size, so the check suits both eyes.
        int g = (3 * 7 + 5 * 4) & 0xFF;
        // The bitmap must show that grey level in all three channels.
        assertEquals(Color.rgb(g, g, g), bitmap.getPixel(7, 4));
        assertTrue(pathKey, new File(data.getString(pathKey)).isFile());
        // The stored file must be a PNG even though the input was PGM.
        assertTrue(data.getString(pathKey).endsWith(".png"));
    }

    @Test
    public void capturesBothEyes() throws IOException {
        File input = ServiceClient.inputDir();
        writeEye(input, "left.pgm", 64, 48);
        writeEye(input, "right.pgm", 80, 60);
        ServiceClient.plug(CAMERA_VID, CAMERA_PID);
        ServiceClient c = ServiceClient.bind(R.string.trident2_product_name);
        c.send(ServiceConstants.CAPTURE_IRISES, eye("BOTH_EYES"));

        // Previews may carry only the left eye at first; the loop skips them until one also
        // carries the right bitmap, and each wait gets up to 10 s.
        Message preview;
        do {
            preview = c.await(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_INTERMEDIATE, 10000);
            assertNotNull("no preview", preview);
        } while (!preview.getData().containsKey(ServiceConstants.IRIS_RIGHT_BITMAP));
        assertNotNull(preview.getData().getParcelable(ServiceConstants.IRIS_LEFT_BITMAP));

        Message done = c.await(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_OK, 10000);
        assertNotNull(done);
        assertEyeImage(done.getData(), ServiceConstants.IRIS_LEFT_BITMAP, ServiceConstants.IRIS_LEFT_FILEPATH, 64, 48);
        assertEyeImage(done.getData(), ServiceConstants.IRIS_RIGHT_BITMAP, ServiceConstants.IRIS_RIGHT_FILEPATH, 80, 60);
        c.close();
    }

    @Test
    public void capturesLeftEyeOnly() throws IOException {
        File input = ServiceClient.inputDir();
        writeEye(input, "left.pgm", 64, 48);
        writeEye(input, "right.pgm", 80, 60);
        ServiceClient.plug(CAMERA_VID, CAMERA_PID);
        ServiceClient c = ServiceClient.bind(R.string.trident2_product_name);
        c.send(ServiceConstants.CAPTURE_IRISES, eye("LEFT_EYE"));

        Message done = c.await(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_OK, 12000);
        assertNotNull(done);
        assertEyeImage(done.getData(), ServiceConstants.IRIS_LEFT_BITMAP, ServiceConstants.IRIS_LEFT_FILEPATH, 64, 48);
        // A left-eye capture leaves both right-eye keys out of the reply.
        assertFalse(done.getData().containsKey(ServiceConstants.IRIS_RIGHT_BITMAP));
        assertFalse(done.getData().containsKey(ServiceConstants.IRIS_RIGHT_FILEPATH));
        c.close();
    }

    /**
     * A Trident 2 on this Android is the 2N unit: fingerprint and iris power go through gpio503 and
     * gpio504. With one simultaneous device, the iris opening closes the open fingerprint scanner.
     */
    @Test
    public void oneSimultaneousDeviceClosesFingerprintForIrisOnTrident2nGates() throws IOException {
        File input = ServiceClient.inputDir();
        writeEye(input, "left.pgm", 64, 48);
        writeEye(input, "right.pgm", 80, 60);
        // The IB fingerprint scanner's IDs, plugged alongside the camera.
        ServiceClient.plug(0x113F, 0x1020);
        ServiceClient.plug(CAMERA_VID, CAMERA_PID);
        ServiceClient c = ServiceClient.bind(R.string.trident2_product_name);
        // Set before any open, so the iris capture has to close the fingerprint scanner first.
        c.setPreference("PREF_SIMULTANEOUS_DEVICES", "One");
        c.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        assertNotNull("open", c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK, 10000));
        // Read while the fingerprint scanner is open.
        String fingerprintGate = gate(503);

        c.send(ServiceConstants.CAPTURE_IRISES, eye("BOTH_EYES"));
        // The iris request brings a CLOSE_FINGERPRINT reply with SYSTEM_NORMAL before the iris
        // result.
        Message closed = c.await(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, 5000);
        assertNotNull("fingerprint closed", closed);
        assertEquals(ServiceConstants.SYSTEM_NORMAL, closed.arg2);
        assertNotNull(c.await(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_OK, 12000));
        String irisGate = gate(504);
        c.close();

        // Checked after the close and skipped where the gate files do not exist.
        assumeTrue("GPIO files exist only inside stubs/device-sysfs", fingerprintGate != null);
        assertEquals("high", fingerprintGate);
        assertEquals("high", irisGate);
    }

    /** Cancelled while looking for the camera, the capture does not start when the camera shows up. */
    @Test
    public void cancelWhileLookingForTheCameraStopsTheCapture() throws IOException {
        File input = ServiceClient.inputDir();
        writeEye(input, "left.pgm", 64, 48);
        writeEye(input, "right.pgm", 80, 60);
        ServiceClient c = ServiceClient.bind(R.string.trident2_product_name);
        c.send(ServiceConstants.CAPTURE_IRISES, eye("BOTH_EYES"));
        // The first intermediate reply shows the capture is under way before the cancel is sent.
        assertNotNull(c.await(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_INTERMEDIATE, 5000));
        c.send(ServiceConstants.CANCEL_CAPTURE, null);
        // The camera is plugged only after the cancel.
        ServiceClient.plug(CAMERA_VID, CAMERA_PID);

        // No successful capture may arrive within 6 s of the camera appearing.
        assertNull(c.await(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_OK, 6000));
        c.close();
    }

    /** The camera waits 30 s for the iris camera to show up on the bus, then gives up. */
    @Test
    public void failsWithoutCameraThenCloses() {
        ServiceClient.inputDir();
        ServiceClient c = ServiceClient.bind(R.string.trident2_product_name);
        c.send(ServiceConstants.CAPTURE_IRISES, eye("BOTH_EYES"));
        // Forty seconds cover the 30 s the capture waits for the camera.
        assertNotNull(c.await(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_FAIL, 40000));

        c.send(ServiceConstants.CLOSE_IRIS, null);
        Message closed = c.await(ServiceConstants.CLOSE_IRIS, ServiceConstants.RESULT_OK, 3000);
        assertNotNull(closed);
        assertEquals(ServiceConstants.SYSTEM_NORMAL, closed.arg2);
        c.close();
    }

    /** With nobody in front of the camera the capture gives up once, after its restart. */
    @Test
    public void emptyCameraFailsOnce() {
        ServiceClient.inputDir();
        // No eye images are written in this test.
        ServiceClient.plug(CAMERA_VID, CAMERA_PID);
        ServiceClient c = ServiceClient.bind(R.string.trident2_product_name);
        c.send(ServiceConstants.CAPTURE_IRISES, eye("BOTH_EYES"));

        assertNotNull(c.await(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_FAIL, 12000));
        // A second failure within 500 ms would mean the capture failed more than once.
        assertNull(c.await(ServiceConstants.CAPTURE_IRISES, ServiceConstants.RESULT_FAIL, 500));
        c.close();
    }
}
