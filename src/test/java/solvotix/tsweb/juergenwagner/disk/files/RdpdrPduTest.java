package solvotix.tsweb.juergenwagner.disk.files;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** rdpdr PDUs: the device list the client announces for a printer and a drive. */
public class RdpdrPduTest {
	@Test
	public void deviceListAnnounce() throws Exception {
		File folder = Files.createTempDirectory("pdu").toFile();
		PrinterChannel channel = RdpdrServerStandIn.channel(new RdpdrServerStandIn.Browser(), "u1");
		channel.addDevice(new SpoolPrinter(channel.context, "Laser", true, "0", "pdf", "u1"));
		channel.addDevice(new DiskFileSystem(channel, folder.getPath(), "USER", false));
		RdpdrServerStandIn server = new RdpdrServerStandIn(channel, channel.context);
		ByteBuffer list = server.start();
		assertEquals(2, list.getInt());
		assertEquals(4, list.getInt());
		assertEquals(0, list.getInt());
		list.position(list.position() + 8);
		int length = list.getInt();
		assertEquals(2, list.getInt() & 2);
		list.position(list.position() + 8);
		int driver = list.getInt(), name = list.getInt(), data = list.getInt();
		assertEquals(24 + driver + name + data, length);
		byte[] printer = new byte[name - 2];
		list.position(list.position() + driver);
		list.get(printer).position(list.position() + 2 + data);
		assertEquals("Laser", new String(printer, StandardCharsets.UTF_16LE));
		assertEquals(8, list.getInt());
		assertEquals(1, list.getInt());
		byte[] dos = new byte[8];
		list.get(dos);
		assertEquals("USER", new String(dos, StandardCharsets.US_ASCII).trim());
		assertEquals(0, list.getInt());
	}
}
