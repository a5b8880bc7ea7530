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

			packet.putBytes(bytes, 0, packet.getPosition(), bytes.length);
			packet.skip(length);
			packet.markEnd();
		} else {
			packet = new ByteStream(text.length() + 4);
			packet.putString(text, text.length());
			packet.putShort(0);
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
		if((session = this.context) == null) {
			return;
		}

		ChannelMux mux;
		if((mux = session.channelMux) == null) {
			return;
		}

		int total = data.getLimit();
		int offset = 0;
		int sequence = this.sequence;
		int showProtocol = this.getFlags() & 0x200000;

		// split the data into chunks, each with an 8 byte header of total length and flags
		while(offset < total) {
			int chunkLength = Math.min(session.maxChunkSize, total - offset);
			ByteStream chunk = mux.createPacket(session.userId, chunkLength + 8);
			chunk.putInt(total);
			// 1 = first chunk, 2 = last chunk, 0x10 = show protocol
			int chunkFlags = offset == 0 ? 1 : 0;
			if(offset + chunkLength >= total) {
				chunkFlags |= 2;
			}

			if(showProtocol != 0) {
				chunkFlags |= 0x10;
			}

			chunk.putInt(chunkFlags);
			chunk.putStream(data, offset, chunk.getPosition(), chunkLength);
			chunk.skip(chunkLength);
			chunk.markEnd();
			offset += chunkLength;

			try {
				mux.send(chunk, session.userId, sequence, false);
			} catch (Exception e) {
			}
		}
	}

	public RdpSession context;
	private int sequence = 0;

	protected byte[] buffer = new byte[1600];

	protected ChunkBuffer sink = null;
}
