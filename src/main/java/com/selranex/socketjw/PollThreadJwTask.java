/*
 * Creates one ClientConnection per polling UID, puts it into jwPollingSessions before answering
 * the request with sendAndClose, and does nothing for a UID already present apart from logging it.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

final class PollThreadJwTask implements Runnable {
	private HttpRequest request = null;
	private ChannelHandlerContext ctx = null;
	private String uid = "";
	
	PollThreadJwTask(final HttpRequest req, final ChannelHandlerContext context, final String s) {
		this.request = req;
		this.ctx = context;
		this.uid = s;
	}

	@Override
	public final void run() {
		if (WebSocketServerHandler.jwPollingSessions.get(this.uid) != null) {
			System.out.println("JW polling UID already present: " + this.uid);

			// Request and context are cleared on both exit paths, so the finished task holds no
			// reference to the channel.
			this.request = null;
			this.ctx = null;

			return;
		}

		ClientConnection session = new ClientConnection(this.ctx, this.uid, this.request);

		WebSocketServerHandler.jwPollingSessions.put(this.uid, session);

		session.sendAndClose(this.request, this.uid, this.ctx);

		this.request = null;
		this.ctx = null;
	}
}
