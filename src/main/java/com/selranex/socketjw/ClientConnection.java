package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.LinkedList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

/**
 * The JW relay over XHR polling (/<socketPathPair>/xhr-polling): the browser posts its data and
 * parks a GET that is answered with the scripts for it ("W.rS(...)" with the bytes of the outbound
 * TCP connection). Incoming posts go through messageQueue, outgoing data through sendQueue.
 */
public final class ClientConnection extends ClientSession {
	public final Object lock = new Object();
	public ChannelHandlerContext primaryContext = null;
	public ChannelHandlerContext secondaryContext = null;
	public ChannelHandlerContext tertiaryContext = null;
	public ChannelHandlerContext writeContext = null;
	public boolean closed = false;
	public volatile boolean ready = true;
	public volatile boolean alive = true;
	/** Set while a GET of the browser is parked and waits for its answer. */
	public volatile boolean polling = false;
	private volatile long pollSince = 0L;
	public Channel channel = null;
	public Channel outboundChannel = null;
	public LinkedList pendingBuffers = null;
	public boolean channelEnabled = false;
	public int channelSendState = 0;
	public PolicySendHandler sendHandler = null;
	public PollingQueueRunner messageQueue = null;
	public MessageSender sendQueue = null;
	private final StringBuilder output = new StringBuilder();
	private volatile boolean open = true;

	public ClientConnection(ChannelHandlerContext ctx, String name, HttpRequest request) {
		this.context = ctx;
		this.primaryContext = ctx;
		this.channel = ctx.getChannel();
		this.id = name;
		ctx.setAttachment(this);
		messageQueue = new PollingQueueRunner(this);
		sendQueue = new MessageSender(this);
	}

	/** Parks the browser's GET until there is output for it; reads of the target, paused while no GET was open, resume. */
	public final void bindContext(ChannelHandlerContext ctx, HttpRequest request) {
		synchronized (lock) {
			primaryContext = ctx;
			context = ctx;
			channel = ctx.getChannel();
			polling = true;
			pollSince = System.currentTimeMillis();
			alive = true;
		}
		if (sendQueue.pendingBytes < 50000) {
			ChannelUtil.setReadable(outboundChannel, true, lock);
		}
		touch();
		flushPending();
	}

	/** How long the parked GET waits already, 0 when none is parked. */
	public final long pollAge() {
		return polling ? System.currentTimeMillis() - pollSince : 0L;
	}

	/** Answers the parked GET with the output gathered so far (or with filler when forced). */
	public final void flushPending() {
		flush(false);
	}

	final void flush(boolean force) {
		ChannelHandlerContext ctx;
		HttpRequest request = null;
		String text;
		synchronized (lock) {
			if (!polling || primaryContext == null || (output.length() == 0 && !force)) {
				return;
			}
			ctx = primaryContext;
			if (!ctx.getChannel().isOpen()) {
				polling = false;
				return;
			}
			text = output.length() > 0 ? output.toString() : "W.dummy();";
			output.setLength(0);
			polling = false;
			writeContext = ctx;
			Object att = ctx.getChannel().getAttachment();
			if (att instanceof HttpRequest) {
				request = (HttpRequest) att;
				ctx.getChannel().setAttachment(null);
			}
		}
		HttpResponse response = newResponse(text);
		boolean keepAlive = request != null && HttpHeaders.isKeepAlive(request);
		HttpHeaders.setKeepAlive(response, keepAlive);
		ChannelFuture f = ctx.getChannel().write(response);
		if (!keepAlive) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}

	private static HttpResponse newResponse(String text) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		response.headers().add("Content-Type", "text/plain; charset=UTF-8");
		response.headers().add("Access-Control-Allow-Origin", "*");
		response.headers().add("Access-Control-Allow-Credentials", "true");
		response.setContent(ChannelBuffers.copiedBuffer(text, CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		return response;
	}

	/** Answers the request with payload and closes the connection (the first GET gets the uid so). */
	public final void sendAndClose(HttpRequest request, String payload, ChannelHandlerContext ctx) {
		ctx.getChannel().setAttachment(null);
		HttpResponse response = newResponse(payload);
		HttpHeaders.setKeepAlive(response, false);
		if (ctx.getChannel().isOpen()) {
			ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
		}
	}

	/** Data the browser posted: handled on the message queue's thread. */
	@Override
	public final void send(String text) {
		touch();
		messageQueue.enqueue(text);
	}

	/** Output for the browser: gathered until the parked GET takes it. */
	@Override
	public final void send(String text, boolean fromQueue) {
		if (!open || text == null) {
			return;
		}
		synchronized (lock) {
			output.append(text);
		}
		flushPending();
	}

	public final int pendingWrites() {
		Channel c = channel;
		if (c != null && c.isOpen() && !c.isWritable()) {
			return 2;
		}
		return 0;
	}

	@Override
	public final void close() {
		open = false;
		alive = false;
		if (sendHandler != null) {
			sendHandler.closeChannel();
		}
	}

	/** Stops the queue threads and the outbound connection. */
	public final void release() {
		close();
		messageQueue.wakeRequested = true;
		messageQueue.wakeUp();
		sendQueue.stopRequested = true;
		sendQueue.signalSender();
		if (outboundChannel != null && outboundChannel.isOpen()) {
			outboundChannel.close();
		}
	}

	@Override
	public final boolean isActive() {
		return open && context != null && context.getChannel().isOpen();
	}

	@Override
	public final boolean canWrite() {
		return isActive() && pendingWrites() < 2;
	}

	@Override
	public final ChannelBuffer wrapBytes(byte[] bytes, String label) {
		return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
	}

	@Override
	public final ChannelBuffer wrapChunks(byte[][] bytes, String label) {
		return ChannelBuffers.wrappedBuffer(bytes);
	}

	@Override
	public final void enqueueArrays(Object[] bins, int[] indices, String[] labels, int count, String firstText, boolean fromQueue) {
		for (int i = 0; i < count; i++) {
			send(new String((byte[]) bins[indices[i]]) + labels[indices[i]], fromQueue);
		}
		send(firstText, fromQueue);
	}

	@Override
	public final ChannelFuture write(ChannelBuffer buffer) {
		return null;
	}

	@Override
	public final ChannelHandlerContext getWriteContext() {
		return writeContext;
	}

	@Override
	public final boolean isPolling() {
		return true;
	}
}
