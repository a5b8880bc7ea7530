package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.LinkedList;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * "handlerX": relays a browser channel that WebSocketServerHandler switched away from HTTP
 * (switchToHttpX, switchToHttpBridge) to host:port, byte for byte both ways. The bytes that
 * arrive before the target is connected are kept and sent first.
 */
public class ChannelKeepAlive extends SimpleChannelUpstreamHandler {
	public final Object connectLock = new Object();
	public final Object sendLock = new Object();
	public volatile boolean closing = false;
	public Channel clientChannel;
	public Channel serverChannel = null;
	protected final String host;
	protected final int port;
	/** Where the path starts in the first request (negative: the path is empty), see WSSH. */
	protected final int pathStart;
	protected final boolean keepAlive;
	protected final boolean plain;
	protected final String requestUri;
	private LinkedList<ChannelBuffer> pending = new LinkedList<ChannelBuffer>();

	public ChannelKeepAlive(Channel clientChannel, String host, int port, int pathStart, boolean keepAlive, boolean plain) {
		this(clientChannel, host, port, pathStart, keepAlive, plain, "");
	}

	public ChannelKeepAlive(Channel clientChannel, String host, int port, int pathStart, boolean keepAlive, boolean plain, String requestUri) {
		this.clientChannel = clientChannel;
		this.host = host;
		this.port = port;
		this.pathStart = pathStart;
		this.keepAlive = keepAlive;
		this.plain = plain;
		this.requestUri = requestUri;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		Object msg = e.getMessage();
		if (!(msg instanceof ChannelBuffer)) {
			return;
		}
		ChannelBuffer buf = (ChannelBuffer) msg;
		synchronized (connectLock) {
			if (pending == null) {
				serverChannel.write(buf);
				return;
			}
			pending.add(buf);
			if (serverChannel != null) {
				return;
			}
			ChannelUtil.setReadable(clientChannel, false);
			String key = "0:";
			try {
				key = ((InetSocketAddress) clientChannel.getLocalAddress()).getPort() + ":";
			} catch (Exception ex) {
			}
			ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getChannelFactory(key + host + ":" + port));
			bootstrap.getPipeline().addLast("handler", new SimpleChannelUpstreamHandler() {
				@Override
				public void messageReceived(ChannelHandlerContext c, MessageEvent m) {
					clientChannel.write(m.getMessage());
				}

				@Override
				public void channelClosed(ChannelHandlerContext c, ChannelStateEvent s) {
					WebSocketServerHandler.closeChannel(clientChannel);
				}

				@Override
				public void exceptionCaught(ChannelHandlerContext c, ExceptionEvent x) {
					WebSocketServerHandler.closeChannel(x.getChannel());
				}
			});
			ChannelFuture f = bootstrap.connect(new InetSocketAddress(host, port));
			serverChannel = f.getChannel();
			f.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) {
					synchronized (connectLock) {
						if (future.isSuccess()) {
							for (ChannelBuffer b : pending) {
								serverChannel.write(b);
							}
							pending = null;
							ChannelUtil.setReadable(clientChannel, true);
						} else {
							pending.clear();
							WebSocketServerHandler.closeChannel(clientChannel);
						}
					}
				}
			});
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		closing = true;
		Channel s = serverChannel;
		if (s != null) {
			WebSocketServerHandler.closeChannel(s);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		WebSocketServerHandler.closeChannel(e.getChannel());
	}
}
