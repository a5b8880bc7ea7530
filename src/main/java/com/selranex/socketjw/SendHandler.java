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
        this.session.outboundHandler = this;//set for client session!!!
    }

    @Override
    public final void messageReceived(ChannelHandlerContext ctx, final MessageEvent e){
        SendQueue sendQueue = this.session.sendQueue;
        ChannelBuffer message = (ChannelBuffer)e.getMessage();
        if (message != null && sendQueue.frames != null){
            sendQueue.frames.add(message);
            sendQueue.pendingBytes += message.readableBytes();
        }
        if (sendQueue.waiting){
            synchronized (sendQueue.waitLock){
                if (sendQueue.waiting){
                    try{
                        sendQueue.waitLock.notify();
                    }catch (Exception ex){
                    }
                    sendQueue.waiting = false;
                }
            }
        }else if (!sendQueue.started){
            //start the sending thread once
            synchronized (this.session){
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
        if (result) ChannelUtil.setReadable(this.channel, true, this.session.lock);
    }

    @Override
    public final void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
        if (!this.closed){
            if (this.session.outboundConnected){
                System.out.println("Channel outbound socket closed on host, try to send back!");
                this.closed = true;
                this.session.messageQueue.enqueue("W.aS();");

                this.session.outboundHandler = null;
                this.session.outboundConnected = false;
                this.session.counter = 0;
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
            if (this.session.outboundConnected){
                this.closed = true;
                this.session.outboundConnected = false;
                this.session.outboundChannel.close();
                this.session.outboundHandler = null;
                this.session.counter = 0;
            }

        }
    }
}
