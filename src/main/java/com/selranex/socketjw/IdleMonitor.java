/*
 * Sends a RelayHandler's held-back small buffer when no further client data arrives. wakeUp arms a
 * countdown of 10 ticks and starts run on the worker executor if it is not running. run waits up
 * to 500 ms per tick and calls drainPending once the countdown passes zero. reset disarms the
 * countdown when the buffer has been merged into later data, and stop ends the loop.
 */
package com.selranex.socketjw;

public final class IdleMonitor implements Runnable {

	
	private RelayHandler owner;
	
	/**
	 * -1 means nothing is pending; 0 or more counts the ticks left before draining.
	 */
	private volatile int idleTicks = -1;
	private volatile int idleCount = 0;
	
	private volatile boolean waiting=false;
	private volatile boolean running=false;
	private Object waitLock = new Object();
	
	public IdleMonitor(RelayHandler owner){
		this.owner = owner;
	}
	
	public final void wakeUp(){
		int idle=idleTicks;
		idleTicks = 10;
		if(waiting){
			if(idle==-1){
				synchronized (waitLock) {
					if(idle==-1){
						try {
							waitLock.notify();
						} catch (Exception e) {}
					}
				}
			}
			return;
		}

		if(!running){
			synchronized (this) {
				this.running=true;
			}
			NSIOServer.workerExecutor.execute(owner.flusher);
		}		
	}
	
	public final void reset(){
		synchronized (this) {
			idleCount=0;
			idleTicks=-1;
		}
	}
	
	public final void stop(){
		synchronized (this) {
			this.running = false;
			idleTicks = -1;
			idleCount = -10;
		}
		if(waiting){			
			synchronized (waitLock) {
				if(waiting){
					try {
						waitLock.notify();
					} catch (Exception e) {}
				}
			}
		}
	}
	
	
	@Override
	public final void run() {

		running=true;
		outer:while(running){
			
			synchronized (waitLock) {
				waiting=true;
				try {
					waitLock.wait(500);	
				} catch (Exception e) {}
				waiting=false;
			}
			if(idleTicks >=0){
				synchronized (this) {
					idleCount=0;
					if(idleTicks >=0){
						
						if(idleTicks == 0){
							idleTicks = -1;
							if(running){
								RelayHandler.drainPending(owner);
								running=false;
								break outer;
							}
						}else{
							idleTicks--;
						}
					}
				}
			}else{
				synchronized (this) {
					// While unarmed, idleCount goes from 0 to -10 over ten ticks and the next tick
					// ends the thread, so an unused monitor exits after eleven waits of up to 500
					// ms.
					if(idleCount>=-9){
						idleCount--;
					}else{
						idleCount=0;
						running = false;
						break outer;
					}
				}
			}
		}
		
	}

}
