package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Text queue of a ClientSession2: scripts for the browser (such as "W.aS();" when the outbound
 * connection ends) are queued by ClientSession2.enqueue and sent in order on this thread.
 */
public final class MessageQueue implements Runnable {
	private ClientSession2 session = null;
	public ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<String>();
	public volatile boolean waiting = false;
	public final Object waitLock = new Object();
	public volatile boolean running = false;
	public final Object startLock = new Object();
	public volatile boolean stopped = false;

	public MessageQueue(ClientSession2 session) {
		this.session = session;
	}

	/** Queues a script for the browser. */
	public final void enqueue(String text) {
		session.enqueue(text);
	}

	/** Wakes the thread, e.g. after the browser channel came back. */
	public final void resume() {
		if (waiting) {
			synchronized (waitLock) {
				if (waiting) {
					waitLock.notify();
					waiting = false;
				}
			}
		}
	}

	/** Ends the thread once it is idle. */
	public final void stop() {
		stopped = true;
		resume();
	}

	@Override
	public final void run() {
		while (!stopped) {
			String text = messages.poll();
			if (text != null) {
				if (session.channel != null && session.channel.isOpen()) {
					session.send(text, true);
				}
				continue;
			}
			synchronized (waitLock) {
				if (messages.isEmpty() && !stopped) {
					waiting = true;
					try {
						waitLock.wait(3000);
					} catch (InterruptedException e) {
					}
					waiting = false;
				}
			}
		}
		running = false;
		messages.clear();
	}
}
