package com.selranex.socketjw;

import java.util.TimerTask;

/**
 * Closes WebSocket sessions whose channel is gone for longer than NSIOServer.sessionTimeoutSeconds
 * (a browser may come back within that time: the JW relay resumes on a new channel).
 */
final class WebSocketTimeoutTask extends TimerTask {

	@Override
	public void run() {
		long limit = System.currentTimeMillis() - NSIOServer.sessionTimeoutSeconds * 1000L;
		try {
			for (WebSocketConnection ws : WebSocketServerHandler.websocketSessions.values()) {
				if (!ws.isActive() && ws.getLastActivity() < limit) {
					WebSocketServerHandler.closeSession(ws);
				}
			}
			for (ClientSession2 cs2 : WebSocketServerHandler.jwebsockifyClients.values()) {
				if (!cs2.isActive() && cs2.getLastActivity() < limit) {
					WebSocketServerHandler.closeSession(cs2);
				}
			}
		} catch (Exception e) {
			System.out.println("WebSocket timeout check failed: " + e.getMessage());
		}
	}
}
