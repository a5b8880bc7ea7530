package com.dramerio.vpn.vnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.selranex.socketjw.TestSupport.hex;

import com.dramerio.vpn.VpnException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The RFB handshake, the VNC authentication response, update decoding and the key table of
 * RfbProtocol, against server byte streams built here.
 */
public class RfbProtocolTest
{
	private static final byte[] CHALLENGE = hex("000102030405060708090a0b0c0d0e0f");

	/** ServerInit: 4x2, a pixel format, the name "test". */
	private static void serverInit(DataOutputStream s) throws IOException
	{
		s.writeShort(4);
		s.writeShort(2);
		s.write(new byte[16]);
		s.writeInt(4);
		s.write("test".getBytes(StandardCharsets.US_ASCII));
	}

	/** What the client sends after ServerInit: SetPixelFormat (20 bytes), SetEncodings CopyRect, Raw. */
	private static void assertFormatAndEncodings(byte[] sent, int at)
	{
		assertEquals(0, sent[at]);
		assertEquals(32, sent[at + 4]);
		assertEquals(24, sent[at + 5]);
		assertEquals(0, sent[at + 6]);
		assertEquals(1, sent[at + 7]);
		assertEquals(16, sent[at + 14]);
		assertEquals(8, sent[at + 15]);
		assertEquals(0, sent[at + 16]);
		assertArrayEquals(hex("0200000200000001" + "00000000"), java.util.Arrays.copyOfRange(sent, at + 20, at + 32));
		assertEquals(at + 32, sent.length);
	}

	@Test
	public void authenticationResponseIsDesWithBitReversedPasswordKey()
	{
		// computed independently: openssl enc -des-ecb -nopad -K cea6c64ea62e0000 ("secret", each byte bit-reversed)
		assertArrayEquals(hex("ee22539f33a5983ec12f9c2edbc995dd"), RfbProtocol.authenticationResponse(CHALLENGE, "secret"));
		// only the first 8 characters count
		byte[] challenge = hex("ffeeddccbbaa99887766554433221100");
		assertArrayEquals(hex("086c5feae21beb59738cfb9621678919"), RfbProtocol.authenticationResponse(challenge, "password123"));
		assertArrayEquals(RfbProtocol.authenticationResponse(challenge, "password"), RfbProtocol.authenticationResponse(challenge, "password123"));
	}

	@Test
	public void handshake38WithVncAuthentication() throws Exception
	{
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(server);
		s.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
		s.writeByte(2);
		s.writeByte(RfbProtocol.SECURITY_NONE);
		s.writeByte(RfbProtocol.SECURITY_VNC);
		s.write(CHALLENGE);
		s.writeInt(0);
		serverInit(s);
		ByteArrayOutputStream client = new ByteArrayOutputStream();
		RfbProtocol rfb = new RfbProtocol(new ByteArrayInputStream(server.toByteArray()), client);
		rfb.handshake("secret", true);

		assertEquals(8, rfb.minorVersion);
		assertEquals(RfbProtocol.SECURITY_VNC, rfb.securityType);
		assertEquals(4, rfb.width);
		assertEquals(2, rfb.height);
		assertEquals("test", rfb.name);
		byte[] sent = client.toByteArray();
		assertEquals("RFB 003.008\n", new String(sent, 0, 12, StandardCharsets.US_ASCII));
		assertEquals(RfbProtocol.SECURITY_VNC, sent[12]);
		assertArrayEquals(hex("ee22539f33a5983ec12f9c2edbc995dd"), java.util.Arrays.copyOfRange(sent, 13, 29));
		assertEquals(1, sent[29]);
		assertFormatAndEncodings(sent, 30);
	}

	@Test
	public void handshake38WithoutPasswordTakesNoneAndReadsTheResult() throws Exception
	{
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(server);
		s.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
		s.writeByte(2);
		s.writeByte(RfbProtocol.SECURITY_VNC);
		s.writeByte(RfbProtocol.SECURITY_NONE);
		s.writeInt(0);
		serverInit(s);
		ByteArrayOutputStream client = new ByteArrayOutputStream();
		RfbProtocol rfb = new RfbProtocol(new ByteArrayInputStream(server.toByteArray()), client);
		rfb.handshake("", true);

		assertEquals(RfbProtocol.SECURITY_NONE, rfb.securityType);
		byte[] sent = client.toByteArray();
		assertEquals(RfbProtocol.SECURITY_NONE, sent[12]);
		assertEquals(1, sent[13]);
		assertFormatAndEncodings(sent, 14);
	}

	@Test
	public void handshake33ForOlderServers() throws Exception
	{
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(server);
		// a 3.7 server is answered with 3.3
		s.write("RFB 003.007\n".getBytes(StandardCharsets.US_ASCII));
		s.writeInt(RfbProtocol.SECURITY_VNC);
		s.write(CHALLENGE);
		s.writeInt(0);
		serverInit(s);
		ByteArrayOutputStream client = new ByteArrayOutputStream();
		RfbProtocol rfb = new RfbProtocol(new ByteArrayInputStream(server.toByteArray()), client);
		rfb.handshake("secret", false);

		assertEquals(3, rfb.minorVersion);
		byte[] sent = client.toByteArray();
		assertEquals("RFB 003.003\n", new String(sent, 0, 12, StandardCharsets.US_ASCII));
		assertArrayEquals(hex("ee22539f33a5983ec12f9c2edbc995dd"), java.util.Arrays.copyOfRange(sent, 12, 28));
		assertEquals(0, sent[28]);
		assertFormatAndEncodings(sent, 29);
	}

	@Test
	public void handshake33WithoutAuthenticationHasNoResult() throws Exception
	{
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(server);
		s.write("RFB 003.003\n".getBytes(StandardCharsets.US_ASCII));
		s.writeInt(RfbProtocol.SECURITY_NONE);
		serverInit(s);
		ByteArrayOutputStream client = new ByteArrayOutputStream();
		RfbProtocol rfb = new RfbProtocol(new ByteArrayInputStream(server.toByteArray()), client);
		rfb.handshake("", true);
		assertEquals(4, rfb.width);
		assertEquals(1, client.toByteArray()[12]);
	}

	@Test
	public void wrongPasswordFailsWithTheServersReason() throws Exception
	{
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(server);
		s.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
		s.writeByte(1);
		s.writeByte(RfbProtocol.SECURITY_VNC);
		s.write(CHALLENGE);
		s.writeInt(1);
		s.writeInt(9);
		s.write("bad login".getBytes(StandardCharsets.US_ASCII));
		RfbProtocol rfb = new RfbProtocol(new ByteArrayInputStream(server.toByteArray()), new ByteArrayOutputStream());
		try
		{
			rfb.handshake("wrong", true);
			fail("no error");
		}
		catch (VpnException e)
		{
			assertTrue(rfb.authenticationFailed);
			assertTrue(e.getMessage().contains("bad login"));
		}
	}

	@Test
	public void refusedConnectionAndNoRfbServer() throws Exception
	{
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(server);
		s.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
		s.writeByte(0);
		s.writeInt(4);
		s.write("busy".getBytes(StandardCharsets.US_ASCII));
		try
		{
			new RfbProtocol(new ByteArrayInputStream(server.toByteArray()), new ByteArrayOutputStream()).handshake("", true);
			fail("no error");
		}
		catch (VpnException e)
		{
			assertTrue(e.getMessage().contains("busy"));
		}
		try
		{
			new RfbProtocol(new ByteArrayInputStream("HTTP/1.1 200\n".getBytes(StandardCharsets.US_ASCII)), new ByteArrayOutputStream()).handshake("", true);
			fail("no error");
		}
		catch (VpnException e)
		{
		}
		assertNull(RfbProtocol.parseVersion("RFB 003.00x\n"));
		assertArrayEquals(new int[] { 3, 889 }, RfbProtocol.parseVersion("RFB 003.889\n"));
	}

	@Test
	public void rawAndCopyRectUpdates() throws Exception
	{
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(server);
		s.writeByte(RfbProtocol.FRAMEBUFFER_UPDATE);
		s.writeByte(0);
		s.writeShort(2);
		// raw 2x1 at 1,1: little endian 32-bit pixels 0x00RRGGBB
		s.writeShort(1);
		s.writeShort(1);
		s.writeShort(2);
		s.writeShort(1);
		s.writeInt(RfbProtocol.ENCODING_RAW);
		s.write(hex("563412ff" + "0000ff00"));
		// CopyRect 3x2 at 5,6 from 7,8
		s.writeShort(5);
		s.writeShort(6);
		s.writeShort(3);
		s.writeShort(2);
		s.writeInt(RfbProtocol.ENCODING_COPYRECT);
		s.writeShort(7);
		s.writeShort(8);
		s.writeByte(RfbProtocol.BELL);
		s.writeByte(RfbProtocol.SERVER_CUT_TEXT);
		s.write(new byte[3]);
		s.writeInt(2);
		s.write("hi".getBytes(StandardCharsets.US_ASCII));
		final StringBuilder log = new StringBuilder();
		RfbProtocol.Display display = new RfbProtocol.Display()
		{
			public void drawPixels(int[] pixels, int x, int y, int w, int h)
			{
				log.append("draw " + x + "," + y + " " + w + "x" + h + ":");
				for (int p : pixels)
				{
					log.append(" " + Integer.toHexString(p));
				}
				log.append(";");
			}

			public void copyRect(int srcX, int srcY, int x, int y, int w, int h)
			{
				log.append("copy " + srcX + "," + srcY + "->" + x + "," + y + " " + w + "x" + h + ";");
			}
		};
		RfbProtocol rfb = new RfbProtocol(new ByteArrayInputStream(server.toByteArray()), new ByteArrayOutputStream());
		assertEquals(RfbProtocol.FRAMEBUFFER_UPDATE, rfb.readMessage(display));
		assertEquals("draw 1,1 2x1: 123456 ff0000;copy 7,8->5,6 3x2;", log.toString());
		assertEquals(RfbProtocol.BELL, rfb.readMessage(display));
		assertEquals(RfbProtocol.SERVER_CUT_TEXT, rfb.readMessage(display));
	}

	@Test
	public void clientMessages() throws Exception
	{
		ByteArrayOutputStream client = new ByteArrayOutputStream();
		RfbProtocol rfb = new RfbProtocol(new ByteArrayInputStream(new byte[0]), client);
		rfb.requestUpdate(true, 1, 2, 640, 480);
		rfb.keyEvent(true, 0xffe1);
		rfb.pointerEvent(RfbProtocol.BUTTON_LEFT | RfbProtocol.BUTTON_RIGHT, 300, 2);
		assertArrayEquals(hex("0301000100020280" + "01e0" + "040100000000ffe1" + "0505012c0002"), client.toByteArray());
	}

	@Test
	public void keysyms()
	{
		assertEquals(0xffe1, RfbProtocol.keysymForName("Shift"));
		assertEquals(0xffe4, RfbProtocol.keysymForName("Right_Ctrl"));
		assertEquals(0xff52, RfbProtocol.keysymForName("Up"));
		assertEquals(0xffc2, RfbProtocol.keysymForName("F5"));
		assertEquals(0xffb7, RfbProtocol.keysymForName("Num_7"));
		assertEquals('a', RfbProtocol.keysymForName("a"));
		assertEquals(-1, RfbProtocol.keysymForName("NoSuchKey"));
		assertEquals(0xff08, RfbProtocol.keysymForChar(0));
		assertEquals('A', RfbProtocol.keysymForChar('A'));
		assertEquals(0xe9, RfbProtocol.keysymForChar(0xe9));
		assertEquals(0x010020ac, RfbProtocol.keysymForChar(0x20ac));
		assertEquals('q', RfbProtocol.keysymForScanCode(0x10, false));
		assertEquals(0xff0d, RfbProtocol.keysymForScanCode(0x1C, false));
		assertEquals(0xff8d, RfbProtocol.keysymForScanCode(0x1C, true));
		assertEquals(0xffb8, RfbProtocol.keysymForScanCode(0x48, false));
		assertEquals(0xff52, RfbProtocol.keysymForScanCode(0x48, true));
	}
}
