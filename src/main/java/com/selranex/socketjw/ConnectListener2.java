package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * ChannelFuture listener for connection setup
 */
public final class ConnectListener2 implements ChannelFutureListener {

	/**
	 * Did the connection succeed?
	 */
	public volatile boolean succeeded = false;

	/**
	 * Handler notified when the operation completes
	 */
	private RemoteHandler handler = null;

	/**
	 * Unused close flag
	 */
	private volatile boolean closed = false;

	ConnectListener2(SocketSession server,
			final Channel channel, final RemoteHandler handler) {
		this.handler = handler;
	}

	/**
	 * Records success and notifies the handler
	 */
	@Override
	public final void operationComplete(final ChannelFuture future) {
		if (future.isSuccess()) {
			succeeded = true;
		}
		handler.onWriteComplete(this);
	}
}
