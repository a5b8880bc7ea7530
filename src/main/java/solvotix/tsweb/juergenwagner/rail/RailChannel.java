/*
 * Handles a remote-application channel whose orders start with a little-endian 16-bit type and a
 * 16-bit length. handle only enqueues each PDU with this channel on the session's sender queue,
 * and parse decodes it later. Most orders are skipped field by field; order 0x13 is echoed back,
 * an exec result 0x80 with a nonzero code is logged, and the handshake 0x05 starts the client's
 * reply sequence. That reply sends a handshake, client status, an optional extended handshake,
 * several settings orders and one exec request, each as its own packet. reset and close drop
 * queued work and release the sink.
 */
package solvotix.tsweb.juergenwagner.rail;

import java.util.LinkedList;

import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpSession;
import solvotix.tsweb.juergenwagner.channel.ChannelBase;
import solvotix.tsweb.juergenwagner.channel.Processor;

public final class RailChannel extends ChannelBase implements Processor {
	private volatile boolean closing = false;
	private volatile boolean active = false;
	private LinkedList pendingQueue = new LinkedList();
	private Object lock = new Object();
	/**
	 * Names for exec result codes 0 to 7, indexed directly by the error code of order 0x80.
	 */
	private String[] resultNames = new String[]
	{
		"OK",   "NOT_LOADED", "DECODE_FAILED", "NOT_IN_ALLOWLIST",
		"UNKNOWN", "FILE_NOT_FOUND", "FAIL",        "SESSION_LOCKED"
	};
	@Override
	public final String getName()
	{
		return "rail";
	}
	@Override
	public final int getFlags()
	{
		return -1063256064;
	}
	@Override
	public final void reset()
	{
		// Any error while clearing the sender queue is ignored, so the local queue and the sink
		// are still cleared.
		try
		{
			if (this.context != null) this.context.rdpSender.queue.clear();
		}
		catch (Exception ex) { }
		if (this.pendingQueue != null) this.pendingQueue.clear();
		if (this.sink != null)
		{
			this.sink.clear();
			this.sink = null;
		}
	}
	@Override
	public final void close()
	{
		boolean was;
		// The closing flag is set before reset so that it already holds while the queue is cleared
		// and the sink is released.
		this.closing = true;
		this.reset();
		was = this.active;
		try
		{
			if (this.context != null) this.context.rdpSender.queue.clear();
		}
		catch (Exception ex) { }
		// context is dropped after both clears; handle and parse dereference it, so they must not
		// run after close.
		this.context = null;
		this.buffer = null;
	}
	public RailChannel(RdpSession session) {
		super(session);
		new Object();
		this.context = session;
	}
	@Override
	public final void handle(PacketReader pdu)
	{
		// No parsing happens here; parse decodes the PDU later, when it is taken from the queue.
		this.context.rdpSender.queue.enqueue(this, pdu);
	}
	@Override
	public final void parse(PacketReader pdu)
	{
		int Flags, orderType, railOrder, errorCode;
		String exeFile, info;
		RailSettings o;
		// The length is read only to skip it; each case consumes its fields by fixed layout.
		orderType = pdu.getShortLe();
		pdu.getShortLe(); // order length
		switch (orderType)
		{
		case 0x03:
			pdu.getIntLe();
			pdu.getByte();
			break;
		// Server handshake: its 32-bit value is discarded and the reply goes out in this fixed
		// order, with the extended handshake only when context.enabled is set.
		case 0x05:
			pdu.getIntLe();
			this.sendHandshake();
			this.sendClientStatus();
			if (this.context.enabled) this.sendHandshakeEx();
			// The flag bits set here send orders 67, 33, 69, 37, 4107 and 47, in that order.
			o = new RailSettings();
			o.flags |= 0x80;
			o.id = 0x7e;
			o.flags |= 0x08;
			o.flags |= 0x04;
			o.flags |= 0x01;
			o.flags |= 0x02;
			o.flags |= 0x10;
			o.left = 0;
			o.top = 0;
			// The work area sent in order 47 is the desktop size.
			o.width = this.context.clipboard.desktopWidth;
			o.height = this.context.clipboard.desktopHeight;
			if ((o.flags & 0x80) != 0) this.sendOrder(o, 67);
			if ((o.flags & 0x40) != 0) this.sendOrder(o, 61440);
			if ((o.flags & 0x08) != 0) this.sendOrder(o, 33);
			if ((o.flags & 0x04) != 0) this.sendOrder(o, 69);
			if ((o.flags & 0x01) != 0) this.sendOrder(o, 37);
			if ((o.flags & 0x02) != 0) this.sendOrder(o, 4107);
			if ((o.flags & 0x10) != 0) this.sendOrder(o, 47);
			// Sent after all settings orders, and at most once per autoReconnect setting.
			this.sendExec();
			break;
		case 0x09:
			pdu.getIntLe();
			pdu.getShortLe();
			pdu.getShortLe();
			pdu.getShortLe();
			pdu.getShortLe();
			break;
		case 0x0a:
			pdu.getIntLe();
			pdu.getShortLe();
			pdu.getShortLe();
			pdu.getShortLe();
			pdu.getShortLe();
			pdu.getShortLe();
			pdu.getShortLe();
			pdu.getShortLe();
			pdu.getShortLe();
			break;
		case 0x0d:
			pdu.getIntLe();
			break;
		// Consumes a 32-bit value and a fixed 512-byte block.
		case 0x0f:
			skipPayload(pdu);
			break;
		// Echoes both 32-bit values back in a 12-byte order of the same type.
		case 0x13:
			railOrder = pdu.getIntLe();
			Flags = pdu.getIntLe();
			ByteStream out = new ByteStream(12);
			out.putShortLe(0x13);
			out.putShortLe(12);
			out.putIntLe(railOrder);
			out.putIntLe(Flags);
			out.markEnd();
			try
			{
				this.sendPacket(out);
			}
			catch (Exception ex) { ex.printStackTrace(System.out); }
			break;
		// Exec result: order, error code, flags, one skipped short, then a length-prefixed
		// UTF-16LE file name.
		case 0x80:
			railOrder = pdu.getShortLe();
			errorCode = pdu.getShortLe();
			Flags = pdu.getIntLe();
			pdu.getShortLe();
			exeFile  = readUtf16String(pdu);
			if (errorCode != 0x00)
			{
				info = errorCode + "";
				// Codes below 8 are shown by name, e.g. 5 as FILE_NOT_FOUND; 9 is shown as "9".
				if (errorCode < 0x08) info = this.resultNames[errorCode];
				System.out.println("Rail exec failed: " + railOrder + ">>" + info + ">>" + Flags + " exefile: " + exeFile);
			}
			break;
		default:
			System.out.println("Unknown RAIL PDU order received.");
			break;
		}
		// The PDU is released only when parsing consumed it exactly to its limit.
		if (pdu.position() == pdu.limit()) pdu.release();
	}
	/**
	 * Writes each char low byte first, then a two-byte zero terminator: "ab" gives 61 00 62 00 00
	 * 00, and an empty string gives two zero bytes.
	 */
	private static byte[] toUtf16Bytes(String text)
	{
		int len = text.length();
		byte[] buf = new byte[2 + len * 2];
		int i = 0, c = 0;
		char ch;
		if (len > 0)
		{
			char[] characters = text.toCharArray();
			do
			{
				ch = characters[c++];
				buf[i++] = (byte)ch;
				buf[i++] = (byte)(ch >> 8);
			} while (c < len);
			buf[i++] = 0x00; // zero terminator
			buf[i] = 0x00;
		}
		else
		{
			buf[0] = 0x00;
			buf[1] = 0x00;
		}
		return buf;
	}
	private void sendExec()
	{
		// Clears autoReconnect before building, so a later handshake sends no second exec.
		if (!this.context.autoReconnect) return;
		this.context.autoReconnect = false;
		String host = this.context.host;
		ExecRequest o = new ExecRequest();
		if ((host.startsWith("||") == false))
		{
			o.flags |= 0x04;
		}
		o.exePath = toUtf16Bytes(host);
		o.workingDir = toUtf16Bytes(this.context.user);
		o.arguments = toUtf16Bytes(this.context.password);
		int i = 0;
		// Six 16-bit header fields give 12 bytes, then the arrays: host "ab", user "u" and an
		// empty password give 12 + 6 + 4 + 2 = 24.
		int outgoingSize = 4 * 2 + 4 + o.exePath.length + o.workingDir.length + o.arguments.length;
		ByteStream os = new ByteStream(outgoingSize);
		os.putShortLe(0x01);
		os.putShortLe(outgoingSize);
		os.putShortLe(o.flags);
		os.putShortLe(o.exePath.length);
		os.putShortLe(o.workingDir.length);
		os.putShortLe(o.arguments.length);
		for (i = 0; i < o.exePath.length; i++) os.putByte(o.exePath[i]);
		for (i = 0; i < o.workingDir.length; i++) os.putByte(o.workingDir[i]);
		for (i = 0; i < o.arguments.length; i++) os.putByte(o.arguments[i]);
		os.markEnd();
		try
		{
			this.sendPacket(os);
		}
		catch (Exception ex) { ex.printStackTrace(System.out); }
	}
	private void sendOrder(RailSettings o, int orderType)
	{
		// Every order has an 8-byte header of type, size and 32-bit order type; 16 leaves room for
		// the four shorts that orders 47, 61440 and 61441 write.
		int outgoingSize = 4 + 4 + 4 + 4;
		// These four orders carry one zero byte, so their size is 8 + 1 = 9.
		if (orderType == 33 || orderType == 37 || orderType == 69 || orderType == 4107) outgoingSize = 4 + 4 + 1;
		if (orderType == 67)
		{
			// byteCount is clamped so the copy loop stays inside the array; e.g. 3 bytes give 16 +
			// 2 + 3 = 21 (header, id, size, 16-bit count, bytes).
			if (o.byteCount > o.bytes.length) o.byteCount = o.bytes.length;
			outgoingSize += 2 + o.byteCount;
		}
		ByteStream os = new ByteStream(outgoingSize);
		os.putShortLe(0x03);
		os.putShortLe(outgoingSize);
		os.putIntLe(orderType);
		switch (orderType)
		{
		case 33:
			os.putByte(0);
			break;
		case 37:
			os.putByte(0);
			break;
		case 47:
			os.putShortLe(0);
			os.putShortLe(0);
			os.putShortLe(o.width);
			os.putShortLe(o.height);
			break;
		case 67:
			o.size = o.byteCount + 2;
			os.putIntLe(o.id);
			os.putIntLe(o.size);
			os.putShortLe(o.byteCount);
			for (int i = 0; i < o.byteCount; i++) os.putByte(o.bytes[i]);
			break;
		case 69:
			os.putByte(0);
			break;
		case 4107:
			os.putByte(0);
			break;
		case 61440:
			os.putShortLe(0);
			os.putShortLe(0);
			os.putShortLe(0);
			os.putShortLe(0);
			break;
		case 61441:
			os.putShortLe(0);
			os.putShortLe(0);
			os.putShortLe(0);
			os.putShortLe(0);
			break;
		default:
			break;
		}
		os.markEnd();
		try
		{
			this.sendPacket(os);
		}
		catch (Exception ex) { ex.printStackTrace(System.out); }
	}
	/**
	 * Reads a 16-bit byte count and that many bytes as UTF-16LE, falling back to the default
	 * charset if decoding throws.
	 */
	private static String readUtf16String(PacketReader pdu)
	{
		int len = pdu.getShortLe();
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++) buf[i] = (byte)pdu.getByte();
		String str;
		try
		{
			str = new String(buf, "UTF-16LE");
		}
		catch (Exception ex) { str = new String(buf); }
		return str;
	}
	private static void skipPayload(PacketReader pdu)
	{
		pdu.getIntLe();
		byte[] buf = new byte[512];
		for (int i = 0; i < 512; i++) buf[i] = (byte)pdu.getByte();
	}
	/**
	 * Each of the three small orders below is 8 bytes: a 16-bit type, length 8 and one 32-bit
	 * value.
	 */
	private void sendHandshakeEx()
	{
		ByteStream os = new ByteStream(8);
		os.putShortLe(0x0d);
		os.putShortLe(8);
		os.putIntLe(0x00000008);
		os.markEnd();
		try { this.sendPacket(os); } catch (Exception ex) { ex.printStackTrace(System.out); }
	}
	private void sendClientStatus()
	{
		ByteStream os = new ByteStream(8);
		os.putShortLe(0x0b);
		os.putShortLe(8);
		os.putIntLe(0x00000001);
		os.markEnd();
		try { this.sendPacket(os); } catch (Exception ex) { ex.printStackTrace(System.out); }
	}
	private void sendHandshake()
	{
		int buildNumber = 0x00001db0;
		ByteStream os = new ByteStream(8);
		os.putShortLe(0x05);
		os.putShortLe(8);
		os.putIntLe(buildNumber);
		os.markEnd();
		try { this.sendPacket(os); } catch (Exception ex) { ex.printStackTrace(System.out); }
	}
}
