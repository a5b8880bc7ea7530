package com.selranex.socketjw;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support, not a stand-in: a browser's side of the gateway's XHR polling (README). It gets a
 * session id, long-polls on a thread of its own with a new connection for each request, hands each
 * answer to a receiver and POSTs its messages. Paused, it leaves no poll open.
 */
public final class PollingBrowser {
	private final int port;
	private final String uid;
	private volatile boolean paused;
	private volatile boolean polling;
	private volatile boolean closed;

	public PollingBrowser(int port, WebSocketBrowser.Receiver receiver) throws Exception {
		this.port = port;
		uid = http(port, "GET", "/socket.io/xhr-polling/" + System.currentTimeMillis(), "")[1];
		Thread t = new Thread(() -> {
			for (int n = 1; !closed; n++) {
				try {
					polling = !paused;
					if (polling) {
						receiver.received(http(port, "GET", "/socket.io/xhr-polling/" + uid + "/" + n, "")[1]);
					} else {
						Thread.sleep(100);
					}
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** One browser message. */
	public void text(String message) throws Exception {
		http(port, "POST", "/socket.io/xhr-polling/" + uid + "/" + System.currentTimeMillis(), message);
	}

	/** Stops polling once the open poll is answered; returns then. */
	public void pause() throws Exception {
		paused = true;
		TestSupport.waitFor(() -> !polling, 20000);
	}

	public void resume() {
		paused = false;
	}

	public void close() {
		closed = true;
	}

	/** {status line, body} of one request on its own connection to 127.0.0.1:port. */
	public static String[] http(int port, String method, String path, String body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(15000);
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nContent-Length: " + b.length
					+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			s.getOutputStream().write(b);
			String head = WebSocketBrowser.readHead(s.getInputStream());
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
}
