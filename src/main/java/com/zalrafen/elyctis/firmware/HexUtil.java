package com.zalrafen.elyctis.firmware;

/**
 * Byte helpers for the DFU transfer: hex strings for the logs and the 4-byte words of the DFU
 * header.
 */
public class HexUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the bytes as upper-case hex pairs separated by spaces, e.g. "0A FF 00"; an empty
     * string for null or an empty array.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // At most three chars per byte: two digits and a space.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking after the shift takes the high digit correctly for negative bytes: (byte)
            // 0xA5 gives "A5".
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]).append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Returns the value as a 4-byte little-endian word, the byte order of the other words of the
     * DFU header (e.g. 0x80010000 is sent as 00 00 01 80).
     */
    public static byte[] toDFUBytes(int value) {
        // The casts keep only the low 8 bits, so the sign extension of >> does not reach the
        // output.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
