package solvotix.tsweb.juergenwagner.rail;

import java.util.LinkedList;

import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpSession;
import solvotix.tsweb.juergenwagner.channel.ChannelBase;
import solvotix.tsweb.juergenwagner.channel.Processor;

/**
 * RAIL channel: answers the server handshake, sends client settings and the exec request, and logs
 * exec failures.
 */
public final class RailChannel extends ChannelBase implements Processor {
	private volatile boolean closing = false;
	private volatile boolean active = false;
	private LinkedList pendingQueue = new LinkedList();
	private Object lock = new Object();
	/**
	 * Indexed by exec result code; codes 8 and up are shown as plain numbers.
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
	public final int getTypeId()
	{
		return -1063256064;
	}
	@Override
	public final void reset()
	{
		try
		{
			if (this.context != null) this.context.rdpSender.router.close();
		}
		catch (Exception ex) { }
		if (this.pendingQueue != null) this.pendingQueue.clear();
		if (this.sink != null)
		{
			this.sink.close();
			this.sink = null;
		}
	}
	@Override
	public final void flush()
	{
		boolean was;
		// The closing flag is set before reset so that it already holds while the router closes
		// and the sink is released.
		this.closing = true;
		this.reset();
		was = this.active;
		try
		{
			if (this.context != null) this.context.rdpSender.router.close();
		}
		catch (Exception ex) { }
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
		this.context.rdpSender.router.dispatch(this, pdu);
	}
	@Override
	public final void handlePdu(PacketReader pdu)
	{
		int Flags, orderType, railOrder, errorCode;
		String exeFile, info;
		RailSettings o;
		// Each order starts with a 16-bit type and a 16-bit length; the length is read but not
		// checked against the body.
		orderType = pdu.readUInt16();
		pdu.readUInt16(); // order length
		switch (orderType)
		{
		case 0x03:
			pdu.readUInt32();
			pdu.readUInt8();
			break;
		case 0x05:
			pdu.readUInt32();
			// The server handshake triggers the client replies in this order: handshake, client
			// status, optional extended handshake, settings, then exec.
			this.sendHandshake();
			this.sendClientStatus();
			if (this.context.enabled) this.sendHandshakeEx();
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
			// The size sent in order 47 comes from the clipboard fields domain and workingDir.
			o.width = this.context.clipboard.domain;
			o.height = this.context.clipboard.workingDir;
			if ((o.flags & 0x80) != 0) this.sendOrder(o, 67);
			// Flag 0x40 is never set above, so order 61440 is not sent from here.
			if ((o.flags & 0x40) != 0) this.sendOrder(o, 61440);
			if ((o.flags & 0x08) != 0) this.sendOrder(o, 33);
			if ((o.flags & 0x04) != 0) this.sendOrder(o, 69);
			if ((o.flags & 0x01) != 0) this.sendOrder(o, 37);
			if ((o.flags & 0x02) != 0) this.sendOrder(o, 4107);
			if ((o.flags & 0x10) != 0) this.sendOrder(o, 47);
			this.sendExec();
			break;
		case 0x09:
			pdu.readUInt32();
			pdu.readUInt16();
			pdu.readUInt16();
			pdu.readUInt16();
			pdu.readUInt16();
			break;
		case 0x0a:
			pdu.readUInt32();
			pdu.readUInt16();
			pdu.readUInt16();
			pdu.readUInt16();
			pdu.readUInt16();
			pdu.readUInt16();
			pdu.readUInt16();
			pdu.readUInt16();
			pdu.readUInt16();
			break;
		case 0x0d:
			pdu.readUInt32();
			break;
		case 0x0f:
			// This case consumes a fixed 4 + 512 bytes whatever the order length says.
			skipPayload(pdu);
			break;
		case 0x13:
			railOrder = pdu.readUInt32();
			Flags = pdu.readUInt32();
			// The two fields are echoed back unchanged as a 12-byte reply of the same order type.
			ByteStream out = new ByteStream(12);
			out.writeUInt16(0x13);
			out.writeUInt16(12);
			out.writeUInt32(railOrder);
			out.writeUInt32(Flags);
			out.finish();
			try
			{
				this.sendPacket(out);
			}
			catch (Exception ex) { ex.printStackTrace(System.out); }
			break;
		case 0x80:
			railOrder = pdu.readUInt16();
			errorCode = pdu.readUInt16();
			Flags = pdu.readUInt32();
			pdu.readUInt16();
			exeFile  = readUtf16String(pdu);
			if (errorCode != 0x00)
			{
				info = errorCode + "";
				if (errorCode < 0x08) info = this.resultNames[errorCode];
				System.out.println("Rail exec failed: " + railOrder + ">>" + info + ">>" + Flags + " exefile: " + exeFile);
			}
			break;
		default:
			System.out.println("Unknown RAIL PDU order received.");
			break;
		}
		// The packet is released only when the handler read it to the end exactly, so an unknown
		// or short order keeps it.
		if (pdu.position() == pdu.length()) pdu.release();
	}
	/**
	 * UTF-16LE encoding with a two-byte zero terminator; "ab" gives 6 bytes. An empty string gives
	 * just the terminator.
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
		// Exec is sent once: the flag is cleared first, so a later handshake does not send it
		// again.
		if (!this.context.autoReconnect) return;
		this.context.autoReconnect = false;
		String host = this.context.host;
		ExecRequest o = new ExecRequest();
		// Flag 0x04 is set unless the host string starts with "||".
		if ((host.startsWith("||") == false))
		{
			o.flags |= 0x04;
		}
		// The host, user and password strings are sent as the exec path, working directory and
		// arguments fields.
		o.exePath = toUtf16Bytes(host);
		o.workingDir = toUtf16Bytes(this.context.user);
		o.arguments = toUtf16Bytes(this.context.password);
		int i = 0;
		// Header of 12 bytes plus the three strings with their terminators; each length must fit
		// the 16-bit fields.
		int outgoingSize = 4 * 2 + 4 + o.exePath.length + o.workingDir.length + o.arguments.length;
		ByteStream os = new ByteStream(outgoingSize);
		os.writeUInt16(0x01);
		os.writeUInt16(outgoingSize);
		os.writeUInt16(o.flags);
		os.writeUInt16(o.exePath.length);
		os.writeUInt16(o.workingDir.length);
		os.writeUInt16(o.arguments.length);
		for (i = 0; i < o.exePath.length; i++) os.writeUInt8(o.exePath[i]);
		for (i = 0; i < o.workingDir.length; i++) os.writeUInt8(o.workingDir[i]);
		for (i = 0; i < o.arguments.length; i++) os.writeUInt8(o.arguments[i]);
		os.finish();
		try
		{
			this.sendPacket(os);
		}
		catch (Exception ex) { ex.printStackTrace(System.out); }
	}
	private void sendOrder(RailSettings o, int orderType)
	{
		int outgoingSize = 4 + 4 + 4 + 4;
		if (orderType == 67)
		{
			// byteCount is capped at the length of the bytes array, so the loop below stays in
			// bounds.
			if (o.byteCount > o.bytes.length) o.byteCount = o.bytes.length;
			outgoingSize += 2 + o.byteCount;
		}
		ByteStream os = new ByteStream(outgoingSize);
		os.writeUInt16(0x03);
		os.writeUInt16(outgoingSize);
		os.writeUInt32(orderType);
		switch (orderType)
		{
		case 33:
			os.writeUInt8(0);
			break;
		case 37:
			os.writeUInt8(0);
			break;
		case 47:
			os.writeUInt16(0);
			os.writeUInt16(0);
			os.writeUInt16(o.width);
			os.writeUInt16(o.height);
			break;
		case 67:
			o.size = o.byteCount + 2;
			os.writeUInt32(o.id);
			os.writeUInt32(o.size);
			os.writeUInt16(o.byteCount);
			for (int i = 0; i < o.byteCount; i++) os.writeUInt8(o.bytes[i]);
			break;
		case 69:
			os.writeUInt8(0);
			break;
		case 4107:
			os.writeUInt8(0);
			break;
		case 61440:
			os.writeUInt16(0);
			os.writeUInt16(0);
			os.writeUInt16(0);
			os.writeUInt16(0);
			break;
		case 61441:
			os.writeUInt16(0);
			os.writeUInt16(0);
			os.writeUInt16(0);
			os.writeUInt16(0);
			break;
		default:
			break;
		}
		os.finish();
		try
		{
			this.sendPacket(os);
		}
		catch (Exception ex) { ex.printStackTrace(System.out); }
	}
	/**
	 * Reads a 16-bit byte count and then that many bytes, decoded as UTF-16LE with the platform
	 * charset as fallback.
	 */
	private static String readUtf16String(PacketReader pdu)
	{
		int len = pdu.readUInt16();
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++) buf[i] = (byte)pdu.readUInt8();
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
		pdu.readUInt32();
		byte[] buf = new byte[512];
		for (int i = 0; i < 512; i++) buf[i] = (byte)pdu.readUInt8();
	}
	private void sendHandshakeEx()
	{
		ByteStream os = new ByteStream(8);
		os.writeUInt16(0x0d);
		os.writeUInt16(8);
		os.writeUInt32(0x00000008);
		os.finish();
		try { this.sendPacket(os); } catch (Exception ex) { ex.printStackTrace(System.out); }
	}
	private void sendClientStatus()
	{
		ByteStream os = new ByteStream(8);
		os.writeUInt16(0x0b);
		os.writeUInt16(8);
		os.writeUInt32(0x00000001);
		os.finish();
		try { this.sendPacket(os); } catch (Exception ex) { ex.printStackTrace(System.out); }
	}
	private void sendHandshake()
	{
		int buildNumber = 0x00001db0;
		ByteStream os = new ByteStream(8);
		os.writeUInt16(0x05);
		os.writeUInt16(8);
		os.writeUInt32(buildNumber);
		os.finish();
		try { this.sendPacket(os); } catch (Exception ex) { ex.printStackTrace(System.out); }
	}
}
