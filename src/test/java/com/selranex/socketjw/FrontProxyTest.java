package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The front proxy of the public port, with the program started by NSIOServer.main: web requests go
 * to the inner web server (the program's own web file server), the gateway path goes back to
 * WebSocketServerHandler, balance.bin's /~~name/ goes to its server, and edits of balance.bin and
 * headers.bin take effect while the program runs.
 */
public class FrontProxyTest {
	private static File app;
	private static HttpServer second;
	private static HttpServer third;

	@BeforeClass
	public static void start() throws Exception {
		second = ProxyTestSupport.innerServer("second");
		third = ProxyTestSupport.innerServer("third");
		app = ProxyTestSupport.startProgram("", "webroot/a.html", "hello", "balance.bin", "/~~two = 127.0.0.1:" + second.getAddress().getPort() + "\r\n");
	}

	/** GETs path on new connections until the answer (or, with header, the headers) contains want. */
	private static String await(String path, String want, boolean header) throws Exception {
		String got = "";
		for (int i = 0; i < 50; i++) {
			try (ProxyTestSupport.Client c = new ProxyTestSupport.Client()) {
				got = c.get(path);
				if (header) {
					got = c.lastHeaders;
				}
			}
			if (got.contains(want)) {
				break;
			}
			Thread.sleep(200);
		}
		return got;
	}

	@Test
	public void webFileThenGatewayPathOnOneKeptAliveConnection() throws Exception {
		try (ProxyTestSupport.Client c = new ProxyTestSupport.Client()) {
			assertEquals("200 hello", c.get("/a.html"));
			String uid = c.get("/socket.io/xhr-polling/" + System.currentTimeMillis()).substring(4);
			assertTrue(uid, WebSocketServerHandler.pollingSessions.containsKey(uid));
		}
	}

	@Test
	public void balanceRouteGoesToItsServerAndFollowsEdits() throws Exception {
		try (ProxyTestSupport.Client c = new ProxyTestSupport.Client()) {
			assertEquals("200 second:/x", c.get("/~~two/x"));
			assertEquals("200 hello", c.get("/a.html"));
			assertEquals("301 ", c.get("/~~two"));
			assertTrue(c.lastHeaders, c.lastHeaders.contains("Location: /~~two/\r\n"));
		}
		ProxyTestSupport.write(app, "balance.bin", "/~~two = 127.0.0.1:" + third.getAddress().getPort() + "\r\n");
		assertEquals("200 third:/x", await("/~~two/x", "third", false));
	}

	@Test
	public void editedHeadersBinAddsTheHeader() throws Exception {
		ProxyTestSupport.write(app, "headers.bin", "X-Reloaded = yes\r\n");
		assertTrue(await("/a.html", "X-Reloaded: yes\r\n", true).contains("X-Reloaded: yes\r\n"));
	}
}
