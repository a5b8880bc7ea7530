package com.selranex.socketjw;

/**
 * Runs a "c" frame of a SocketSession: the client closes its socket with the given id, so the
 * RemoteHandler of that id leaves the session map and shuts its remote connection down. A frame
 * for an id that is gone already does nothing.
 */
public final class CommandTask implements Runnable {

	private SocketSession server;
	private final String sessionId;

	public CommandTask(SocketSession server, String sessionId) {
		this.server = server;
		this.sessionId = sessionId;
	}

	@Override
	public final void run() {
		SocketSession s = server;
		server = null;
		if (s == null || s.sessions == null) {
			return;
		}
		RemoteHandler handler = s.sessions.remove(sessionId);
		if (handler != null && !handler.closing) {
			handler.shutdown();
		}
	}
}
