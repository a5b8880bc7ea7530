/*
 * Base for one virtual channel of an RDP session: subclasses supply name, flags and PDU handling,
 * and this class moves the bytes. sendPacket cuts outgoing data into pieces of at most the
 * session's maxPacketSize, each with an 8-byte header, and passes them to the session's ChannelMux
 * under the channel's sequence number. receive gathers incoming chunks in sink and calls handle
 * once the last one arrives.
 */
package solvotix.tsweb.juergenwagner.channel;

import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.ChannelMux;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpSession;

public abstract class ChannelBase {

	public ChannelBase() {
	}

	public ChannelBase(RdpSession context) {
		this.context = context;
	}

	public abstract String getName();

	public final void sendString(String text, String charset) {
		ByteStream packet;
		if(charset != null) {
			// Two bytes per character sizes the buffer, and the position is advanced by that count
			// rather than by the encoded byte count.
			int length = text.length() << 1;
			packet = new ByteStream(length);

			byte[] bytes;
			try {
				bytes = text.getBytes(charset);
			} catch (Exception e) {
				try {
					bytes = text.getBytes("UTF-16LE");
				} catch (Exception ex) {
					bytes = null;
				}
			}

			packet.putBytes(bytes, 0, packet.position(), bytes.length);
			packet.skip(length);
			packet.markEnd();
		} else {
			// Without a charset, the text is followed by a 16-bit zero.
			packet = new ByteStream(text.length() + 4);
			packet.putString(text, text.length());
			packet.putShortLe(0);
			packet.markEnd();
		}

		try {
			this.sendPacket(packet);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		packet.release();
	}

	public abstract int getFlags();

	public abstract void reset();

	public abstract void close();

	public abstract void handle(PacketReader packet);

	public final int getSequence() {
		return this.sequence;
	}

	public final void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public final void sendPacket(ByteStream data) {
		RdpSession session;
		// Without a session or a mux the data is dropped silently.
		if((session = this.context) == null) {
			return;
		}

		ChannelMux mux;
		if((mux = session.inputHandler) == null) {
			return;
		}

		int total = data.getLength();
		int offset = 0;
		int sequence = this.sequence;
		int showProtocol = this.getFlags() & 0x200000;

		// split the data into chunks, each with an 8 byte header of total length and flags
		while(offset < total) {
			// Example: 3000 bytes with maxPacketSize 1600 go out as 1600 bytes flagged 1 and 1400
			// bytes flagged 2; empty data sends nothing.
			int chunkLength = Math.min(session.maxPacketSize, total - offset);
			ByteStream chunk = mux.allocate(session.channelId, chunkLength + 8);
			chunk.putIntLe(total);
			// 1 = first chunk, 2 = last chunk, 0x10 = show protocol
			int chunkFlags = offset == 0 ? 1 : 0;
			if(offset + chunkLength >= total) {
				chunkFlags |= 2;
			}

			if(showProtocol != 0) {
				chunkFlags |= 0x10;
			}

			chunk.putIntLe(chunkFlags);
			chunk.copyFrom(data, offset, chunk.position(), chunkLength);
			chunk.skip(chunkLength);
			chunk.markEnd();
			offset += chunkLength;

			try {
				mux.send(chunk, session.channelId, sequence, false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * joins the chunks of a received channel PDU ([MS-RDPBCGR] 2.2.6.1, 3.1.5.2.2) and hands the
	 * whole PDU to handle(), positioned at its first byte
	 * @param packet - the chunk, positioned at its CHANNEL_PDU_HEADER
	 */
	public final void receive(PacketReader packet) {
		int total = packet.getIntLe();
		int flags = packet.getIntLe();
		int end = packet.getLength();

		// 1 = first chunk, 2 = last chunk: a PDU in one chunk needs no joining
		if((flags & 3) == 3) {
			// Handed on as is, positioned just past the 8-byte header.
			this.handle(packet);
			return;
		}

		if((flags & 1) != 0) {
			// A first chunk always starts a new sink, dropping any unfinished PDU; chunks that
			// arrive with no sink are dropped below.
			this.sink = new ChunkBuffer(Math.max(1, Math.min(total, 65536)));
		}

		ChunkBuffer chunks = this.sink;
		byte[] copy = this.buffer;
		if(chunks == null || copy == null) {
			return;
		}

		for(int pos = packet.position(); pos < end; ) {
			// Copies via the 1600-byte scratch buffer, e.g. 4000 bytes as 1600, 1600 and 800.
			int count = Math.min(copy.length, end - pos);
			packet.getBytes(copy, 0, pos, count);
			chunks.append(copy, 0, count);
			pos += count;
		}

		if((flags & 2) != 0) {
			this.sink = null;
			byte[] data = chunks.toByteArray();
			ByteStream whole = new ByteStream(data);
			whole.setLength(data.length);
			this.handle(whole);
		}
	}

	public RdpSession context;
	private int sequence = 0;

	protected byte[] buffer = new byte[1600];

	protected ChunkBuffer sink = null;
}
