/*
 * Runs once to close the output, error and input streams in that order, catching the failure of
 * each so the rest are still closed, then drops its stream references. running turns true as soon
 * as run starts. waiting is checked again inside the object's monitor and cleared before
 * notifyAll, so a wake-up is only sent while the flag is still set.
 */
package org.jboss.netty.example.http.fileserver;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes the given output, error and input streams and wakes
 * a thread waiting on this object.
 */
public final class StreamCloser implements Runnable {

    private InputStream inputStream, errorStream;
    private OutputStream outputStream;

    public volatile boolean running;
    public volatile boolean open;
    public volatile boolean waiting;

    public StreamCloser(InputStream inputStream, InputStream errorStream, OutputStream outputStream) {
        this.inputStream = null;
        this.outputStream = null;
        this.errorStream = null;

        this.running = false;
        this.open = true;
        this.waiting = false;

        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.errorStream = errorStream;
    }

    public final void run() {
        this.running = true;
        try {
            if(outputStream != null) {
                outputStream.close();
            }
        } catch(Exception ex) {
        }

        try {
            if(errorStream != null) {
                errorStream.close();
            }
        } catch(Exception ex) {
        }

        try {
            if(inputStream != null) {
                inputStream.close();
            }
        } catch(Exception ex) {
        }

        // open becomes false before the wake-up, so a woken thread already sees the streams
        // closed.
        open = false;
        try {
            if(waiting) {
                synchronized(this) {
                    if(waiting) {
                        waiting = false;
                        notifyAll();
                    }
                }
            }
        } catch (Exception e) {
        }

        this.inputStream = null;
        this.outputStream = null;    
        this.errorStream = null;

    }
}
