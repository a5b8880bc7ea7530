/*
 * A websocket client session bound to a Netty channel. It writes text frames and batches of
 * encoded binary and text frames, and feeds text to a MessageQueue whose worker thread it wakes or
 * starts on demand; it also holds a SendQueue and an optional outbound channel. The constructor
 * makes the session the context attachment and looks up the "wsencoder" handler that every wrap
 * and batch method passes to the encoder. reconnect rebinds a new context, turns reads back on and
 * starts a ReconnectTask chain. close shuts the outbound side and any remote session before
 * releasing resources.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.LinkedList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.codec.oneone.oneToOneUnp;

public final class ClientSession2 extends ConnectionBase {
	protected int chunkSize = NSIOServer.maxWebsocketFrameSize;
	
	protected WebSocketFrame lastFrame = null;
	protected boolean pendingFlag = false;
	public MessageQueue messageQueue = null;
	public SendQueue sendQueue = null;
	public LinkedList pendingMessages = null;
	public boolean binaryMode = false;
	
	private OneToOneEncoder wsEncoder = null;

	public Channel outboundChannel = null;
	/**
	 * Passed as the lock to every ChannelUtil.setReadable call on this session's client and
	 * outbound channels, here and in InterestUpdater and ReconnectTask.
	 */
	public Object lock = new Object();
	/**
	 * close only asks outboundHandler to close its channel when this is true.
	 */
	public boolean outboundConnected = false;
	public SendHandler outboundHandler = null;
	public int counter = 0;
	public boolean attached = false;
	
	public ClientSession2(final ChannelHandlerContext ctx, String sessId) {
		super(ctx, sessId);
		
		// Storing the session as the context attachment lets handlers that receive this context
		// get back to the session.
		ctx.setAttachment(this);
		
		messageQueue = new MessageQueue(this);
		sendQueue = new SendQueue(this);
		
		this.channel = ctx.getChannel();
		
		this.attached = true;
		
		// Fetched once; if the pipeline has no handler named "wsencoder" this is null, and that
		// null is what the encoding calls below receive.
		wsEncoder = (OneToOneEncoder) ctx.getChannel().getPipeline().get("wsencoder");
	}
	
	/**
	 * Only rebinds the context; unlike reconnect it does not set attached, re-enable reads or wake
	 * the queues.
	 */
	public final void reattach(ChannelHandlerContext ctx) {
		ctx.setAttachment(this);
		super.bindContext(ctx);
	}
	
	public final void reconnect(ChannelHandlerContext ctx) {
		ctx.setAttachment(this);
		super.bindContext(ctx);
		
		this.attached = true;
		
		// Reads resume on the client channel first. The outbound channel is resumed only if it is
		// open and the send queue holds under 50000 pending bytes, so a backlog keeps the outbound
		// side paused.
		ChannelUtil.setReadable(ctx.getChannel(), true, this.lock);
		
		if (outboundHandler != null && outboundChannel.isOpen() && sendQueue.pendingBytes < 50000) {
			System.out.println("Outbound still connected, restored connection!");
			ChannelUtil.setReadable(outboundChannel, true, this.lock);	
		}
		
		this.messageQueue.resume();
		this.sendQueue.wakeUp();
		
		try {
			// Starts the retry chain with zero attempts; each ReconnectTask sleeps 3 seconds and
			// retries, up to 10 times, while the send queue still reports waiting.
			new Thread(new ReconnectTask(this, ctx, 0), "WebSocketIOClientJW thread").start();
		} catch (Throwable ex) {
			System.out.println("Thread error: " + ex.getMessage());
		}
		
		
		while (!attached) {
			attached = true;
		}
	}
	
	@Override
	public final synchronized void close() {
		if (this.outboundHandler != null && this.outboundConnected) {
			this.outboundHandler.closeChannel();
		}
		
		if (this.remoteSession != null) {
			remoteSession.close();
			remoteSession = null;
		}
		
		releaseResources();
		lastFrame = null;
	}
	
	@Override
	public final void send(final String message, final boolean fromMessageQueue) {
		// The message is dropped silently when the session is closed, the message is null or the
		// channel is shut; writing is true only while the write call runs.
		if (!this.open) {
			return;
		}
		
		if (message == null) {
			return;
		}
		
		if (channel.isOpen()) {
			writing = true;
			
			try {
				// lastOutput is set before the write, so it holds the message even when the write
				// throws.
				this.lastOutput = message;
				channel.write(new TextWebSocketFrame(message));
			} catch (Exception ex){ System.out.println("ERROR WHILE WRITING: "+message); }
			writing = false;
		}
	}
	
	@Override
	public final void enqueueArrays(final Object[] bins, final int[] binOffsets, final String[] binText, final int cnt, final String firstText, final boolean fromMessageQueue) {
		if (!this.open) {
			return;
		}
		
		if (bins == null) {
			return;
		}
		
		if (channel.isOpen()) {
			writing = true;
			
			try {
				ChannelBuffer buf = null;
				ChannelBuffer convBuf = null;
				
				if (cnt > 0) {
					// firstText must be non-null here because its length is read; an empty string
					// leaves out the leading text frame.
					if (firstText.length() > 0) {
						buf = (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new TextWebSocketFrame(firstText));
						buf = ChannelBuffers.wrappedBuffer(buf, (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, (byte[])bins[binOffsets[0]]))));
						buf = ChannelBuffers.wrappedBuffer(buf, (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new TextWebSocketFrame(binText[binOffsets[0]])));
					} else {
						buf = (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, (byte[])bins[binOffsets[0]])));
						buf = ChannelBuffers.wrappedBuffer(buf, (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new TextWebSocketFrame(binText[binOffsets[0]])));
					}
					
					for (int i = 1; i < cnt; i++) {
						convBuf = (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, (byte[])bins[binOffsets[i]])));
						buf = ChannelBuffers.wrappedBuffer(buf, convBuf);
						
						convBuf = (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new TextWebSocketFrame(binText[binOffsets[i]]));
						buf = ChannelBuffers.wrappedBuffer(buf, convBuf);
					}
					
					this.lastOutput = firstText;
					// The whole composite buffer goes out in one write, and lastOutput records
					// only firstText.
					this.channel.write(buf);
				} else {
					this.lastOutput = firstText;
					this.channel.write(new TextWebSocketFrame(firstText));
				}
			} catch (Exception ex){ 
				System.out.println("ERROR WHILE WRITING"); 
			}
			writing = false;
		}
	}
	
	@Override
	public final ChannelBuffer wrapBytes(final byte[] bytes, final String firstText) {
		try {
			ChannelBuffer buf = null;
	
			buf = (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new TextWebSocketFrame(firstText));
			
			if (bytes != null) {
				buf = ChannelBuffers.wrappedBuffer(buf, (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes))));
			}
			
			return buf;
		} catch (Exception e) {
			System.out.println("sendUnencodedBin4Array" + e.getMessage());
			e.printStackTrace(System.out);
		}
		
		return null;
	}
	
	@Override
	public final ChannelBuffer wrapChunks(final byte[][] bytes, final String firstText) {
		try {
			ChannelBuffer buf = null;
			ChannelBuffer tmp2 = null;
	
			buf = (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new TextWebSocketFrame(firstText));
			
			if (bytes != null && bytes[0] != null) {
				tmp2 = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes[0]);
				
				for (int i = 1; i < bytes.length; i++) {
					tmp2 = ChannelBuffers.wrappedBuffer(tmp2, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes[i]));
				}
				
				buf = ChannelBuffers.wrappedBuffer(buf, (ChannelBuffer)oneToOneUnp.encodeStat(wsEncoder, this.context, this.channel, new BinaryWebSocketFrame(tmp2)));
			}
			
			return buf;
		} catch (Exception e) {
			System.out.println("sendUnencodedBin4Array" + e.getMessage());
			e.printStackTrace(System.out);
		}
		
		return null;
	}
	
	
	@Override
	public final ChannelFuture write(ChannelBuffer msg) {
		if (!this.open) {
			return null; 
		}
		
		if (msg == null) {
			return null;
		}
		
		if (channel.isOpen()) {
			writing = true;
			
			ChannelFuture f = this.channel.write(msg);
			
			writing = false;
			
			return f;
		}
		
		return null;
	}
	
	@Override
	public final ChannelHandlerContext getWriteContext() {
		return this.context;
	}
	 
	@Override
	public final void enqueue(final String txt) {
		if (this.messageQueue != null) {
			MessageQueue queue = this.messageQueue;
			
			if (txt != null && queue.messages != null) {
				queue.messages.add(txt);
			}
			
			// wake the waiting queue thread, or start one if none is running
			if (queue.waiting) {
				synchronized (queue.waitLock) {
					if (queue.waiting) {
						try {
							queue.waitLock.notify();
						} catch (Exception ex) { }
						queue.waiting = false;
					}
				}
			} else if (!queue.running) {
				synchronized (queue.startLock) {
					if (!queue.running) {
						queue.running = true;
						
						try {
							new Thread(queue, "MessageQueueJW thread").start();
						} catch (Throwable ex) {
							System.out.println("Thread error: " + ex.getMessage());
						}
					}
				}
			}
		}
	}

	@Override
	public final boolean canWrite() {
		ClientSession2 ths = this;
		
		if (ths.context.getChannel().isOpen() && ths.context.getChannel().isWritable()) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean isActive() {
		try {
			ClientSession2 ths = this;
			
			return ths.context.getChannel().isOpen();
		} catch (Exception ex) { }
		
		return false;
	}
}
