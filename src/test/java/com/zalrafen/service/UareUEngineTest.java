/*
 * Drives the fingerprint functions of the bound service through messages, using synthetic
 * grayscale fingers of W by H pixels. Each test binds a fresh service for a device of unknown
 * product and closes it afterwards. Fingers are sent as bitmaps for template extraction, quality
 * rating and comparison, or as a PNG file path for WSQ compression and back; each reply is awaited
 * by its what code and checked through arg1 and its data bundle.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.zalrimex.ServiceConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UareUEngineTest {
    static final int W = 300;
    static final int H = 360;

    private ServiceClient client;

    /**
     * A synthetic finger at 500 dpi: ridges of 9 px period flowing around a core, with minutiae
     * where spiral phase terms end or split ridges; the seed picks the finger, dx/dy/rot where it
     * lies on the sensor, noiseSeed the sensor noise.
     */
    static byte[] finger(long seed, double dx, double dy, double rot, long noiseSeed) {
        // Everything about the finger comes from seed alone, so the same seed always draws the
        // same finger, whatever its placement or noise.
        Random r = new Random(seed);
        int n = 14;
        double[] mx = new double[n], my = new double[n], ms = new double[n];
        for (int i = 0; i < n; i++) {
            // Each point lies in the middle 60% of the image on both axes, for W=300 between x=60
            // and x=240; its sign sets which way the phase winds around it.
            mx[i] = W * (0.2 + 0.6 * r.nextDouble());
            my[i] = H * (0.2 + 0.6 * r.nextDouble());
            ms[i] = r.nextBoolean() ? 1 : -1;
        }
        // a and b, each in [0.5, 1.5), stretch the ridge rings differently along u and v; c shifts
        // the slow wavy term below.
        double a = 0.5 + r.nextDouble(), b = 0.5 + r.nextDouble(), c = r.nextDouble() * Math.PI;
        // The core lies between 40% and 60% of the width and between 30% and 50% of the height,
        // for H=360 between y=108 and y=180.
        double cx = W * (0.4 + 0.2 * r.nextDouble()), cy = H * (0.3 + 0.2 * r.nextDouble());
        // Noise has its own generator, so the same finger can be imaged again with a different
        // sensor noise.
        Random noise = new Random(noiseSeed);
        byte[] img = new byte[W * H];
        double cr = Math.cos(rot), sr = Math.sin(rot);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Each sensor pixel is mapped back into finger coordinates: undo the offset about
                // the image centre, then rotate by rot; with rot=0 and dx=6, pixel x=156 reads
                // finger u=150, so the finger shows 6 px to the right.
                double u0 = x - W / 2.0 - dx, v0 = y - H / 2.0 - dy;
                double u = cr * u0 + sr * v0 + W / 2.0, v = -sr * u0 + cr * v0 + H / 2.0;
                // The finger fills an ellipse with semi-axes 0.42W = 126 px and 0.46H = 165.6 px;
                // outside it the pixel stays the light background 235.
                double ex = (u - W / 2.0) / (W * 0.42), ey = (v - H / 2.0) / (H * 0.46);
                int g = 235;
                if (ex * ex + ey * ey <= 1) {
                    double rad = Math.sqrt((u - cx) * (u - cx) * a + (v - cy) * (v - cy) * b);
                    // Phase rises by 2π every 9 px of stretched distance from the core, giving the
                    // 9 px ridge period, bent slightly by the sine and cosine terms.
                    double phase = 2 * Math.PI * rad / 9.0 + 0.8 * Math.sin(u / 40.0 + c) + 0.6 * Math.cos(v / 55.0);
                    for (int i = 0; i < n; i++) {
                        phase += ms[i] * Math.atan2(v - my[i], u - mx[i]);
                    }
                    // Ridges swing 90 levels around mid-gray 128, with Gaussian noise of deviation
                    // 12; the result is clamped to 0..255 before being stored.
                    g = (int) (128 + 90 * Math.cos(phase) + noise.nextGaussian() * 12);
                }
                img[y * W + x] = (byte) Math.max(0, Math.min(255, g));
            }
        }
        return img;
    }

    static File writePng(byte[] gray, File file) throws IOException {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
        // The W*H bytes are laid out row by row, as finger produces them.
        image.getRaster().setDataElements(0, 0, W, H, gray);
        ImageIO.write(image, "png", file);
        return file;
    }

    static Bitmap bitmap(byte[] gray) {
        return UareUUtils.GetBitmapFromRaw(gray, W, H);
    }

    @Before
    public void setUp() {
        // Binding under the unknown product name gives each test its own fresh service.
        client = ServiceClient.bind(R.string.unknown_product_name);
    }

    @After
    public void tearDown() {
        client.close();
    }

    private byte[] convert(byte[] gray, String format) {
        Bundle b = new Bundle();
        b.putParcelable(ServiceConstants.FP_BITMAP, bitmap(gray));
        b.putString(ServiceConstants.FP_FORMAT, format);
        client.send(ServiceConstants.CONVERT_FMD, b);
        // await returns null after 20 s without a reply, which the non-null check turns into a
        // test failure.
        Message m = client.await(ServiceConstants.CONVERT_FMD, 20000);
        assertNotNull(m);
        assertEquals(ServiceConstants.RESULT_OK, m.arg1);
        // The template comes back under FMD_DATA_1.
        return m.getData().getByteArray(ServiceConstants.FMD_DATA_1);
    }

    private float compare(byte[] fmd1, byte[] fmd2, String format) {
        Bundle b = new Bundle();
        b.putByteArray(ServiceConstants.FMD_DATA_1, fmd1);
        b.putByteArray(ServiceConstants.FMD_DATA_2, fmd2);
        b.putString(ServiceConstants.FP_FORMAT, format);
        client.send(ServiceConstants.COMPARE_FMD, b);
        Message m = client.await(ServiceConstants.COMPARE_FMD, 20000);
        assertEquals(ServiceConstants.RESULT_OK, m.arg1);
        return m.getData().getFloat(ServiceConstants.FP_SCORE);
    }

    @Test
    public void convertFmdMakesTheAskedFormatAndCompareFmdTellsFingersApart() {
        byte[] ansi = convert(finger(1, 0, 0, 0, 11), "ANSI_378_2004");
        assertEquals(TemplateFormat.ANSI_378_2004, TemplateFormat.identify(ansi));

        byte[] first = convert(finger(1, 0, 0, 0, 11), "ISO_19794_2_2005");
        // Same seed, so the same finger, shifted by (6, -5) pixels, turned 0.05 rad and with fresh
        // noise; seed 2 on the next line is a different finger.
        byte[] again = convert(finger(1, 6, -5, 0.05, 12), "ISO_19794_2_2005");
        byte[] other = convert(finger(2, 0, 0, 0, 13), "ISO_19794_2_2005");
        assertEquals(TemplateFormat.ISO_19794_2_2005, TemplateFormat.identify(first));

        // The score is a dissimilarity: the false match rate of the pair times 0x7FFFFFFF.
        float max = 0x7FFFFFFF;
        // max/100000 is about 21475, a false match rate below 1e-5 for the same finger; max/1000
        // is about 2147484, above 1e-3 for different fingers.
        assertTrue(compare(first, again, "ISO_19794_2_2005") < max / 100000);
        assertTrue(compare(first, other, "ISO_19794_2_2005") > max / 1000);
    }

    @Test
    public void convertWsqWritesAFileThatDecompressWsqReadsBack() throws IOException {
        byte[] gray = finger(3, 0, 0, 0, 14);
        // The service is given the path of a PNG file; its reply names the WSQ file it wrote.
        File png = writePng(gray, File.createTempFile("finger", ".png"));
        Bundle b = new Bundle();
        b.putString(ServiceConstants.FP_FILEPATH, png.getPath());
        client.send(ServiceConstants.CONVERT_WSQ, b);
        Message m = client.await(ServiceConstants.CONVERT_WSQ, 20000);
        assertEquals(ServiceConstants.RESULT_OK, m.arg1);
        String wsq = m.getData().getString(ServiceConstants.WSQ_FILEPATH);
        assertTrue(new File(wsq).length() > 0);

        b = new Bundle();
        b.putString(ServiceConstants.WSQ_FILEPATH, wsq);
        client.send(ServiceConstants.DECOMPRESS_WSQ, b);
        m = client.await(ServiceConstants.DECOMPRESS_WSQ, 20000);
        assertEquals(ServiceConstants.RESULT_OK, m.arg1);
        // Decompressing must return exactly the original W*H gray bytes.
        assertArrayEquals(gray, m.getData().getByteArray(ServiceConstants.FP_ARRAY));
        Files.deleteIfExists(png.toPath());
    }

    @Test
    public void convertFmdFailsOnAWsqArrayCutShort() {
        Bundle b = new Bundle();
        // Three bytes are far too few for any image; the failure reply is awaited by RESULT_FAIL
        // in arg1, for up to 5 s.
        b.putByteArray(ServiceConstants.WSQ_ARRAY, new byte[] {(byte) 0xFF, (byte) 0xA0, (byte) 0xFF});
        client.send(ServiceConstants.CONVERT_FMD, b);
        assertNotNull(client.await(ServiceConstants.CONVERT_FMD, ServiceConstants.RESULT_FAIL, 5000));
    }

    @Test
    public void getFingerQualityRatesABitmapAndFailsWithoutAnImage() {
        Bundle b = new Bundle();
        b.putParcelable(ServiceConstants.FP_BITMAP, bitmap(finger(4, 0, 0, 0, 15)));
        client.send(ServiceConstants.GET_FINGER_QUALITY, b);
        Message m = client.await(ServiceConstants.GET_FINGER_QUALITY, 20000);
        assertEquals(ServiceConstants.RESULT_OK, m.arg1);
        int nfiq = m.getData().getInt(ServiceConstants.FINGER_QUALITY);
        // The quality is an NFIQ level, where 1 is best; a clean synthetic finger is expected to
        // rate 1 or 2.
        assertTrue("NFIQ " + nfiq, nfiq >= 1 && nfiq <= 2);

        // A bundle without FP_BITMAP has no image to rate, so the reply must carry RESULT_FAIL.
        client.send(ServiceConstants.GET_FINGER_QUALITY, new Bundle());
        m = client.await(ServiceConstants.GET_FINGER_QUALITY, 20000);
        assertEquals(ServiceConstants.RESULT_FAIL, m.arg1);
    }
}
