package com.selranex.socketjw;

/**
 * Counts down in 500 ms rounds: restart arms 10 rounds, about 5 seconds, and the session's
 * held-back bytes are flushed (flushPending) when the count reaches zero.
 */
public final class IdleTimeoutMonitor implements Runnable {

	private ProxyFrontendHandler session;
	private volatile int timeout=-1;
	private volatile int idleCount=0;
	private volatile boolean wnt=false;
	private volatile boolean run=false;

	private Object lock=new Object();
	
	public IdleTimeoutMonitor(ProxyFrontendHandler h) {
		session=h;
	}

	public final void restart() {
		final int tt=timeout;
		timeout=10;
		// If the thread is waiting and the timer was disarmed, it is woken so the new countdown
		// starts at once; otherwise a new thread is started only if none is running.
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
				NSIOServer.workerExecutor.execute(session.headerWaiter);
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
			// Setting idleCount to -10 makes the disarmed branch end the thread on its next round.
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
			if(timeout>=0) {
				synchronized(this) {
					idleCount=0;
					if(timeout>=0) {
						if (timeout == 0) {
							timeout = -1;
							if (run) {
								ProxyFrontendHandler.flushPending(session, this,
										session.backend);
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
					// Counting from 0 down to -10 takes eleven disarmed rounds before the thread
					// exits.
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
