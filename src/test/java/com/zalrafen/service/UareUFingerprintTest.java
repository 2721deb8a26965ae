/*
 * Tests the fingerprint messages of the bound service against a U.are.U scanner with vendor 0x05BA
 * and product 0x000D. Each test first sets up the scene through twizzler: a finger image in
 * ServiceClient's input folder, the USB device plugged in, or both, and only then binds the
 * client. It then sends OPEN, GRAB or CLOSE messages and waits for each reply by its message code
 * and result code, with a timeout in milliseconds.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.zalrimex.ServiceConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The U.are.U scanner of the Twizzler (0x05BA:0x000D), through the bound service. */
@RunWith(RobolectricTestRunner.class)
public class UareUFingerprintTest {
    /**
     * The expected bitmap size, and the raw-image length W * H, come from UareUEngineTest, which
     * also draws the finger image that twizzler writes.
     */
    private static final int W = UareUEngineTest.W;
    private static final int H = UareUEngineTest.H;

    private ServiceClient client;

    /**
     * The client is kept in the field so that tearDown closes it even when an assertion fails
     * later in the test.
     */
    private ServiceClient twizzler(boolean plugged, boolean finger) throws IOException {
        File input = ServiceClient.inputDir();
        if (finger) {
            UareUEngineTest.writePng(UareUEngineTest.finger(5, 0, 0, 0, 16), new File(input, "finger.png"));
        }
        if (plugged) {
            ServiceClient.plug(0x05BA, 0x000D);
        }
        client = ServiceClient.bind(R.string.twizzler_product_name);
        return client;
    }

    @After
    public void tearDown() {
        // The client is null when twizzler threw before bind returned.
        if (client != null) {
            client.close();
        }
    }

    private static Bundle grab(boolean raw) {
        Bundle b = new Bundle();
        // FP_FILEPATH is always false here; only FP_RAW_IMAGE varies, and the first test shows
        // that true adds a raw byte array beside the bitmap.
        b.putBoolean(ServiceConstants.FP_FILEPATH, false);
        b.putBoolean(ServiceConstants.FP_RAW_IMAGE, raw);
        return b;
    }

    private static String read(String path) throws IOException {
        // trim drops the line break at the end of a sysfs value, so "1\n" compares equal to "1".
        return new String(Files.readAllBytes(new File(path).toPath())).trim();
    }

    @Test
    public void openThenGrabReturnsTheFingerWithItsQualityAndRawImage() throws IOException {
        twizzler(true, true);
        client.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        assertNotNull(client.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK, 15000));

        client.send(ServiceConstants.GRAB_FINGERPRINT, grab(true));
        // The grab answers twice: first a RESULT_INTERMEDIATE hint asking for the finger, then the
        // RESULT_OK capture.
        Message hint = client.await(ServiceConstants.GRAB_FINGERPRINT, ServiceConstants.RESULT_INTERMEDIATE, 10000);
        assertEquals("Place finger on sensor", hint.getData().getString(ServiceConstants.FP_HINT));
        Message done = client.await(ServiceConstants.GRAB_FINGERPRINT, ServiceConstants.RESULT_OK, 10000);
        assertNotNull(done);
        Bitmap bitmap = done.getData().getParcelable(ServiceConstants.FP_BITMAP);
        assertEquals(W, bitmap.getWidth());
        assertEquals(H, bitmap.getHeight());
        assertTrue(done.getData().getString(ServiceConstants.FP_HINT).startsWith("Captured image quality: "));
        // The raw image holds one byte per pixel, so its length is W * H.
        assertEquals(W * H, done.getData().getByteArray(ServiceConstants.FP_RAW_IMAGE).length);
    }

    @Test
    public void grabWithNoFingerReportsTheQualityAndNoImage() throws IOException {
        twizzler(true, false);
        // No OPEN_FINGERPRINT is sent first, so the failure comes from the capture itself, and its
        // hint carries the NO_FINGER outcome.
        client.send(ServiceConstants.GRAB_FINGERPRINT, grab(false));
        Message failed = client.await(ServiceConstants.GRAB_FINGERPRINT, ServiceConstants.RESULT_FAIL, 15000);
        assertNotNull(failed);
        assertTrue(failed.getData().getString(ServiceConstants.FP_HINT).contains("NO_FINGER"));
        assertNull(failed.getData().getParcelable(ServiceConstants.FP_BITMAP));
    }

    @Test
    public void grabWithNoScannerFailsUnderItsOwnCode() throws IOException {
        twizzler(false, true);
        client.send(ServiceConstants.GRAB_FINGERPRINT, grab(false));
        // The controller looks for the scanner until its 30-second open timeout.
        assertNotNull(client.await(ServiceConstants.GRAB_FINGERPRINT, ServiceConstants.RESULT_FAIL, 40000));
        // The failure arrives under GRAB_FINGERPRINT only, with no separate OPEN_FINGERPRINT
        // reply.
        assertNull(client.await(ServiceConstants.OPEN_FINGERPRINT, 10));
    }

    @Test
    public void closeAnswersWithTheReasonAndSwitchesTheSensorAndLedsOff() throws IOException {
        twizzler(true, true);
        client.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        assertNotNull(client.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK, 15000));
        // The kernel files exist only inside stubs/device-sysfs.
        boolean sysfs = new File("/sys/class/leds/sensor_blue/brightness").exists();
        // The sensor's gpio22 line must read 1 while it is open, but this is checked only where
        // the sysfs files exist.
        if (sysfs) {
            assertEquals("1", read("/sys/class/gpio/gpio22/value"));
        }
        client.send(ServiceConstants.CLOSE_FINGERPRINT, new Bundle());
        Message closed = client.await(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, 10000);
        // arg2 of the close reply carries the reason for closing.
        assertEquals(ServiceConstants.SYSTEM_NORMAL, closed.arg2);

        // Without sysfs the rest of the test is skipped rather than failed, after the close reply
        // has already been checked.
        assumeTrue(sysfs);
        assertEquals("0", read("/sys/class/gpio/gpio22/value"));
        for (String led : new String[]{"sensor_red", "sensor_green", "sensor_blue"}) {
            // The LED name is passed as the assertion message, so a failure names the LED that
            // stayed lit.
            assertEquals(led, "0", read("/sys/class/leds/" + led + "/brightness"));
        }
    }
}
