package com.selranex.socketjw;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

/**
 * "handlerX", the keep-alive proxy: relays a browser channel that WebSocketServerHandler switched
 * away from HTTP (switchToHttpX, switchToHttpBridge) to host:port, byte for byte both ways.
 * The bytes that arrive before the target is connected are gathered (drainBuffer) and sent in one
 * piece by PlainWriteListener, with the "/~-name" path segment taken out of the first request
 * when the gateway's own web server is the target; ClientRelayHandler relays the answers back.
 * RelayIdleTimeoutMonitor ends a connect that has not completed within about 5 seconds.
 */
public class ChannelKeepAlive extends SimpleChannelUpstreamHandler {
	public final Object connectLock = new Object();
	public final Object sendLock = new Object();
	/** Set once the target side is closing: the client is then not closed back from here. */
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

	/** 1 from the connect until the target's first bytes, else 0 (changed under connectLock). */
	volatile int connectState = 0;
	/** Set once the gathered bytes were sent: client bytes pass straight through from then on. */
	volatile boolean relaying = false;
	/** Set when a request went out and no answer has come back yet. */
	volatile boolean awaitingResponse = false;
	/** Set to send the next answer of the target through decode. */
	volatile boolean decodeNext = false;
	/** Set once the client channel closed. */
	volatile boolean binding = false;
	/** Set once client bytes were written to the target. */
	volatile boolean resetPending = false;
	/** Set when the connect failed and the session is over. */
	volatile boolean finished = false;
	volatile long lastActivity = 0L;
	RelayIdleTimeoutMonitor idleMonitor = null;
	private byte[] accumulated = null;
	private int pathIndex;
	private volatile boolean closed = false;
	private volatile boolean exceptionSeen = false;

	public ChannelKeepAlive(Channel clientChannel, String host, int port, int pathStart, boolean keepAlive, boolean plain) {
		this(clientChannel, host, port, pathStart, keepAlive, plain, "");
	}

	public ChannelKeepAlive(Channel clientChannel, String host, int port, int pathStart, boolean keepAlive, boolean plain, String requestUri) {
		this.clientChannel = clientChannel;
		this.host = host;
		this.port = port;
		this.pathStart = pathStart;
		this.pathIndex = pathStart;
		this.keepAlive = keepAlive;
		this.plain = plain;
		this.requestUri = requestUri;
	}

	/** connectState = state; callers hold connectLock. */
	final void setConnectState(int state) {
		connectState = state;
	}

	/** Stops the connect timeout. */
	final void cancelTimeout() {
		RelayIdleTimeoutMonitor m = idleMonitor;
		if (m != null) {
			m.cancel();
		}
	}

	final void setAwaitingResponse(boolean value) {
		awaitingResponse = value;
	}

	final void setDecodeNext(boolean value) {
		decodeNext = value;
	}

	/** A request went out to the target (PlainWriteListener). */
	final void notifyBatchSendMessage(boolean value) {
		awaitingResponse = value;
	}

	/** The gathered bytes are sent: later client bytes are relayed at once. */
	final void setRelaying(boolean value) {
		relaying = value;
	}

	/** The connect failed: the session ends. */
	final void setFinished(boolean value) {
		finished = value;
	}

	/** The target's answer as it goes to the client; nothing in the answer is changed. */
	final ChannelBuffer decode(MessageEvent e) {
		return (ChannelBuffer) e.getMessage();
	}

	/**
	 * With reset: takes the "/~-name" segment (the path start given by WSSH) out of the gathered
	 * request when the gateway's own web server is the target, returns null. With a null message:
	 * returns the gathered bytes and clears them. Else appends the message, returns null.
	 */
	public final synchronized byte[] drainBuffer(ChannelBuffer message, boolean reset) {
		if (reset) {
			if (!NSIOServer.localWebserverFlag || accumulated == null) {
				return null;
			}
			if (pathIndex < 0) {
				pathIndex = -pathIndex - 1;
			}
			int i2 = pathIndex;
			while (i2 != 0) {
				if ((char) accumulated[i2] == ' ') {
					i2 += 2;
					break;
				}
				i2--;
			}
			byte[] rewritten = new byte[accumulated.length - (pathIndex - i2) - 1];
			System.arraycopy(accumulated, 0, rewritten, 0, i2);
			System.arraycopy(accumulated, pathIndex + 1, rewritten, i2, accumulated.length - pathIndex - 1);
			accumulated = rewritten;
			return null;
		}
		if (message == null) {
			byte[] all = accumulated == null ? new byte[0] : accumulated;
			accumulated = null;
			return all;
		}
		int length = message.readableBytes();
		byte[] grown = new byte[(accumulated == null ? 0 : accumulated.length) + length];
		if (accumulated != null) {
			System.arraycopy(accumulated, 0, grown, 0, accumulated.length);
		}
		message.getBytes(message.readerIndex(), grown, grown.length - length, length);
		accumulated = grown;
		return null;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		Object msg = e.getMessage();
		if (!(msg instanceof ChannelBuffer)) {
			return;
		}
		ChannelBuffer buf = (ChannelBuffer) msg;
		lastActivity = System.currentTimeMillis();
		if (!relaying) {
			synchronized (sendLock) {
				if (!relaying) {
					if (finished) {
						return;
					}
					drainBuffer(buf, false);
					if (serverChannel == null) {
						ChannelUtil.setReadable(clientChannel, false, sendLock);
						connect(e);
					}
					return;
				}
			}
		}
		((FlowControlPipeline) serverChannel.getPipeline()).writeFrom(ctx.getChannel(), buf);
		resetPending = true;
		awaitingResponse = true;
	}

	/** Opens the target connection; PlainWriteListener sends the gathered bytes once it is up. */
	private void connect(MessageEvent e) {
		String key = "0:";
		try {
			key = ((InetSocketAddress) clientChannel.getLocalAddress()).getPort() + ":";
		} catch (Exception ex) {
		}
		ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getChannelFactory(key + host + ":" + port));
		ProxyPipelineFactory ppf = new ProxyPipelineFactory();
		ChannelPipeline pipe = ppf.getPipeline();
		bootstrap.setPipelineFactory(ppf);
		bootstrap.setOption("tcpNoDelay", true);
		pipe.addLast("handler", new ClientRelayHandler(clientChannel, this, false));
		synchronized (connectLock) {
			setConnectState(1);
		}
		idleMonitor = new RelayIdleTimeoutMonitor(this);
		idleMonitor.restart();
		try {
			ChannelFuture f = bootstrap.connect(new InetSocketAddress(host, port));
			serverChannel = f.getChannel();
			f.addListener(new PlainWriteListener(this, e));
		} catch (Throwable t) {
			cancelTimeout();
			if (clientChannel.isConnected()) {
				clientChannel.close();
			}
		}
	}

	/** RelayIdleTimeoutMonitor: the connect did not complete in time, so the client gets 503. */
	static void onIdleTimeout(ChannelKeepAlive s) {
		Channel sc = s.serverChannel;
		if (s.connectState != 1 || sc == null || sc.isConnected()) {
			return;
		}
		synchronized (s.connectLock) {
			s.setConnectState(0);
		}
		boolean isBinding = s.binding;
		if (!isBinding) {
			synchronized (s) {
				s.closing = true;
				isBinding = s.binding;
			}
		}
		sc.close();
		try {
			if (!isBinding && s.clientChannel.isOpen()) {
				ProxyFrontendHandler.sendServerUnavailable(s.sendLock, s.clientChannel, s.host, s.port);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean cl = closed;
		if (!cl) {
			synchronized (this) {
				cl = closed;
				closed = true;
				binding = true;
			}
		}
		cancelTimeout();
		if (cl) {
			return;
		}
		Channel s = serverChannel;
		if (s != null && !closing) {
			if (resetPending || relaying) {
				closeOnFlush(s);
			} else if (s.isConnected()) {
				s.close();
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		boolean ex = exceptionSeen;
		if (!ex) {
			synchronized (this) {
				ex = exceptionSeen;
				exceptionSeen = true;
			}
		}
		if (!ex && !closed && e.getChannel().isConnected()) {
			e.getChannel().close();
		}
	}

	/** Client writes done: lower the client's pending count and resume or pause target reads. */
	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
		FlowControlPipeline cp = (FlowControlPipeline) ctx.getChannel().getPipeline();
		cp.removePendingBytes((int) e.getWrittenAmount());
		cp.throttle(serverChannel);
	}

	/** Closes c once the writes already queued on it are out. */
	static void closeOnFlush(Channel c) {
		ProxyFrontendHandler.closeChannel(c);
	}
}
