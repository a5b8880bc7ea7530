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

	/** Decodes Base64 text; whitespace inside the text is ignored. */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
