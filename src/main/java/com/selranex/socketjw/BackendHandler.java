/*
 * Forwards bytes read from the remote connection to the local client channel and, together with
 * RelayHandler on the client side, keeps each direction's backlog bounded. Every write is added to
 * the destination pipeline's pending-byte count. Reaching NSIOServer.socketBufferSize pauses reads
 * on the sending channel, and writeComplete resumes them once the backlog falls to readBufferSize.
 * The closeRequested and closed flags on both handlers keep the two close paths from closing a
 * channel twice.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

final class BackendHandler extends SimpleChannelUpstreamHandler {

	    	private volatile boolean  exceptionSeen=false;				
		private Channel localChannel;
		private volatile boolean closed=false;
		/**
		 * Set once remote data has been written to the local channel; channelClosed then uses a
		 * flushing close instead of an immediate one.
		 */
		private volatile boolean wroteData=false;
	    	private RelayHandler frontend;

	    	BackendHandler(Channel ch, RelayHandler frontend,boolean enabledClientUnwrap) {
			this.localChannel = ch;
			
			this.frontend = frontend;
	    	}
	    
	    
    	@Override
		public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			
			ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
			RelayHandler front;
			if((front= this.frontend)!= null){
				FlowControlPipeline fcp= (FlowControlPipeline) localChannel.getPipeline();
				fcp.addPendingBytes(buffer.readableBytes());
				localChannel.write(buffer);
				wroteData = true;
				
				// Rechecked under fcp2's monitor because writeComplete may change the read state
				// at the same time.
				if(fcp.pendingBytes() >= NSIOServer.socketBufferSize){
					
					FlowControlPipeline fcp2= (FlowControlPipeline) ctx.getChannel().getPipeline();
			        synchronized (fcp2) {
						if (fcp2.isReadEnabled() && fcp.pendingBytes() >= NSIOServer.socketBufferSize) {
							fcp2.setReadEnabled(false);
							ctx.getChannel().setReadable(false);
						}	
					}
				}
			}
		}
		
		
    @Override
    public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
    }
    
    @Override
    public final void channelUnbound(ChannelHandlerContext ctx,
    		ChannelStateEvent e) {}

    
    @Override
    public final void channelDisconnected(ChannelHandlerContext ctx,
    		ChannelStateEvent e) {}
    
    //remote connection closed - close the local side
	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		RelayHandler front = frontend;
		// Check-then-set under this handler's monitor, so the cleanup below runs at most once.
		boolean cl = closed;
		if(!cl){
			synchronized (this) {
				cl=closed;
				closed = true;
			}
		}
		if(!cl && front != null){
			ctx.getChannel().setAttachment(null);
			boolean b = front.closed;
			// closeRequested tells the frontend's channelClosed not to close this remote channel;
			// front.closed shows whether the local side is already shut.
			synchronized (front) {
				front.closeRequested =true;
				b = front.closed;
			}
			if(!b){
				if(localChannel !=null){
					if(wroteData){
						RelayHandler.closeChannel(localChannel);
					}
					else if(localChannel.isConnected()){
						//shutdown connection
						localChannel.close();
					}
				}
			}
			frontend = null;
		}
	}

    //close this connection on the first exception
	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		// Only the first exception, and only before close, closes the channel.
		boolean e1 = exceptionSeen,cl=closed;
		if(!e1){
			synchronized (this) {
				e1=exceptionSeen;
				exceptionSeen=true;
				cl = closed;
			}
		}
		if((!e1) && (!cl) && e.getChannel().isConnected()){
			//shutdown this connection
			e.getChannel().close();
		}
	}
	
    @Override
    public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
        Channel ch = localChannel;
        // Runs for writes to the remote channel. Between readBufferSize and socketBufferSize the
        // local read state is left unchanged, so with thresholds of 4 KB and 64 KB a 10 KB backlog
        // neither pauses nor resumes reads.
        FlowControlPipeline fcp= (FlowControlPipeline) ctx.getChannel().getPipeline();
        int amount = (int) e.getWrittenAmount();
        fcp.removePendingBytes(amount);
        
        if(ch !=null){
	        FlowControlPipeline fcp2= (FlowControlPipeline) ch.getPipeline();
	        
	        if(fcp.pendingBytes() <= NSIOServer.readBufferSize){
	        	   synchronized (fcp2) {
						if (!fcp2.isReadEnabled() && fcp.pendingBytes() <= NSIOServer.readBufferSize) {
							
							fcp2.setReadEnabled(true);
							ch.setReadable(true);
						}
					}
			}else if(fcp.pendingBytes() >= NSIOServer.socketBufferSize ){
	        	synchronized (fcp2) {
						if (fcp.pendingBytes() >= NSIOServer.socketBufferSize && fcp2.isReadEnabled()) {
							fcp2.setReadEnabled(false);
							ch.setReadable(false);
						}
					}
			}
		}
        
    }
    

	}
