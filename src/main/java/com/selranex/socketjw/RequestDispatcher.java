package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.util.CharsetUtil;

/**
 * Handles a request under /&lt;socketIoPath&gt;/ or /&lt;socketPathPair&gt;/ that
 * WebSocketServerHandler has no session for:
 * - websocket and flashsocket: the WebSocket handshake; the primary path then starts a
 *   WebSocketConnection (startWebThread), the secondary (JW) path waits for the browser's
 *   "uniqueid&lt;id&gt;" frame;
 * - the first GET of xhr-polling: a new polling session (startPollingThread);
 * - AUTH/: the login token (UserLookupTask);
 * - every other path: 404.
 */
final class RequestDispatcher implements Runnable {
	private ChannelHandlerContext ctx;
	private HttpRequest request;
	private String requestUri;
	private boolean polling;
	private MessageEvent event;

	RequestDispatcher(ChannelHandlerContext ctx, HttpRequest request, String requestUri, boolean polling, Object unused, MessageEvent e) {
		this.ctx = ctx;
		this.request = request;
		this.requestUri = requestUri;
		this.polling = polling;
		this.event = e;
	}

	@Override
	public final void run() {
		try {
			if (polling) {
				WebSocketServerHandler.startPollingThread(request, ctx, WebSocketServerHandler.newUuid());
			} else if (requestUri.contains(WebSocketServerHandler.websocketPathNs) || requestUri.contains(WebSocketServerHandler.flashsocketPathNs)) {
				handshake(requestUri.contains(WebSocketServerHandler.websocketPathNs) ? WebSocketServerHandler.websocketPathNs : WebSocketServerHandler.flashsocketPathNs, false);
			} else if (requestUri.contains(WebSocketServerHandler.websocketPath) || requestUri.contains(WebSocketServerHandler.flashsocketPath)) {
				handshake(requestUri.contains(WebSocketServerHandler.websocketPath) ? WebSocketServerHandler.websocketPath : WebSocketServerHandler.flashsocketPath, true);
			} else if (requestUri.contains(WebSocketServerHandler.authPath) && request.getMethod() == HttpMethod.POST) {
				new UserLookupTask(ctx, request.getContent().toString(CharsetUtil.UTF_8), request, System.nanoTime()).run();
			} else {
				ErrorPages.respond(ctx, request, HttpResponseStatus.NOT_FOUND, "");
			}
		} finally {
			ctx = null;
			request = null;
			event = null;
		}
	}

	private void handshake(String path, final boolean primary) {
		String location = WebSocketServerHandler.buildSocketUrl(request, ctx, path);
		WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(location, null, false, NSIOServer.maxWebsocketFrameSize);
		WebSocketServerHandshaker handshaker = factory.newHandshaker(request);
		if (handshaker == null) {
			factory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
			return;
		}
		final ChannelHandlerContext context = ctx;
		final HttpRequest req = request;
		context.getChannel().setAttachment(null);
		handshaker.handshake(context.getChannel(), req).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (!future.isSuccess()) {
					WebSocketServerHandler.closeChannel(future.getChannel());
				} else if (primary) {
					WebSocketServerHandler.startWebThread(req, context, WebSocketServerHandler.newUuid(), false);
				}
			}
		});
	}
}
