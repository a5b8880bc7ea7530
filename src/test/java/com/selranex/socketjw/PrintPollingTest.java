package com.selranex.socketjw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import solvotix.tsweb.juergenwagner.disk.files.RdpdrServerStandIn;

/**
 * socketjw.PrintJob polls <printUrl>/prints/<job>/printjob.bin on a small HTTP server on
 * 127.0.0.1; a job added to it is downloaded to print5/<job> and handed to the browser.
 */
public class PrintPollingTest {
	@Test
	public void newJobInPrintjobBinReachesTheBrowser() throws Exception {
		System.setProperty("user.dir", Files.createTempDirectory("poll").toString());
		byte[] pdf = "%PDF-1.4 job".getBytes(StandardCharsets.US_ASCII);
		AtomicInteger polls = new AtomicInteger();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			boolean bundle = x.getRequestURI().getPath().equals("/prints/u1/printjob.bin");
			byte[] body = !bundle ? pdf : polls.getAndIncrement() == 0 ? new byte[0] : "u1/doc.pdf;".getBytes(StandardCharsets.US_ASCII);
			x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			boolean head = x.getRequestMethod().equals("HEAD");
			x.sendResponseHeaders(200, head || body.length == 0 ? -1 : body.length);
			if (!head) {
				x.getResponseBody().write(body);
			}
			x.close();
		});
		http.start();
		final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();
		RdpdrServerStandIn.Browser browser = new RdpdrServerStandIn.Browser();
		browser.setRemoteSession(new RemoteSession() {
			public String getUniqueName() { return "u1"; }
			public String getUserName() { return "alice"; }
			public void disconnect() { }
			public void close() { }
			public void sendCommand(String command) { commands.add(command); }
		});
		try {
			new Thread(new PrintJob("http://127.0.0.1:" + http.getAddress().getPort() + "/", browser, "u1", false)).start();
			String script = commands.poll(30, TimeUnit.SECONDS);
			assertEquals("W.downloadprintB64(\"" + Base64.getEncoder().encodeToString("doc.pdf".getBytes(StandardCharsets.UTF_8)) + "\");", script);
			assertArrayEquals(pdf, Files.readAllBytes(new File(System.getProperty("user.dir"), "print5/u1/doc.pdf").toPath()));
		} finally {
			http.stop(0);
		}
	}
}
