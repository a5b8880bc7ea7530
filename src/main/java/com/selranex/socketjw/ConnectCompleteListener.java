package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Class ConnectCompleteListener
 * Deal with the tcp connected result event, also sends the data cached while connecting!
 */
final class ConnectCompleteListener implements ChannelFutureListener {

    private ClientSession2 session;

    /**
     * Constructor
     * @param session the owning client session2 object
     */
    ConnectCompleteListener(final ClientSession2 session){
        this.session = session;
    }

    @Override
    public final void operationComplete(ChannelFuture future) {
        if (future.isSuccess()){
            synchronized(this.session.lock){
                if (this.session.pendingMessages != null){
                    //submit all cached data first and then that with order as incoming
                    while (this.session.pendingMessages.size() > 0){
                        ChannelBuffer chk = null;
                        synchronized (this.session){
                            chk = (ChannelBuffer) this.session.pendingMessages.removeFirst();
                        }
                        this.session.outboundChannel.write(chk);
                    }
                    this.session.pendingMessages.clear();
                    this.session.pendingMessages = null;
                }

                this.session.outboundConnected = true;
                ChannelUtil.setReadable(this.session.channel, true);//enable paused socket continue, outside state change
                this.session.counter = 1;
            }
        }else{
            System.out.println("Jwwebsockify connect failed, send back to close socket!");
            this.session.counter = 0;
            this.session.outboundHandler = null;
            this.session.messageQueue.enqueue("W.aS();");
            if (this.session.pendingMessages != null){
                this.session.pendingMessages.clear();
                this.session.pendingMessages = null;
            }
        }
    }
}
