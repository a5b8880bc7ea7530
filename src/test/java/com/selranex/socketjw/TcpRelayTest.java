package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TCP relays the public port places, with the program started by NSIOServer.main and a TCP echo
 * server on 127.0.0.1 as the target: the tagged TCP proxy (ProxyConnectHandler) of a balance.bin
 * /~~name/ WebSocket request, and the JW polling relay (PolicySendHandler, PolicyConnectListener) to
 * rdpHost:rdpPort. The JW WebSocket relay (ConnectCompleteListener) is GatewayTest's.
 */
public class TcpRelayTest {
	private static ServerSocket echo;

	@BeforeClass
	public static void start() throws Exception {
		echo = RelayTestSupport.echoServer();
		ProxyTestSupport.startProgram("rdpHost=127.0.0.1\nrdpPort=" + echo.getLocalPort() + "\n",
				"balance.bin", "/~~echo = 127.0.0.1:" + echo.getLocalPort() + "\r\n");
	}

	@Test
	public void balancedNameIsRelayedRawOthersAreNot() throws Exception {
		try (Socket s = new Socket("127.0.0.1", ProxyTestSupport.gatewayPort)) {
			s.setSoTimeout(300);
			RelayTestSupport.send(s, "GET /~~echo/socket.io/websocket HTTP/1.1\r\nHost: a\r\n\r\n");
			// WSSH.dumpRequest writes the request again with the platform's line end
			String head = "GET /socket.io/websocket HTTP/1.1\nHost: a\n\n".replace("\n", System.lineSeparator());
			assertEquals(head, RelayTestSupport.readUntil(s, head, 5000));
			RelayTestSupport.send(s, "raw \u0000\u00ff bytes");
			assertEquals("raw \u0000\u00ff bytes", RelayTestSupport.readUntil(s, "bytes", 5000));
		}
		try (Socket s = new Socket("127.0.0.1", ProxyTestSupport.gatewayPort)) {
			s.setSoTimeout(300);
			RelayTestSupport.send(s, "GET /~~nope/socket.io/websocket HTTP/1.1\r\nHost: a\r\n\r\n");
			String got = RelayTestSupport.readUntil(s, null, 3000);
			assertTrue(got, !got.contains("GET")); // not relayed to a target outside balance.bin
		}
	}

	@Test
	public void pollingRelayCarriesBytesBothWays() throws Exception {
		String path = "/~-x/socketjw/xhr-polling/";
		String uid = new ProxyTestSupport.Client().get(path + System.currentTimeMillis()).substring(4);
		String data = Base64.getEncoder().encodeToString("hi\u0000there".getBytes(StandardCharsets.ISO_8859_1));
		try (ProxyTestSupport.Client c = new ProxyTestSupport.Client()) {
			assertEquals("200 ", c.request("POST", path + uid + "/1", data));
			assertEquals("200 W.rS(\"" + data + "\");", c.get(path + uid + "/2"));
		}
	}

	@Test
	public void pollingRelayWithANewConnectionForEachRequest() throws Exception {
		String path = "/~-x/socketjw/xhr-polling/";
		String uid = new ProxyTestSupport.Client().get(path + System.currentTimeMillis()).substring(4);
		for (int i = 0; i < 3; i++) {
			String data = TestSupport.b64("round " + i);
			try (ProxyTestSupport.Client c = new ProxyTestSupport.Client()) {
				assertEquals("200 ", c.request("POST", path + uid + "/p" + i, data));
			}
			try (ProxyTestSupport.Client c = new ProxyTestSupport.Client()) {
				assertEquals("200 W.rS(\"" + data + "\");", c.get(path + uid + "/g" + i));
			}
			// the browser idles: the gateway sees the GET's connection closed
			Thread.sleep(1500);
		}
	}
}
