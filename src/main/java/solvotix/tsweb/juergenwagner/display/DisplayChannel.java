/*
 * Implements a display-control virtual channel. onData reads an 8-byte little-endian header, and
 * for a caps-confirm PDU it stores the server's monitor limit; when the context is in debug mode
 * it also sends a script and marks the context ready. sendMonitorLayout builds a layout PDU of 16
 * header bytes plus 40 bytes per monitor, capped by that stored limit, and sends it through the
 * manager in packets of at most 1600 bytes. Each packet starts with a header byte followed by the
 * channel index encoded by ChannelManager.writeIndex. Nothing is sent until the channel is
 * attached.
 */
package solvotix.tsweb.juergenwagner.display;

import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.channels.ChannelManager;
import solvotix.tsweb.juergenwagner.channels.VirtualChannel;

public final class DisplayChannel extends VirtualChannel {
	private static final int PDUTYPE_MONITOR_LAYOUT = 0x02;
	private static final int PDUTYPE_CAPS_CONFIRM = 0x05;
	/**
	 * One 800x600 monitor in a shared, mutable array; sendMonitorLayout clamps the width and
	 * height of the entries it gets in place, so passing this array can change it.
	 */
	public static MonitorDef[] defaultMonitors = new MonitorDef[] { new MonitorDef(1, 0, 0, 800, 600, 800, 600, 0, 1, 1) };
	/**
	 * Starts at 16 and is replaced by the count from the server's caps-confirm PDU.
	 */
	private int monitorCount;
	public DisplayChannel()
	{
		super();
		this.monitorCount = 16;
		this.name = "Microsoft::Windows::RDS::DisplayControl";
	}
	@Override
	public final void onData(PacketReader pdu)
	{
		try
		{
			int type;
			// Remaining bytes are measured against the declared length when it is positive,
			// otherwise against the buffer limit; e.g. limit 20 at position 4 leaves 16.
			int length = ((pdu.getLength() > 0) ? pdu.getLength() : pdu.limit()) - pdu.position();
			if (length < 8)
			{
				System.out.println("Display Channel: not enought remaining data 8");
				return;
			}
			// The type is followed by a 32-bit length that is read only to skip it; any exception
			// while reading is caught and printed.
			type = pdu.getIntLe();
			pdu.getIntLe();
			switch (type)
			{
			case DisplayChannel.PDUTYPE_CAPS_CONFIRM:
				onMonitorCountChanged(pdu);
				break;
			default:
				System.out.println("Type not recognized! " + type);
			}
		}
		catch (Exception ex) { System.out.println("Error in display channel: " + ex.getMessage()); }
	}
	private void onMonitorCountChanged(PacketReader pdu)
	{
		// Caps confirm needs 12 more bytes: the maximum monitor count, then two 32-bit values that
		// are skipped.
		int length = ((pdu.getLength() > 0) ? pdu.getLength() : pdu.limit()) - pdu.position();
		if (length < 12)
		{
			System.out.println("Display Channel: not enought remaining data 12");
			return;
		}
		this.monitorCount = pdu.getIntLe();
		pdu.getIntLe();
		pdu.getIntLe();
		// Unless the count is positive and the whole manager, context and socket chain exists with
		// debug on, only the count is stored.
		if (this.monitorCount > 0 && this.manager != null && this.manager.context != null && this.manager.context.socket != null && this.manager.context.debug)
		{
			this.manager.context.socket.sendScript("W.dynDim(true);", false);
			synchronized (this.manager.context.cacheLock)
			{
				this.manager.context.cookie = this;
				this.manager.context.ready = true;
			}
		}
	}
	public final void sendMonitorLayout(int monitorCount, MonitorDef[] monitors)
	{
		// Send monitor layout to the server via the display channel
		if (this.attached == false) return;
		// A positive stored count caps the caller's count; a zero or negative stored count
		// does not limit it.
		if (this.monitorCount > 0 && monitorCount > this.monitorCount) monitorCount = this.monitorCount;
		// For example, 2 monitors give 16 + 2 * 40 = 96 bytes.
		int outgoingSize = 4 + 4 + 4 + 4 + monitorCount * (4 * 10);
		ByteStream ms = new ByteStream(outgoingSize);
		ms.putIntLe(PDUTYPE_MONITOR_LAYOUT); // Message type
		ms.putIntLe(outgoingSize); // Length
		ms.putIntLe(4 * 10); // Size of MonitorDef
		ms.putIntLe(monitorCount); // Number of monitors
		// monitors must hold at least monitorCount entries, or this loop throws before anything is
		// sent.
		for (int i = 0; i < monitorCount; i++)
		{
			MonitorDef m = monitors[i];
			// Width is rounded down to even and clamped to 200..8192, so 1025 becomes 1024 and 150
			// becomes 200; height is clamped to the same range but may stay odd.
			m.width -= m.width % 2; // can't be an odd value
			if (m.width < 200) m.width = 200;
			if (m.width > 8192) m.width = 8192;
			if (m.width % 2 != 0) m.width--; // double check
			if (m.height < 200) m.height = 200;
			if (m.height > 8192) m.height = 8192;
			ms.putIntLe(m.flags);
			ms.putIntLe(m.left);
			ms.putIntLe(m.top);
			ms.putIntLe(m.width);
			ms.putIntLe(m.height);
			ms.putIntLe(m.physicalWidth);
			ms.putIntLe(m.physicalHeight);
			ms.putIntLe(m.orientation);
			ms.putIntLe(m.desktopScaleFactor);
			ms.putIntLe(m.deviceScaleFactor);
		}
		ms.markEnd();
		// Send in chunks of at most 1600 bytes, each with its own header byte and channel id
		if (this.manager != null)
		{
			ChannelManager host = this.manager;
			int channelId = this.index;
			if (channelId != -1)
			{
				// Rewinds because copyTo reads from ms.position(), which sits at the end after
				// writing.
				if (ms != null) ms.seek(0);
				ByteStream os = new ByteStream(1600);
				os.seek(1);
				// The header byte at offset 0 is written afterwards because its low bits hold the
				// size code that writeIndex returns for the id written from offset 1.
				int idSize = ChannelManager.writeIndex(os, channelId);
				int headerSize = os.position();
				if (outgoingSize == 0 || ms == null)
				{
					os.seek(0);
					os.putByte(0x40 | idSize);
					os.seek(headerSize);
					os.markEnd();
					try
					{
						host.sendPacket(os);
					}
					catch (Exception ex) { ex.printStackTrace(System.out); }
					return;
				}
				// Single-packet case with header 0x30; e.g. if the id takes one byte, 1598 bytes
				// fit, enough for 39 monitors (1576 bytes) but not 40 (1616).
				if (outgoingSize <= 1600 - headerSize)
				{
					os.seek(0);
					os.putByte(0x30 | idSize);
					os.seek(headerSize);
					ms.copyTo(os, ms.position(), os.position(), outgoingSize);
					os.skip(outgoingSize);
					os.markEnd();
					try
					{
						host.sendPacket(os);
					}
					catch (Exception ex) { ex.printStackTrace(System.out); }
					return;
				}
				// Split case: the first packet also carries the total length after the id, with
				// its size code shifted left by two in the 0x20 header byte, and is filled to
				// exactly 1600 bytes.
				int lengthSize = ChannelManager.writeIndex(os, outgoingSize);
				int firstHeaderSize = os.position();
				os.seek(0);
				os.putByte(0x20 | idSize | lengthSize << 2);
				os.seek(firstHeaderSize);
				int firstChunk = 1600 - firstHeaderSize;
				ms.copyTo(os, ms.position(), os.position(), firstChunk);
				os.skip(firstChunk);
				os.markEnd();
				ms.skip(firstChunk);
				int remaining = outgoingSize - firstChunk;
				try
				{
					host.sendPacket(os);
				}
				catch (Exception ex) { ex.printStackTrace(System.out); }
				// Skipping ms after each copy makes the next chunk continue where the last one
				// stopped; a failed send is printed and the remaining chunks are still sent.
				while (remaining > 0)
				{
					ByteStream next = new ByteStream(1600);
					next.seek(1);
					int nextIdSize = ChannelManager.writeIndex(next, channelId);
					int nextHeaderSize = next.position();
					next.seek(0);
					next.putByte(0x30 | nextIdSize);
					next.seek(nextHeaderSize);
					int chunk = remaining;
					if (remaining > 1600 - nextHeaderSize) chunk = 1600 - nextHeaderSize;
					ms.copyTo(next, ms.position(), next.position(), chunk);
					next.skip(chunk);
					next.markEnd();
					ms.skip(chunk);
					remaining -= chunk;
					try
					{
						host.sendPacket(next);
					}
					catch (Exception ex) { ex.printStackTrace(System.out); }
				}
			}
		}
	}
}
