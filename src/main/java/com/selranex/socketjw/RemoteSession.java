package com.selranex.socketjw;

/**
 * The remote desktop a browser session drives (the RDP client or the VNC client). RequestHandler
 * creates it and hands it to the session with setRemoteSession.
 */
public interface RemoteSession {

	/** The computer name the browser gave with -n. */
	String getUniqueName();

	/** The login the remote session runs under. */
	String getUserName();

	/** Ends the remote connection. */
	void disconnect();

	/** Ends the remote connection and frees its resources; called when the browser session closes. */
	void close();

	/** Sends a script command to the browser through the remote session's output. */
	void sendCommand(String command);
}
