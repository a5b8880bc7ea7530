package solvotix.tsweb.juergenwagner.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.PacketReader;

/**
 * Joining received static channel chunks: CHANNEL_PDU_HEADER with CHANNEL_FLAG_FIRST (1) and
 * CHANNEL_FLAG_LAST (2), [MS-RDPBCGR] 2.2.6.1.1.
 */
public class ChannelBaseChunkTest {

	private static final class Recorder extends ChannelBase {
		final List<byte[]> pdus = new ArrayList<byte[]>();

		public String getName() { return "test"; }
		public int getFlags() { return 0xc0a00000; }
		public void reset() { }
		public void close() { }

		public void handle(PacketReader packet) {
			byte[] data = new byte[packet.getLength() - packet.position()];
			packet.getBytes(data, 0, packet.position(), data.length);
			pdus.add(data);
		}
	}

	private static ByteStream chunk(byte[] data, int from, int count, int total, int flags) {
		byte[] bytes = new byte[8 + count];
		ByteStream packet = new ByteStream(bytes);
		packet.putIntLe(total);
		packet.putIntLe(flags);
		System.arraycopy(data, from, bytes, 8, count);
		packet.seek(0);
		packet.setLength(bytes.length);
		return packet;
	}

	private static byte[] pattern(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (i * 7 + 3);
		}
		return data;
	}

	@Test
	public void pduInOneChunkIsHandedOnAfterTheHeader() {
		Recorder channel = new Recorder();
		byte[] data = pattern(100);
		channel.receive(chunk(data, 0, 100, 100, 3));
		assertEquals(1, channel.pdus.size());
		assertArrayEquals(data, channel.pdus.get(0));
	}

	@Test
	public void pduOverThreeChunksIsJoined() {
		Recorder channel = new Recorder();
		byte[] data = pattern(4000);
		channel.receive(chunk(data, 0, 1600, 4000, 1 | 0x10));
		channel.receive(chunk(data, 1600, 1600, 4000, 0x10));
		assertEquals(0, channel.pdus.size());
		channel.receive(chunk(data, 3200, 800, 4000, 2 | 0x10));
		assertEquals(1, channel.pdus.size());
		assertArrayEquals(data, channel.pdus.get(0));
	}

	@Test
	public void chunksWithoutAFirstChunkAreDropped() {
		Recorder channel = new Recorder();
		byte[] data = pattern(3000);
		channel.receive(chunk(data, 1600, 1400, 3000, 2));
		assertEquals(0, channel.pdus.size());
		channel.receive(chunk(data, 0, 1600, 3000, 1));
		channel.receive(chunk(data, 1600, 1400, 3000, 2));
		assertEquals(1, channel.pdus.size());
		assertArrayEquals(data, channel.pdus.get(0));
	}
}
