package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue worker for a polling ClientConnection. While the connection's channel
 * is open, queued strings are split into messages and handled one by one and
 * queued ClientConnection objects are flushed. Otherwise the connection is
 * marked inactive and the worker waits.
 */
public final class PollingQueueRunner implements Runnable {

	/**
	 * Client connection
	 */
	private ClientConnection session = null;

	/**
	 * Set to end the worker when it next becomes idle
	 */
	volatile boolean wakeRequested = false;

	/**
	 * Set while the worker is waiting.
	 */
	private volatile boolean waiting = false;

	/**
	 * Queue of pending objects.
	 */
	private ConcurrentLinkedQueue<Object> queue;

	/**
	 * Lock guarding the final cleanup.
	 */
	private Object queueLock = new Object();

	/**
	 * The wait and notify lock.
	 */
	private Object waitLock = new Object();

	/**
	 * Set once the worker thread has been started.
	 */
	private volatile boolean started = false;

	/**
	 * Default constructor.
	 * 
	 * @param session
	 *            ClientConnection
	 */
	public PollingQueueRunner(ClientConnection session) {

		this.queue = new ConcurrentLinkedQueue<Object>();
		this.session = session;
	}

	/**
	 * Queues an object and wakes or starts the worker thread.
	 * 
	 * @param packet
	 *            Object
	 */
	public final void enqueue(final Object packet) {

		if (packet != null && queue != null) {
			queue.add(packet);
		}

		if (waiting == true) {
			synchronized (this.waitLock) {
				if (waiting == true) {
					try {
						this.waitLock.notify();
					} catch (Exception cre) {
					}
					this.waiting = false;
				}
			}
		} else if (started == false) {
			synchronized (session) {
				if (started == false) {
					started = true;
					try {
						new Thread(this, "MessageQueueJWPol thread").start();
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
			synchronized (this.waitLock) {
				if (waiting == true) {
					this.waitLock.notify();
					this.waiting = false;
				}
			}
		}
	}

	@Override
	public final void run() {
		while (true) {
			if (queue.isEmpty() == false && session.context != null
					&& session.context.getChannel().isOpen()) {
				Object raw = null;
				if ((raw = queue.poll()) != null) {
					if (raw instanceof String) {
						final String[] whole = MessageParser.splitMessages((String) raw);
						for (int i = 0; i < whole.length; i++) {
							ErrorPages.handlePollingMessage(session, whole[i]);
							whole[i] = "";
						}
					} else if (raw instanceof ClientConnection) {
						((ClientConnection) raw).flushPending();
					}
				} else {
					break;
				}
			} else {

				// Channel gone: mark the connection inactive and pause reading
				if (session.context == null
						|| (session.context.getChannel().isOpen() == false)) {

					if (session.polling == true) {
						session.polling = false;
					}

					try {
						ChannelUtil.setReadable(session.outboundChannel, false,
								session.lock);
					} catch (Exception e) {
					}
				}

				synchronized (waitLock) {
					if (wakeRequested == false) {
						waiting = true;
						try {
							// sleep until notified or for at most 3 seconds
							this.waitLock.wait(3000);
						} catch (Exception e) {
						}
						waiting = false;
					} else {
						break;
					}
				}
			}
		}

		// release the queued objects
		synchronized (this.queueLock) {
			if (this.queue != null) {
				this.queue.clear();
			}
		}
	}
}
