package com.selranex.socketjw;

/**
 * Ten 500 ms rounds after restart, about 5 seconds, with no further reset,
 * ChannelKeepAlive.onIdleTimeout is called; a disarmed thread exits after eleven idle rounds.
 */
public final class RelayIdleTimeoutMonitor implements Runnable {

	private ChannelKeepAlive session;
	private volatile int timeout=-1;
	private volatile int idleCount=0;
	private volatile boolean wnt=false;
	private volatile boolean run=false;

	private Object lock=new Object();
	
	public RelayIdleTimeoutMonitor(ChannelKeepAlive h) {
		session=h;
	}

	public final void restart() {
		final int tt=timeout;
		timeout=10;
		// A waiting thread is woken only when the timer was disarmed; otherwise a new thread is
		// started if none is running.
		if(wnt) {
			if(tt==-1) {
				synchronized(lock) {
					if(tt==-1) {
						try{ lock.notify(); } catch(Exception e){}
					}
				}
			}
		} else {
			if(!run) {
				synchronized(this){run=true;}
				
				NSIOServer.workerExecutor.execute(session.idleMonitor);
				
			}
		}
	}

	public final void reset() {
		synchronized(this) {
			idleCount=0;
			timeout=-1;
		}
	}

	public final void cancel() {
		synchronized(this) {
			run=false;
			timeout=-1;
			// -10 makes the next disarmed round end the thread.
			idleCount=-10;
		}
		if(wnt) {
			synchronized(lock) {
				if(wnt) {
					try{ lock.notify(); } catch(Exception e){}
				}
			}
		}
	}

	/* 
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		run = true;
		while (run) {

			synchronized (lock) {
				wnt = true;
				try {
					lock.wait(500);
				} catch (Exception e) {
				}
				wnt = false;
			}
			// Each armed round also clears idleCount, so the idle-exit count starts over after any
			// countdown.
			if(timeout>=0) {
				synchronized(this) {
					idleCount=0;
					if(timeout>=0) {
						if (timeout == 0) {
							timeout = -1;
							if (run) {
								ChannelKeepAlive.onIdleTimeout(session);
								run = false;
								return;
							}
						} else {
							timeout--;
						}
					}
				}
			} else {
				// with no timeout armed, the thread ends after ten idle rounds
				synchronized(this) {
					if(idleCount>=-9) {
						idleCount--;
					} else {
						idleCount=0;
						run=false;
						return;
					}
				}
			}
		}
	}
}
