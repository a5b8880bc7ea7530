/*
 * Queues HTTP chunks handed in by offer and returns them through poll, while keeping a running
 * count of queued content bytes. The count drives flow control: adjustPendingBytes pauses reading
 * from the channel once more than 2000000 bytes are queued and resumes it only when fewer than
 * 1000000 remain, so the gap between the two limits keeps reading from toggling on every chunk. A
 * consumer that sets waiting is woken through lock when a chunk arrives. lastChunkReceived becomes
 * 1 once a chunk marked last has been offered.
 */
package org.jboss.netty.example.http.fileserver;

import com.selranex.socketjw.ChannelUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

final class ChunkReceiver {

    public ConcurrentLinkedQueue<Object> chunks = null;
    public volatile int lastChunkReceived = 0;
    /**
     * Sum of readable bytes of queued chunks; offer adds them and poll subtracts them under
     * adjustPendingBytes' lock.
     */
    private volatile int pendingBytes = 0;
    private Channel channel;
    private volatile int readEnabled = 1;
       
    ChunkReceiver(Channel channel) {
        this.channel = channel;

        if(this.chunks == null) {
            this.chunks = new ConcurrentLinkedQueue<Object>();
        }
    }

    /**
     * readEnabled records the requested state so adjustPendingBytes knows which threshold to test
     * next; exceptions from the channel call are ignored.
     */
    private void setChannelReadable(boolean readable) {
        if(readable) {
            readEnabled = 1;
        }
        else {
            readEnabled = 0;
        }

        try {
            ChannelUtil.setReadable(channel, readable, channel);
        } catch(Exception ex) {            
        }
    }

    public volatile boolean waiting = false;
    public Object lock = new Object();

    public final void offer(Object chunk) {
        try {
            chunks.add(chunk);
            HttpChunk httpChunk = (HttpChunk) chunk;
            try {
                adjustPendingBytes(httpChunk.getContent().readableBytes());
            }
            catch(Exception ex) {
            }
            
            if(httpChunk.isLast()) {
                lastChunkReceived = 1;
            }
            
            if(waiting) {
                synchronized(lock) {
                    lock.notify();
                }
            }
        } catch (Exception lastError) {
        }
    }

    private synchronized void adjustPendingBytes(int readableBytes) {
        pendingBytes += readableBytes;

        // Reading from the channel is paused while more than 2000000 bytes
        // are queued and resumed once the queue drops below 1000000 bytes.
        if(readEnabled > 0) {
            // blocks channel, because queue got too large
            if(pendingBytes > 2000000) {
                setChannelReadable(false);
            }
        }
        else {            
            // enable again when queue has decreased below 1000000 bytes
            if(pendingBytes < 1000000) {
                setChannelReadable(true);
            }
        }
    }

    /**
     * On an empty queue poll returns null, and the byte adjustment then throws and is swallowed,
     * so the count stays unchanged.
     */
    public final HttpChunk poll() {
        HttpChunk httpChunk = null;
        try {
            httpChunk = (HttpChunk) chunks.poll();
        } catch(Exception ex) {
            return null;
        }

        try {
            adjustPendingBytes(-httpChunk.getContent().readableBytes());
        }
        catch(Exception ex) {             
        }
        return httpChunk;
    }

}
