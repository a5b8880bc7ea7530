/*
 * Creates one WebSocketConnection per UID, stores it in websocketSessions, sends the UID itself as
 * the first message and registers the connection with sessionManager. A UID already present is
 * logged and left alone, and request and context are cleared on both paths.
 */
package com.selranex.socketjw;

import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

final class WebThreadTask implements Runnable {
	private ChannelHandlerContext ctx = null;
	private String uid = null;
	private boolean secure = false;
	private HttpRequest request = null;
	
	WebThreadTask(final HttpRequest req, final ChannelHandlerContext context, final String s, final boolean secure) {
		this.ctx = context;
		this.uid = s;
		this.secure = secure;
		this.request = req;
	}

	@Override
	public final void run() {
		if (WebSocketServerHandler.websocketSessions.get(this.uid) != null) {
			System.out.println("UID socket already present: " + this.uid);

			this.request = null;
			this.ctx = null;

			return;
		}

		ConnectionBase value = new WebSocketConnection(this.ctx, this.uid); 

		((ConcurrentHashMap) WebSocketServerHandler.websocketSessions).put(this.uid, value);
		
		value.send(this.uid, false);

		WebSocketServerHandler.sessionManager.register(value);
		
		this.request = null;
		this.ctx = null;
	}
}
