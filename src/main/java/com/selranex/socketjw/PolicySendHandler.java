package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Class PolicySendHandler
 * Handle flash policy returned stream.
 */
public final class PolicySendHandler extends SimpleChannelUpstreamHandler{

    private Channel channel;
    private ClientConnection session;
    private boolean closed = false;
    private Object lock = new Object();
    private volatile boolean writable = true;

    /**
     * Constructor
     * @param channel the related connection and master channel
     * @param connection the client connection
     */
    PolicySendHandler(Channel channel, ClientConnection connection){
        this.channel = channel;
        this.session = connection;
        this.session.sendHandler = this;//set for client session!!!
    }

    @Override
    public final void messageReceived(ChannelHandlerContext ctx, final MessageEvent e){
        MessageSender sendQueue = this.session.sendQueue;
        ChannelBuffer message = (ChannelBuffer)e.getMessage();
        if (message != null && sendQueue.buffers != null){
            sendQueue.buffers.add(message);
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
        }else if (!sendQueue.threadStarted){
            //start the sending thread once
            synchronized (this.session){
                if (!sendQueue.threadStarted){
                    sendQueue.threadStarted = true;
                    try{
                        new Thread(sendQueue, "MessageQueueJWSendPol thread").start();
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
            if (this.session.channelEnabled){
                System.out.println("Channel outbound socket closed on host, try to send back!");
                this.closed = true;
                this.session.sendQueue.enqueue("W.aS();");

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
     * Close the channel.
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
