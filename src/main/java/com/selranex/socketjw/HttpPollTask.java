package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * The first GET of a JW polling relay (/&lt;socketPathPair&gt;/xhr-polling): starts its
 * ClientConnection, which answers with the new uid.
 */
final class HttpPollTask implements Runnable {
	private ChannelHandlerContext ctx;
	private HttpRequest request;

	HttpPollTask(ChannelHandlerContext ctx, HttpRequest request, String requestUri, boolean polling, Object unused) {
		this.ctx = ctx;
		this.request = request;
	}

	@Override
	public final void run() {
		WebSocketServerHandler.startPollingJwThread(request, ctx, WebSocketServerHandler.newUuid());
		ctx = null;
		request = null;
	}
}
