/*
 * Turns a positive int into a one-character string, or returns an empty string for zero, negative
 * or failing input.
 */
package com.velbevik.tools;

public final class HexCharConverter {
	public static String hexToChar(int hex) {
		if (hex > 0) {
			try {
				String s = String.format("%X", hex);
				int decimal = Integer.parseInt(s, 16);
				return String.valueOf((char)decimal);
			}
			catch (Exception ignored) {
			}
		}
		return "";
	}
}
