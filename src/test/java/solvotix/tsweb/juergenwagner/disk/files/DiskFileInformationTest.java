package solvotix.tsweb.juergenwagner.disk.files;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** The drive's answers to the server: file information classes and directory query patterns. */
public class DiskFileInformationTest {
	private File folder;
	private RdpdrServerStandIn server;

	@Before
	public void start() throws Exception {
		folder = Files.createTempDirectory("info").toFile();
		Files.write(new File(folder, "Report.TXT").toPath(), new byte[1234]);
		Files.write(new File(folder, "other.bin").toPath(), new byte[1]);
		new File(folder, "sub").mkdir();
		PrinterChannel channel = RdpdrServerStandIn.channel(new RdpdrServerStandIn.Browser(), "u1");
		channel.addDevice(new DiskFileSystem(channel, folder.getPath(), "USER", false));
		server = new RdpdrServerStandIn(channel, channel.context);
		server.start();
	}

	@Test
	public void fileInformationClasses() throws Exception {
		File report = new File(folder, "Report.TXT");
		int id = server.create(0, "\\Report.TXT", 0x80000000, 1, 0)[1];
		ByteBuffer r = server.queryInformation(0, id, 4);
		assertEquals(0, r.getInt());
		assertEquals(36, r.getInt());
		long fileTime = (report.lastModified() / 1000 + 11644473600L) * 10000000L;
		for (int i = 0; i < 4; i++) {
			assertEquals(fileTime, r.getLong());
		}
		assertEquals(0x80, r.getInt());
		r = server.queryInformation(0, id, 5);
		assertEquals(0, r.getInt());
		assertEquals(22, r.getInt());
		assertEquals(1234L, r.getLong());
		assertEquals(1234L, r.getLong());
		assertEquals(1, r.getInt());
		assertEquals(0, r.getShort());
		r = server.queryInformation(0, id, 35);
		assertEquals(0, r.getInt());
		assertEquals(8, r.getInt());
		assertEquals(0x80, r.getLong());
		assertEquals(0xC000000D, server.queryInformation(0, id, 6).getInt());
		int dir = server.create(0, "\\sub", 0x80000000, 1, 1)[1];
		r = server.queryInformation(0, dir, 5);
		r.position(r.position() + 28);
		assertEquals(0x0100, r.getShort());
	}

	/** FileBasicInformation: a zero time is left unchanged, so only the given write time is set. */
	@Test
	public void basicInformationSetsOnlyTheGivenTime() throws Exception {
		File report = new File(folder, "Report.TXT");
		long before = report.lastModified();
		int id = server.create(0, "\\Report.TXT", 0x100, 1, 0)[1];
		assertEquals(0, server.setInformation(0, id, 4, new byte[36]));
		assertEquals(before, report.lastModified());
		long writeTime = 1577836800000L;
		byte[] basic = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(0).putLong(0).putLong((writeTime / 1000 + 11644473600L) * 10000000L).array();
		assertEquals(0, server.setInformation(0, id, 4, basic));
		assertEquals(writeTime, report.lastModified());
	}

	@Test
	public void directoryQueryPatterns() throws Exception {
		int dir = server.create(0, "", 0x80000000, 1, 1)[1];
		assertEquals("Report.TXT", first(server.queryDirectory(0, dir, 3, true, "\\report.txt")));
		assertEquals(0x80000006, server.queryDirectory(0, dir, 3, false, "").getInt());
		assertEquals(0x80000006, server.queryDirectory(0, dir, 3, true, "\\missing.txt").getInt());
		int listed = 0;
		for (ByteBuffer r = server.queryDirectory(0, dir, 3, true, "\\*"); r.getInt(r.position()) == 0; r = server.queryDirectory(0, dir, 3, false, "")) {
			first(r);
			listed++;
		}
		assertEquals(3, listed);
		assertEquals(0xC000000D, server.queryDirectory(0, dir, 1, true, "\\*").getInt());
	}

	/** The file name of a FileBothDirectoryInformation reply. */
	private static String first(ByteBuffer r) {
		assertEquals(0, r.getInt());
		int start = r.position() + 4;
		byte[] name = new byte[r.getInt(start + 60) - 2];
		r.position(start + 94);
		r.get(name);
		return new String(name, StandardCharsets.UTF_16LE);
	}
}
