package com.jallevia.utils;

/**
 * Hex text of byte arrays.
 */
public class Hex {

	/**
	 * Two upper-case digits a byte, no separators; null gives an empty string.
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				// Masked to 0..255, so a negative byte such as (byte) 0xAB prints as AB.
				sb.append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}
}
