/*
 * Base for timer-driven work: start takes a Timer from a lazily built static pool, one per core
 * count and handed out round-robin, and schedules a CallbackTimerTask every millisecond whose runs
 * reach runTask through execute. state is the shared step marker that subclasses read and set.
 * scheduleAfter swaps in a fresh task to delay the next run, and execute disposes any run from a
 * task that is no longer current. stop disposes the task, purges the timer and calls onStop once.
 */
package org.jboss.netty.example.http.fileserver;

import com.selranex.socketjw.WebSocketServerHandler;

import java.util.Timer;

public abstract class WriteThrottler implements TimerCallback {

	private static Timer timers [] = null;
	private static volatile int nextIndex = 0;

	/**
	 * With a core count of 4 the indexes go 0, 1, 2, 3, 0; the static lock keeps the counter
	 * consistent between threads.
	 */
	private synchronized static int nextTimerIndex() {
		int current = nextIndex;
		++nextIndex;

		if(nextIndex == WebSocketServerHandler.coreCount) {
			nextIndex = 0;
		}
		return current;
	}


	public Timer timer = null;


	public Object lock = new Object();
	public CallbackTimerTask task = null;

	/**
	 *
	 * Replaces the current task with a fresh one, since a
	 * cancelled TimerTask cannot be scheduled again.
	 *
	 */
	public synchronized final void reschedule() {
		// No task exists before start or after stop, and then nothing is replaced.
		if(this.task != null) {
			this.task.dispose();
			this.task = new CallbackTimerTask(this);
		}
	}

	public synchronized final void start(Timer timer) {
		if(timers == null) {
			timers = new Timer[WebSocketServerHandler.coreCount];

			System.out.println("Thread cores: " + WebSocketServerHandler.coreCount);
			for(int i = 0; i < WebSocketServerHandler.coreCount; ++i) {
				timers[i] = new Timer(""+i);
			}
		}
		this.timer = timers[nextTimerIndex()];

		if(this.timer != null) {
			if(this.task != null) {
				this.task.dispose();
			}
			this.task = new CallbackTimerTask(this);
			// rapid 1 ms resolution
			this.timer.schedule(task, 0, 1);
		}
	}


	/**
	 * Set true when Timer and Task have been stopped.
	 */
	public volatile boolean stopped = false;


	public volatile boolean waiting = false;
	public synchronized final void stop() {

		// clear the waiting flag
		if(waiting) {
			synchronized(lock) {
				if(waiting) {
					waiting = false;
				}
			}
		}

		// The stopped flag makes later calls skip the cleanup and onStop.
		if(stopped == false) {
			stopped = true;
			if(this.task != null) {
				this.task.dispose();
				this.task = null;
			}

			if(timer != null) {
				timer.purge();
				timer = null;
			}

			onStop();
		}
	}

	public abstract void onStop();

	public volatile int state = 1;

	// expectedCurrent -1 sets the state unconditionally, 0 accepts any non-negative state
	public synchronized final boolean compareAndSetState(int newState, int expectedCurrent) {
		if(expectedCurrent == -1) {
			state = newState;
			return true;
		}
		else if(expectedCurrent == 0 && state > expectedCurrent) {
			state = newState;
			return true;
		}
		else if(state == expectedCurrent) {
			state = newState;
			return true;
		}
		return false;
	}

	/**
	 * Without a timer, for instance after stop cleared it, state is set to 0 and false is
	 * returned.
	 */
	public final boolean scheduleAfter(long delayMillis, int newState) {
		if(timer != null) {
			compareAndSetState(newState, 0);

			reschedule();
			timer.schedule(task, delayMillis, 1);
			return true;
		}
		else {
			compareAndSetState(0, -1);
			return false;
		}
	}


	public final void execute(CallbackTimerTask remoteTask) {
		// A stale task that still fires after reschedule is disposed instead of running the work a
		// second time.
		if(task != remoteTask) {
			remoteTask.dispose();
		}
		else {
			runTask();
		}
	}

	public abstract void runTask();

}
