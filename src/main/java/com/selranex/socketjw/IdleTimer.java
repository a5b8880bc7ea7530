package com.selranex.socketjw;

/**
* Idle Timer: Calls the owner's pending flush once the armed 'tick count' runs down without a new arm() call.
* Each arm() call resets the count to 10 wait ticks of up to 0.5 sec.; after ten idle passes without
* being armed, the timer thread stops...
*/

public final class IdleTimer implements Runnable {
   
   
   //* Construct Idle Timer for Proxy Tunnel Session
   
   public IdleTimer (TunnelHandler owner) {
      // The owner provides readThrottle, the Runnable started by arm, and is what flushPending is
      // run against.
      ownerObj = owner;
   }
   
   
   private TunnelHandler ownerObj;
   private volatile int ticks = -1;                // number of 0.5 sec. Wait 'ticks' left before the flush; -1 when unarmed
   private volatile int idleTicks = 0;             // idle passes, counted down; the thread stops once it drops below -9
   private volatile boolean waiting = false;
   private volatile boolean running = false;
   private Object lock = new Object();
   
   
   
   
   //* Advance 'Armed' Timer State
   
   public final void arm () {
      // Keep the previous value. Only a timer that was unarmed (-1) while the thread waits needs a
      // notify to start counting again.
      int tks = ticks;
      // Each arm resets the countdown. The flush happens only after about 10 passes of up to 0.5 s
      // with no new arm, roughly 5 s.
      ticks = 10;                     // extends to about ten wait ticks after each packet is relayed...
      if (waiting) {
         if (tks == -1)
         synchronized (lock) {
            if (tks == -1) { try { lock.notify(); } catch (Exception e2) { } }
         }
      }
      else if (running == false) {
         synchronized (this) { running = true; }
         // If no thread is running, the owner's readThrottle is started on the shared worker
         // executor. running is set first so a second arm does not start another.
         NSIOServer.workerExecutor.execute(ownerObj.readThrottle);
      }
   }
   
   
   
   
   //* Reset Timer to unarmed state
   
   public final void disarm () {
      synchronized (this) {
         idleTicks = 0;
         // Unarmed (-1) sends run into the idle branch, and idleTicks restarts its count from 0.
         ticks = -1;
      }
   }
   
   
   
   
   //* Stop Timer from further processing
   
   public final void stop () {
      synchronized (this) {
         running = false;
         ticks = -1;
         // -10 lies below the -9 limit, so an idle pass in run ends the loop at once.
         idleTicks = -10;
      }
      if (waiting) {
         synchronized (lock) {
            // Wakes a waiting thread so it sees running == false without waiting out the full 0.5
            // s.
            if (waiting) { try { lock.notify(); } catch (Exception e) { } }
         }
      }
   }
   
   
   
   
   //* Run Timer until Stopped or Expired...
   
   @Override
   public final void run () {
      running = true;
      while (running == true) {
         synchronized (lock) {
            waiting = true;
            // The wait is limited to 500 ms, so each loop pass is one tick even without a notify.
            // Interrupts and other exceptions are ignored.
            try { lock.wait(500); } catch (Exception ve) { }
            waiting = false;
         }
         if (ticks >= 0) {
            synchronized (this) {
               idleTicks = 0;
               if (ticks >= 0) {
                  // The tick reached 0 with no new arm: flush once, then end the thread. A later
                  // arm starts a new one.
                  if (ticks == 0) {
                     ticks = -1;
                     if (running) {
                        TunnelHandler.flushPending(ownerObj);
                        running = false;
                        break;
                     }
                  }
                  else { ticks--; }
               }
            }
         }
         else {
            // No data since the last flush pass - use counter to idle this thread when no longer needed...
            synchronized (this) {
               // Counts idle passes from 0 down to -10, about 11 passes or 5.5 s, then stops the
               // thread until the next arm.
               if (idleTicks >= -9) { idleTicks--; }
               else { idleTicks = 0; running = false; break; }
            }
         }
      }
   }
   
}
