package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.DefaultChannelPipeline;

/**
 * A channel pipeline that keeps the flow-control state of its channel: the bytes written to the
 * channel and not yet completed, and whether the relay may read from the paired channel.
 * Callers change both while holding the pipeline's lock.
 */
public class FlowControlPipeline extends DefaultChannelPipeline {

	private volatile boolean readEnabled = true;
	private volatile int pendingBytes = 0;
	private volatile int pendingOffset = 0;
	private final FlowControl flowControl = new FlowControl();

	/** The write accounting of ThrottleHandler: bytes written that are not reported upstream. */
	public static final class FlowControl {
		private int amount = 0;

		/** Adds delta to the bytes held back from the written-amount reports. */
		public synchronized void adjust(int delta) {
			amount += delta;
		}

		/** Returns the bytes held back and sets them to value. */
		public synchronized int baseline(int value) {
			int old = amount;
			amount = value;
			return old;
		}
	}

	/** False while reads are paused because the paired channel's write queue is full. */
	public boolean isReadEnabled() {
		return readEnabled;
	}

	public void setReadEnabled(boolean enabled) {
		readEnabled = enabled;
	}

	/** Counts bytes written to this pipeline's channel. */
	public synchronized void addPendingBytes(int bytes) {
		pendingBytes += bytes;
	}

	/** Bytes written to this pipeline's channel and not yet completed. */
	public int pendingBytes() {
		return pendingBytes;
	}

	/**
	 * Writes buf to this pipeline's channel, counted as pending, and pauses the reads of source (the
	 * channel buf came from) from socketBufferSize pending bytes on; throttle resumes them.
	 */
	public void writeFrom(Channel source, ChannelBuffer buf) {
		addPendingBytes(buf.readableBytes());
		getChannel().write(buf);
		if (pendingBytes() >= NSIOServer.socketBufferSize) {
			FlowControlPipeline sp = (FlowControlPipeline) source.getPipeline();
			synchronized (sp) {
				if (sp.isReadEnabled() && pendingBytes() >= NSIOServer.socketBufferSize) {
					sp.setReadEnabled(false);
					source.setReadable(false);
				}
			}
		}
	}

	/**
	 * After writes to this pipeline's channel: resumes the reads of the paired channel once the
	 * pending bytes are down to readBufferSize, and pauses them from socketBufferSize on.
	 */
	public void throttle(Channel paired) {
		if (paired == null) {
			return;
		}
		FlowControlPipeline pp = (FlowControlPipeline) paired.getPipeline();
		if (pendingBytes() <= NSIOServer.readBufferSize) {
			synchronized (pp) {
				if (!pp.isReadEnabled() && pendingBytes() <= NSIOServer.readBufferSize) {
					pp.setReadEnabled(true);
					paired.setReadable(true);
				}
			}
		} else if (pendingBytes() >= NSIOServer.socketBufferSize) {
			synchronized (pp) {
				if (pp.isReadEnabled() && pendingBytes() >= NSIOServer.socketBufferSize) {
					pp.setReadEnabled(false);
					paired.setReadable(false);
				}
			}
		}
	}

	/** Takes away the bytes a write completion reports. */
	public synchronized void removePendingBytes(int bytes) {
		pendingBytes -= bytes;
	}

	/** Returns the bytes a handler above registered for the next write and sets them to value. */
	public synchronized int pendingOffset(int value) {
		int old = pendingOffset;
		pendingOffset = value;
		return old;
	}

	public FlowControl flowControl() {
		return flowControl;
	}
}
