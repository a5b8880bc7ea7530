package com.selranex.socketjw;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The RDP screen in the browser: freerdp-shadow-cli shows an Xvfb desktop with a red root and a
 * solid blue xlogo window; the gateway sends it as PNG tiles (W.Cset scripts), after a reload of the
 * page (same hash) to the new page, and to a page that polls (XHR), also the tiles made while it had no
 * poll open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RdpScreenTest {
	private static final File NULL = new File("/dev/null");
	private static RdpDesktop d;

	@BeforeClass
	public static void start() throws Exception {
		d = new RdpDesktop(":31");
		d.x(NULL, true, "xsetroot", "-solid", "#ff0000");
		d.x(NULL, false, "xlogo", "-geometry", "200x150+100+100", "-bg", "#0000ff", "-fg", "#0000ff");
		Thread.sleep(1000);
		d.logon(false);
	}

	@AfterClass
	public static void stop() {
		d.close();
	}

	@Test
	public void a_tilesShowTheKnownColours() throws Exception {
		assertTrue(d.await(() -> d.rgb(200, 175) == 0x0000ff && d.rgb(600, 450) == 0xff0000 && d.rgb(50, 50) == 0xff0000, 20000));
	}

	@Test
	public void b_movingAWindowBringsNewTiles() throws Exception {
		d.x(NULL, true, "xdotool", "search", "--class", "xlogo", "windowmove", "450", "350");
		assertTrue(d.await(() -> d.rgb(550, 425) == 0x0000ff && d.rgb(200, 175) == 0xff0000, 20000));
	}

	@Test
	public void c_aReloadedPageGetsTheSetupAndNewTiles() throws Exception {
		d.reload();
		assertTrue(d.await(() -> d.scripts.stream().anyMatch(s -> s.contains("W.finalLoad();")), 20000));
		d.x(NULL, true, "xdotool", "search", "--class", "xlogo", "windowmove", "100", "100");
		assertTrue(d.await(() -> d.rgb(200, 175) == 0x0000ff && d.rgb(550, 425) == 0xff0000, 20000));
	}

	@Test
	public void d_aPollingPageGetsTheScreenAndTilesMadeWhileNoPollWasOpen() throws Exception {
		d.pollingPage();
		assertTrue(d.await(() -> d.rgb(200, 175) == 0x0000ff && d.rgb(600, 450) == 0xff0000, 20000));
		d.poller.pause();
		d.x(NULL, true, "xdotool", "search", "--class", "xlogo", "windowmove", "450", "350");
		Thread.sleep(1500);
		d.poller.resume();
		assertTrue(d.await(() -> d.rgb(550, 425) == 0x0000ff && d.rgb(200, 175) == 0xff0000, 20000));
	}
}
