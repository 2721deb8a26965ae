// Stand-in for the DigitalPersona U.are.U SDK's Fid (com.digitalpersona.uareu): a captured
// fingerprint image with its views (8-bit grayscale pixels).
package com.digitalpersona.uareu;

public class Fid {

    /** Image record formats. */
    public enum Format {
        ANSI_381_2004,
        ISO_19794_4_2005
    }

    /** One view of the image. */
    public static class Fiv {
        private final byte[] data;
        private final int width;
        private final int height;
        private final int quality;

        Fiv(byte[] data, int width, int height, int quality) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.quality = quality;
        }

        /** Pixels, width x height bytes, row by row. */
        public byte[] getImageData() {
            return data;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** Image quality, 0 (worst) to 100 (best). */
        public int getQuality() {
            return quality;
        }
    }

    private final Format format;
    private final Fiv[] views;

    Fid(Format format, Fiv... views) {
        this.format = format;
        this.views = views;
    }

    public Format getFormat() {
        return format;
    }

    public Fiv[] getViews() {
        return views;
    }
}
