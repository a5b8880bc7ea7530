package com.selranex.socketjw;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Tunnel of an accepted client channel to host:port. The client bytes that arrive before the
 * remote connection is up are collected; HandshakeListener then sends them (behind "SJW" and the
 * session key when tagging is on) or, in plainHttp mode, the fixed SSH client identification in
 * their place, and switches to pass-through. ForwardHandler relays the remote side back. On a
 * CBC_SHA session a read shorter than 2 bytes is held for the next one (IdleTimer sends it after
 * about 5 s without one).
 */
public final class TunnelHandler extends SimpleChannelUpstreamHandler {

	volatile boolean closing = false;
	/** Set when the first client bytes started the remote connect. */
	volatile boolean connected = false;
	/** Set when the collected bytes were taken for the remote side. */
	volatile boolean drained = false;
	/** Set by HandshakeListener, under lock, before its first write: pass-through from then on. */
	volatile boolean started = false;
	final boolean plainHttp;
	volatile boolean forwarded = false;
	volatile boolean exceptionHandled = false;
	private volatile boolean closed = false;
	private volatile boolean exceptionSeen = false;
	final Object lock = new Object();
	Channel remoteChannel = null;
	Channel clientChannel = null;
	/** Routing tag sent after "SJW" ahead of the collected bytes; null sends none. */
	String sessionKey = null;
	String host;
	int port;
	private String portPrefix = "";
	private boolean coalesce = false;
	private volatile byte[] collected = null;
	private ChannelBuffer heldBuffer = null;
	private IdleTimer timer = null;
	/** The IdleTimer's thread, started by IdleTimer.arm. */
	Runnable readThrottle = null;

	public TunnelHandler(Channel clientChannel, String host, int port, boolean plainHttp) {
		this.clientChannel = clientChannel;
		this.host = host;
		this.port = port;
		this.plainHttp = plainHttp;
		SslHandler ssl = clientChannel.getPipeline().get(SslHandler.class);
		if (ssl != null) {
			coalesce = !ssl.getEngine().getSession().getProtocol().toLowerCase().startsWith("tlsv1.")
					&& ssl.getEngine().getSession().getCipherSuite().toLowerCase().endsWith("_cbc_sha");
		}
		try {
			portPrefix = ((InetSocketAddress) clientChannel.getLocalAddress()).getPort() + ":";
			if (ssl != null) {
				portPrefix = "SSL:" + portPrefix;
			}
		} catch (Exception e) {
		}
	}

	public TunnelHandler(Channel clientChannel, String host, int port, String sessionKey) {
		this(clientChannel, host, port, false);
		this.sessionKey = sessionKey;
	}

	/**
	 * Appends buf to the collected bytes; a null buf returns all of them, clears them and marks
	 * the tunnel drained.
	 */
	final synchronized byte[] collectBytes(ChannelBuffer buf) {
		if (buf == null) {
			byte[] all = collected == null ? new byte[0] : collected;
			collected = null;
			drained = true;
			return all;
		}
		int len = buf.readableBytes();
		byte[] grown = new byte[(collected == null ? 0 : collected.length) + len];
		if (collected != null) {
			System.arraycopy(collected, 0, grown, 0, collected.length);
		}
		buf.getBytes(buf.readerIndex(), grown, grown.length - len, len);
		collected = grown;
		return null;
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		ChannelBuffer buf = (ChannelBuffer) e.getMessage();
		if (!started) {
			synchronized (lock) {
				if (!started) {
					collectBytes(buf);
					if (!connected) {
						connected = true;
						ChannelUtil.setReadable(clientChannel, false, lock);
						connectRemote(e);
					}
					return;
				}
			}
		}
		if (coalesce) {
			synchronized (this) {
				if (buf.readableBytes() < 2 && heldBuffer == null) {
					if (timer == null) {
						timer = new IdleTimer(this);
						readThrottle = timer;
					}
					heldBuffer = buf;
					timer.arm();
					return;
				}
				if (heldBuffer != null) {
					timer.disarm();
					buf = ChannelBuffers.copiedBuffer(heldBuffer, buf);
					heldBuffer = null;
				}
			}
		}
		writeRemote(ctx.getChannel(), buf);
	}

	private void writeRemote(Channel local, ChannelBuffer buf) {
		Channel rc = remoteChannel;
		if (rc == null || !rc.isOpen()) {
			return;
		}
		((FlowControlPipeline) rc.getPipeline()).writeFrom(local, buf);
		forwarded = true;
	}

	/** Sends the byte held back by the coalescing path (IdleTimer, channelClosed). */
	static void flushPending(TunnelHandler t) {
		ChannelBuffer held;
		synchronized (t) {
			held = t.heldBuffer;
			t.heldBuffer = null;
		}
		if (held != null) {
			t.writeRemote(t.clientChannel, held);
		}
	}

	final void connectRemote(MessageEvent e) {
		ClientBootstrap cb = new ClientBootstrap(NSIOServer.getChannelFactory(portPrefix + host + ":" + port));
		ProxyPipelineFactory ppf = new ProxyPipelineFactory();
		ChannelPipeline pipe = ppf.getPipeline();
		cb.setPipelineFactory(ppf);
		cb.setOption("tcpNoDelay", true);
		pipe.addLast("handler", new ForwardHandler(clientChannel, this));
		try {
			ChannelFuture f = cb.connect(new InetSocketAddress(host, port));
			remoteChannel = f.getChannel();
			f.addListener(new HandshakeListener(this, e));
		} catch (Throwable t) {
			if (clientChannel.isConnected()) {
				clientChannel.close();
			}
		}
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean cl = closed;
		if (!cl) {
			synchronized (this) {
				cl = closed;
				closed = true;
			}
		}
		if (cl) {
			return;
		}
		ctx.getChannel().setAttachment(null);
		if (timer != null) {
			timer.stop();
			flushPending(this);
		}
		boolean remoteClosing = closing;
		if (!remoteClosing) {
			synchronized (this) {
				remoteClosing = closing;
				closing = true;
			}
		}
		Channel rc = remoteChannel;
		if (rc != null && !remoteClosing) {
			if (forwarded || drained) {
				closeChannel(rc);
			} else if (rc.isConnected()) {
				rc.close();
			}
		}
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		boolean ex = exceptionSeen;
		boolean cl = closed;
		if (!ex) {
			synchronized (this) {
				ex = exceptionSeen;
				exceptionSeen = true;
				cl = closed;
			}
		}
		if (!ex && !cl && e.getChannel().isConnected()) {
			e.getChannel().close();
		}
	}

	/** Client writes done: lower the client's pending count and resume or pause remote reads. */
	@Override
	public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
		FlowControlPipeline lp = (FlowControlPipeline) ctx.getChannel().getPipeline();
		lp.removePendingBytes((int) e.getWrittenAmount());
		lp.throttle(remoteChannel);
	}

	/** Closes c once the writes already queued on it are out. */
	static void closeChannel(Channel c) {
		ProxyFrontendHandler.closeChannel(c);
	}
}
