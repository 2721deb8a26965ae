// Stand-in for the DigitalPersona U.are.U SDK's Compression (com.digitalpersona.uareu): WSQ
// images are decoded by JNBIS (com.github.mhshams:jnbis). No served package encodes WSQ, so
// CompressRaw writes a plain deflated record ("RAWZ", width, height, resolution, pixels) that
// ExpandRaw reads back.
package com.digitalpersona.uareu;

import org.jnbis.api.model.Bitmap;
import org.jnbis.internal.WsqDecoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compression {

    /** Compression algorithms. */
    public enum CompressionAlgorithm {
        COMPRESSION_WSQ_NIST,
        COMPRESSION_WSQ_AWARE
    }

    /** A decompressed 8-bit grayscale image. */
    public static class RawImage {
        public byte[] data;
        public int width;
        public int height;
        public int res;
        public int bpp;

        RawImage(byte[] data, int width, int height, int res) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.res = res;
            this.bpp = 8;
        }
    }

    private static final int MAGIC = 0x5241575A; // "RAWZ"
    private static final int HEADER = 14;

    private boolean started;

    Compression() {
    }

    public void Start() throws UareUException {
        started = true;
    }

    public void Finish() throws UareUException {
        started = false;
    }

    /**
     * The bitrate and tolerance are ignored here, so compression output never changes with them,
     * unlike the U.are.U SDK, where this call sets the WSQ compression rate; here only the Start
     * check runs.
     */
    public void SetWsqBitrate(int bitrate_x100, int tolerance_aw) throws UareUException {
        check();
    }

    /** Compresses an 8-bit grayscale image of width x height bytes. */
    public byte[] CompressRaw(byte[] raw, int width, int height, int dpi, int bpp,
                              CompressionAlgorithm algorithm) throws UareUException {
        check();
        if (raw == null || width <= 0 || height <= 0 || raw.length < width * height || bpp != 8) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "bad image");
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw, 0, width * height);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(HEADER).putInt(MAGIC).putInt(width).putInt(height)
                .putShort((short) dpi).array(), 0, HEADER);
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(chunk);
            out.write(chunk, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    /** Decompresses a WSQ image, or a record of CompressRaw, into 8-bit grayscale pixels. */
    public RawImage ExpandRaw(byte[] data, CompressionAlgorithm algorithm) throws UareUException {
        check();
        if (data == null || data.length < 2) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "no data");
        }
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xA0) {
            try {
                Bitmap bitmap = new WsqDecoder().decode(data);
                return new RawImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getPpi());
            } catch (RuntimeException e) {
                throw new UareUException(UareUException.FAILURE, "WSQ decode: " + e.getMessage());
            }
        }
        ByteBuffer header = ByteBuffer.wrap(data);
        if (data.length < HEADER || header.getInt() != MAGIC) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "not a WSQ image");
        }
        int width = header.getInt();
        int height = header.getInt();
        int dpi = header.getShort() & 0xFFFF;
        if (width <= 0 || height <= 0 || (long) width * height > 64L * 1024 * 1024) {
            throw new UareUException(UareUException.INVALID_PARAMETER, "bad size");
        }
        byte[] pixels = new byte[width * height];
        Inflater inflater = new Inflater();
        inflater.setInput(data, HEADER, data.length - HEADER);
        try {
            int n = inflater.inflate(pixels);
            if (n != pixels.length) {
                throw new UareUException(UareUException.FAILURE, "truncated image");
            }
        } catch (DataFormatException e) {
            throw new UareUException(UareUException.FAILURE, "corrupt image");
        } finally {
            inflater.end();
        }
        return new RawImage(pixels, width, height, dpi);
    }

    private void check() throws UareUException {
        if (!started) {
            throw new UareUException(UareUException.NOT_OPEN, "Start() not called");
        }
    }
}
