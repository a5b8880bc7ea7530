package com.dramerio.vpn;

import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.RemoteSession;
import com.selranex.socketjw.SessionHandler;

/**
 * The VNC session of one browser session (target "vnc:host[:port]"): connect logs on to the RFB
 * server with the password of the arguments (-p, decoded by RequestHandler) and runs the
 * VncClient until the server or the browser ends it.
 */
public class Vpn implements RemoteSession, SessionHandler
{
	/** The RFB port when the target names none. */
	public static final int DEFAULT_PORT = 5900;

	/**
	 * guards script, userScript and login, which RequestHandler sets and reads
	 */
	public final Object lock = new Object();
	public String script = "";
	public String userScript = "";
	public String login = "";

	/**
	 * the connection of the running session, null before connect
	 */
	public volatile VncClient client = null;

	private final ClientSession session;
	private final String password;
	private String userDirectory = "";
	private String domainPrefix = "";
	private String uniqueName = "";
	private String sharedDirectory = "";

	/**
	 * @param session - the browser session
	 * @param iv - the password of the arguments, used when connect gets none
	 */
	public Vpn(ClientSession session, String iv)
	{
		this.session = session;
		this.password = iv == null ? "" : iv;
	}

	/**
	 * @param userDirectory - the download folder of this session
	 * @param domainPrefix - the folder the download folders are made in
	 * @param uniqueName - the computer name
	 */
	public void setDirectories(String userDirectory, String domainPrefix, String uniqueName)
	{
		this.userDirectory = userDirectory;
		this.domainPrefix = domainPrefix;
		this.uniqueName = uniqueName;
	}

	public void setSharedDirectory(String sharedDirectory)
	{
		this.sharedDirectory = sharedDirectory;
	}

	/**
	 * connect to the RFB server named by the last argument ("host[:port]"), log on with the
	 * password of -p and show its screen until the server or the browser ends the connection
	 */
	public void connect(String[] args) throws Exception
	{
		String pass = password;
		for (int i = 0; i < args.length - 1; i++)
		{
			if (args[i].equals("-p"))
			{
				pass = args[++i];
			}
		}
		String host = args[args.length - 1];
		int port = DEFAULT_PORT;
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(':') == colon)
		{
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}

		VncClient vnc = new VncClient(session);
		client = vnc;
		try
		{
			vnc.run(host, port, pass);
		}
		catch (VpnException e)
		{
			if (vnc.authenticationFailed)
			{
				// the credential error of the logon, as the RDP client reports it
				session.sendScript("W.failedNLA(\"" + escapeScript(host) + ":" + port + "\", \"\\r\\n" + escapeScript(e.getMessage()) + "\", 1);", false);
			}
			throw e;
		}
	}

	private static String escapeScript(String text)
	{
		return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", " ");
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	public String getUserName()
	{
		synchronized (lock)
		{
			return login;
		}
	}

	/**
	 * end the VNC connection; connect returns once the receive loop sees the end
	 */
	public void disconnect()
	{
		VncClient vnc = client;
		if (vnc != null)
		{
			vnc.close();
		}
	}

	public void close()
	{
		disconnect();
	}

	/**
	 * the browser session ended (this is its SessionHandler, as Rdesktop is for RDP)
	 */
	public void shutdown()
	{
		disconnect();
	}

	/**
	 * the browser channel can take data again: wake the screen's writers
	 */
	public void updateInterest(int state)
	{
		VncClient vnc = client;
		if (vnc != null)
		{
			vnc.updateInterest();
		}
	}

	public void sendCommand(String command)
	{
		if (session != null)
		{
			session.sendScript(command, false);
		}
	}
}
