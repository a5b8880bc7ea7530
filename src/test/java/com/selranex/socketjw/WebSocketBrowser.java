package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Test support, not a stand-in: a browser's side of a WebSocket to the gateway for the gateway's
 * tests. The upgrade request, the server's frames read one by one (or on a thread of their own),
 * and masked frames sent.
 */
public class WebSocketBrowser {
	/** Takes the text frames listen reads. */
	public interface Receiver {
		void received(String text) throws Exception;
	}

	public final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	/** The answer to the upgrade request: status line and headers. */
	public final String head;
	/** The opcode of the frame last read. */
	public int opcode;

	/** Connects to the port on 127.0.0.1; timeout: of each read in ms, 0 for none. */
	public WebSocketBrowser(int port, int timeout, String path) throws Exception {
		this(new Socket("127.0.0.1", port), timeout, path);
	}

	/** Asks for a WebSocket on path over the socket (also an SSL socket) and reads the answer's head. */
	public WebSocketBrowser(Socket socket, int timeout, String path) throws Exception {
		this.socket = socket;
		socket.setSoTimeout(timeout);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		head = readHead(in);
	}

	/** An HTTP head up to its empty line (or the end of the stream). */
	public static String readHead(InputStream in) throws Exception {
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

	/** The payload of the next frame, its opcode in opcode; null at the end of the stream. */
	public byte[] frame() throws Exception {
		int b0 = in.read();
		long len = in.read() & 127;
		if (b0 < 0) {
			return null;
		}
		int n = len == 126 ? 2 : len == 127 ? 8 : 0;
		if (n > 0) {
			len = 0;
		}
		for (int i = 0; i < n; i++) {
			len = (len << 8) | in.read();
		}
		byte[] p = in.readNBytes((int) len);
		opcode = b0 & 15;
		return p.length < len ? null : p;
	}

	/** Reads the frames on a daemon thread until the stream ends, handing the text frames to r. */
	public void listen(Receiver r) {
		Thread t = new Thread(() -> {
			try {
				for (byte[] p; (p = frame()) != null;) {
					if (opcode == 1) {
						r.received(new String(p, StandardCharsets.UTF_8));
					}
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** One masked frame: op 1 text, 2 binary, 0 a continuation; fin: the message's last. */
	public synchronized void send(int op, boolean fin, byte[] data) throws Exception {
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

	/** One masked text frame. */
	public void text(String t) throws Exception {
		send(1, true, t.getBytes(StandardCharsets.UTF_8));
	}

	public void close() throws Exception {
		socket.close();
	}
}
