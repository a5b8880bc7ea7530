package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.selranex.socketjw.TestSupport.b64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvotix.tsweb.juergenwagner.Rdesktop;
import solvotix.tsweb.juergenwagner.RdpWebSession;

/**
 * The RDP virtual channels through the gateway (NSIOServer.main, a browser over WebSocket)
 * against Debian's xrdp with xorgxrdp and chansrv on 127.0.0.1, as the local user gwchan the
 * test creates: clipboard both ways with the session's X clipboard (xclip). xrdp's sessions
 * use X displays from :40 on.
 */
public class ChannelSessionTest {
	private static final String USER = "gwchan";
	private static final String PASSWORD = "Chan-pw1";
	private static final List<Process> processes = new ArrayList<Process>();
	private static File dir;
	private static int port, plainPort;

	@BeforeClass
	public static void start() throws Exception {
		if (run("id", USER) != 0) {
			run("useradd", "-m", "-s", "/bin/sh", USER);
		}
		run("sh", "-c", "echo '" + USER + ":" + PASSWORD + "' | chpasswd");
		// the session's window manager: a sleep keeps the X session up
		File wm = new File("/home/" + USER + "/startwm.sh");
		Files.write(wm.toPath(), "#!/bin/sh\nexec sleep 100000\n".getBytes(StandardCharsets.US_ASCII));
		wm.setExecutable(true, false);
		dir = Files.createTempDirectory("chan").toFile();
		dir.setReadable(true, false);
		dir.setWritable(true, false);
		dir.setExecutable(true, false);
		new File("/run/xrdp/sockdir").mkdirs();
		run("chmod", "1777", "/run/xrdp/sockdir");
		// xrdp reads the sesman port from /etc/xrdp/sesman.ini, so sesman keeps it; logs here, displays from :40
		config("/etc/xrdp/sesman.ini", "sesman.ini", "s/^X11DisplayOffset=.*/X11DisplayOffset=40/");
		int rdpPort = TestSupport.freePort();
		config("/etc/xrdp/xrdp.ini", "xrdp.ini", "s/^fork=true/fork=false/");
		start("xrdp-sesman", "-n", "-c", new File(dir, "sesman.ini").getPath());
		start("xrdp", "-n", "-p", String.valueOf(rdpPort), "-c", new File(dir, "xrdp.ini").getPath());
		// a second xrdp without dynamic channels
		config("/etc/xrdp/xrdp.ini", "plain.ini", "s/^fork=true/fork=false/;s/^drdynvc=true/drdynvc=false/");
		plainPort = TestSupport.freePort();
		start("xrdp", "-n", "-p", String.valueOf(plainPort), "-c", new File(dir, "plain.ini").getPath());
		File app = new File(dir, "a/b");
		app.mkdirs();
		port = TestSupport.startGateway(app, "rdpHost=127.0.0.1\nrdpPort=" + rdpPort + "\n");
		Thread.sleep(1000);
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Process p : processes) {
			p.destroy();
			p.waitFor(5, TimeUnit.SECONDS);
		}
		endSessions();
	}

	/** Ends the X sessions sesman started for the user, so the next logon gets a new one on :40. */
	private static void endSessions() throws Exception {
		run("sh", "-c", "kill $(ps -o pid= -u " + USER + ")");
		Thread.sleep(2000);
	}

	private static void config(String from, String to, String sed) throws Exception {
		run("sh", "-c", "sed -e '" + sed + "' -e 's#^LogFile=.*#LogFile=" + dir + "/" + to + ".log#' -e 's/^EnableSyslog=true/EnableSyslog=false/' -e 's/^LogLevel=.*/LogLevel=DEBUG/' " + from
				+ " > " + dir + "/" + to);
	}

	private static void start(String... command) throws Exception {
		processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, command[0] + ".out")).start());
		Thread.sleep(1000);
	}

	private static int run(String... command) throws Exception {
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor();
	}

	/** The output of a command as the user on the session's display. */
	private static String x(int display, String command) throws Exception {
		Process p = new ProcessBuilder("su", USER, "-c", "export DISPLAY=:" + display + "; " + command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** A browser on the gateway's WebSocket path: its session id, then the scripts it gets. */
	static final class Browser extends WebSocketBrowser {
		final String uid;
		final StringBuffer scripts = new StringBuffer();

		Browser() throws Exception {
			super(port, 0, "/socket.io/websocket");
			uid = new String(frame(), StandardCharsets.UTF_8);
			listen(scripts::append);
			Thread.sleep(500);
		}

		/** Starts the remote desktop as RequestHandler wants it: size, computer name, hash, version, user. */
		void rdp(String size, String hash, String extra) throws Exception {
			text("rdp -g " + size + " -n .CHAN" + hash + " -H " + hash + " -M v5.22 -J 1111111111111111 " + extra + " -u "
					+ b64(USER) + " -p " + b64(PASSWORD) + " 127.0.0.1");
		}

		Rdesktop desktop() {
			return (Rdesktop) WebSocketServerHandler.websocketSessions.get(uid).getRemoteSession();
		}
	}

	// ---- one test per job ----

	@Test
	public void clipboardTextGoesBothWays() throws Exception {
		Browser b = new Browser();
		b.rdp("800x600", "00000000001", "");
		assertTrue(b.scripts.toString(), TestSupport.waitFor(() -> b.scripts.indexOf("W.dynDim") >= 0, 30000));
		int display = 40;
		// chansrv watches the X clipboard once its channel is up
		Thread.sleep(3000);
		x(display, "printf 'from the server' | xclip -selection clipboard -loops 3 >/dev/null 2>&1");
		assertTrue(b.scripts.toString(), TestSupport.waitFor(() -> b.scripts.indexOf("W.clipboardText(\"" + b64("from the server") + "\");") >= 0, 30000));
		b.text("clip " + b64("from the browser"));
		assertTrue(TestSupport.waitFor(() -> x(display, "xclip -selection clipboard -o").equals("from the browser"), 30000));
		b.close();
		endSessions();
	}

	/** A session at 800x600, up once it sent ready, whose page comes back at 1024x768: the server's desktop follows. */
	private static void resizeTo1024(String hash, String ready) throws Exception {
		Browser b = new Browser();
		b.rdp("800x600", hash, "");
		assertTrue(b.scripts.toString(), TestSupport.waitFor(() -> b.scripts.indexOf(ready) >= 0, 30000));
		Thread.sleep(3000);
		// the page, reloaded at a new size, restores the session by its hash (RequestHandler ->
		// applyPageRefresh); the code reads a new size there only in native mode, which nothing sets
		java.lang.reflect.Field nativeMode = RdpWebSession.class.getDeclaredField("nativeMode");
		nativeMode.setAccessible(true);
		nativeMode.set(b.desktop().display.rdpSender, true);
		new Browser().rdp("1024x768", hash, "");
		assertTrue(TestSupport.waitFor(() -> x(40, "xdpyinfo").contains("1024x768 pixels"), 30000));
		b.close();
		endSessions();
	}

	@Test
	public void browserResizeChangesTheServerDesktop() throws Exception {
		// the monitor layout over display control, once it is open
		resizeTo1024("00000000002", "W.dynDim");
		// without dynamic channels the connection is made again at the new size
		int dynamicPort = NSIOServer.rdpPort;
		NSIOServer.rdpPort = plainPort;
		try {
			resizeTo1024("00000000004", "set(");
		} finally {
			NSIOServer.rdpPort = dynamicPort;
		}
	}

	@Test
	public void remoteAppTargetOpensTheRailChannel() throws Exception {
		Browser b = new Browser();
		b.rdp("800x600", "00000000003", "-A xlogo");
		// xrdp takes the RemoteApp logon and the rail channel; it sends its RAIL handshake only after
		// a client's exec, so the exchange itself is RemoteAppTest's
		File log = new File(dir, "xrdp.ini.log");
		assertTrue(TestSupport.waitFor(() -> new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).matches(
				"(?s).*Client requested Remote Application Integrated Locally.*Enabling channel [0-9]+ \\(rail\\).*"), 30000));
		b.close();
		endSessions();
	}
}
