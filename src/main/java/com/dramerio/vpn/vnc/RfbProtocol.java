package com.dramerio.vpn.vnc;

import com.dramerio.vpn.VpnException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of the RFB protocol (RFC 6143) in its plainest form: the 3.8 or 3.3 handshake,
 * no security or VNC authentication, 32-bit true colour pixels, raw and CopyRect updates, key and
 * pointer events. Keys travel as X keysyms.
 */
public final class RfbProtocol
{
	public static final int SECURITY_INVALID = 0;
	public static final int SECURITY_NONE = 1;
	public static final int SECURITY_VNC = 2;

	public static final int ENCODING_RAW = 0;
	public static final int ENCODING_COPYRECT = 1;

	/** Server to client message types. */
	public static final int FRAMEBUFFER_UPDATE = 0;
	public static final int SET_COLOUR_MAP_ENTRIES = 1;
	public static final int BELL = 2;
	public static final int SERVER_CUT_TEXT = 3;

	/** Pointer button mask bits: left, middle, right, wheel up, wheel down. */
	public static final int BUTTON_LEFT = 1;
	public static final int BUTTON_MIDDLE = 2;
	public static final int BUTTON_RIGHT = 4;
	public static final int WHEEL_UP = 8;
	public static final int WHEEL_DOWN = 16;

	/** Where the pixels of the updates go. */
	public interface Display
	{
		/** w * h pixels 0xRRGGBB, row by row. */
		void drawPixels(int[] pixels, int x, int y, int w, int h);

		/** Copies the w * h area at srcX, srcY of the screen to x, y. */
		void copyRect(int srcX, int srcY, int x, int y, int w, int h);
	}

	private final DataInputStream in;
	private final DataOutputStream out;

	/** The version spoken, 3.8 or 3.3: 8 or 3. */
	public int minorVersion = 0;
	public int securityType = SECURITY_INVALID;
	/** Set when the server refused the password. */
	public boolean authenticationFailed = false;
	public int width = 0;
	public int height = 0;
	public String name = "";

	public RfbProtocol(InputStream in, OutputStream out)
	{
		this.in = new DataInputStream(in);
		this.out = new DataOutputStream(out);
	}

	/**
	 * Runs the handshake up to ServerInit and sets the pixel format and encodings: protocol
	 * version, security (VNC authentication with password when the server asks for it), ClientInit
	 * (shared), ServerInit.
	 */
	public void handshake(String password, boolean shared) throws IOException, VpnException
	{
		byte[] version = new byte[12];
		in.readFully(version);
		String text = new String(version, StandardCharsets.US_ASCII);
		int[] serverVersion = parseVersion(text);
		if (serverVersion == null)
		{
			throw new VpnException("Not an RFB server: " + text.trim());
		}
		minorVersion = (serverVersion[0] > 3 || serverVersion[1] >= 8) ? 8 : 3;
		out.write(("RFB 003.00" + minorVersion + "\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();

		if (minorVersion >= 8)
		{
			int count = in.readUnsignedByte();
			if (count == 0)
			{
				throw new VpnException("VNC connection refused: " + readString());
			}
			byte[] types = new byte[count];
			in.readFully(types);
			securityType = chooseSecurity(types, password);
			if (securityType == SECURITY_INVALID)
			{
				throw new VpnException("No supported VNC security type");
			}
			out.writeByte(securityType);
			out.flush();
		}
		else
		{
			securityType = in.readInt();
			if (securityType == SECURITY_INVALID)
			{
				throw new VpnException("VNC connection refused: " + readString());
			}
			if (securityType != SECURITY_NONE && securityType != SECURITY_VNC)
			{
				throw new VpnException("No supported VNC security type");
			}
		}

		if (securityType == SECURITY_VNC)
		{
			byte[] challenge = new byte[16];
			in.readFully(challenge);
			out.write(authenticationResponse(challenge, password));
			out.flush();
		}
		// 3.3 sends SecurityResult only after VNC authentication, 3.8 after every type
		if (securityType == SECURITY_VNC || minorVersion >= 8)
		{
			int result = in.readInt();
			if (result != 0)
			{
				authenticationFailed = true;
				String reason = minorVersion >= 8 ? readString() : "";
				throw new VpnException("VNC authentication failed" + (reason.length() > 0 ? ": " + reason : ""));
			}
		}

		// ClientInit, ServerInit
		out.writeByte(shared ? 1 : 0);
		out.flush();
		width = in.readUnsignedShort();
		height = in.readUnsignedShort();
		byte[] pixelFormat = new byte[16];
		in.readFully(pixelFormat);
		name = readString();

		setPixelFormat();
		setEncodings(new int[] { ENCODING_COPYRECT, ENCODING_RAW });
	}

	/**
	 * "RFB xxx.yyy\n" as {major, minor}, null if the text is no RFB version.
	 */
	public static int[] parseVersion(String text)
	{
		if (text.length() != 12 || !text.startsWith("RFB ") || text.charAt(7) != '.' || text.charAt(11) != '\n')
		{
			return null;
		}
		try
		{
			return new int[] { Integer.parseInt(text.substring(4, 7)), Integer.parseInt(text.substring(8, 11)) };
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * VNC authentication when offered and a password is given, else none when offered, else VNC
	 * authentication; SECURITY_INVALID when the server offers neither.
	 */
	public static int chooseSecurity(byte[] types, String password)
	{
		boolean none = false;
		boolean vnc = false;
		for (int i = 0; i < types.length; i++)
		{
			if (types[i] == SECURITY_NONE)
			{
				none = true;
			}
			else if (types[i] == SECURITY_VNC)
			{
				vnc = true;
			}
		}
		if (vnc && password != null && password.length() > 0)
		{
			return SECURITY_VNC;
		}
		if (none)
		{
			return SECURITY_NONE;
		}
		return vnc ? SECURITY_VNC : SECURITY_INVALID;
	}

	/**
	 * The answer to the 16-byte challenge of VNC authentication: the challenge DES-encrypted (ECB)
	 * with the first 8 bytes of the password, zero padded, each byte with its bits in reverse
	 * order.
	 */
	public static byte[] authenticationResponse(byte[] challenge, String password)
	{
		byte[] key = new byte[8];
		byte[] pw = (password == null ? "" : password).getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 8 && i < pw.length; i++)
		{
			key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
		}
		try
		{
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(challenge, 0, 16);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("DES not available: " + e.getMessage());
		}
	}

	/** 32 bits per pixel, depth 24, little endian, true colour 0xRRGGBB. */
	private void setPixelFormat() throws IOException
	{
		synchronized (out)
		{
			out.writeByte(0);
			out.write(new byte[3]);
			out.writeByte(32);
			out.writeByte(24);
			out.writeByte(0);
			out.writeByte(1);
			out.writeShort(255);
			out.writeShort(255);
			out.writeShort(255);
			out.writeByte(16);
			out.writeByte(8);
			out.writeByte(0);
			out.write(new byte[3]);
			out.flush();
		}
	}

	private void setEncodings(int[] encodings) throws IOException
	{
		synchronized (out)
		{
			out.writeByte(2);
			out.writeByte(0);
			out.writeShort(encodings.length);
			for (int i = 0; i < encodings.length; i++)
			{
				out.writeInt(encodings[i]);
			}
			out.flush();
		}
	}

	public void requestUpdate(boolean incremental, int x, int y, int w, int h) throws IOException
	{
		synchronized (out)
		{
			out.writeByte(3);
			out.writeByte(incremental ? 1 : 0);
			out.writeShort(x);
			out.writeShort(y);
			out.writeShort(w);
			out.writeShort(h);
			out.flush();
		}
	}

	public void keyEvent(boolean down, int keysym) throws IOException
	{
		synchronized (out)
		{
			out.writeByte(4);
			out.writeByte(down ? 1 : 0);
			out.writeShort(0);
			out.writeInt(keysym);
			out.flush();
		}
	}

	public void pointerEvent(int buttonMask, int x, int y) throws IOException
	{
		synchronized (out)
		{
			out.writeByte(5);
			out.writeByte(buttonMask);
			out.writeShort(x < 0 ? 0 : x);
			out.writeShort(y < 0 ? 0 : y);
			out.flush();
		}
	}

	/**
	 * Reads one server message; the rectangles of a FramebufferUpdate go to display. Returns the
	 * message type.
	 */
	public int readMessage(Display display) throws IOException, VpnException
	{
		int type = in.readUnsignedByte();
		switch (type)
		{
			case FRAMEBUFFER_UPDATE:
			{
				in.readUnsignedByte();
				int count = in.readUnsignedShort();
				for (int i = 0; i < count; i++)
				{
					int x = in.readUnsignedShort();
					int y = in.readUnsignedShort();
					int w = in.readUnsignedShort();
					int h = in.readUnsignedShort();
					int encoding = in.readInt();
					if (encoding == ENCODING_RAW)
					{
						byte[] raw = new byte[w * h * 4];
						in.readFully(raw);
						int[] pixels = new int[w * h];
						for (int p = 0, b = 0; p < pixels.length; p++, b += 4)
						{
							pixels[p] = (raw[b] & 0xff) | ((raw[b + 1] & 0xff) << 8) | ((raw[b + 2] & 0xff) << 16);
						}
						display.drawPixels(pixels, x, y, w, h);
					}
					else if (encoding == ENCODING_COPYRECT)
					{
						int srcX = in.readUnsignedShort();
						int srcY = in.readUnsignedShort();
						display.copyRect(srcX, srcY, x, y, w, h);
					}
					else
					{
						throw new VpnException("Unsupported VNC encoding " + encoding);
					}
				}
				break;
			}
			case SET_COLOUR_MAP_ENTRIES:
			{
				in.readUnsignedByte();
				in.readUnsignedShort();
				int count = in.readUnsignedShort();
				in.readFully(new byte[count * 6]);
				break;
			}
			case BELL:
				break;
			case SERVER_CUT_TEXT:
			{
				in.readFully(new byte[3]);
				int length = in.readInt();
				in.readFully(new byte[length]);
				break;
			}
			default:
				throw new VpnException("Unknown VNC message " + type);
		}
		return type;
	}

	/** A u32 length, then that many bytes of text. */
	private String readString() throws IOException
	{
		int length = in.readInt();
		byte[] text = new byte[length];
		in.readFully(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	/* keys */

	/**
	 * The X keysyms of the key names of the keyboard layouts (KeyboardLayout), with their scan
	 * codes (set 1; extended keys + 0x100).
	 */
	private static final Object[] KEYS = {
		"Escape", 0xff1b, 0x01, "Backspace", 0xff08, 0x0E, "BackSpace", 0xff08, 0x0E, "Tab", 0xff09, 0x0F,
		"Enter", 0xff0d, 0x1C, "Return", 0xff0d, 0x1C, "Num_Enter", 0xff8d, 0x11C,
		"Ctrl", 0xffe3, 0x1D, "Right_Ctrl", 0xffe4, 0x11D, "Shift", 0xffe1, 0x2A, "Right_Shift", 0xffe2, 0x36,
		"Alt", 0xffe9, 0x38, "Right_Alt", 0xfe03, 0x138, "Space", 0x20, 0x39, "Caps_Lock", 0xffe5, 0x3A,
		"Num_Lock", 0xff7f, 0x45, "Pause", 0xff13, 0x145, "Scroll_Lock", 0xff14, 0x46, "Break", 0xff6b, 0x146,
		"Num_7", 0xffb7, 0x47, "Num_8", 0xffb8, 0x48, "Num_9", 0xffb9, 0x49, "Num_-", 0xffad, 0x4A,
		"Num_4", 0xffb4, 0x4B, "Num_5", 0xffb5, 0x4C, "Num_6", 0xffb6, 0x4D, "Num_+", 0xffab, 0x4E,
		"Num_1", 0xffb1, 0x4F, "Num_2", 0xffb2, 0x50, "Num_3", 0xffb3, 0x51, "Num_0", 0xffb0, 0x52,
		"Num_Decimal", 0xffae, 0x53, "Num_.", 0xffae, 0x53, "Num_/", 0xffaf, 0x135, "Num_*", 0xffaa, 0x37,
		"Num_Clear", 0xff0b, 0x4C, "Clear", 0xff0b, 0x4C,
		"F1", 0xffbe, 0x3B, "F2", 0xffbf, 0x3C, "F3", 0xffc0, 0x3D, "F4", 0xffc1, 0x3E, "F5", 0xffc2, 0x3F,
		"F6", 0xffc3, 0x40, "F7", 0xffc4, 0x41, "F8", 0xffc5, 0x42, "F9", 0xffc6, 0x43, "F10", 0xffc7, 0x44,
		"F11", 0xffc8, 0x57, "F12", 0xffc9, 0x58,
		"Home", 0xff50, 0x147, "Up", 0xff52, 0x148, "Page_Up", 0xff55, 0x149, "Left", 0xff51, 0x14B,
		"Right", 0xff53, 0x14D, "End", 0xff57, 0x14F, "Down", 0xff54, 0x150, "Page_Down", 0xff56, 0x151,
		"Insert", 0xff63, 0x152, "Delete", 0xffff, 0x153, "Prnt", 0xff61, 0x137,
		"Windows", 0xffeb, 0x15B, "Right_Windows", 0xffec, 0x15C, "App", 0xff67, 0x15D };

	/** The characters of the scan codes 0x02 to 0x35 on a US keyboard ('\0' where none). */
	private static final String SCAN_CHARS = "1234567890-=\0\0qwertyuiop[]\0\0asdfghjkl;'`\0\\zxcvbnm,./";

	/** The keysym of a character (its code point); Backspace for 0. */
	public static int keysymForChar(int codePoint)
	{
		if (codePoint == 0 || codePoint == 8)
		{
			return 0xff08;
		}
		if (codePoint == 9)
		{
			return 0xff09;
		}
		if (codePoint == 10 || codePoint == 13)
		{
			return 0xff0d;
		}
		if (codePoint == 27)
		{
			return 0xff1b;
		}
		if ((codePoint >= 0x20 && codePoint <= 0x7e) || (codePoint >= 0xa0 && codePoint <= 0xff))
		{
			return codePoint;
		}
		return 0x01000000 | codePoint;
	}

	/** The keysym of a key name ("Shift", "F5", "a", ...), -1 if unknown. */
	public static int keysymForName(String name)
	{
		for (int i = 0; i < KEYS.length; i += 3)
		{
			if (KEYS[i].equals(name))
			{
				return ((Integer) KEYS[i + 1]).intValue();
			}
		}
		if (name.codePointCount(0, name.length()) == 1)
		{
			return keysymForChar(name.codePointAt(0));
		}
		return -1;
	}

	/** The keysym of a scan code (set 1), -1 if unknown. */
	public static int keysymForScanCode(int scanCode, boolean extended)
	{
		int code = (scanCode & 0xff) | (extended ? 0x100 : 0);
		for (int i = 0; i < KEYS.length; i += 3)
		{
			if (((Integer) KEYS[i + 2]).intValue() == code)
			{
				return ((Integer) KEYS[i + 1]).intValue();
			}
		}
		if (!extended && scanCode >= 0x02 && scanCode < 0x02 + SCAN_CHARS.length() && SCAN_CHARS.charAt(scanCode - 0x02) != 0)
		{
			return SCAN_CHARS.charAt(scanCode - 0x02);
		}
		return -1;
	}
}
