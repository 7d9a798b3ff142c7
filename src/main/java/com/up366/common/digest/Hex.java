/*
 * Converts between bytes and hex text, two characters per byte with the high nibble first. A null
 * input gives null in both directions.
 */
package com.up366.common.digest;

/**
 * 十六进制编码 (小写)
 */
public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The shift sign-extends negative bytes, so the mask is needed: byte 0xff gives 15 for
			// both nibbles and prints as "ff".
			chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
			chars[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * Either case is accepted; an odd length or a non-hex character throws.
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex.length());
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// For example, "A1" gives (10 << 4) | 1 = 161, which is stored as the byte -95.
			bytes[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
		}
		return bytes;
	}

	private static int digit(char c) {
		// Character.digit returns -1 for a character that is not a hex digit, which is turned into
		// an exception here.
		int d = Character.digit(c, 16);
		if (d < 0) {
			throw new IllegalArgumentException("not a hex digit: " + c);
		}
		return d;
	}
}
