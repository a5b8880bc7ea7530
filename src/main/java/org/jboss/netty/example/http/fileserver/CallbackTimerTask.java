/*
 * A TimerTask that forwards each run to its TimerCallback until dispose cancels it and clears the
 * listener, after which runs do nothing.
 */
package org.jboss.netty.example.http.fileserver;

import java.util.TimerTask;

public final class CallbackTimerTask extends TimerTask {

	private TimerCallback listener = null;

	private boolean cancelled = false;
	public synchronized final void dispose() {
		if(cancelled) {
			return;
		}
		cancelled = true;
		this.cancel();
		this.listener = null;
	}

	public CallbackTimerTask(TimerCallback listener) {
		this.listener = listener;
	}

	public final void run() {
		if(listener != null && !cancelled) {
			listener.execute(this);
		}
	}
}
