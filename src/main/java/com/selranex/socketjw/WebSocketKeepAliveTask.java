package com.selranex.socketjw;

import java.util.TimerTask;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;

/**
 * Pings every open WebSocket session, so idle connections stay open through proxies; a channel
 * that is open also counts as activity of its session.
 */
final class WebSocketKeepAliveTask extends TimerTask {

	@Override
	public void run() {
		try {
			for (WebSocketConnection ws : WebSocketServerHandler.websocketSessions.values()) {
				ping(ws);
			}
			for (ClientSession2 cs2 : WebSocketServerHandler.jwebsockifyClients.values()) {
				ping(cs2);
			}
		} catch (Exception e) {
			System.out.println("WebSocket keep-alive failed: " + e.getMessage());
		}
	}

	private static void ping(ConnectionBase session) {
		Channel c = session.channel;
		if (c != null && c.isOpen() && session.isActive()) {
			session.touch();
			c.write(new PingWebSocketFrame());
		}
	}
}
