// Stand-in for the DigitalPersona U.are.U SDK's Quality (com.digitalpersona.uareu): an image
// quality figure on NFIQ's scale, 1 (best) to 5 (worst), from the share of the image that holds
// ridges of good contrast.
package com.digitalpersona.uareu;

public class Quality {

    /** Quality algorithms. */
    public enum QualityAlgorithm {
        QUALITY_NFIQ_NIST,
        QUALITY_NFIQ_AWARE
    }

    private static final int BLOCK = 16;
    private static final double RIDGE_CONTRAST = 20.0;

    Quality() {
    }

    /**
     * Quality of an 8-bit grayscale image (width x height bytes): 1 when ridges of good contrast
     * cover the image, 5 when hardly any block of it holds them.
     */
    public int NfiqRaw(byte[] raw, int width, int height, int resolution, int bpp,
                       QualityAlgorithm algorithm) throws UareUException {
        if (raw == null || width < BLOCK || height < BLOCK || raw.length < width * height || bpp != 8) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "bad image");
        }
        int blocks = 0;
        int ridged = 0;
        for (int by = 0; by + BLOCK <= height; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= width; bx += BLOCK) {
                double sum = 0;
                double sum2 = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        int v = raw[y * width + x] & 0xFF;
                        sum += v;
                        sum2 += v * v;
                    }
                }
                double n = BLOCK * BLOCK;
                double sd = Math.sqrt(Math.max(0, sum2 / n - (sum / n) * (sum / n)));
                blocks++;
                if (sd >= RIDGE_CONTRAST) {
                    ridged++;
                }
            }
        }
        double share = (double) ridged / blocks;
        return Math.max(1, Math.min(5, 5 - (int) Math.floor(share * 5)));
    }
}
