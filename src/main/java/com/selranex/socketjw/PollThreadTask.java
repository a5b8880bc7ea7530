/*
 * Creates one SocketSession2 per polling UID, stores it in pollingSessions, answers the request
 * with sendAndClose and then registers the session with sessionManager. A UID already present is
 * logged and skipped.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

final class PollThreadTask implements Runnable {
	private HttpRequest request = null;
	private ChannelHandlerContext ctx = null;
	private String uid = "";
	
	PollThreadTask(final HttpRequest req, final ChannelHandlerContext context, final String s) {
		this.request = req;
		this.ctx = context;
		this.uid = s;
	}

	@Override
	public final void run() {
		if (WebSocketServerHandler.pollingSessions.get(this.uid) != null) {
			System.out.println("UID polling already present: " + this.uid);

			this.request = null;
			this.ctx = null;

			return;
		}

		SocketSession2 value = new SocketSession2(this.ctx, this.uid, this.request);

		WebSocketServerHandler.pollingSessions.put(this.uid, value);

		// If sendAndClose throws, the session stays in pollingSessions but is never registered,
		// and the task returns with its fields still set.
		try {
			value.sendAndClose(this.request, this.uid, this.ctx);

			WebSocketServerHandler.sessionManager.register(value);
		} catch (Throwable ex) { 
			return;
		}

		this.request = null;
		this.ctx = null;
	}
}
