package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NSIOServerSettingsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final String userDir = System.getProperty("user.dir");

	@After
	public void restore() {
		System.setProperty("user.dir", userDir);
		NSIOServer.resetAndLoadSettings(true);
	}

	private void writeSettings(String text) throws Exception {
		Files.write(new File(dir.getRoot(), "settings.bin").toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void startReadsSettingsAndReloadFallsBackToDefaults() throws Exception {
		System.setProperty("user.dir", dir.getRoot().getPath());
		Files.copy(new File("printer.bin").toPath(), new File(dir.getRoot(), "printer.bin").toPath());
		int port = TestSupport.freePort();
		writeSettings("# gateway\r\nwebHost = 127.0.0.1\r\nwebPort=" + port + "\r\ncgiDisabled=true\r\n"
				+ "cgiFilter=|a.pl|b=c|\r\nrdpPort=notanumber\r\nnoSuchSetting=1\r\n");
		NSIOServer.main(new String[0]);
		assertEquals(port, NSIOServer.webPort);
		assertTrue(NSIOServer.cgiDisabled);
		assertEquals("|a.pl|b=c|", NSIOServer.cgiFilter);
		assertEquals(3389, NSIOServer.rdpPort);
		String converter = NSIOServer.psPrinterPath;
		assertTrue(converter.length() > 0);

		writeSettings("cgiKeepAlive=1\n");
		NSIOServer.resetAndLoadSettings(true);
		assertEquals(8081, NSIOServer.webPort);
		assertEquals(false, NSIOServer.cgiDisabled);
		assertEquals("", NSIOServer.cgiFilter);
		assertTrue(NSIOServer.cgiKeepAlive);
		assertEquals(converter, NSIOServer.psPrinterPath);
	}
}
