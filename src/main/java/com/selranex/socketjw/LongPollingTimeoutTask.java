package com.selranex.socketjw;

import java.util.TimerTask;

import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Ends polling sessions (SocketSession2 and the JW ClientConnection) that no request reached for
 * longer than NSIOServer.sessionTimeoutSeconds, and answers a JW poll that waits longer than
 * NSIOServer.longPollSeconds, so the browser sends the next one.
 */
final class LongPollingTimeoutTask extends TimerTask {

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		long limit = now - NSIOServer.sessionTimeoutSeconds * 1000L;
		try {
			for (SocketSession2 ss2 : WebSocketServerHandler.pollingSessions.values()) {
				if (isOpen(ss2.primaryContext) || isOpen(ss2.secondaryContext) || isOpen(ss2.writeContext)) {
					ss2.touch();
				} else if (ss2.getLastActivity() < limit) {
					WebSocketServerHandler.closeSession(ss2);
				}
			}
			for (ClientConnection cc : WebSocketServerHandler.jwPollingSessions.values()) {
				if (cc.polling && isOpen(cc.primaryContext)) {
					cc.touch();
					if (cc.pollAge() > NSIOServer.longPollSeconds * 1000L) {
						cc.flush(true);
					}
				} else if (cc.getLastActivity() < limit) {
					WebSocketServerHandler.closeSession(cc);
				}
			}
		} catch (Exception e) {
			System.out.println("Polling timeout check failed: " + e.getMessage());
		}
	}

	private static boolean isOpen(ChannelHandlerContext ctx) {
		return ctx != null && ctx.getChannel().isOpen();
	}
}
