package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

/**
 * Opens the outbound connection of a proxy handler outside the event that brought the first
 * request bytes; those bytes stay buffered until the connection's listener forwards them.
 */
final class DeferredMessageTask implements Runnable {
	private final ProxyFrontendHandler frontend;
	private final ProxyConnectHandler connectHandler;
	private final MessageEvent event;
	private final ChannelHandlerContext context;

	DeferredMessageTask(ProxyFrontendHandler frontend, MessageEvent e, ChannelHandlerContext ctx) {
		this.frontend = frontend;
		this.connectHandler = null;
		this.event = e;
		this.context = ctx;
	}

	DeferredMessageTask(ProxyConnectHandler handler, MessageEvent e) {
		this.frontend = null;
		this.connectHandler = handler;
		this.event = e;
		this.context = null;
	}

	public final void run() {
		if (frontend != null) {
			frontend.connectUpstream(event, context);
		} else {
			connectHandler.connectRemote(event);
		}
	}
}
