package com.jallevia.utils;

/**
 * Byte conversions.
 */
public class ByteUtils {

	/**
	 * The four bytes of value, most significant first.
	 */
	public static byte[] intTo4Bytes(int value) {
		// Unsigned shifts, then the casts keep the low byte of each: 0x01020304 gives 01 02 03 04,
		// and -1 gives FF FF FF FF.
		return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}
}
