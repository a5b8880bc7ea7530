package com.selranex.socketjw;

import org.jboss.netty.channel.MessageEvent;

/**
 * Opens RelayHandler's remote connection outside the event that brought the first local bytes;
 * those bytes stay buffered until ConnectListener writes them.
 */
final class ConnectTask implements Runnable {
	private final RelayHandler relay;
	private final MessageEvent event;

	ConnectTask(RelayHandler relay, MessageEvent e) {
		this.relay = relay;
		this.event = e;
	}

	public final void run() {
		relay.connect(event);
	}
}
