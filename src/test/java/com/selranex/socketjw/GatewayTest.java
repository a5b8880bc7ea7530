package com.selranex.socketjw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		port = freePort();
		final ServerSocket echo = new ServerSocket(0);
		echoPort = echo.getLocalPort();
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket c = echo.accept();
					new Thread(() -> {
						try {
							byte[] b = new byte[65536];
							int n;
							while ((n = c.getInputStream().read(b)) > 0) {
								c.getOutputStream().write(b, 0, n);
							}
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		Files.write(new File(app, "settings.bin").toPath(), ("gatewayHost=127.0.0.1\ngatewayPort=" + port + "\nrdpHost=127.0.0.1\nrdpPort="
				+ echoPort + "\nsessionUuid=test\nsessionTimeoutSeconds=2\nwebPort=" + freePort() + "\nhttpPort=" + freePort() + "\n")
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("user.dir", app.getAbsolutePath());
		NSIOServer.main(new String[0]);
		Thread.sleep(500);
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	// ---- a tiny browser ----

	static final class Ws {
		final Socket s;
		final InputStream in;
		final OutputStream out;

		Ws(String path) throws Exception {
			s = new Socket("127.0.0.1", port);
			s.setSoTimeout(10000);
			in = s.getInputStream();
			out = s.getOutputStream();
			byte[] k = new byte[16];
			new SecureRandom().nextBytes(k);
			out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: " + Base64.getEncoder().encodeToString(k) + "\r\nSec-WebSocket-Version: 13\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			String head = readHead(in);
			assertTrue(head, head.startsWith("HTTP/1.1 101"));
		}

		void send(int op, boolean fin, byte[] data) throws Exception {
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write((fin ? 0x80 : 0) | op);
			if (data.length < 126) {
				f.write(0x80 | data.length);
			} else {
				f.write(0x80 | 126);
				f.write(data.length >> 8);
				f.write(data.length & 255);
			}
			byte[] mask = { 1, 2, 3, 4 };
			f.write(mask);
			for (int i = 0; i < data.length; i++) {
				f.write(data[i] ^ mask[i % 4]);
			}
			out.write(f.toByteArray());
		}

		void text(String t) throws Exception {
			send(1, true, t.getBytes(StandardCharsets.UTF_8));
		}

		/** {opcode, payload} of the next frame. */
		Object[] read() throws Exception {
			int b0 = in.read();
			int len = in.read() & 127;
			if (len == 126) {
				len = (in.read() << 8) | in.read();
			} else if (len == 127) {
				len = 0;
				for (int i = 0; i < 8; i++) {
					len = (len << 8) | in.read();
				}
			}
			byte[] p = new byte[len];
			int o = 0;
			while (o < len) {
				o += in.read(p, o, len - o);
			}
			return new Object[] { b0 & 15, p };
		}
	}

	static String readHead(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (!sb.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0) {
				break;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/** {status line, body} of one request on its own connection. */
	static String[] http(String method, String path, String body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(15000);
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nContent-Length: " + b.length
					+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			s.getOutputStream().write(b);
			String head = readHead(s.getInputStream());
			Matcher m = Pattern.compile("Content-Length: (\\d+)", Pattern.CASE_INSENSITIVE).matcher(head);
			int len = m.find() ? Integer.parseInt(m.group(1)) : 0;
			byte[] data = new byte[len];
			int o = 0;
			while (o < len) {
				o += s.getInputStream().read(data, o, len - o);
			}
			return new String[] { head.substring(0, head.indexOf("\r\n")), new String(data, StandardCharsets.UTF_8) };
		}
	}

	// ---- one test per job ----

	@Test
	public void websocketSessionGetsItsId() throws Exception {
		Ws ws = new Ws("/socket.io/websocket");
		Object[] f = ws.read();
		String uid = new String((byte[]) f[1], StandardCharsets.UTF_8);
		assertEquals(1, f[0]);
		Thread.sleep(200);
		assertTrue(WebSocketServerHandler.websocketSessions.containsKey(uid));
		ws.s.close();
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
		Ws bin = new Ws("/~-x/socketjw/websocket");
		bin.text("uniqueid1bin" + System.nanoTime());
		Thread.sleep(300);
		bin.text(Base64.getEncoder().encodeToString(data));
		Object[] f = bin.read();
		assertEquals(2, f[0]);
		assertArrayEquals(data, (byte[]) f[1]);
		Ws txt = new Ws("/~-x/socketjw/websocket");
		txt.text("uniqueid0txt" + System.nanoTime());
		Thread.sleep(300);
		txt.text(Base64.getEncoder().encodeToString(data));
		f = txt.read();
		assertEquals("W.rS(\"" + Base64.getEncoder().encodeToString(data) + "\");", new String((byte[]) f[1], StandardCharsets.UTF_8));
		bin.s.close();
		txt.s.close();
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
		Ws ws = new Ws("/~-x/socketjw/websocket");
		ws.text("uniqueid1frag" + System.nanoTime());
		Thread.sleep(300);
		String b64 = Base64.getEncoder().encodeToString("joined fragments!".getBytes(StandardCharsets.US_ASCII));
		ws.send(1, false, b64.substring(0, 7).getBytes(StandardCharsets.US_ASCII));
		ws.send(0, false, b64.substring(7, 15).getBytes(StandardCharsets.US_ASCII));
		ws.send(0, true, b64.substring(15).getBytes(StandardCharsets.US_ASCII));
		assertEquals("joined fragments!", new String((byte[]) ws.read()[1], StandardCharsets.US_ASCII));
		ws.s.close();
	}

	@Test
	public void idleSessionsTimeOut() throws Exception {
		String uid = http("GET", "/socket.io/xhr-polling/" + System.currentTimeMillis(), "")[1];
		Ws ws = new Ws("/socket.io/websocket");
		String wsUid = new String((byte[]) ws.read()[1], StandardCharsets.UTF_8);
		ws.s.close();
		assertTrue(WebSocketServerHandler.pollingSessions.containsKey(uid));
		// sessionTimeoutSeconds=2; the checks run every 5 s (polling) and 8 s (WebSocket)
		Thread.sleep(19000);
		assertFalse(WebSocketServerHandler.pollingSessions.containsKey(uid));
		assertFalse(WebSocketServerHandler.websocketSessions.containsKey(wsUid));
	}
}
