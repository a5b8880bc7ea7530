package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import com.sun.net.httpserver.HttpServer;

/** The program started by NSIOServer.main, other web servers on 127.0.0.1, and a raw kept-alive HTTP client. */
final class ProxyTestSupport {

	private ProxyTestSupport() {
	}

	/** An inner web server on 127.0.0.1 answering "name:path" to every request, with keep-alive. */
	static HttpServer innerServer(final String name) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			byte[] body = (name + ":" + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(body);
			}
		});
		s.start();
		return s;
	}

	/**
	 * Starts the program as the README says (NSIOServer.main) in a new temp folder set as user.dir,
	 * with a settings.bin of the gateway and web ports, the front proxy to the program's own web
	 * file server, and the lines given; files are name/text pairs written first. Returns the folder.
	 */
	static File startProgram(String settings, String... files) throws Exception {
		File app = Files.createTempDirectory("gw").toFile();
		gatewayPort = TestSupport.freePort();
		int web = TestSupport.freePort();
		for (int i = 0; i < files.length; i += 2) {
			write(app, files[i], files[i + 1]);
		}
		TestSupport.startProgram(app, "gatewayHost=127.0.0.1\ngatewayPort=" + gatewayPort + "\nwebHost=127.0.0.1\nwebPort=" + web
				+ "\nproxyHost=127.0.0.1\nproxyPort=" + web + "\nhttpPort=" + TestSupport.freePort() + "\n" + settings);
		Thread.sleep(500);
		return app;
	}

	static int gatewayPort;

	static void write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A kept-alive HTTP/1.1 client connection. */
	static final class Client implements AutoCloseable {
		final Socket socket;
		final InputStream in;
		String lastHeaders = "";

		Client() throws IOException {
			socket = new Socket("127.0.0.1", gatewayPort);
			socket.setSoTimeout(10000);
			in = socket.getInputStream();
		}

		/** Sends a request and returns "status body"; the headers stay in lastHeaders. */
		String get(String path) throws IOException {
			return request("GET", path, "");
		}

		String request(String method, String path, String body) throws IOException {
			socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
					.getBytes(StandardCharsets.ISO_8859_1));
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					throw new IOException("closed after: " + head);
				}
				head.append((char) b);
			}
			lastHeaders = head.toString();
			int len = 0;
			for (String line : lastHeaders.split("\r\n")) {
				if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
					len = Integer.parseInt(line.substring(15).trim());
				}
			}
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			for (int i = 0; i < len; i++) {
				int b = in.read();
				if (b < 0) {
					break;
				}
				got.write(b);
			}
			return lastHeaders.split(" ")[1] + " " + got.toString("UTF-8");
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
