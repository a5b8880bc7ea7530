package com.selranex.socketjw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The public gateway port, started by NSIOServer.main in a folder with its own settings.bin and
 * webcredentials.ini; a client on 127.0.0.1 acts as the browser.
 */
public class GatewayTest {
	private static int port;
	private static int echoPort;

	@BeforeClass
	public static void start() throws Exception {
		File root = Files.createTempDirectory("gw").toFile();
		File app = new File(root, "a/b");
		app.mkdirs();
		new File(root, "UserDesktop/files").mkdirs();
		Files.write(new File(root, "UserDesktop/files/webcredentials.ini").toPath(),
				"[login]\nWebPassword=s3cret\nWinUser=alice\nWinPassword=winpw\nWinDomain=CORP\n".getBytes(StandardCharsets.UTF_8));
		echoPort = RelayTestSupport.echoServer().getLocalPort();
		port = TestSupport.startGateway(app, "rdpHost=127.0.0.1\nrdpPort=" + echoPort + "\nsessionUuid=test\nsessionTimeoutSeconds=2\n");
		Thread.sleep(500);
	}

	/** A browser's WebSocket on path, answered with 101. */
	static WebSocketBrowser ws(String path) throws Exception {
		WebSocketBrowser ws = new WebSocketBrowser(port, 10000, path);
		assertTrue(ws.head, ws.head.startsWith("HTTP/1.1 101"));
		return ws;
	}

	/** {status line, body} of one request on its own connection. */
	static String[] http(String method, String path, String body) throws Exception {
		return PollingBrowser.http(port, method, path, body);
	}

	// ---- one test per job ----

	@Test
	public void websocketSessionGetsItsId() throws Exception {
		WebSocketBrowser ws = ws("/socket.io/websocket");
		String uid = new String(ws.frame(), StandardCharsets.UTF_8);
		assertEquals(1, ws.opcode);
		Thread.sleep(200);
		assertTrue(WebSocketServerHandler.websocketSessions.containsKey(uid));
		ws.close();
	}

	@Test
	public void pollingSessionGetsIdAndLongPollAnswer() throws Exception {
		String[] r = http("GET", "/socket.io/xhr-polling/" + System.currentTimeMillis(), "");
		assertEquals("HTTP/1.1 200 OK", r[0]);
		String uid = r[1];
		assertTrue(WebSocketServerHandler.pollingSessions.containsKey(uid));
		http("GET", "/socket.io/xhr-polling/" + uid + "/1", "");
		long t = System.currentTimeMillis();
		r = http("GET", "/socket.io/xhr-polling/" + uid + "/2", "");
		assertEquals("HTTP/1.1 200 OK", r[0]);
		assertEquals("W.dummy();", r[1]);
		assertTrue(System.currentTimeMillis() - t < 12000);
	}

	@Test
	public void jwRelayCarriesBytesBothWays() throws Exception {
		byte[] data = { 'h', 'i', 0, 1, (byte) 255 };
		WebSocketBrowser bin = ws("/~-x/socketjw/websocket");
		bin.text("uniqueid1bin" + System.nanoTime());
		Thread.sleep(300);
		bin.text(Base64.getEncoder().encodeToString(data));
		byte[] f = bin.frame();
		assertEquals(2, bin.opcode);
		assertArrayEquals(data, f);
		WebSocketBrowser txt = ws("/~-x/socketjw/websocket");
		txt.text("uniqueid0txt" + System.nanoTime());
		Thread.sleep(300);
		txt.text(Base64.getEncoder().encodeToString(data));
		assertEquals("W.rS(\"" + Base64.getEncoder().encodeToString(data) + "\");", new String(txt.frame(), StandardCharsets.UTF_8));
		bin.close();
		txt.close();
	}

	@Test
	public void authGivesTokenOrFailure() throws Exception {
		String[] ok = http("POST", "/socket.io/AUTH/", "pass=s3cret;username=alice;expire_seconds=3600;");
		assertTrue(ok[1], ok[1].startsWith("PILC_SILK") && !ok[1].equals("PILC_SILKFAILED"));
		String[] bad = http("POST", "/socket.io/AUTH/", "pass=wrong;username=alice;expire_seconds=3600;");
		assertEquals("PILC_SILKFAILED", bad[1]);
	}

	@Test
	public void pathWithoutPurposeIs404() throws Exception {
		assertEquals("HTTP/1.1 404 Not Found", http("GET", "/socket.io/LPW/x", "")[0]);
	}

	// ---- MessageParser, continuation frames, timeouts ----

	@Test
	public void messageParserSplitsLinesAndWords() {
		assertArrayEquals(new String[] { "a b", "c" }, MessageParser.splitMessages("a b\r\n\nc\n"));
		assertArrayEquals(new String[] { "rdp", "-g", "800x600", "host" }, MessageParser.parseFields(" rdp  -g 800x600 host"));
		assertArrayEquals(new String[] { "" }, MessageParser.parseFields(""));
	}

	@Test
	public void continuationFramesAreJoined() throws Exception {
		WebSocketBrowser ws = ws("/~-x/socketjw/websocket");
		ws.text("uniqueid1frag" + System.nanoTime());
		Thread.sleep(300);
		String b64 = Base64.getEncoder().encodeToString("joined fragments!".getBytes(StandardCharsets.US_ASCII));
		ws.send(1, false, b64.substring(0, 7).getBytes(StandardCharsets.US_ASCII));
		ws.send(0, false, b64.substring(7, 15).getBytes(StandardCharsets.US_ASCII));
		ws.send(0, true, b64.substring(15).getBytes(StandardCharsets.US_ASCII));
		assertEquals("joined fragments!", new String(ws.frame(), StandardCharsets.US_ASCII));
		ws.close();
	}

	@Test
	public void idleSessionsTimeOut() throws Exception {
		String uid = http("GET", "/socket.io/xhr-polling/" + System.currentTimeMillis(), "")[1];
		WebSocketBrowser ws = ws("/socket.io/websocket");
		String wsUid = new String(ws.frame(), StandardCharsets.UTF_8);
		ws.close();
		assertTrue(WebSocketServerHandler.pollingSessions.containsKey(uid));
		// sessionTimeoutSeconds=2; the checks run every 5 s (polling) and 8 s (WebSocket)
		Thread.sleep(19000);
		assertFalse(WebSocketServerHandler.pollingSessions.containsKey(uid));
		assertFalse(WebSocketServerHandler.websocketSessions.containsKey(wsUid));
	}
}
