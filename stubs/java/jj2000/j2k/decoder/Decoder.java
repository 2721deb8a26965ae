/*
 * Stand-in for the JJ2000 codec's jj2000.j2k.decoder.Decoder (not served by any registry): it hands
 * the decoding to jai-imageio-jpeg2000's J2KImageReader and builds an android Bitmap from the
 * decoded samples.
 */
package jj2000.j2k.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import com.github.jaiimageio.jpeg2000.J2KImageReadParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import jj2000.j2k.util.ParameterList;

/**
 * Decodes a JPEG 2000 codestream or JP2 file into a Bitmap.
 */
public class Decoder {
    private static final String TAG = "Decoder";

    /**
     * Parameters the decoder understands: name, option syntax, description, default (or null).
     */
    private static final String[][] pinfo = {
            {"rate", "<decoding rate in bpp>",
                    "The bit rate to decode at; -1 decodes everything.", "-1"},
            {"res", "<resolution level>",
                    "The resolution level to decode at; absent decodes the full resolution.", null},
    };

    private final ParameterList pl;

    /**
     * The decoder's parameters, as rows of name, option syntax, description and default.
     */
    public static String[][] getAllParameters() {
        return pinfo;
    }

    /**
     * A decoder that will use the given parameters.
     */
    public Decoder(ParameterList pl) {
        this.pl = pl;
    }

    /**
     * Decodes the image; returns null when the data is not a decodable JPEG 2000 image.
     */
    public Bitmap run(byte[] input) {
        ImageReader reader = null;
        try {
            reader = new J2KImageReaderSpi().createReaderInstance();
            reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(input)));
            J2KImageReadParam param = new J2KImageReadParam();
            double rate = Double.parseDouble(pl.getProperty("rate", "-1"));
            if (rate > 0) {
                param.setDecodingRate(rate);
            }
            if (pl.getProperty("res") != null) {
                param.setResolution(Integer.parseInt(pl.getProperty("res")));
            }
            BufferedImage image = reader.read(0, param);
            return toBitmap(image.getRaster());
        } catch (Exception e) {
            Log.d(TAG, "run - " + e);
            return null;
        } finally {
            if (reader != null) {
                reader.dispose();
            }
        }
    }

    /**
     * One gray band or three (or more) colour bands, each scaled to 8 bits.
     */
    private static Bitmap toBitmap(Raster raster) {
        int w = raster.getWidth();
        int h = raster.getHeight();
        int bands = raster.getNumBands();
        int[] shift = new int[bands];
        for (int b = 0; b < bands; b++) {
            shift[b] = raster.getSampleModel().getSampleSize(b) - 8;
        }
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = scale(raster.getSample(x, y, 0), shift[0]);
                int g = bands >= 3 ? scale(raster.getSample(x, y, 1), shift[1]) : r;
                int bl = bands >= 3 ? scale(raster.getSample(x, y, 2), shift[2]) : r;
                argb[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | bl;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static int scale(int sample, int shift) {
        int v = shift >= 0 ? sample >> shift : sample << -shift;
        return Math.max(0, Math.min(255, v));
    }
}
