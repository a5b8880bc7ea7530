package com.selranex.socketjw;

import java.util.TimerTask;

/**
 * Answers the parked poll of each polling session that has nothing to send (SocketSession2
 * scheduleRetry sends "W.dummy();"), so a long poll ends within a few seconds.
 */
final class PollingTimeoutTask extends TimerTask {

	@Override
	public void run() {
		try {
			for (SocketSession2 ss2 : WebSocketServerHandler.pollingSessions.values()) {
				ss2.scheduleRetry();
			}
		} catch (Exception e) {
			System.out.println("Polling answer failed: " + e.getMessage());
		}
	}
}
