package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

/**
 * Class WriteQueue
 * Control a send queue for each channel, so the tcp network controls the flow speed!
 */
public final class WriteQueue{

    private Channel channel;
    private SocketSession owner = null;
    private volatile boolean closed = false;
    private volatile boolean flushPending = false;
    private ConcurrentLinkedQueue<ChannelBuffer> deque;
    private ConcurrentLinkedQueue<ChannelBuffer> uniqueQueue;
    private Object lock = new Object();
    private volatile boolean paused = false;

    /**
     * Constructor
     * @param session the owning SocketSession instance
     */
    public WriteQueue(SocketSession session){
        this.owner = session;
        this.deque = new ConcurrentLinkedQueue<ChannelBuffer>();
        this.uniqueQueue = new ConcurrentLinkedQueue<ChannelBuffer>();
        this.channel = session.channel;
    }

    /**
     * Enqueue data or binary or other type
     * @param cast the sender instance
     * @param buf message buffer
     */
    public final void enqueue(RemoteHandler cast, ChannelBuffer buf){
        try{
            if (cast != null) this.deque.add(buf);//message
            else this.uniqueQueue.add(buf);//command entry, sent with priority
            this.flush();
        }catch (Exception e){
        }
    }

    /**
     * Shutdown send queue, release buffers.
     */
    public final void shutdown(){

        this.closed = true;
        boolean internalPause = this.paused;
        try {
            synchronized (lock){
                this.deque.clear();
                this.deque = null;
                this.uniqueQueue.clear();
                this.uniqueQueue = null;
            }
        } catch (Exception ess) {
        }
    }

    /**
     * Flush queued buffers to the owner, wrapped into one buffer while the channel stays writable.
     */
    public final synchronized void flush(){
        if (!this.channel.isWritable()) return;
        ChannelBuffer sendBuf = null;
        ChannelBuffer writeBuf = null;
        for (;;){
            if (this.closed) return;
            if (!this.channel.isWritable()) break;
            //commands go first, then data
            writeBuf = null;
            if (!this.uniqueQueue.isEmpty()) writeBuf = this.uniqueQueue.poll();
            else if (!this.deque.isEmpty()) writeBuf = this.deque.poll();
            else if (sendBuf == null) break;//send exit, if sendBuf is not null and no other conditions, still send sendBuf

            if (writeBuf != null){
                if (sendBuf == null) sendBuf = writeBuf;
                else sendBuf = ChannelBuffers.wrappedBuffer(sendBuf, writeBuf);
                if (this.channel.isWritable()) continue;
            }

            if (sendBuf != null){
                try {
                    this.owner.write(sendBuf);
                }catch (Exception es){
                    this.shutdown();
                    break;
                }
                sendBuf = null;//marked send out with one time and reset!
            }
        }
    }
}
