package com.dramerio.vpn;

/**
 * An error of the VNC client: the connection, the RFB handshake or the log-on failed, or the user
 * gave no input where it was asked for.
 */
public class VpnException extends Exception
{
	private static final long serialVersionUID = 1L;

	public VpnException(String message)
	{
		super(message);
	}
}
