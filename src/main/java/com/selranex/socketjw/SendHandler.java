package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Class SendHandler
 * Returned TCP data from the remote is received here and pushed to the
 * message queue of the session, which sends it on its own thread.
 */
public final class SendHandler extends SimpleChannelUpstreamHandler {

    private Channel channel;
    private ClientSession2 session;
    private boolean closed = false;
    private Object lock = new Object();
    private volatile boolean writable = true;

    /**
     * Constructor
     * @param channel the related web socket channel
     * @param clientSession2 the owning ClientSession2 instance
     */
    SendHandler(Channel channel, ClientSession2 clientSession2){
        this.channel = channel;
        this.session = clientSession2;
        this.session.sendHandler = this;//set for client session!!!
    }

    @Override
    public final void messageReceived(ChannelHandlerContext ctx, final MessageEvent e){
        MessageQueueJWSend sendQueue = this.session.messageQueue;
        ChannelBuffer message = (ChannelBuffer)e.getMessage();
        if (message != null && sendQueue.queue != null){
            sendQueue.queue.add(message);
            sendQueue.pendingBytes += message.readableBytes();
        }
        if (sendQueue.waiting){
            synchronized (sendQueue.monitor){
                if (sendQueue.waiting){
                    try{
                        sendQueue.monitor.notify();
                    }catch (Exception ex){
                    }
                    sendQueue.waiting = false;
                }
            }
        }else if (!sendQueue.started){
            //start the sending thread once
            synchronized (sendQueue.lock){
                if (!sendQueue.started){
                    sendQueue.started = true;
                    try{
                        new Thread(sendQueue, "MessageQueueJWSend thread").start();
                    }catch (Throwable t){
                        System.out.println("Thread error: "+t.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public final void channelInterestChanged(ChannelHandlerContext ctx, final ChannelStateEvent e) {
        boolean wt = this.writable;
        if (ctx.getChannel().isWritable() == wt) return;
        boolean result = false;
        synchronized (lock){
            this.writable = !wt;
            wt = this.writable;
            result = wt;
        }
        //will dispatch only un-writable to writable, no multi send interrupt caused
        if (result) ChannelUtil.setReadableSynchronized(this.channel, true, this.session.connectLock);
    }

    @Override
    public final void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
        if (!this.closed){
            if (this.session.channelEnabled){
                System.out.println("Channel outbound socket closed on host, try to send back!");
                this.closed = true;
                this.session.messageQueue.enqueue("W.aS();");

                this.session.sendHandler = null;
                this.session.channelEnabled = false;
                this.session.channelSendState = 0;
            }

        }
    }

    @Override
    public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
        WebSocketServerHandler.closeChannel(e.getChannel());
    }

    /**
     * Close the channel
     */
    public final void closeChannel(){
        if (!this.closed){
            if (this.session.channelEnabled){
                this.closed = true;
                this.session.channelEnabled = false;
                this.session.outboundChannel.close();
                this.session.sendHandler = null;
                this.session.channelSendState = 0;
            }

        }
    }
}
