package com.selranex.socketjw;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Static helpers of the front proxy: recognising a request line from its first bytes, the route
 * markers "/~~name/" and "/~-name/", answering a client directly, and TLS toward the backend.
 */
public final class UnificationHandler {

	/** The methods the gateway itself serves; others are only relayed. */
	private static final String[] HTTP_METHODS = { "GET ", "POST ", "HEAD " };

	/** Other HTTP and WebDAV methods, relayed to the inner web server as they are. */
	private static final String[] EXTENDED_METHODS = { "PUT ", "DELETE ", "OPTIONS ", "PATCH ", "TRACE ",
			"PROPFIND ", "PROPPATCH ", "MKCOL ", "COPY ", "MOVE ", "LOCK ", "UNLOCK ", "REPORT ", "SEARCH " };

	private UnificationHandler() {
	}

	/** True when the message starts with "GET ", "POST " or "HEAD "; c0 and c1 are its first bytes. */
	public static boolean isHttpRequestLine(int c0, int c1, ChannelBuffer message) {
		return startsWithMethod(c0, c1, message, message.readableBytes(), HTTP_METHODS);
	}

	/** True when the message starts with one of the other HTTP or WebDAV methods. */
	public static boolean isExtendedHttpMethod(int c0, int c1, int c2, int c3, ChannelBuffer message, int length) {
		return startsWithMethod(c0, c1, message, length, EXTENDED_METHODS);
	}

	private static boolean startsWithMethod(int c0, int c1, ChannelBuffer message, int length, String[] methods) {
		for (String m : methods) {
			if (m.charAt(0) != c0 || m.charAt(1) != c1 || length < m.length()) {
				continue;
			}
			int i = 2;
			while (i < m.length() && message.getUnsignedByte(message.readerIndex() + i) == m.charAt(i)) {
				i++;
			}
			if (i == m.length()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The route marker at the start of the path, from the request's bytes 5 to 7: 2 for "/~~name",
	 * 1 for "/~-name", else 0. After "GET /" the marker starts at byte 5, after "POST /" and
	 * "HEAD /" at byte 6, behind the path's slash.
	 */
	public static int detectAuthMarker(int c0, int c1, int c2) {
		if (c0 == '/') {
			c0 = c1;
			c1 = c2;
		}
		if (c0 != '~') {
			return 0;
		}
		if (c1 == '~') {
			return 2;
		}
		if (c1 == '-') {
			return 1;
		}
		return 0;
	}

	/**
	 * Answers the client without asking the backend and closes the connection. The only kind,
	 * "HDPIH_HTTP", is a redirect to location (e.g. "/~~name" to "/~~name/").
	 */
	public static void sendHttpResponse(ChannelHandlerContext ctx, String location, String kind) {
		String response = "HTTP/1.1 301 Moved Permanently\r\nLocation: " + location
				+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
		ChannelBuffer buf = ChannelBuffers.wrappedBuffer(response.getBytes(StandardCharsets.ISO_8859_1));
		if (ctx.getChannel().isOpen()) {
			ctx.getChannel().write(buf).addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Puts a client-mode TLS handler at the front of an outbound pipeline, trusting what the JVM's
	 * default trust store trusts for the host name. False when no TLS context is available.
	 */
	public static boolean enableClientSsl(ChannelPipeline pipeline, String host, int port) {
		try {
			SSLEngine engine = SSLContext.getDefault().createSSLEngine(host, port);
			engine.setUseClientMode(true);
			SSLParameters parameters = engine.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			engine.setSSLParameters(parameters);
			SslHandler ssl = new SslHandler(engine);
			ssl.setIssueHandshake(true);
			pipeline.addFirst("ssl", ssl);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * enableClientSsl for a raw relay: the outbound connection speaks TLS only when the inner web
	 * server is reached over TLS (balanceWebPort set, as the front proxy re-wraps it).
	 */
	public static boolean enableClientSslAlt(ChannelPipeline pipeline, String host, int port) {
		return NSIOServer.balanceWebPort > 0 && enableClientSsl(pipeline, host, port);
	}

	/**
	 * The host name of a target such as "https://Host.example:443/path": without scheme, path,
	 * port and trailing dot, as balance.bin names it.
	 */
	public static String resolveHost(String target) {
		String host = target;
		int i = host.indexOf("://");
		if (i >= 0) {
			host = host.substring(i + 3);
		}
		i = host.indexOf('/');
		if (i >= 0) {
			host = host.substring(0, i);
		}
		if (host.startsWith("[")) {
			i = host.indexOf(']');
			return i > 0 ? host.substring(0, i + 1) : host;
		}
		i = host.indexOf(':');
		if (i >= 0) {
			host = host.substring(0, i);
		}
		while (host.endsWith(".")) {
			host = host.substring(0, host.length() - 1);
		}
		return host;
	}
}
