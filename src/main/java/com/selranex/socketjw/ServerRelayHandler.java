package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

/**
 * Relays data from the channel this handler is attached to onto the other channel, pausing reads
 * on this side when the other side's outbound queue reaches socketBufferSize and resuming once it
 * drains to readBufferSize or less.
 */
final class ServerRelayHandler extends SimpleChannelUpstreamHandler {
	private volatile boolean errored=false;
	private Channel channel;
	private volatile boolean closed=false;
	private volatile boolean received=false;
	public boolean readable=true;
	private ProxyFrontendHandler session;
	
	ServerRelayHandler(Channel ch, ProxyFrontendHandler c, boolean loadBalance, boolean gracefulSynch) {
		this.channel=ch;
		this.session=c;
	}
	/*
	* (non-Javadoc)
	*
	* @see
	* org.jboss.netty.channel.SimpleChannelUpstreamHandler#messageReceived(org
	* .jboss.netty.channel.ChannelHandlerContext,
	* org.jboss.netty.channel.MessageEvent)
	*/
	@Override
	public final void messageReceived(ChannelHandlerContext ctx,
			final MessageEvent e) {
		final ProxyFrontendHandler c=session;
		boolean notifyFirst=false;
		if(c!=null) {
			synchronized(c.phaseLock) {
				// The first response data ends the request phase: the next client bytes are read as a
				// new request line, and the header timeout is cancelled once.
				if(c.phase==1) {
					c.phase=0;
					notifyFirst=true;
				}
			}
			if(notifyFirst) {
				c.unregister();
			}
		}
		ChannelBuffer buf= (ChannelBuffer) e.getMessage();
		boolean r;
		synchronized(this) {
			r=readable;
			received=true;
		}
		// When readable is false, or no session is attached, incoming data is dropped.
		if (r && c!=null) {
			final FlowControlPipeline cpl_bb=(FlowControlPipeline) channel.getPipeline();
			final int msgSize=buf.readableBytes();
			
			cpl_bb.addPendingBytes(msgSize);
			
			channel.write(buf);
			
			// stop reading from this side while the other side's queue is full
			if(cpl_bb.pendingBytes()>=NSIOServer.socketBufferSize) {
				FlowControlPipeline bb=(FlowControlPipeline) (ctx.getChannel()).getPipeline();
				synchronized (bb){
					// The check is repeated under the pipeline lock so that a concurrent
					// writeComplete cannot re-enable reads between the test and the change.
					if(bb.isReadEnabled() && cpl_bb.pendingBytes()>=NSIOServer.socketBufferSize) {
						bb.setReadEnabled(false);
						(ctx.getChannel()).setReadable(false);
					}
				}
			}
			}
		}

	/*
	* (non-Javadoc)
	*
	* @see
	* org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelInterestChanged
	* (org.jboss.netty.channel.ChannelHandlerContext,
	* org.jboss.netty.channel.ChannelStateEvent)
	*/
	@Override
	public final void channelInterestChanged(ChannelHandlerContext arg0,
			final ChannelStateEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelUnbound(org
	 * .jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public final void channelUnbound(ChannelHandlerContext ctx,
			ChannelStateEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelDisconnected
	 * (org.jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public final void channelDisconnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) {
	}

	/*
	* (non-Javadoc)
	*
	* @see
	* org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelClosed(org
	* .jboss.netty.channel.ChannelHandlerContext,
	* org.jboss.netty.channel.ChannelStateEvent)
	*/
	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		final ProxyFrontendHandler c=session;
		boolean c1=closed;
		boolean r=readable;
		boolean rec1=received;
		if(!c1) {
			// Only the first close runs the teardown; the flags are snapshotted together under
			// this object's lock.
			synchronized(this) {c1=closed;closed=true;r=readable;rec1=received;}
		}
		if(c!=null) c.unregister();
		if(!c1) {
		if (c!=null ) {
			ctx.getChannel().setAttachment(null);
			boolean zerr=c.closed;
			if (r ) {
				synchronized (c) {
					c.skipRemoteClose = true;
					zerr=c.closed;
				}
			} 
			if(r && (!zerr)) {
				if(channel!=null) {
				// If data has already been received, queued writes are flushed before closing;
				// otherwise the other channel is closed only when the request was forwarded.
				if(rec1) {
					ProxyFrontendHandler.closeChannel(channel);
				} else {
				if (channel.isConnected()) {
					boolean rst1=c.forwarded;
					if(!rst1) {
						synchronized (c.routeLock) {
							rst1=c.forwarded;
						}
						if(rst1) channel.close();
					} else {
						channel.close();
					}
				}
				}
				}
			}
			session =null;
		}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#exceptionCaught(org
	 * .jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ExceptionEvent)
	 */
	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		boolean errored1=errored;
		boolean closed1=closed;
		if(!errored1) {
			synchronized(this) {
				errored1=errored;
				errored=true;
				closed1=closed;
			}
		}
		// Only the first exception closes the channel, and never after channelClosed has run.
		if(!errored1 && !closed1 && e.getChannel().isConnected()) e.getChannel().close();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#writeComplete(org
	 * .jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.WriteCompletionEvent)
	 */
	@Override
	public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
		final Channel channel=this.channel;
		final FlowControlPipeline cpl_bb=(FlowControlPipeline) (ctx.getChannel()).getPipeline();
		final int writtenAmount=(int)e.getWrittenAmount();
		cpl_bb.removePendingBytes(writtenAmount);
		boolean r1=false;
		synchronized(this) {r1=this.readable;}

		if(r1 && channel!=null) {
			final FlowControlPipeline bb=(FlowControlPipeline) channel.getPipeline();
			// The two thresholds give hysteresis: reads resume at or below readBufferSize and stop
			// at or above socketBufferSize, so reads don't flap when the pending count sits near
			// one limit.
			if(cpl_bb.pendingBytes()<=NSIOServer.readBufferSize) {
				synchronized (bb) {
					if (!bb.isReadEnabled() && cpl_bb.pendingBytes()<=NSIOServer.readBufferSize) {
						bb.setReadEnabled(true);
						channel.setReadable(true);
					}
				}
			} else if(cpl_bb.pendingBytes()>=NSIOServer.socketBufferSize){
				synchronized (bb) {
					if (cpl_bb.pendingBytes()>=NSIOServer.socketBufferSize && bb.isReadEnabled()) {
						bb.setReadEnabled(false);
						channel.setReadable(false);
					}
				}
			}
		}
		}
}
