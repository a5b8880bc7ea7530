package com.selranex.socketjw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvotix.tsweb.juergenwagner.KeyboardLayout;

/**
 * Keyboard and mouse from the browser to the RDP server: xev on the Xvfb display that xrdp shows
 * through x11vnc prints what arrives. (freerdp-shadow-cli sends no pointer and no logon info, so
 * InputChannel never turns its input on there.)
 */
public class RdpInputTest {
	private static RdpDesktop d;
	private static File events;

	@BeforeClass
	public static void start() throws Exception {
		d = new RdpDesktop(":32");
		events = File.createTempFile("xev", ".log");
		d.x(events, false, "xev", "-geometry", "400x300+0+0");
		Thread.sleep(1000);
		// the session's key table follows the JVM's locale; en_us is the layout shipped
		Locale.setDefault(Locale.US);
		d.logon(true);
		// the jar start loads keymaps/locales/*.klc; run from the classes folder, the test loads its one layout
		new KeyboardLayout("en_us");
		assertTrue(d.await(() -> d.tiles > 0, 20000));
		// keys go to the window under the pointer
		d.send("mm 200 150");
		Thread.sleep(500);
	}

	@AfterClass
	public static void stop() {
		d.close();
	}

	private static boolean shows(String... lines) throws Exception {
		return TestSupport.waitFor(() -> {
			String log = new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8);
			boolean all = true;
			for (String l : lines) {
				all &= log.contains(l);
			}
			return all;
		}, 10000);
	}

	@Test
	public void typedTextArrives() throws Exception {
		// the session start chose the key table and told the browser; the keys find it
		assertTrue(d.await(() -> String.join("", d.scripts).contains("W.actKeySet(\"en_us\")"), 10000));
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		d.send("ch 113");
		d.send("ch 81");
		d.send("ch 37");
		boolean typed = shows("XLookupString gives 1 bytes: (71) \"q\"", "XLookupString gives 1 bytes: (51) \"Q\"",
				"XLookupString gives 1 bytes: (25) \"%\"");
		System.setOut(out);
		assertTrue(typed);
		assertFalse(log.toString(), log.toString().contains("getCharCodes"));
	}

	@Test
	public void mouseMoveAndClickArriveInPlace() throws Exception {
		d.send("mm 123 145");
		d.send("md 131 77 3");
		d.send("mu 131 77 3");
		assertTrue(shows("root:(123,145)", "root:(131,77),\n    state 0x0, button 3,", "ButtonRelease event"));
	}

	@Test
	public void wheelTurnArrives() throws Exception {
		d.send("scroll: 1");
		d.send("scroll: -1");
		assertTrue(shows("button 4,", "button 5,"));
	}
}
