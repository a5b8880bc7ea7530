package com.selranex.socketjw;

/**
 * The handler that feeds a browser session (the remote desktop's output side). The session asks it
 * to shut down when the browser leaves, and tells it when the browser channel can take data again.
 */
public interface SessionHandler {

	void shutdown();

	/** Called with 2 when the browser channel became writable again. */
	void updateInterest(int state);
}
