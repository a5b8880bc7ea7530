package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import com.selranex.socketjw.codec.Base64Codec;

/**
 * Sends queued frames and text messages to one client connection on its own thread, started lazily
 * by the first enqueue; frames take priority over text messages.
 */
public final class MessageSender implements Runnable {
	ClientConnection server = null;
	volatile boolean running = false;
	volatile boolean stopRequested = false;
	volatile boolean waiting = false;
	public ConcurrentLinkedQueue<ChannelBuffer> buffers;
	private ConcurrentLinkedQueue<String> messages;
	private Object clearLock = new Object();
	public Object waitLock = new Object();
	public int sentCount = 0;
	public ChannelBuffer[] history = null;
	public int historyIndex = -1;
	public int pendingBytes = 0;
	public volatile boolean threadStarted = false;
	public MessageSender(ClientConnection server) {
		history = new ChannelBuffer[10];
		for (int i = 0; i < history.length; i++) {
			history[i] = ChannelBuffers.copiedBuffer("".getBytes());
		}
		buffers = new ConcurrentLinkedQueue<ChannelBuffer>();
		messages = new ConcurrentLinkedQueue<String>();
		this.server = server;
	}
	public final void enqueue(String msg) {
		try {
			this.messages.add(msg);
			// pendingBytes counts characters of text messages but is reduced by byte counts of
			// sent frames, so it is only a rough backlog measure; run() compares it against 50000.
			this.pendingBytes += msg.length();
		} catch (Exception e) {
			// silently discard
		}
		// A waiting sender is woken; otherwise the sender thread is started once, guarded by
		// threadStarted and a lock on the connection.
		if (this.waiting) {
			synchronized (this.waitLock) {
				if (this.waiting) {
					try {
						this.waitLock.notify();
					} catch (Exception e) {
						// silently continue
					}
					this.waiting = false;
				}
			}
		} else {
			// Double-checked with the volatile flag so concurrent first calls start only one
			// thread.
			if (!this.threadStarted) {
				synchronized (this.server) {
					if (!this.threadStarted) {
						this.threadStarted = true;
						try {
							Thread sThread = new Thread((Runnable) this,
									"MessageQueueJWSendPol thread2");
							sThread.start();
						} catch (Throwable t) {
							System.out
									.println("Thread error: " + t.getMessage());
						}
					}
				}

			}
		}
		return;
	}

	public final void signalSender() {
		if (this.waiting) {
			synchronized (this.waitLock) {
				if (this.waiting) {
					this.waitLock.notify();
					this.waiting = false;
				}
			}
		}
	}
	@Override
	public final void run() {
		this.running = true;
		String tmp = "";
		int n = 0;
		int merged = 0;
		byte[] srced = null;
		byte[] oldD = null;
		byte[] newD = null;
		ChannelBuffer frames = null;
		ChannelBuffer nextFrame = null;
		while (true) {
			// Sending pauses while there are no frames, the connection is not ready or closed, or
			// more than one write is still pending.
			if (this.buffers.isEmpty()
					|| !this.server.ready
					|| (this.server.context == null)
					|| !this.server.context.getChannel().isOpen()
					|| this.server.pendingWrites() > 1) {
				// A missing or closed channel marks the connection dead; in both blocking cases
				// the remote side stops being read so data does not pile up.
				if ((this.server.context == null)
						|| (!this.server.context.getChannel().isOpen())) {
					this.server.alive = false;
					try {
						ChannelUtil.setReadable(server.outboundChannel,
								false, server.lock);
					} catch (Exception e) {
					}
				} else if ((this.server.pendingWrites() > 1) || (!this.server.ready)) {
					try {
						ChannelUtil.setReadable(server.outboundChannel,
								false, server.lock);
					} catch (Exception e) {
					}
				}
				// Sleeps at most one second per round so stopRequested and channel state are
				// rechecked even without a notify.
				if (messages.isEmpty() || !server.alive) {
					synchronized (this.waitLock) {
						if (this.stopRequested) {
							break;
						}
						this.waiting = true;
						try {
							this.waitLock.wait(1000L);
						} catch (Exception e) {
						}
						this.waiting = false;
						continue;
					}
				}
			}
			// Reading from the remote side resumes only when the channel can take writes and the
			// backlog is under 50000.
			if (this.server.context.getChannel().isWritable() && this.server.ready
					&& this.pendingBytes < 50000) {
				try {
					ChannelUtil.setReadable(server.outboundChannel,
							true, server.lock);
				} catch (Exception e) {
				}
			}
			frames = this.buffers.poll();
			if (frames != null) {
				srced = frames.array();
				// array() may expose a backing array larger than the readable bytes; copying then
				// keeps only the readable part, which assumes it starts at offset 0.
				if (srced.length != frames.readableBytes()) {
					srced = new byte[frames.readableBytes()];
					System.arraycopy(frames.array(), 0, srced, 0,
							srced.length);
				}
				nextFrame = null;
				// merge up to five further queued frames into one message
				merged = 0;
				while ((nextFrame = this.buffers.poll()) != null) {
					oldD = nextFrame.array();
					n = nextFrame.readableBytes();
					newD = new byte[srced.length + n];
					System.arraycopy(srced, 0, newD, 0, srced.length);
					System.arraycopy(oldD, 0, newD, srced.length, n);
					srced = newD;
					// At most six frames go out as one message: the first plus five merged ones.
					if (++merged == 5) {
						break;
					}
				}
				frames = ChannelBuffers
						.wrappedBuffer(ByteOrder.BIG_ENDIAN, srced);

				this.pendingBytes -= frames.readableBytes();
				this.sentCount++;
				// history is a ring of the last 10 sent frames; e.g. after 12 sends historyIndex
				// is 1.
				this.historyIndex = (this.historyIndex + 1) % 10;
				this.history[this.historyIndex] = frames;

				this.server
						.send(
								"W.rS(\"" + Base64Codec.encode(srced) + "\");",
								false);

			} else {
				// With no frames and no messages left, the thread ends instead of waiting.
				if (this.messages.isEmpty()) {
					break;
				}
				tmp = "";
				while (!this.messages.isEmpty()) {
					tmp += this.messages.poll();
				}
				// On a dead connection the joined text is queued again as one message and retried
				// later.
				if (!server.alive) {
					this.enqueue(tmp);
					continue;
				}
				this.pendingBytes -= tmp.length();
				server.send(tmp, false);
			}
			try {
				if (!this.server.channel.isWritable()) {
					ChannelUtil.setReadable(server.outboundChannel,
							false, server.lock);
				}
			} catch (Exception e) {
			}
		}

		// On exit the frame queue and history are dropped, so buffers is null afterwards and later
		// frame adds would fail.
		this.running = false;
		synchronized (this.clearLock) {
			if (this.buffers != null) {
				this.buffers.clear();
				this.history = null;
				this.buffers = null;
			}
		}
		return;
	}
}
