/*
 * Callback a CallbackTimerTask invokes on each run, passing itself so the receiver can tell
 * current tasks from stale ones.
 */
package org.jboss.netty.example.http.fileserver;

public interface TimerCallback {
    
    public void execute(CallbackTimerTask task);
    
}
