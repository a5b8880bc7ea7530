package com.selranex.socketjw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.channel.Channel;

/**
 * Static helpers shared by the gateway: text replacement and splitting, file reading and writing,
 * URI decoding, and pausing or resuming a channel's reads.
 */
public final class ChannelUtil {

	private ChannelUtil() {
	}

	/** Replaces every occurrence of the literal text find (not a pattern). */
	public static String replace(String text, String find, String with) {
		if (text == null || find == null || find.length() == 0) {
			return text;
		}
		return text.replace(find, with);
	}

	/** Splits at each separator; empty parts are kept. */
	public static String[] split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int pos;
		while ((pos = text.indexOf(separator, start)) >= 0) {
			parts.add(text.substring(start, pos));
			start = pos + 1;
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/** Percent-decodes a URI as UTF-8, else as ISO-8859-1; undecodable text is returned as it is. */
	public static String decodeUri(String uri) {
		try {
			return URLDecoder.decode(uri, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			try {
				return URLDecoder.decode(uri, "ISO-8859-1");
			} catch (UnsupportedEncodingException | IllegalArgumentException e2) {
				return uri;
			}
		}
	}

	/** The file's text (UTF-8), or "" when it can't be read. */
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** Writes or appends the text (UTF-8); false when it can't be written. */
	public static boolean writeFile(String path, String text, boolean append) {
		try (FileOutputStream out = new FileOutputStream(path, append)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Pauses or resumes the channel's reads while holding lock. */
	public static void setReadable(Channel channel, boolean readable, Object lock) {
		synchronized (lock) {
			setReadable(channel, readable);
		}
	}

	public static void setReadable(Channel channel, boolean readable) {
		if (channel != null && channel.isOpen() && channel.isReadable() != readable) {
			channel.setReadable(readable);
		}
	}
}
