package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.example.http.fileserver.StaticFileHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** headers.bin rules (extra response headers) and the X-Forwarded strip of the front proxy. */
public class HeaderRulesTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final String userDir = System.getProperty("user.dir");

	@After
	public void restore() {
		NSIOServer.lockConfigFile = "";
		StaticFileHandler.setExtraHeaders("");
		System.setProperty("user.dir", userDir);
	}

	private void writeHeaders(String text) throws Exception {
		Files.write(new File(dir.getRoot(), "headers.bin").toPath(), text.getBytes("UTF-8"));
	}

	private static HttpResponse respond(String presetName, String presetValue) throws Exception {
		HttpResponse r = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		if (presetName != null) {
			r.headers().set(presetName, presetValue);
		}
		Method m = StaticFileHandler.class.getDeclaredMethod("applyExtraHeaders", HttpResponse.class);
		m.setAccessible(true);
		m.invoke(null, r);
		return r;
	}

	@Test
	public void headersBinLinesBecomeExtraHeaders() throws Exception {
		System.setProperty("user.dir", dir.getRoot().getPath());
		writeHeaders("  X-Frame-Options = SAMEORIGIN \r\nX-A=a=b\r\n=novalue\r\nab\r\nCache-Control=no-store\n");
		NSIOServer.loadHeaders();
		HttpResponse r = respond("Cache-Control", "max-age=5");
		assertEquals("SAMEORIGIN", r.headers().get("X-Frame-Options"));
		assertEquals("a=b", r.headers().get("X-A"));
		// an extra header never overrides one the response already has
		assertEquals("max-age=5", r.headers().get("Cache-Control"));
		assertEquals(3, r.headers().names().size());
	}

	@Test
	public void reloadFollowsTheFileUnlessLocked() throws Exception {
		System.setProperty("user.dir", dir.getRoot().getPath());
		writeHeaders("X-One=1\n");
		new ConfigReloadTask("headers.bin", "", "", null, null).run();
		assertEquals("1", respond(null, null).headers().get("X-One"));

		writeHeaders("X-Two=2\n");
		NSIOServer.lockConfigFile = "headers_bin";
		new ConfigReloadTask("headers.bin", "", "", null, null).run();
		assertEquals("1", respond(null, null).headers().get("X-One"));

		NSIOServer.lockConfigFile = "";
		new ConfigReloadTask("headers.bin", "", "", null, null).run();
		HttpResponse r = respond(null, null);
		assertNull(r.headers().get("X-One"));
		assertEquals("2", r.headers().get("X-Two"));
	}

	@Test
	public void clientForwardingHeadersAreStripped() {
		String req = "GET /x HTTP/1.1\r\nHost: a\r\nX-Forwarded-For: 6.6.6.6\r\nx-forwarded-proto: https\r\nAccept: */*\r\n\r\nbody X-Forwarded-For: kept";
		ChannelBuffer out = ChannelUtil.stripHeader(ChannelBuffers.copiedBuffer(req, StandardCharsets.ISO_8859_1), null);
		assertEquals("GET /x HTTP/1.1\r\nHost: a\r\nAccept: */*\r\n\r\nbody X-Forwarded-For: kept", out.toString(StandardCharsets.ISO_8859_1));

		ChannelBuffer plain = ChannelBuffers.copiedBuffer("GET / HTTP/1.1\r\nHost: a\r\n\r\n", StandardCharsets.ISO_8859_1);
		assertSame(plain, ChannelUtil.stripHeader(plain, null));
	}
}
