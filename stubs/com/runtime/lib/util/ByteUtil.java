package com.runtime.lib.util;

/**
 * Stand-in for the Android runtime's byte helper: encodes bytes as a lower-case hex string.
 */
public class ByteUtil {

	public static String encode(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			hex.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
		return hex.toString();
	}
}
