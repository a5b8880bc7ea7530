package solvotix.tsweb.juergenwagner.channels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpSession;

/**
 * The drdynvc PDU encoding of [MS-RDPEDYC] 2.2: the cbId/Sp/Cmd header byte, variable size channel
 * ids and lengths, create, data and data-first PDUs.
 */
public class DynamicChannelPduTest {

	public static final class Recorder extends VirtualChannel {
		static final List<byte[]> received = new ArrayList<byte[]>();

		public Recorder() {
			this.name = "Test::Channel";
		}

		public void onData(PacketReader w) {
			int end = w.getLength() > 0 ? w.getLength() : w.limit();
			byte[] data = new byte[end - w.position()];
			w.getBytes(data, 0, w.position(), data.length);
			w.skip(data.length);
			received.add(data);
		}
	}

	private static ByteStream packet(int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		ByteStream stream = new ByteStream(data);
		stream.setLength(data.length);
		return stream;
	}

	private static ByteStream packet(int[] head, byte[] tail) {
		byte[] data = new byte[head.length + tail.length];
		for (int i = 0; i < head.length; i++) {
			data[i] = (byte) head[i];
		}
		System.arraycopy(tail, 0, data, head.length, tail.length);
		ByteStream stream = new ByteStream(data);
		stream.setLength(data.length);
		return stream;
	}

	@Test
	public void writeIndexPicksTheSmallestSize() {
		ByteStream out = new ByteStream(16);
		assertEquals(0, ChannelManager.writeIndex(out, 0x12));
		assertEquals(1, ChannelManager.writeIndex(out, 0x1234));
		assertEquals(2, ChannelManager.writeIndex(out, 0x12345678));
		out.markEnd();
		byte[] bytes = new byte[out.getLength()];
		out.getBytes(bytes, 0, 0, bytes.length);
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12 }, bytes);
	}

	@Test
	public void createThenDataReachTheRegisteredChannel() throws Exception {
		Recorder.received.clear();
		ChannelManager manager = new ChannelManager("drdynvc", new RdpSession());
		Recorder channel = new Recorder();
		manager.registerChannel(channel);

		// caps request version 2, then a create request for channel 5 (1-byte id)
		manager.parse(packet(0x50, 0x00, 0x02, 0x00, 0, 0, 0, 0, 0, 0, 0, 0));
		manager.parse(packet(new int[] { 0x10, 0x05 }, "Test::Channel\0".getBytes("US-ASCII")));
		assertTrue(channel.attached);
		assertEquals(5, channel.index);

		// a data PDU: Cmd 3, 1-byte id
		manager.parse(packet(0x30, 0x05, 1, 2, 3));
		assertEquals(1, Recorder.received.size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Recorder.received.get(0));

		// data first with a 1-byte total length of 5, then the rest
		manager.parse(packet(0x20, 0x05, 0x05, 10, 11));
		assertEquals(1, Recorder.received.size());
		manager.parse(packet(0x30, 0x05, 12, 13, 14));
		assertEquals(2, Recorder.received.size());
		assertArrayEquals(new byte[] { 10, 11, 12, 13, 14 }, Recorder.received.get(1));

		// close: the channel is detached
		manager.parse(packet(0x40, 0x05));
		assertEquals(false, channel.attached);
	}
}
