package com.selranex.socketjw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Static helpers shared by the gateway: text replacement and splitting, file reading and writing,
 * URI decoding, and pausing or resuming a channel's reads.
 */
public final class ChannelUtil {

	private ChannelUtil() {
	}

	/**
	 * The name made safe as a file or folder name: letters, digits and "-_.@" stay, every other
	 * character becomes "_", and a name of dots only becomes underscores.
	 */
	public static String toSafeName(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		boolean dotsOnly = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == '@') {
				sb.append(c);
			} else {
				sb.append('_');
			}
			dotsOnly &= c == '.';
		}
		return dotsOnly ? sb.toString().replace('.', '_') : sb.toString();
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

	/** The file's bytes as characters one to one (ISO-8859-1), or "" when it can't be read. */
	public static String readFileRaw(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Takes the X-Forwarded-* header lines a client sent out of the request head in message, so the
	 * inner web server sees no client-made forwarding data. The body, and a head that has no such
	 * line, stay as they are.
	 */
	public static ChannelBuffer stripHeader(ChannelBuffer message, ChannelHandlerContext ctx) {
		String text = message.toString(message.readerIndex(), message.readableBytes(), StandardCharsets.ISO_8859_1);
		int headEnd = text.indexOf("\r\n\r\n");
		String head = headEnd >= 0 ? text.substring(0, headEnd) : text;
		StringBuilder out = new StringBuilder(text.length());
		boolean stripped = false;
		int start = 0;
		while (start <= head.length()) {
			int end = head.indexOf("\r\n", start);
			if (end < 0) {
				end = head.length();
			}
			String line = head.substring(start, end);
			if (start > 0 && line.regionMatches(true, 0, "X-Forwarded-", 0, 12)) {
				stripped = true;
			} else {
				out.append(line);
				if (end < head.length()) {
					out.append("\r\n");
				}
			}
			start = end + 2;
		}
		if (!stripped) {
			return message;
		}
		String result = out.toString();
		if (result.endsWith("\r\n")) {
			result = result.substring(0, result.length() - 2);
		}
		result += text.substring(head.length());
		return ChannelBuffers.wrappedBuffer(result.getBytes(StandardCharsets.ISO_8859_1));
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

	/** Writes the bytes as the whole file; false when it can't be written. */
	public static boolean writeFile(String path, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The bytes of a resource in the program's jar (e.g. "/ppd/MSGENBW.PPD"), or null when it is missing. */
	public static byte[] readResourceBytes(String name) {
		try (java.io.InputStream in = ChannelUtil.class.getResourceAsStream(name)) {
			if (in == null) {
				return null;
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] block = new byte[8192];
			int n;
			while ((n = in.read(block)) != -1) {
				out.write(block, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The body of an http(s) URL (certificate and host name checked as HttpsURLConnection does, 3 s timeouts), or null on failure. */
	public static java.io.ByteArrayOutputStream readUrl(String url) {
		try {
			java.net.URLConnection c = new java.net.URL(url).openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			try (java.io.InputStream in = c.getInputStream()) {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] block = new byte[8192];
				int n;
				while ((n = in.read(block)) != -1) {
					out.write(block, 0, n);
				}
				return out;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A dumped request for host: its Host header names host. target[0] gets the balanced target
	 * {host, int[]{port}} of host (NSIOServer.balancedTargets), or stays null when there is none.
	 */
	public static String rewriteRequest(String request, String host, Object[] target) {
		target[0] = NSIOServer.balancedTargets.get(host);
		StringBuilder out = new StringBuilder();
		for (String line : request.split("\r\n", -1)) {
			if (out.length() > 0) {
				out.append("\r\n");
			}
			out.append(line.regionMatches(true, 0, "Host:", 0, 5) ? "Host: " + host : line);
		}
		return out.toString();
	}

	/**
	 * The Windows logon of a web login, from getAppDir()/../../UserDesktop/files/webcredentials.ini
	 * ([login] WebPassword, WinUser, WinPassword, WinDomain): {WinUser, WinPassword, WebPassword,
	 * WinDomain} when password is the WebPassword (and user, if given, the WinUser), else null.
	 */
	public static String[] lookupUser(String user, String password) {
		String sep = File.separator;
		String ini = readFile(NSIOServer.getAppDir() + ".." + sep + ".." + sep + "UserDesktop" + sep + "files" + sep + "webcredentials.ini");
		String section = "";
		java.util.Map<String, String> values = new java.util.HashMap<String, String>();
		for (String line : ini.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1).trim();
			} else if (section.equalsIgnoreCase("login") && line.indexOf('=') > 0) {
				values.put(line.substring(0, line.indexOf('=')).trim().toLowerCase(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		String webPassword = values.containsKey("webpassword") ? values.get("webpassword") : "";
		String winUser = values.containsKey("winuser") ? values.get("winuser") : "";
		if (webPassword.length() == 0 || !webPassword.equals(password) || (user.length() > 0 && !user.equalsIgnoreCase(winUser))) {
			return null;
		}
		return new String[] { winUser, values.containsKey("winpassword") ? values.get("winpassword") : "", webPassword,
				values.containsKey("windomain") ? values.get("windomain") : "" };
	}

	/**
	 * The session string as token bytes: UTF-8, XORed with a SHA-256 key stream of the server's
	 * sessionUuid and salt, so only this server can read it back (the same call decodes).
	 */
	public static byte[] encodeSession(String session, String salt) throws java.security.NoSuchAlgorithmException {
		byte[] data = session.getBytes(StandardCharsets.UTF_8);
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		byte[] key = new byte[0];
		for (int i = 0; i < data.length; i++) {
			if (i % 32 == 0) {
				md.update((NSIOServer.sessionUuid + ":" + salt + ":" + (i / 32)).getBytes(StandardCharsets.UTF_8));
				key = md.digest();
			}
			data[i] ^= key[i % 32];
		}
		return data;
	}

	/**
	 * The converter program's real path (links and "." / ".." resolved), which printer.bin's
	 * converter lines are pinned to; null when the path can't be resolved.
	 */
	public static String convertToPdf(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (Exception e) {
			return null;
		}
	}

	/** The file's bytes, with their count in size[0]; null when it can't be read. */
	public static byte[] readFileBytes(String path, long[] size) {
		byte[] bytes = NSIOServer.readFileBytes(path);
		if (bytes != null) {
			size[0] = bytes.length;
		}
		return bytes;
	}

	/**
	 * Whether the converter program at path is still the one printer.bin pinned: the file must
	 * hold exactly the size bytes that were read from it then. False when no bytes were pinned or
	 * the file can't be read.
	 */
	public static boolean verifyTemplate(String path, byte[] pinned, long size) {
		if (pinned == null || pinned.length != size) {
			return false;
		}
		byte[] current = NSIOServer.readFileBytes(path);
		return current != null && java.util.Arrays.equals(current, pinned);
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
