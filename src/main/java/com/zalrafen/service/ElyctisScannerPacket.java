package com.zalrafen.service;

/**
 * One frame from the Elyctis MRZ scanner: a command code and a payload whose length the frame
 * header announced. The payload may arrive over several USB reads; addData takes bytes until it
 * is full.
 */
public class ElyctisScannerPacket {
    private final byte code;
    private final byte[] data;
    private int filled = 0;

    /**
     * Starts a frame with the given code that expects payloadLen payload bytes.
     */
    public ElyctisScannerPacket(byte code, int payloadLen) {
        this.code = code;
        // A negative announced length gives an empty payload, so such a frame is complete at once.
        this.data = new byte[Math.max(payloadLen, 0)];
    }

    /**
     * Takes up to n bytes from buf at off, no more than the payload still lacks.
     *
     * @return the number of bytes taken
     */
    public int addData(byte[] buf, int off, int n) {
        // Clamped at zero so a negative n takes nothing. Bytes beyond what the payload lacks stay
        // with the caller, who learns the count from the return value.
        int taken = Math.max(0, Math.min(n, data.length - filled));
        System.arraycopy(buf, off, data, filled, taken);
        filled += taken;
        return taken;
    }

    /**
     * True once the whole payload has arrived.
     */
    public boolean isComplete() {
        return filled == data.length;
    }

    /**
     * The frame's command code, e.g. 'V', 'P' or 'I'.
     */
    public byte getCode() {
        return code;
    }

    /**
     * The payload; an empty array for an empty frame.
     */
    public byte[] getData() {
        return data;
    }
}
