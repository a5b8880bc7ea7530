/*
 * Records the backing arrays of the last ten inbound messages in a ring and passes every event
 * upstream unchanged. drain hands them back newest first and stops further recording, and closing
 * the channel clears the ring.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.MessageEvent;

public final class ReplayBufferHandler implements
        ChannelUpstreamHandler {
	//next write index and index of the last inserted buffer
	private volatile int writeIndex=0,lastWrite=0;
	private static int ringMax = 9;//ring size - 1
	private byte[][] buffers = new byte[ringMax+1][];//ring size
	private int[] sizes = new int[ringMax+1];

	
	@Override
	public final void handleUpstream(ChannelHandlerContext ctx, final ChannelEvent e) {
        if (e instanceof MessageEvent) {
        	final ChannelBuffer cb = (ChannelBuffer) ((MessageEvent)e).getMessage();
        	synchronized (this) {
        		if(buffers !=null){
	        			// lastWrite is the slot being filled and writeIndex the next one; with
	        			// ringMax 9 the slots cycle 0 to 9, so the eleventh message overwrites
	        			// slot 0.
	        			int ind=writeIndex;
						lastWrite = ind;
	        			if(writeIndex == ringMax){
							writeIndex =0;
	        			}else{
							writeIndex ++;
	        			}
	        			
	    				// Stores a reference to the buffer's backing array and its readable byte
	    				// count, not a copy.
	    				buffers[ind] = cb.array();
	    				sizes[ind] = cb.readableBytes();
        		}
			}
        }
        else if (e instanceof ChannelStateEvent ){
        	ChannelStateEvent ev = (ChannelStateEvent) e;
        	switch(ev.getState()){
        	
        	case OPEN:
        		boolean opened = Boolean.TRUE.equals(ev.getValue());
        		if(!opened){
        			try {
        				clear();
					} catch (Exception ex) {}
        		}
			break;
        	}	
        }
       
        ctx.sendUpstream(e);
    }

    	/**
    	 * Walks the ring backwards from lastWrite. After 12 messages, slots 1 and 0 hold messages
    	 * 12 and 11 and slot 9 holds message 10, so the result runs from message 12 down to 3;
    	 * with fewer than ten messages the tail entries are null with size 0. sizes is replaced
    	 * with the reordered counts, so getSizes matches the returned order.
    	 */
    	public final byte[][] drain(){
    		byte[][] ls = new byte[ringMax+1][];
    		int[] si = new int[ringMax+1];
    		
    		byte[][] buffers;
    		int i;
    		synchronized (this) {
    			if((buffers = this.buffers) == null) return null;
    			this.buffers = null;
    			i = lastWrite;
    		
	    		for (int z = 0; z < ringMax+1; z++) {
	    			ls[z] = buffers[i];
	    			si[z] = sizes[i];
	        			buffers[i] = null;
	        			if(i==0){
	        				i = ringMax;
	        			}else{
	        				i--;
	        			}
	        		}
	    		sizes = si;
	    		return ls;
    		}
    	}
    	
    	public final int[] getSizes(){
    		return sizes;
    	}
    	
    	/**
    	 * Detaches the ring under the lock before emptying it, so later messages are no longer
    	 * recorded; returns at once if drain or clear already ran.
    	 */
    	public final void clear(){
    		byte[][] buf;
    		synchronized (this) {
    			if((buf =this.buffers) == null) return;
    			this.buffers = null;
			}
    		
    		for (int i = 0,z=buf.length; i < z; i++) {
    			sizes[i] = 0;
    			buf[i] = null;
    		}
    	}

}
