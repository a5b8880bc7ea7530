package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Handler for remote server connections.
 */
public final class RemoteHandler extends SimpleChannelUpstreamHandler {

	/**
	 * Lock guarding writable
	 */
	private Object writableLock = new Object();

	/**
	 * Last seen writability of the channel
	 */
	private volatile boolean writable = true;

	/**
	 * Unused counter
	 */
	private volatile int pendingCount = 0;

	/**
	 * Unused flag
	 */
	private volatile boolean flushing = false;

	/**
	 * Set once shutdown has been requested
	 */
	public volatile boolean closing = false;

	/**
	 * Set once the remote connection is established
	 */
	private volatile boolean writeReady = false;

	/**
	 * Set by shutdown; the next flush writes out the rest and releases
	 * everything
	 */
	private volatile boolean stopping = false;

	/**
	 * Guards exceptionCaught against repeated handling
	 */
	private volatile boolean errored = false;

	/**
	 * Guards channelClosed against repeated handling
	 */
	private volatile boolean closedFlag = false;

	/**
	 * Channel to the remote host
	 */
	private Channel channel = null;

	/**
	 * Set when the queued data is released
	 */
	private volatile boolean discard = false;

	/**
	 * Unused flag
	 */
	private volatile boolean ready = false;

	/**
	 * Queued {byte[], offset} pairs waiting to be written to the remote
	 * channel.
	 */
	private ConcurrentLinkedQueue<Object[]> outbound = null;

	/**
	 * Lock held while flushing after writability returns.
	 */
	private Object drainLock = new Object();

	/**
	 * Owning server.
	 */
	private SocketSession server = null;

	/**
	 * Session id used in the frame prefix and the server's session map.
	 */
	private String sessionId = "";

	/**
	 * Frame prefix for this session.
	 */
	private String prefix = "";

	/**
	 * Command bytes holding the target index
	 */
	private byte[] key = null;

	/**
	 * Read position in key
	 */
	private int position = 0;

	/**
	 * Packets received since the last pause
	 */
	private volatile int received = 0;

	/**
	 * Lock guarding the receive counters and the backlog
	 */
	private Object countLock = new Object();

	/**
	 * Non-zero while reading is paused awaiting an acknowledgement
	 */
	private volatile int sending = 0;

	/**
	 * Packets written since the last acknowledgement
	 */
	private int written = 0;

	/**
	 * Acknowledgement frame sent every batchSize written packets
	 */
	private ChannelBuffer ackBuffer = null;

	/**
	 * How many packets in between each ack?
	 */
	private int batchSize = 0;

	/**
	 * Packets held back while reading is paused
	 */
	private ConcurrentLinkedQueue<ChannelBuffer> backlog = null;

	/**
	 * Registers the handler with the server under the given session id.
	 * 
	 * @param server
	 *            owning server
	 * @param sessionId
	 *            id of this session
	 * @param b
	 *            command bytes holding the target index
	 * @param pos
	 *            start position in the command bytes
	 */
	RemoteHandler(SocketSession server, String sessionId, byte[] b,
			int pos) {
		// register with the server
		server.sessions.put(sessionId, this);
		this.server = server;
		this.sessionId = sessionId;

		prefix = "\\^/" + sessionId + "!|";

		ackBuffer = ChannelBuffers.copiedBuffer(SocketSession
				.buildFrame(prefix, SocketSession.handshakeBuffer
						.readableBytes()), SocketSession.handshakeBuffer);

		outbound = new ConcurrentLinkedQueue<Object[]>();

		key = b;
		position = pos;
		batchSize = SocketSession.version; 
	}

	/**
	 * Counts a received packet and holds it back while reading is paused.
	 * Every batchSize packets reading is paused until an acknowledgement
	 * arrives.
	 * 
	 * @return boolean true if the packet may be forwarded now
	 */
	private boolean bufferIncoming(ChannelBuffer raw) {

		boolean sendPacket = true;

		synchronized (countLock) {
			// count received packets
			received++;

			// while paused, hold packets in the backlog
			if (sending > 0) {
				sendPacket = false;
				if (backlog == null) {
					backlog = new ConcurrentLinkedQueue<ChannelBuffer>();
				}
				backlog.add(raw);
			}
			if (received == batchSize) {
				received = 0;
				// pause reading until the batch is acknowledged
				if (sending == 0) {
					sending++;
					ChannelUtil.setReadable(channel, false);
				}
			}
		}
		return sendPacket;
	}

	/**
	 * Handles bytes destined for the remote channel. A trailing handshake
	 * marker acknowledges a batch: backlogged packets are forwarded and
	 * reading resumes. Any other data is queued and flushed.
	 * 
	 * @param b
	 *            byte array
	 * @param pos
	 *            offset of the data in the byte array
	 */
	public final void handleData(byte[] b, int pos) {

		if (b.length - pos == SocketSession.handshakeBytes.length) {

			// Compare the trailing bytes with the handshake marker
			if (b[b.length - 5] == SocketSession.handshakeBytes[0]
					&& b[b.length - 4] == SocketSession.handshakeBytes[1]
					&& b[b.length - 3] == SocketSession.handshakeBytes[2]
					&& b[b.length - 2] == SocketSession.handshakeBytes[3]
					&& b[b.length - 1] == SocketSession.handshakeBytes[4]) {

				synchronized (countLock) {

					// Forward up to batchSize backlogged packets
					if (backlog != null && backlog.isEmpty() == false) {

						for (int i = 0; backlog.isEmpty() == false
								&& i < batchSize; i++) {
							// Send in order of received
							ChannelBuffer nextMsg = backlog.poll();
							server.resumer.enqueue(
									this, ChannelBuffers.copiedBuffer(
											(SocketSession.buildFrame(prefix,
													nextMsg.readableBytes())),
											nextMsg));
						}
						if (backlog.isEmpty() == false) {
							// keep reading paused until the backlog is empty
							return;
						}
					}

					// Resume reading
					if (sending == 1) {
						sending--;
						ChannelUtil.setReadable(channel, true);
					}
				}
				return;
			}
		}

		try {
			// queue the bytes we want to send
			final Object[] queueData = { b, new Integer(pos) };
			outbound.add(queueData);
			flushQueue();
		} catch (Exception e) {
		}
	}

	/**
	 * Stop all processing for this remote session.
	 */
	public final void shutdown() {
		stopping = true;
		closing = true;
		flushQueue();

		if (writeReady == false) {
			discard = true;
		}
	}

	/**
	 * Set the remote channel
	 */
	public final void setChannel(final Channel channel) {
		this.channel = channel;
	}

	/**
	 * Forwards received data framed with the session prefix.
	 * 
	 * @param ctx
	 *            ChannelHandlerContext
	 * @param e
	 *            MessageEvent contains the received buffer
	 */
	@Override
	public final void messageReceived(final ChannelHandlerContext ctx,
			final MessageEvent e) {

		ChannelBuffer em = (ChannelBuffer) e.getMessage();
		int rb = em.readableBytes();

		if (bufferIncoming(em))
			server.resumer.enqueue(this, ChannelBuffers
					.copiedBuffer(SocketSession.buildFrame(
							prefix, rb), em));
	}

	/**
	 * Tracks writability and flushes the queue when the channel becomes
	 * writable again.
	 * 
	 * @param ctx
	 *            ChannelHandlerContext
	 * @param e
	 *            ChannelStateEvent
	 */
	@Override
	public final void channelInterestChanged(
			final ChannelHandlerContext ctx, final ChannelStateEvent e) {

		final boolean wasWritable = writable;

		// Only act when writability actually changed
		if (!ctx.getChannel().isWritable() == wasWritable) {
			boolean newWritable = false;
			synchronized (writableLock) {
				writable = !wasWritable;
				newWritable = writable;
			}
			if (newWritable) {
				synchronized (drainLock) {
					flushQueue();
				}
			}
		}
	}

	/**
	 * Forwards the backlog, unregisters the session and shuts down once.
	 * 
	 * @param ctx
	 *            ChannelHandlerContext
	 * @param e
	 *            ChannelStateEvent
	 */
	@Override
	public final void channelClosed(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) {

		boolean cleaningup = closedFlag;
		if (!cleaningup) {
			synchronized (this) {
				cleaningup = closedFlag;
				closedFlag = true;
			}
		}

		if (!cleaningup) {
			RemoteHandler closing = null;

			// Forward any backlogged packets
			if (backlog != null) {
				while (backlog.isEmpty() == false) {
					// Send in order of received
					ChannelBuffer nextMsg = backlog.poll();
					server.resumer
							.enqueue(this, ChannelBuffers.copiedBuffer(
									(SocketSession.buildFrame(prefix, nextMsg
											.readableBytes())), nextMsg));
				}
				backlog = null;
			}

			// Remove this session id from the server's map
			if (sessionId.length() > 0) {
				closing = server.sessions.remove(sessionId);
			}
			if (closing != null && closing.closing == false) {
				closing.shutdown();

				// Report the closed session
				server.resumer
						.enqueue(this, SocketSession.buildFrame("\\^/"
								+ sessionId + "c|", 0));
			}
			if (this.closing == false)
				shutdown();
		}
	}

	/**
	 * Shuts down once on the first exception.
	 * 
	 * @param ctx
	 *            ChannelHandlerContext context that encountered an error.
	 * @param e
	 *            ExceptionEvent data containing the exception.
	 */
	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx,
			final ExceptionEvent e) {

		boolean errorhandled = errored;
		if (errorhandled == false) {
			synchronized (this) {
				errorhandled = errored;
				errored = true;
			}
		}

		if (errorhandled == false) {
			shutdown();
			server = null;
		}
	}

	/**
	 * Closes the channel and releases references.
	 */
	private void releaseResources() {
		if (outbound != null) {
			try {
				SocketSession.closeChannel(channel);
			} catch (Exception e) {
			}
			try {
				outbound.clear();
			} catch (Exception ec) {
			}
			drainLock = null;
			key = null;

			if (server != null) {
				server = null;
			}
		}
	}

	/**
	 * Reads the target index from the command bytes and connects to the
	 * matching host, or closes the session if there is no valid target.
	 */
	public final void handleCommand() {

		int counter = 0;
		String pt = "";
		counter = key.length;
		// read the decimal target index
		for (; position < counter; position++) {

			final char d = (char) key[position];
			if (Character.isDigit(d) == false) {
				pt = "0";
				break;
			}
			pt += d;
		}

		int desired = 0;
		desired = Integer.parseInt(pt);
		if (desired > 0 && desired < server.hosts.length) {
			final String host = server.hosts[desired];
			desired = server.ports[desired];
			if (desired > 0) {
				// Connect to the configured host and port
				server.connect2(host, desired, this);

			} else {
				// No port configured: close the session
				server.removeSession(sessionId);
				shutdown();
				server.resumer.enqueue(this,
						SocketSession.buildFrame("\\^/" + sessionId
								+ "c|", 0));
				releaseResources();
			}
		} else {
			// Invalid target: close the session
			server.removeSession(sessionId);
			shutdown();
			server.resumer.enqueue(this, SocketSession.buildFrame("\\^/"
					+ sessionId + "c|", 0));
			releaseResources();
		}
	}

	/**
	 * Starts flushing once the connection succeeded, otherwise closes the
	 * session.
	 */
	public final void onWriteComplete(final ConnectListener2 conn2) {

		if (conn2.succeeded && channel != null && channel.isConnected()) {
			writeReady = true;
			flushQueue();
		} else {// Connection failed: close the session
			server.removeSession(sessionId);
			shutdown();
			server.resumer.enqueue(this, SocketSession.buildFrame("\\^/"
					+ sessionId + "c|", 0));
			releaseResources();
		}
	}

	/**
	 * Synchronized method to flush the remaining outbound queue.
	 */
	private synchronized void flushQueue() {

		// Write only when the channel is writable and the connection is ready
		if (channel != null && channel.isWritable() && writeReady) {

			ChannelBuffer cb = null;

			// we can only write data if the channel is writable
			while (outbound.isEmpty() == false && stopping == false
					&& channel.isWritable()) {

				final Object[] tmp = outbound.poll();
				final byte[] bb = (byte[]) tmp[0];
				// offset of the data in the byte array
				final int pos = ((Integer) tmp[1]).intValue();

				try {
					// combine the queued data into one buffer
					if (cb == null) {
						cb = ChannelBuffers.copiedBuffer(bb, pos, bb.length
								- pos);
					} else {
						cb = ChannelBuffers
								.wrappedBuffer(cb, ChannelBuffers
										.copiedBuffer(bb, pos, bb.length - pos));
					}

					// Send an acknowledgement every batchSize packets
					written++;
					if (written == batchSize) {
						written = 0;
						server.resumer.enqueue(null,
								this.ackBuffer);
					}

					if (outbound.isEmpty() == false) {
						continue;
					}
					// Trigger the write event only on the last iteration
					channel.write(cb);
				} catch (Exception e) {
					discard = true;
					releaseResources();
				}
				break;
			}

			// When stopping, write out whatever is left and release
			if (stopping) {
				discard = true;
				try {
					Object[] tmp = null;
					while ((tmp = outbound.poll()) != null) {
						final byte[] bb = (byte[]) tmp[0];
						final int pos = ((Integer) tmp[1]).intValue();
						channel.write(ChannelBuffers.copiedBuffer(bb, pos, bb.length - pos));
					}
				} catch (Exception ex) {
				}
				releaseResources();
			}
		}
	}
}
