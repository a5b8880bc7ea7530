package com.dramerio.vpn;

import com.dramerio.vpn.vnc.RfbProtocol;
import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.Listener;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import solvotix.tsweb.juergenwagner.Clipboard;
import solvotix.tsweb.juergenwagner.RdpSession;
import solvotix.tsweb.juergenwagner.RdpWebSession;
import solvotix.tsweb.juergenwagner.state.Record;

/**
 * The VNC connection of one browser session: it shows the RFB server's screen to the browser
 * through the tiles of the RDP screen session (RdpWebSession) and sends the browser's keys and
 * mouse, which reach it as the session's Listener, to the server.
 */
public final class VncClient implements Listener, RfbProtocol.Display
{
	private final ClientSession session;
	private Socket socket = null;
	private volatile RfbProtocol protocol = null;
	private volatile RdpWebSession screen = null;
	private volatile boolean closing = false;
	private int buttons = 0;
	private int mouseX = 0;
	private int mouseY = 0;
	private volatile boolean ctrlDown = false;
	/** Set when the server refused the password. */
	public volatile boolean authenticationFailed = false;

	public VncClient(ClientSession session)
	{
		this.session = session;
	}

	/**
	 * Connects to host:port, logs on with password and shows the screen until the server or
	 * close ends the connection.
	 */
	public void run(String host, int port, String password) throws IOException, VpnException
	{
		socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host, port), 15000);
			socket.setTcpNoDelay(true);
			RfbProtocol rfb = new RfbProtocol(socket.getInputStream(), socket.getOutputStream());
			try
			{
				rfb.handshake(password, true);
			}
			catch (VpnException e)
			{
				authenticationFailed = rfb.authenticationFailed;
				throw e;
			}
			protocol = rfb;
			System.out.println("VNC connected to " + host + ":" + port + " (RFB 3." + rfb.minorVersion + ", " + rfb.width + "x" + rfb.height + ", " + rfb.name + ")");

			RdpSession rdp = new RdpSession();
			rdp.socket = session;
			Clipboard settings = rdp.clipboard;
			settings.colorDepth = 24;
			settings.screenWidth = settings.desktopWidth = settings.savedWidth = settings.lastWidth = rfb.width;
			settings.screenHeight = settings.desktopHeight = settings.savedHeight = settings.lastHeight = rfb.height;
			screen = new RdpWebSession(rfb.width, rfb.height, rdp);
			// tells the browser the size of the server's screen
			screen.resize2(rfb.width, rfb.height);
			session.registerInputHandler(this);

			rfb.requestUpdate(false, 0, 0, rfb.width, rfb.height);
			while (!closing)
			{
				if (rfb.readMessage(this) == RfbProtocol.FRAMEBUFFER_UPDATE)
				{
					rfb.requestUpdate(true, 0, 0, rfb.width, rfb.height);
				}
			}
		}
		catch (IOException e)
		{
			// the end of the connection, by close or, once logged on, by the server
			if (!closing && !(protocol != null && (e instanceof EOFException || e instanceof SocketException)))
			{
				throw e;
			}
		}
		finally
		{
			if (session.getInputHandler() == this)
			{
				session.registerInputHandler(null);
			}
			close();
			if (screen != null)
			{
				screen.shutdown();
			}
		}
	}

	public void close()
	{
		closing = true;
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/** Wakes the screen's writers that wait for the browser channel. */
	public void updateInterest()
	{
		RdpWebSession web = screen;
		if (web != null)
		{
			web.notifyAllWaiters();
		}
	}

	/**
	 * A script for the browser page (after it was loaded again); the whole screen is sent anew.
	 */
	public void sendScript(String script)
	{
		RdpWebSession web = screen;
		RfbProtocol rfb = protocol;
		session.sendScript(script, false);
		if (web != null && rfb != null)
		{
			// the new page has no cached tiles
			web.requestCacheClear();
			web.resize2(rfb.width, rfb.height);
			try
			{
				rfb.requestUpdate(false, 0, 0, rfb.width, rfb.height);
			}
			catch (IOException e)
			{
			}
		}
	}

	/* RfbProtocol.Display */

	public void drawPixels(int[] pixels, int x, int y, int w, int h)
	{
		screen.drawPixelArray(pixels, w, x, y, w, h);
		screen.updateTiles(x, y, w, h);
	}

	public void copyRect(int srcX, int srcY, int x, int y, int w, int h)
	{
		Record copy = new Record();
		copy.setX(x);
		copy.setY(y);
		copy.setWidth(w);
		copy.setHeight(h);
		copy.setSrcX(srcX);
		copy.setSrcY(srcY);
		// 0xC: the source copied as it is
		copy.setRop(0xC);
		screen.drawBitmapRegion(copy);
	}

	/* the browser's keys and mouse */

	private void key(boolean down, int keysym)
	{
		RfbProtocol rfb = protocol;
		if (rfb == null || keysym < 0)
		{
			return;
		}
		try
		{
			rfb.keyEvent(down, keysym);
		}
		catch (IOException e)
		{
		}
	}

	private void pointer()
	{
		RfbProtocol rfb = protocol;
		if (rfb == null)
		{
			return;
		}
		try
		{
			rfb.pointerEvent(buttons, mouseX, mouseY);
		}
		catch (IOException e)
		{
		}
	}

	/** Browser buttons 1 left, 3 right, else middle. */
	private static int buttonBit(int button)
	{
		return button == 1 ? RfbProtocol.BUTTON_LEFT : (button == 3 ? RfbProtocol.BUTTON_RIGHT : RfbProtocol.BUTTON_MIDDLE);
	}

	private void namedKey(boolean down, String name)
	{
		if (name.equals("Ctrl") || name.equals("Right_Ctrl"))
		{
			ctrlDown = down;
		}
		key(down, RfbProtocol.keysymForName(name));
	}

	public void keyDown(String s)
	{
		namedKey(true, s.substring(3));
	}

	public void keyUp(String s)
	{
		namedKey(false, s.substring(3));
	}

	public void pressKey(String s)
	{
		namedKey(true, s.substring(3));
	}

	public void typeCharacter(String str)
	{
		try
		{
			sendUnicode(Integer.parseInt(str.substring(3).trim()));
		}
		catch (NumberFormatException e)
		{
		}
	}

	public void sendUnicode(int keySequence)
	{
		int keysym = RfbProtocol.keysymForChar(keySequence);
		key(true, keysym);
		key(false, keysym);
	}

	public void keyDownScanCode(int type, boolean right56)
	{
		key(true, RfbProtocol.keysymForScanCode(type, right56));
	}

	public void keyUpScanCode(int type, boolean right56)
	{
		key(false, RfbProtocol.keysymForScanCode(type, right56));
	}

	public boolean autoFill(String[] tokens)
	{
		int[] keysyms = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i];
			keysyms[i] = -1;
			if (token.startsWith("k"))
			{
				keysyms[i] = RfbProtocol.keysymForName(token.substring(1));
			}
			else if (token.startsWith("s"))
			{
				try
				{
					keysyms[i] = RfbProtocol.keysymForScanCode(Integer.parseInt(token.substring(1)), false);
				}
				catch (NumberFormatException e)
				{
				}
			}
			key(true, keysyms[i]);
		}
		for (int i = keysyms.length - 1; i >= 0; i--)
		{
			key(false, keysyms[i]);
		}
		return true;
	}

	public boolean isCtrlDown()
	{
		return ctrlDown;
	}

	public synchronized void moveMouse(int x, int y)
	{
		mouseX = x;
		mouseY = y;
		pointer();
	}

	public synchronized void setButtonState(int button)
	{
		buttons |= buttonBit(button);
		pointer();
	}

	public synchronized void releaseButton(int button)
	{
		buttons &= ~buttonBit(button);
		pointer();
	}

	public synchronized void releaseButtons()
	{
		buttons = 0;
		pointer();
	}

	/** "scroll: " and the signed turn, negative for down: a press and release of wheel button 4 or 5. */
	public synchronized void scrollWheel(String delta)
	{
		int turn;
		try
		{
			turn = Integer.parseInt(delta.substring(8).trim());
		}
		catch (Exception e)
		{
			return;
		}
		int wheel = turn < 0 ? RfbProtocol.WHEEL_DOWN : RfbProtocol.WHEEL_UP;
		buttons |= wheel;
		pointer();
		buttons &= ~wheel;
		pointer();
	}

	/* RDP only: VNC has no scan code tables, script channel, status panel or keep-alives */

	public int[] getModifiers()
	{
		return new int[4];
	}

	public int[] lookupScanCodes(String text)
	{
		return null;
	}

	public void sendScanCodes(int[] codes, int[] modifiers)
	{
	}

	public boolean isUnicodeDirect()
	{
		return false;
	}

	public boolean isUnicodeScript()
	{
		return false;
	}

	public void sendScriptText(String str)
	{
	}

	public void runScript(String script, String scriptID)
	{
	}

	public String getPanelValue()
	{
		return "";
	}

	public void setPanelValue(String id)
	{
	}

	public void showPanelMessage(String str)
	{
	}

	public void showPanelWarning(String str)
	{
	}

	public void showPanelError(String str)
	{
	}

	public void setPanelTitle(String str)
	{
	}

	public void setPanelStatus(String str)
	{
	}

	public void idleTick()
	{
	}

	public void keepAliveTick()
	{
	}

	public void activateLockHandling()
	{
	}

	public void syncLockState(int flags)
	{
	}
}
