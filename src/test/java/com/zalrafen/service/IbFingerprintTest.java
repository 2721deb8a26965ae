/*
 * Exercises the IB scanner at 0x113F:0x1020 through a service bound under the credencetab_v1
 * product name. It covers opening, synchronous grabs, split two-finger grabs, failures, idle and
 * requested closes, and cancels. Tests that grab write platen images with writeFingers first, and
 * openScanner plugs, binds and opens in one step. Replies are read with await by message code and
 * result, and awaitHint skips intermediate replies until a given hint arrives. Power checks read
 * the GPIO value file only when it exists.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Message;

import com.zalrimex.ServiceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Fingerprint capture with the IB scanner (USB 0x113F:0x1020) on a CredenceTAB V1, through the
 * service's Messenger. The scanner's platen holds the images the test writes to stubs.input:
 * finger.png (flat single finger), two_fingers.png (flat two fingers).
 */
@RunWith(RobolectricTestRunner.class)
public class IbFingerprintTest {
    private static final int IB_VID = 0x113F;
    private static final int IB_PID = 0x1020;
    /* The CredenceTAB's fingerprint power line; it exists only inside stubs/device-sysfs. */
    private static final File GPIO = new File("/sys/class/gpio/gpio119/value");

    /** Writes a white grey-scale PNG with a finger of horizontal ridges at each left edge given. */
    private static void writeFingers(File dir, String name, int w, int h, int... lefts) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels outside every finger band stay 255, which is white.
                int v = 255;
                for (int left : lefts) {
                    // Inside a 60-column band, in rows 10 to h − 11, y % 6 gives three dark rows
                    // (40) then three light rows (200): y = 12 is dark, y = 15 is light.
                    // Overlapping bands give the same value, so the order of lefts does not
                    // matter.
                    if (x >= left && x < left + 60 && y >= 10 && y < h - 10) {
                        v = y % 6 < 3 ? 40 : 200;
                    }
                }
                img.getRaster().setSample(x, y, 0, v);
            }
        }
        ImageIO.write(img, "png", new File(dir, name));
    }

    private static Bundle grab(String type, boolean save) {
        // type goes into DATA_TYPE and may be null for the default grab; save goes into
        // FP_FILEPATH, and with true the reply carries file paths.
        Bundle b = new Bundle();
        b.putString(ServiceConstants.DATA_TYPE, type);
        b.putBoolean(ServiceConstants.FP_FILEPATH, save);
        return b;
    }

    private static ServiceClient openScanner() {
        // Plugs the scanner before binding and opening; the open must succeed within 10 s, and the
        // caller closes the returned client.
        ServiceClient.plug(IB_VID, IB_PID);
        ServiceClient c = ServiceClient.bind(R.string.credencetab_v1_product_name);
        c.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        assertNotNull("open", c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK, 10000));
        return c;
    }

    /** Waits for the intermediate reply with the hint. */
    private static void awaitHint(ServiceClient c, int what, String hint) {
        Message m;
        // Intermediate replies with other hints are consumed and dropped; each wait gets 5 s, and
        // a missing reply fails the test.
        do {
            m = c.await(what, ServiceConstants.RESULT_INTERMEDIATE, 5000);
            assertNotNull("no hint " + hint, m);
        } while (!hint.equals(m.getData().getString(ServiceConstants.FP_HINT)));
    }

    private static String gpio() throws IOException {
        // Returns null when the file is absent, so callers can skip power checks; otherwise
        // returns the trimmed ASCII value.
        return GPIO.exists() ? new String(Files.readAllBytes(GPIO.toPath()), StandardCharsets.US_ASCII).trim() : null;
    }

    @Test
    public void opensAndGrabsSync() throws IOException {
        writeFingers(ServiceClient.inputDir(), "finger.png", 120, 160, 30);
        ServiceClient c = openScanner();
        // Counted before the send, so the loop below checks only replies that follow this grab.
        int sent = c.replies.size();
        c.send(ServiceConstants.GRAB_FINGERPRINT_SYNC, grab(null, true));

        Message m = c.await(ServiceConstants.GRAB_FINGERPRINT_SYNC, ServiceConstants.RESULT_OK, 10000);
        assertNotNull("grab", m);
        Bitmap bitmap = m.getData().getParcelable(ServiceConstants.FP_BITMAP);
        // The bitmap keeps the 120×160 size of the written image.
        assertEquals(120, bitmap.getWidth());
        assertEquals(160, bitmap.getHeight());
        int nfiq = m.getData().getInt(ServiceConstants.NFIQ_SCORE_DATA);
        assertTrue("NFIQ " + nfiq, nfiq >= 1 && nfiq <= 5);
        // With save set to true, the reply carries the paths of an image file and a WSQ file, and
        // both must exist.
        assertTrue(new File(m.getData().getString(ServiceConstants.FP_FILEPATH)).isFile());
        assertTrue(new File(m.getData().getString(ServiceConstants.WSQ_FILEPATH)).isFile());
        // Every reply to the grab comes under the grab's code, none under the open's.
        for (Message r : c.replies.subList(sent, c.replies.size())) {
            assertEquals(ServiceConstants.GRAB_FINGERPRINT_SYNC, r.what);
        }
        c.close();
    }

    @Test
    public void grabsTwoFingersSplit() throws IOException {
        writeFingers(ServiceClient.inputDir(), "two_fingers.png", 200, 120, 20, 120);
        ServiceClient c = openScanner();
        // save is false; the type asks for the two fingers to be split into separate bitmaps.
        c.send(ServiceConstants.GRAB_FINGERPRINT, grab("TWO_FINGERS_SPLIT", false));

        Message m = c.await(ServiceConstants.GRAB_FINGERPRINT, ServiceConstants.RESULT_OK, 10000);
        assertNotNull("grab", m);
        Bitmap finger1 = m.getData().getParcelable(ServiceConstants.FP_BITMAP_FINGER1);
        Bitmap finger2 = m.getData().getParcelable(ServiceConstants.FP_BITMAP_FINGER2);
        // The bands cover columns 20–79 and 120–179; each returned finger bitmap must be narrower
        // than the 200-column image.
        assertTrue(finger1.getWidth() < 200 && finger2.getWidth() < 200);
        assertEquals("TWO_FINGERS_SPLIT", m.getData().getString("TWO_FINGERS_SPLIT"));
        c.close();
    }

    @Test
    public void failsWhenClosedOrAbsent() {
        ServiceClient.inputDir();
        ServiceClient c = ServiceClient.bind(R.string.credencetab_v1_product_name);
        // Sent before any open, so the grab fails with the not-open hint within 2 s.
        c.send(ServiceConstants.GRAB_FINGERPRINT_SYNC, grab(null, false));
        Message m = c.await(ServiceConstants.GRAB_FINGERPRINT_SYNC, ServiceConstants.RESULT_FAIL, 2000);
        assertEquals("device is not open", m.getData().getString(ServiceConstants.FP_HINT));

        // No scanner on the bus: the open gives up after its 30 s time-out.
        c.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        assertNotNull(c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_FAIL, 40000));
        c.close();
    }

    @Test
    public void closesOnRequestAndAfterIdleTimeout() throws IOException {
        writeFingers(ServiceClient.inputDir(), "finger.png", 120, 160, 30);
        ServiceClient.plug(IB_VID, IB_PID);
        ServiceClient c = ServiceClient.bind(R.string.credencetab_v1_product_name);
        // Set before the open so that the 10 s idle timeout applies to this session.
        c.setPreference("PREF_TIMEOUT", "10");
        c.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        assertNotNull("open", c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK, 10000));
        // GPIO values are read at each stage but checked only after the client is closed, so a
        // missing file skips the checks without leaving the client open.
        String gpioOpen = gpio();
        c.send(ServiceConstants.GRAB_FINGERPRINT_SYNC, grab(null, false));
        assertNotNull("grab", c.await(ServiceConstants.GRAB_FINGERPRINT_SYNC, ServiceConstants.RESULT_OK, 10000));

        // Idle for the 10 s of PREF_TIMEOUT: the scanner is powered off and the client told why.
        Message timedOut = c.await(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, 15000);
        assertNotNull("timeout close", timedOut);
        // arg2 TIMED_OUT tells an idle close apart from a requested one, which reports
        // SYSTEM_NORMAL below.
        assertEquals(ServiceConstants.TIMED_OUT, timedOut.arg2);
        String gpioTimedOut = gpio();

        c.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        assertNotNull("reopen", c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK, 10000));
        c.send(ServiceConstants.CLOSE_FINGERPRINT, new Bundle());
        Message closed = c.await(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, 5000);
        assertNotNull("close", closed);
        assertEquals(ServiceConstants.SYSTEM_NORMAL, closed.arg2);
        String gpioClosed = gpio();
        c.close();

        // assumeTrue marks the test as skipped, not failed, when the GPIO file is absent.
        assumeTrue("GPIO files exist only inside stubs/device-sysfs", gpioOpen != null);
        // Expects 1 while open, and 0 after both the timeout close and the requested close.
        assertEquals("1", gpioOpen);
        assertEquals("0", gpioTimedOut);
        assertEquals("0", gpioClosed);
    }

    @Test
    public void closeOrFailureWhileOpeningLeavesTheNextOpenFree() {
        ServiceClient.inputDir();
        UsbDevice scanner = ServiceClient.plug(IB_VID, IB_PID);
        ServiceClient c = ServiceClient.bind(R.string.credencetab_v1_product_name);
        // Closed while the scanner opens: the close is answered and the scanner does not open after it.
        c.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        // Waiting for this hint makes sure the open is under way before the close arrives.
        awaitHint(c, ServiceConstants.OPEN_FINGERPRINT, "Opening device");
        c.send(ServiceConstants.CLOSE_FINGERPRINT, new Bundle());
        assertNotNull("close", c.await(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, 1000));
        // Two seconds without a successful open show that the interrupted open does not complete
        // later.
        assertNull(c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK, 2000));

        // The scanner is unplugged while it opens: that open fails, the next one opens it.
        c.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        awaitHint(c, ServiceConstants.OPEN_FINGERPRINT, "Opening device");
        // The scanner is detached in the middle of the second open.
        ServiceClient.usbHost().detach(scanner);
        assertNotNull("failed open", c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_FAIL, 5000));
        // Plugged in again before the third open, which must succeed.
        ServiceClient.plug(IB_VID, IB_PID);
        c.send(ServiceConstants.OPEN_FINGERPRINT, new Bundle());
        assertNotNull("reopen", c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK, 10000));
        c.close();
    }

    @Test
    public void cancelStopsCapture() {
        // No finger image is written in this test.
        ServiceClient.inputDir();
        ServiceClient c = openScanner();
        c.send(ServiceConstants.GRAB_FINGERPRINT, grab(null, false));
        awaitHint(c, ServiceConstants.GRAB_FINGERPRINT, "Place finger on sensor");

        // The cancel is answered under GRAB_FINGERPRINT with the stop hint, and no successful grab
        // may follow within 500 ms.
        c.send(ServiceConstants.CANCEL_CAPTURE, new Bundle());
        awaitHint(c, ServiceConstants.GRAB_FINGERPRINT, "Capture Stopped");
        assertNull(c.await(ServiceConstants.GRAB_FINGERPRINT, ServiceConstants.RESULT_OK, 500));
        c.close();
    }
}
