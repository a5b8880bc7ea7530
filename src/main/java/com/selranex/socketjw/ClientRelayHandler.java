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
 * Relays data from this channel to the other channel, but only while the session is relaying;
 * otherwise the data is dropped.
 */
final class ClientRelayHandler extends SimpleChannelUpstreamHandler {
	private volatile boolean errored=false;
	private Channel channel;
	private volatile boolean closed=false;
	private volatile boolean pending=false;
	private ChannelKeepAlive session;
	
	ClientRelayHandler(Channel channel_, ChannelKeepAlive c, boolean loadBalance) {
		this.channel=channel_;
		session=c;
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
		
		ChannelBuffer buf;
		final ChannelKeepAlive c=session;
		boolean notifyFirst=false;
		if(c!=null) {
			synchronized(c.connectLock) {
				if(c.connectState==1) {
					c.setConnectState(0);
					notifyFirst=true;
				}
			}
			if(notifyFirst) {
				c.cancelTimeout();
			}
		}
		buf = (ChannelBuffer) e.getMessage();
		boolean decodeRequired=false;
		if(c!=null) {
			boolean l;
			// The pending, awaiting-response and decode flags are all changed under sendLock, so
			// only one message consumes a decodeNext request.
			synchronized (c.sendLock) {
				pending = true;
				l=c.relaying;
				if(c.awaitingResponse) c.setAwaitingResponse(false);
				if(c.decodeNext) {
					c.setDecodeNext(false);
					decodeRequired=true;
				}
			}
			if(l) {
				if(decodeRequired) {
					// Only the message that follows a decodeNext request goes through the session
					// decoder.
					buf=c.decode(e);
				}
				final FlowControlPipeline cpl_bb=(FlowControlPipeline) channel.getPipeline();
				final int msgSize=buf.readableBytes();
				cpl_bb.addPendingBytes(msgSize);
				
				
				channel.write(buf);
				
				// stop reading from this side while the other side's queue is full
				if(cpl_bb.pendingBytes()>=NSIOServer.socketBufferSize) {
					FlowControlPipeline bb=(FlowControlPipeline) (ctx.getChannel()).getPipeline();
					synchronized (bb){
						// The threshold is checked again under the pipeline lock so this does not
						// race the reader re-enable in writeComplete.
						if(bb.isReadEnabled() && cpl_bb.pendingBytes()>=NSIOServer.socketBufferSize) {
							bb.setReadEnabled(false);
							(ctx.getChannel()).setReadable(false);
						}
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
	public final void channelUnbound(ChannelHandlerContext arg0,
	final ChannelStateEvent e) {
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
	final ChannelStateEvent e) {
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
	public final void channelClosed(ChannelHandlerContext ctx,
	ChannelStateEvent e) {
		boolean cls=closed;
		boolean rsp	=pending;
		ChannelKeepAlive c=session;
		
		// Only the first channelClosed runs the teardown.
		if(!cls) {
			synchronized(this) {
				cls=closed;
				closed=true;
			}
		}
		if(c!=null) c.cancelTimeout();
		if(!cls) {
		
		
		if (c!=null ) {
			
			ctx.getChannel().setAttachment(null);
			boolean binding=c.binding;
			
			boolean l=c.relaying;
			if(!binding) synchronized (c) {
				binding=c.binding;
			}
			// The relaying and pending flags are read again under sendLock, so the choice of
			// flush-close or plain close matches the latest message state.
			if(l) {
				synchronized(c.sendLock) {
					l=c.relaying;
					rsp=pending;
				}
				if(l) {
					synchronized(c) {
						c.closing=(true);
					}
				}
			}
			if (l && !binding && channel!=null) {
				// If data was received, the other channel is flushed before it closes; otherwise
				// it is closed only when a reset is pending.
				if(rsp) {
					ChannelKeepAlive.closeOnFlush(channel);
				} else {
				if (channel.isConnected()) {
					boolean rst1=c.resetPending;
					if(!rst1) {
						synchronized (c.sendLock) {
							rst1=c.resetPending;
						}
						if(rst1) channel.close();
					} else {
						channel.close();
					}
					}
				}
			}
			c=null;
			session=c;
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
	public final void exceptionCaught(ChannelHandlerContext ctx,
	ExceptionEvent e) {
		boolean errored1=errored;
		boolean closed1=closed;
		if(!errored1) {
			synchronized(this) {
				errored1=errored;
				errored=true;
				closed1=closed;
			}
		}
		// The channel is closed only on the first exception, and only if this handler has not
		// already seen it close.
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
	public final void writeComplete(ChannelHandlerContext ctx,
	final WriteCompletionEvent e) {
		final Channel channel=this.channel;
		final FlowControlPipeline cpl_bb=(FlowControlPipeline) (ctx.getChannel()).getPipeline();
		final int writtenAmount=(int)e.getWrittenAmount();
		cpl_bb.removePendingBytes(writtenAmount);
		
		final ChannelKeepAlive c=session;
		
		boolean l=false;
		if(c!=null) {
		synchronized(c) {l=c.relaying;
		}
		}
		
		if(l && channel!=null) {
			final FlowControlPipeline bb=(FlowControlPipeline) channel.getPipeline();
			// Reads resume at or below readBufferSize and pause at or above socketBufferSize, so
			// they don't flap near a single limit.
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
