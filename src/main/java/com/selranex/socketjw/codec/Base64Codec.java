package com.selranex.socketjw.codec;

import java.util.Base64;

/**
 * The one Base64 codec of the gateway: standard alphabet, padded, no line breaks.
 */
public final class Base64Codec {

	private Base64Codec() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Encodes the first length bytes of data. */
	public static String encodeRange(byte[] data, int length) {
		return Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, length));
	}

	/** Decodes Base64 text; whitespace inside the text is ignored. */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
