package com.selranex.socketjw;

import java.util.TimerTask;

/**
 * Drops closed sessions from the session manager once no remote session runs for them, and map
 * entries of sessions that were closed without being removed.
 */
final class ZeroDataCleanupTask extends TimerTask {

	@Override
	public void run() {
		try {
			for (ClientSession cs : WebSocketServerHandler.sessionManager.getSessions()) {
				boolean closed = cs instanceof ConnectionBase && ((ConnectionBase) cs).closed;
				if (closed && cs.isRemovable()) {
					WebSocketServerHandler.sessionManager.removeSession(cs);
				}
			}
			for (java.util.Map.Entry<String, WebSocketConnection> e : WebSocketServerHandler.websocketSessions.entrySet()) {
				if (e.getValue().closed) {
					WebSocketServerHandler.websocketSessions.remove(e.getKey(), e.getValue());
				}
			}
			for (java.util.Map.Entry<String, SocketSession2> e : WebSocketServerHandler.pollingSessions.entrySet()) {
				if (e.getValue().closed) {
					WebSocketServerHandler.pollingSessions.remove(e.getKey(), e.getValue());
				}
			}
		} catch (Exception e) {
			System.out.println("Session cleanup failed: " + e.getMessage());
		}
	}
}
