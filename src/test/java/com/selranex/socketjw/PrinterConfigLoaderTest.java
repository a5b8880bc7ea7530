package com.selranex.socketjw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** printer.bin: converters (size rule, pinned bytes), their arguments, printer lists, cmd.exe. */
public class PrinterConfigLoaderTest {
	private static File load(String text) throws Exception {
		File root = Files.createTempDirectory("pbin").toFile();
		System.setProperty("user.dir", root.getPath());
		Files.write(new File(root, "small").toPath(), new byte[102399]);
		Files.write(new File(root, "big").toPath(), new byte[102400]);
		Files.write(new File(root, "printer.bin").toPath(), text.replace("ROOT", root.getPath()).getBytes(StandardCharsets.UTF_8));
		NSIOServer.runPrinterCheckNow();
		return root;
	}

	@Test
	public void convertersArgumentsAndPrinters() throws Exception {
		File root = load("PS=ROOT/small\r\nPS=ROOT/missing\r\n PS = ROOT/big \r\nXPS=ROOT/small\r\nOPT_PS=-q -o %target%\r\nOPT_PS=-x\r\n"
				+ "PRINTERS=XPS:Office;PS:Laser;Plain one;Tiny;Raw XPS %noconvert%\r\nSERVER_PRINTERS@localhost=Hall PS\r\nUSE_CMD.EXE=yes\r\n");
		assertEquals(new File(root, "big").getCanonicalPath(), NSIOServer.psPrinterPath);
		assertArrayEquals(new byte[102400], NSIOServer.psTemplateBytes);
		assertTrue(ChannelUtil.verifyTemplate(NSIOServer.psPrinterPath, NSIOServer.psTemplateBytes, NSIOServer.psFileSize));
		Files.write(new File(root, "big").toPath(), new byte[] { 1 }, java.nio.file.StandardOpenOption.WRITE);
		assertFalse(ChannelUtil.verifyTemplate(NSIOServer.psPrinterPath, NSIOServer.psTemplateBytes, NSIOServer.psFileSize));
		assertEquals("", NSIOServer.xpsPrinterPath);
		assertEquals("-q -o %target% %source%", NSIOServer.pclTemplate);
		Object[] printers = NSIOServer.settingsOverride;
		assertEquals(3, printers.length);
		assertArrayEquals(new String[] { "Laser", "ps" }, (String[]) printers[0]);
		assertArrayEquals(new String[] { "Plain one", "pdf" }, (String[]) printers[1]);
		assertArrayEquals(new String[] { "Raw XPS %noconvert%", "xps" }, (String[]) printers[2]);
		assertArrayEquals(new String[] { "Hall PS", "ps" }, (String[]) NSIOServer.rdpTargets.get("127.0.0.1")[0]);
		assertTrue(NSIOServer.httpsRequired);
	}

	@Test
	public void bareLineFeedsLeaveOnlyTheFirstKey() throws Exception {
		load("PRINTERS=Alpha;Beta\nUSE_CMD.EXE=yes\nPS=ROOT/big\n");
		assertEquals(2, NSIOServer.settingsOverride.length);
		assertTrue(((String[]) NSIOServer.settingsOverride[1])[0].startsWith("Beta\nUSE_CMD.EXE=yes\nPS="));
		assertFalse(NSIOServer.httpsRequired);
		assertEquals("", NSIOServer.psPrinterPath);
		load("");
		assertNull(NSIOServer.settingsOverride);
	}
}
