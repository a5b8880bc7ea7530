package solvotix.tsweb.juergenwagner.disk.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.TestSupport;

/**
 * A PostScript job printed by the server (the rdpdr stand-in) to the session's redirected PS
 * printer becomes a PDF in print5/, converted by Ghostscript as the shipped printer.bin names it,
 * and the browser gets the download script naming that file, which the program (started as the
 * README says) serves on its gateway port under /print5/&lt;unique name&gt;/.
 */
public class PrintToPdfTest {
	@Test
	public void postScriptJobBecomesPdfForTheBrowser() throws Exception {
		File root = Files.createTempDirectory("print").toFile();
		Files.copy(new File("printer.bin").toPath(), new File(root, "printer.bin").toPath());
		int web = TestSupport.freePort();
		int gateway = TestSupport.startGateway(root, "webPort=" + web + "\nproxyPort=" + web + "\n");
		assertTrue(NSIOServer.psPrinterPath, NSIOServer.psPrinterPath.length() > 0);

		RdpdrServerStandIn.Browser browser = new RdpdrServerStandIn.Browser();
		File print5 = new File(root, "print5/u1");
		browser.setPrintPath(print5.getPath());
		PrinterChannel channel = RdpdrServerStandIn.channel(browser, "u1");
		// the temporary folder as Unix names it, without a trailing separator
		File spool = new File(root, "spool");
		spool.mkdir();
		System.setProperty("java.io.tmpdir", spool.getPath());
		channel.addDevice(new SpoolPrinter(channel.context, "%printmark%", true, "0", "ps", "u1"));
		RdpdrServerStandIn server = new RdpdrServerStandIn(channel, channel.context);
		assertEquals(1, server.start().getInt(4));
		int[] file = server.create(0, "", 0x40000000, 2, 0);
		assertEquals(0, file[0]);
		byte[] ps = RdpdrServerStandIn.postScript("Quarterly", "Hello from the stand-in");
		assertEquals(ps.length, server.write(0, file[1], ps, 0)[1]);
		assertEquals(0, server.close(0, file[1]));

		String script = browser.await("W.downloadprint", 60000);
		assertNotNull(script);
		String name = new String(Base64.getDecoder().decode(script.replaceAll(".*\"([^\"]*)\".*", "$1")), StandardCharsets.UTF_8);
		File pdf = new File(print5, name);
		assertTrue(name, name.endsWith(".pdf") && pdf.isFile());
		Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		assertTrue(text, text.contains("Hello from the stand-in"));
		// the spool and marks files stay inside it
		assertEquals(java.util.Arrays.toString(root.list()), 1, root.list((folder, entry) -> entry.startsWith("spool")).length);
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), new URL("http://127.0.0.1:" + gateway + "/print5/u1/" + name).openStream().readAllBytes());
	}
}
