package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Class PolicyConnectListener
 * TCP connection notification processor for flash policy.
 */
final class PolicyConnectListener implements ChannelFutureListener {

    private ClientConnection session;

    /**
     * Constructor
     * @param session the client connection instance
     */
    PolicyConnectListener(final ClientConnection session){
        this.session = session;
    }

    @Override
    public final void operationComplete(ChannelFuture future) {
        if (future.isSuccess()){
            synchronized(this.session.lock){
                if (this.session.pendingBuffers != null){
                    //submit all cached data first and then that with order as incoming
                    while (this.session.pendingBuffers.size() > 0){
                        ChannelBuffer chk = null;
                        synchronized (this.session){
                            chk = (ChannelBuffer) this.session.pendingBuffers.removeFirst();
                        }
                        this.session.outboundChannel.write(chk);
                    }
                    this.session.pendingBuffers.clear();
                    this.session.pendingBuffers = null;
                }

                this.session.channelEnabled = true;
                ChannelUtil.setReadable(this.session.channel, true);//enable paused socket continue, outside state change
                this.session.channelSendState = 1;
            }
        }else{
            System.out.println("Jwwebsockify connect failed, send back to close socket!");
            this.session.channelSendState = 0;
            this.session.sendHandler = null;
            this.session.sendQueue.enqueue("W.aS();");
            if (this.session.pendingBuffers != null){
                this.session.pendingBuffers.clear();
                this.session.pendingBuffers = null;
            }
        }
    }
}
