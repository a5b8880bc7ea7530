package com.selranex.socketjw;

import static com.selranex.socketjw.TestSupport.b64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Test support, not a stand-in: a real RDP desktop for the gateway. Xvfb on the given display,
 * freerdp-shadow-cli (/sec:tls, -auth) on 127.0.0.1 showing it (or xrdp's login screen), the gateway started by
 * NSIOServer.main with rdpHost/rdpPort pointing there, and a browser over WebSocket that logs on
 * with "rdp ... 127.0.0.1" and paints the W.Cset tiles it receives onto its own 800x600 picture.
 */
final class RdpDesktop {
	/** A tile inline (Cset), inline and kept under its key (Eset), or drawn from that store (Jset). */
	static final Pattern TILE = Pattern.compile("W\\.([CEJ])set\\((\\d+),(\\d+),\\d+,\\d+,'([^']*)'(?:,'([^']*)','([^']*)')?");

	final String display;
	final BufferedImage screen = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
	final List<String> scripts = new ArrayList<String>();
	final Map<String, BufferedImage> stored = new HashMap<String, BufferedImage>();
	final List<Process> processes = new ArrayList<Process>();
	int tiles;
	private WebSocketBrowser browser;
	/** The page that polls instead (pollingPage), else null. */
	PollingBrowser poller;
	private int port;
	private String logon;

	/** display: Xvfb's, or null for no X server (xrdp's own login screen). */
	RdpDesktop(String display) throws Exception {
		this.display = display;
		if (display == null) {
			return;
		}
		String sock = "/tmp/.X11-unix/X" + display.substring(1);
		processes.add(new ProcessBuilder("Xvfb", display, "-screen", "0", "800x600x24", "-nolisten", "tcp", "-noreset").redirectErrorStream(true)
				.redirectOutput(new File("/dev/null")).start());
		TestSupport.waitFor(() -> new File(sock).exists(), 10000);
		Thread.sleep(500);
	}

	/** Starts a program on the display, its output to log; wait: until it ends. */
	Process x(File log, boolean wait, String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log);
		if (display != null) {
			pb.environment().put("DISPLAY", display);
		}
		Process p = pb.start();
		if (wait) {
			p.waitFor();
		} else {
			processes.add(p);
		}
		return p;
	}

	/**
	 * Starts the RDP server and the gateway, and logs the browser on. The server: without a display
	 * xrdp's login screen; viaVnc, xrdp passing the session to x11vnc on the display; else
	 * freerdp-shadow-cli on the display.
	 */
	void logon(boolean viaVnc) throws Exception {
		int rdpPort = TestSupport.freePort();
		if (display == null || viaVnc) {
			File ini = File.createTempFile("xrdp", ".ini");
			int vncPort = TestSupport.freePort();
			Files.write(ini.toPath(), ("[Globals]\nport=tcp://.:" + rdpPort + "\nfork=false\nsecurity_layer=tls\ncertificate=/etc/xrdp/cert.pem\nkey_file=/etc/xrdp/key.pem\ncrypt_level=none\nautorun=vnc\n[Logging]\nLogFile=/dev/null\n"
					+ "[vnc]\nname=vnc\nlib=libvnc.so\nusername=ask\npassword=ask\nip=127.0.0.1\nport=" + vncPort + "\n").getBytes(StandardCharsets.UTF_8));
			if (viaVnc) {
				x(new File("/dev/null"), false, "x11vnc", "-display", display, "-localhost", "-rfbport", "" + vncPort, "-nopw", "-forever", "-shared");
			}
			x(new File("/dev/null"), false, "xrdp", "--nodaemon", "--config", ini.getPath());
		} else {
			x(new File("/dev/null"), false, "freerdp-shadow-cli", "/port:" + rdpPort, "/bind-address:127.0.0.1", "/sec:tls", "-auth");
		}
		port = TestSupport.startGateway(Files.createTempDirectory("gw").toFile(), "rdpHost=127.0.0.1\nrdpPort=" + rdpPort + "\n");
		Thread.sleep(1000);
		// -M the page version, -H the session hash, -J the key image (all keys: nothing to compose);
		// user and password Base64 as the page sends them
		logon = "rdp -M v5.22 -H h" + System.nanoTime() + " -J 1111111111111111 -u " + b64("tester") + " -p " + b64("secret")
				+ " -g 800x600 127.0.0.1";
		page();
	}

	/** The page: a new WebSocket that logs on with the session's hash. */
	private void page() throws Exception {
		browser = new WebSocketBrowser(port, 0, "/socket.io/websocket");
		browser.listen(this::received);
		// the session's id comes first: the session takes messages from then on
		await(() -> !scripts.isEmpty(), 10000);
		send(logon);
	}

	/** The page reloaded: its WebSocket closed, a new one with the same hash; scripts holds the new one's. */
	void reload() throws Exception {
		browser.close();
		synchronized (this) {
			scripts.clear();
		}
		Thread.sleep(500);
		page();
	}

	/** A new page that polls (XHR) and logs on anew with a hash of its own; scripts and screen start empty. */
	void pollingPage() throws Exception {
		browser.close();
		synchronized (this) {
			scripts.clear();
			screen.getGraphics().fillRect(0, 0, 800, 600);
		}
		logon = logon.replaceFirst("-H h\\d+", "-H h" + System.nanoTime());
		poller = new PollingBrowser(port, this::received);
		await(() -> !scripts.isEmpty(), 10000);
		send(logon);
	}

	private synchronized void received(String script) throws Exception {
		scripts.add(script);
		Matcher m = TILE.matcher(script);
		while (m.find()) {
			String kind = m.group(1);
			BufferedImage tile = kind.equals("J") ? stored.get(m.group(4))
					: ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(kind.equals("C") ? m.group(4) : m.group(6))));
			if (kind.equals("E")) {
				stored.put(m.group(5), tile);
			}
			screen.getGraphics().drawImage(tile, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), null);
			tiles++;
		}
		notifyAll();
	}

	/** Waits up to ms for the condition, checked after each script. */
	synchronized boolean await(BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			wait(200);
		}
		return condition.getAsBoolean();
	}

	int rgb(int x, int y) {
		return screen.getRGB(x, y) & 0xffffff;
	}

	/** One browser message (a masked text frame, or a POST of the polling page). */
	void send(String text) throws Exception {
		if (poller != null) {
			poller.text(text);
		} else {
			browser.text(text);
		}
	}

	void close() {
		if (poller != null) {
			poller.close();
		}
		for (int i = processes.size() - 1; i >= 0; i--) {
			processes.get(i).destroy();
		}
	}
}
