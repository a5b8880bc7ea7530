/*
 * Completes the remote connect started by RelayHandler. On success it sends every client byte
 * buffered so far and resumes local reads; on failure it closes the local channel.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;

final class ConnectListener implements ChannelFutureListener{

	private RelayHandler owner;
	
	ConnectListener(RelayHandler owner,MessageEvent e){
		this.owner = owner;
	}
	
	
	@Override
	public final void operationComplete(ChannelFuture future) {
		if(owner == null) return;
		boolean success = future.isSuccess();

		if(success){
			// Held under owner.lock, as messageReceived is, so no message can append to the
			// pending bytes after accumulate(null) takes them.
			synchronized(owner.lock){
				owner.finished=true;
				byte[] by = owner.accumulate(null);
				FlowControlPipeline pipeline= (FlowControlPipeline) owner.remoteChannel.getPipeline();
				pipeline.addPendingBytes(by.length);
				owner.remoteChannel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, by));								
				owner.drained = true;
			}
			
			synchronized(owner.localChannel.getPipeline()){
				//re-enable read
				ChannelUtil.setReadable(owner.localChannel,true, owner.lock);		
			}
		}else{
			synchronized(owner.lock){
				owner.connectFailed=true;
			}
			// closeRequested tells the owner's channelClosed to leave the remote channel alone;
			// the local channel is closed only if the owner has not closed already.
			boolean closed = owner.closed;
			if(!closed){
				synchronized (owner) {
					owner.closeRequested=true;
					closed = owner.closed;
				}
			}
			try {
				if(!(closed || (!owner.localChannel.isOpen())))
					owner.localChannel.close();
			} catch (Exception e) {}
		}
		owner = null;
	}

}
