package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import com.selranex.socketjw.codec.Base64Codec;

/**
 * <pre>
 * Send queue for a ClientSession2. Binary frames are combined (up to six per
 * write) and sent either as binary WebSocket frames or as encoded text; queued
 * text is concatenated and sent when the session allows writes. Reading is
 * paused while the channel cannot keep up and resumed when it can.
 * </pre>
 */
public final class SendQueue implements Runnable {

	/**
	 * Client session
	 */
	ClientSession2 session = null;

	/**
	 * Set while the worker thread runs.
	 */
	volatile boolean running = false;

	/**
	 * Set to end the worker when it next becomes idle.
	 */
	volatile boolean stopRequested = false;
	volatile boolean waiting = false;

	/**
	 * Queue of binary frames.
	 */
	public ConcurrentLinkedQueue<ChannelBuffer> frames = null;

	/**
	 * Queue of text messages.
	 */
	private ConcurrentLinkedQueue<String> textQueue = null;
	private Object textLock = new Object();

	/**
	 * The wait and notify lock
	 */
	public Object waitLock = new Object();

	/**
	 * Count of binary writes, the last 10 written buffers and the queued
	 * size.
	 */
	public int sentCount = 0;
	public ChannelBuffer[] history = null;
	public int historyIndex = -1;
	public int pendingBytes = 0;

	/**
	 * Set once the worker thread has been started.
	 */
	public volatile boolean started = false;

	/**
	 * Constructor sets the session for thread.
	 * 
	 * @param session
	 *            ClientSession2
	 */
	public SendQueue(ClientSession2 session) {

		history = new ChannelBuffer[10];
		for (int i = 0; i < history.length; i++) {
			history[i] = ChannelBuffers
					.copiedBuffer("".getBytes());
		}

		frames = new ConcurrentLinkedQueue<ChannelBuffer>();
		textQueue = new ConcurrentLinkedQueue<String>();
		this.session = session;
	}

	/**
	 * Queues a text message and wakes or starts the worker thread.
	 */
	public final void enqueueText(final String frame) {
		try {
			textQueue.add(frame);
			pendingBytes += frame.length();
		} catch (Exception e) {
		}

		if (waiting == true) {
			synchronized (waitLock) {
				if (waiting == true) {
					try {
						waitLock.notify();
					} catch (Exception cre) {
					}
					waiting = false;
				}
			}
		} else if (started == false) {
			synchronized (session) {
				if (started == false) {
					started = true;
					try {
						new Thread(this, "MessageQueueJWSend thread2")
								.start();
					} catch (Throwable e) {
						System.out
								.println("Thread error: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Wakes the worker if it is waiting.
	 */
	public final void wakeUp() {

		if (waiting == true) {
			synchronized (waitLock) {
				if (waiting == true) {
					waitLock.notify();
					waiting = false;
				}
			}
		}
	}

	@Override
	public final void run() {

		running = true;
		while (true) {

			if (frames.isEmpty() || session.channel.isOpen() == false
					|| session.pendingWrites() > 1) {
				// if the socket is closed, disable writes and pause reading
				if (session.channel.isOpen() == false) {
					session.open = false;
					try {
						ChannelUtil.setReadable(session.outboundChannel,
								false, session.lock);
					} catch (Exception e) {
					}
				}
				// too many pending writes: pause reading
				else if (session.pendingWrites() > 1) {
					try {
						ChannelUtil.setReadable(session.outboundChannel,
								false, session.lock);
					} catch (Exception e) {
					}
				}

				// No text that can be sent: wait for new data
				if (textQueue.isEmpty() || session.open == false) {
					synchronized (waitLock) {
						if (stopRequested == false) {
							try {
								waiting = true;
								waitLock.wait(3000);
							} catch (Exception e) {
							}
							waiting = false;
							continue;
						}
						break;
					}
				}
			}

			// Resume reading while the channel keeps up
			if (session.channel.isWritable() == true && pendingBytes < 50000) {
				try {
					ChannelUtil.setReadable(session.outboundChannel, true,
							session.lock);
				} catch (Exception e) {
				}
			}

			// Combine the next frame with up to 5 more into a single write
			byte[] raw = null;
			byte[] rawn;
			ChannelBuffer current;
			if ((current = frames.poll()) != null) {
				raw = current.array();
				int rawLen = raw.length;
				int userLen = current.readableBytes();
				if (rawLen != userLen) {
					byte[] trimmed = new byte[userLen];
					System.arraycopy(raw, 0, trimmed, 0, trimmed.length);
					raw = trimmed;
				}
				int iterator = 0;
				while ((current = frames.poll()) != null) {

					rawn = current.array();
					int len = current.readableBytes();
					userLen = raw.length + len;
					byte[] blend = new byte[userLen];
					System.arraycopy(raw, 0, blend, 0, raw.length);
					for (int i = 0; i < len; i++) {
						blend[i + raw.length] = rawn[i];
					}
					raw = blend;

					iterator++;
					if (iterator == 5) {
						break;
					}
				}

				ChannelBuffer rawBuffer = ChannelBuffers.wrappedBuffer(
						ByteOrder.BIG_ENDIAN, raw);
				pendingBytes -= rawBuffer.readableBytes();
				sentCount++;
				historyIndex++;
				historyIndex = historyIndex % 10;
				history[historyIndex] = rawBuffer;

				if (session.binaryMode == false) {

					session.send("W.rS(\""
							+ Base64Codec.encode(raw) + "\");",
							false);

				} else {
					if (session.attached && rawBuffer != null
							&& session.channel.isOpen()
							&& session.channel != null) {
						session.writing = true;
						try {
							session.channel.write(new BinaryWebSocketFrame(
									rawBuffer));
						} catch (Exception e) {
							System.out.println("ERROR WHILE WRITING: "
									+ rawBuffer.array().length);
						}
						session.writing = false;
					}
				}
			}

			// No frames: send the queued text
			else {
				if (textQueue.isEmpty()) {
					break;
				}

				String str = "";
				while (textQueue.isEmpty() == false) {
					str += textQueue.poll();
				}
				// writes disabled: put the text back and loop
				if (session.open == false) {
					enqueueText(str);
					continue;
				}
				pendingBytes -= str.length();
				session.send(str, false);
			}

			// Pause reading while the channel is not writable
			try {
				if (session.channel.isWritable() == false) {
					ChannelUtil.setReadable(session.outboundChannel,
							false, session.lock);
				}
			} catch (Exception e) {
			}
		}

		running = false;
		synchronized (textLock) {
			// release the frame queue and history
			if (this.frames != null) {
				this.frames.clear();
				this.history = null;
				this.frames = null;
			}
		}
	}
}
