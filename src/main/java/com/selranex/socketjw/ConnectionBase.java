package com.selranex.socketjw;

import java.util.Timer;
import java.util.TimerTask;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Common state of the sessions that own a browser channel (WebSocketConnection, ClientSession2 and
 * SocketSession2): the context and channel, the open flag, the dispatcher that handles the
 * browser's messages and the scheduler of delayed polling sends.
 */
public abstract class ConnectionBase extends ClientSession {
	private static final Timer scheduleTimer = new Timer("ConnectionBase scheduler", true);

	protected Channel channel = null;
	protected volatile boolean writing = false;
	protected volatile boolean open = true;
	protected volatile boolean busy = false;
	public boolean closed = false;
	protected Dispatcher dispatcher = null;
	protected String lastOutput = "";
	/** Largest text a polling answer carries before it is split (RequestHandler sets it). */
	protected int queueLimit = 40000;
	public ChannelHandlerContext tertiaryContext = null;
	protected final Scheduler scheduler = new Scheduler();

	/**
	 * Runs the scheduled send of a polling session: after the given seconds a parked poll gets its
	 * answer (SocketSession2.scheduleRetry).
	 */
	protected final class Scheduler {
		private TimerTask pending = null;

		public synchronized void schedule(int seconds) {
			if (pending != null) {
				return;
			}
			pending = new TimerTask() {
				@Override
				public void run() {
					synchronized (Scheduler.this) {
						pending = null;
					}
					if (open && ConnectionBase.this instanceof SocketSession2) {
						((SocketSession2) ConnectionBase.this).scheduleRetry();
					}
				}
			};
			scheduleTimer.schedule(pending, seconds * 1000L);
		}

		public synchronized void cancel() {
			if (pending != null) {
				pending.cancel();
				pending = null;
			}
		}
	}

	protected ConnectionBase(ChannelHandlerContext ctx, String name) {
		this.context = ctx;
		this.id = name;
		this.channel = ctx.getChannel();
	}

	/** channel, which the writes use, follows the context (RequestHandler moves a resumed session to the reloaded page's). */
	@Override
	public void setContext(ChannelHandlerContext ctx) {
		super.setContext(ctx);
		this.channel = ctx.getChannel();
	}

	/** Moves the session to the channel of ctx. */
	public void bindContext(ChannelHandlerContext ctx) {
		this.context = ctx;
		this.channel = ctx.getChannel();
		this.open = true;
		touch();
	}

	@Override
	public void send(String text) {
		touch();
		Dispatcher d = dispatcher;
		if (d != null) {
			d.enqueue(text);
		} else {
			ErrorPages.handleClientMessage(this, text);
		}
	}

	/** Queues text for the browser; sessions without their own queue send it at once. */
	public void enqueue(String text) {
		send(text, false);
	}

	/** 2 while the channel can't take more writes (its write buffer is above the high mark), else 0. */
	public int pendingWrites() {
		Channel c = channel;
		if (c != null && c.isOpen() && !c.isWritable()) {
			return 2;
		}
		return 0;
	}

	/** Stops the dispatcher and the scheduled sends. */
	public void releaseResources() {
		open = false;
		Dispatcher d = dispatcher;
		dispatcher = null;
		if (d != null) {
			d.stop();
		}
		scheduler.cancel();
	}

	@Override
	public void flush() {
		Dispatcher d = dispatcher;
		if (d != null && !suspended && this instanceof SocketSession2) {
			d.enqueue(this);
		}
	}

	@Override
	public void cancelTimers() {
		scheduler.cancel();
	}

	@Override
	public boolean isPolling() {
		return this instanceof SocketSession2;
	}

	@Override
	public void setMaxResponseSize(int size) {
		super.setMaxResponseSize(size);
		if (size > 0) {
			queueLimit = size;
		}
	}

	@Override
	public void clearInput() {
		Dispatcher d = dispatcher;
		if (d != null && d.queue != null) {
			d.queue.clear();
		}
	}

	@Override
	public void clearOutput() {
		if (this instanceof SocketSession2) {
			((SocketSession2) this).clearQueue();
		}
	}
}
