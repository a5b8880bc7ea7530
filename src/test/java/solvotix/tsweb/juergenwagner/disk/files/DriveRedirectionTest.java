package solvotix.tsweb.juergenwagner.disk.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * The user's downloads folder offered to the server (the rdpdr stand-in) as drive "USER": a file
 * the server writes lands there and the browser is told; a file placed there is listed and read
 * back by the server; a rename moves it.
 */
public class DriveRedirectionTest {
	@Test
	public void serverWritesListsReadsAndRenamesInTheDownloadsFolder() throws Exception {
		File downloads = new File(Files.createTempDirectory("drive").toFile(), "downloads/alice_pc");
		downloads.mkdirs();
		RdpdrServerStandIn.Browser browser = new RdpdrServerStandIn.Browser();
		PrinterChannel channel = RdpdrServerStandIn.channel(browser, "u1");
		channel.addDevice(new DiskFileSystem(channel, downloads.getPath(), "USER", false));
		RdpdrServerStandIn server = new RdpdrServerStandIn(channel, channel.context);
		assertEquals(1, server.start().getInt(4));

		int[] file = server.create(0, "\\written.txt", 0x40000000, 5, 0x40);
		assertEquals(0, file[0]);
		server.write(0, file[1], "bytes from the server".getBytes(StandardCharsets.US_ASCII), 0);
		assertEquals(0, server.close(0, file[1]));
		assertEquals("bytes from the server", new String(Files.readAllBytes(new File(downloads, "written.txt").toPath()), StandardCharsets.US_ASCII));
		String script = browser.await("W.NewFileRefresh(", 10000);
		assertNotNull(script);
		String refreshed = new String(Base64.getDecoder().decode(script.replaceAll("[^\"]*\"([^\"]*)\".*", "$1")), StandardCharsets.UTF_8);
		assertTrue(refreshed, refreshed.endsWith("/written.txt"));

		byte[] placed = "placed by the user".getBytes(StandardCharsets.US_ASCII);
		Files.write(new File(downloads, "placed.txt").toPath(), placed);
		int[] dir = server.create(0, "", 0x80000000, 1, 1);
		List<String> names = new ArrayList<String>();
		for (ByteBuffer r = server.queryDirectory(0, dir[1], 3, true, "\\*"); r.getInt() == 0; r = server.queryDirectory(0, dir[1], 3, false, "")) {
			int start = r.position() + 4;
			byte[] name = new byte[r.getInt(start + 60)];
			r.position(start + 94);
			r.get(name);
			names.add(new String(name, StandardCharsets.UTF_16LE).replace("\0", ""));
		}
		server.close(0, dir[1]);
		assertTrue(names.toString(), names.contains("placed.txt") && names.contains("written.txt"));

		file = server.create(0, "\\placed.txt", 0x80000000, 1, 0);
		assertArrayEquals(placed, server.read(0, file[1], 100, 0));
		assertEquals(0, server.rename(0, file[1], "\\renamed.txt"));
		server.close(0, file[1]);
		assertFalse(new File(downloads, "placed.txt").exists());
		assertArrayEquals(placed, Files.readAllBytes(new File(downloads, "renamed.txt").toPath()));
	}
}
