package com.selranex.socketjw;

final class ShutdownThread extends Thread {
	@Override
	public final void run() {
		try {
			// Waits one second before exiting with status 2, leaving time for other threads to
			// finish work or output.
			Thread.sleep(1000L);
		} catch (Exception e) {
			// silently continue
		}
		System.out.println("Stop server!");
		System.exit(2);
	}
}
