package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue worker for a ClientSession. Queued strings are split into messages and
 * handled one by one; queued SocketSession2 objects are drained. The worker
 * thread is started on the first enqueue and sleeps while the queue is empty.
 */
public final class Dispatcher implements Runnable {

	/**
	 * ClientSession client connection
	 */
	private ClientSession target = null;

	/**
	 * Queue of pending objects
	 */
	public ConcurrentLinkedQueue<Object> queue = null;

	/**
	 * Set to end the worker once the queue is empty
	 */
	private volatile boolean stopRequested = false;

	/**
	 * Set while the worker is waiting
	 */
	private volatile boolean waiting = false;

	/**
	 * Set once the worker thread has been started
	 */
	private volatile boolean started = false;

	/**
	 * Connection constructor
	 * 
	 * @param session
	 *            ClientSession
	 */
	public Dispatcher(ClientSession session) {

		queue = new ConcurrentLinkedQueue<Object>();
		target = session;
	}

	/**
	 * Lock guarding the thread start and the final cleanup.
	 */
	private Object startLock = new Object();

	/**
	 * The wait and notify lock.
	 */
	private Object waitLock = new Object();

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
			synchronized (startLock) {
				if (started == false) {
					started = true;
					try {
						final Thread queueThread = new Thread(this,
								"worker@mail.example MessageQueue thread");
						queueThread.setPriority(Thread.MAX_PRIORITY);
						queueThread.start();
					} catch (Throwable e) {
						System.out
								.println("Thread error: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Requests the worker to stop and wakes it if it is waiting.
	 */
	public final void stop() {
		stopRequested = true;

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

		while (true) {
			if (queue.isEmpty() == false) {
				Object raw = null;
				if ((raw = queue.poll()) != null) {
					if (raw instanceof String) {
						final String[] whole = MessageParser.splitMessages((String) raw);
						for (int i = 0; i < whole.length; i++) {
							ErrorPages.handleClientMessage(target, whole[i]);
							whole[i] = "";
						}
					} else if (raw instanceof SocketSession2) {
						final SocketSession2 client = (SocketSession2) raw;
						client.drainQueue(false, false);
					}
				} else {
					break;
				}
			} else {
				synchronized (waitLock) {
					if (stopRequested == false) {
						waiting = true;
						try {
							// sleep until notified or for at most 10 seconds
							this.waitLock.wait(10000);
						} catch (Exception e) {
						}
						waiting = false;
					} else {
						break;
					}
				}
			}
		}

		// release the queue
		synchronized (startLock) {
			if (this.queue != null) {
				queue.clear();
				queue = null;
			}
		}
	}
}
