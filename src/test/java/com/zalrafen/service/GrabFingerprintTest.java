/*
 * Captures fingerprints on a service bound under the credence_one_v1 product name, with a sensor
 * plugged at 0x147E:0x2016 and a generated finger image in the input directory. openWithFinger
 * writes the image, plugs the sensor, binds and opens, then returns the open client; each test
 * closes that client itself. One test checks the ISO record header fields against the returned
 * bitmap and raw pixels. The others check that an open fails with nothing plugged, and that a
 * close moves the power controller from FINGERPRINT to ALLOFF.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.zalrimex.ServiceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Fingerprint capture on the CredenceOne's UPEK sensor (0x147E:0x2016), behind the OTG power
 * controller. Run under stubs/device-sysfs, which gives the kernel's OTG state a_host.
 */
@RunWith(RobolectricTestRunner.class)
public class GrabFingerprintTest {

    private static ServiceClient openWithFinger() throws Exception {
        // Draws concentric rings around (150, 200) with grey = 128 + 100·sin(r/3), so values stay
        // between 28 and 228; at the centre r = 0, which gives 128.
        BufferedImage finger = new BufferedImage(300, 400, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 300; x++) {
                int grey = (int) (128 + 100 * Math.sin(Math.hypot(x - 150, y - 200) / 3.0));
                finger.getRaster().setSample(x, y, 0, grey);
            }
        }
        // The image is written before the sensor is plugged and the service bound; the open must
        // succeed within 15 s.
        ImageIO.write(finger, "png", new File(ServiceClient.inputDir(), "finger.png"));
        ServiceClient.plug(0x147E, 0x2016);
        ServiceClient c = ServiceClient.bind(R.string.credence_one_v1_product_name);
        c.send(ServiceConstants.OPEN_FINGERPRINT, null);
        assertNotNull("open", c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_OK, 15000));
        return c;
    }

    @Test
    public void grabReturnsImageIsoRecordAndRawImage() throws Exception {
        ServiceClient c = openWithFinger();
        Bundle request = new Bundle();
        // FP_RAW_IMAGE set to true asks for the raw pixels alongside the bitmap and the ISO
        // record.
        request.putBoolean(ServiceConstants.FP_RAW_IMAGE, true);
        c.send(ServiceConstants.GRAB_FINGERPRINT, request);

        Message hint = c.await(ServiceConstants.GRAB_FINGERPRINT, ServiceConstants.RESULT_INTERMEDIATE, 5000);
        assertEquals("Place finger on sensor", hint.getData().getString(ServiceConstants.FP_HINT));
        Bundle reply = c.await(ServiceConstants.GRAB_FINGERPRINT, ServiceConstants.RESULT_OK, 10000).getData();
        Bitmap bitmap = reply.getParcelable(ServiceConstants.FP_BITMAP);
        byte[] raw = reply.getByteArray(ServiceConstants.FP_RAW_IMAGE);
        byte[] iso = reply.getByteArray(ServiceConstants.FP_ISO);
        // Raw pixels take one byte each, so the array holds width × height bytes.
        assertEquals(bitmap.getWidth() * bitmap.getHeight(), raw.length);

        // ByteBuffer reads in big-endian order by default, and the header fields are read that
        // way.
        ByteBuffer b = ByteBuffer.wrap(iso);
        assertEquals(0x46495200, b.getInt(0));                      // "FIR\0"
        assertEquals(iso.length, b.getInt(10));                     // record length (low 4 of 6 bytes)
        // Everything after the 32-byte general header forms a single finger block.
        assertEquals(iso.length - 32, b.getInt(32));                // finger data block length
        assertEquals(bitmap.getWidth(), b.getShort(41));            // horizontal line length
        assertEquals(bitmap.getHeight(), b.getShort(43));           // vertical line length
        // Pixel data fills the record from byte 46 to its end, so the record is 46 + w·h bytes
        // long; for w·h = 1000 it would be 1046.
        assertArrayEquals(raw, Arrays.copyOfRange(iso, 46, iso.length));
        c.close();
    }

    @Test
    public void openWithoutSensorFails() {
        ServiceClient.inputDir();
        // Nothing is plugged, so the open can only fail.
        ServiceClient c = ServiceClient.bind(R.string.credence_one_v1_product_name);
        c.send(ServiceConstants.OPEN_FINGERPRINT, null);
        // the controller looks for the sensor until the 30 s open timeout
        assertNotNull(c.await(ServiceConstants.OPEN_FINGERPRINT, ServiceConstants.RESULT_FAIL, 45000));
        c.close();
    }

    @Test
    public void closeRepliesAndLeavesFingerprintMode() throws Exception {
        ServiceClient c = openWithFinger();
        // The cast reaches the service object so the test can read its power controller directly.
        CredenceService service = (CredenceService) c.service();
        assertEquals(PowerController.PowerMode.FINGERPRINT, service.getPowerController().getMode());

        c.send(ServiceConstants.CLOSE_FINGERPRINT, null);
        Message m = c.await(ServiceConstants.CLOSE_FINGERPRINT, ServiceConstants.RESULT_OK, 5000);
        assertEquals(ServiceConstants.SYSTEM_NORMAL, m.arg2);
        assertEquals(PowerController.PowerMode.ALLOFF, service.getPowerController().getMode());
        c.close();
    }
}
