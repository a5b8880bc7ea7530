package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;

	/**
	 * Same as the session listener but without the routing header: forwards the buffered message
	 * to the server once the client write succeeds.
	 */
	final class PlainWriteListener implements ChannelFutureListener {
		private ChannelKeepAlive session;

		PlainWriteListener(ChannelKeepAlive session_7, MessageEvent e) {
			session = session_7;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.jboss.netty.channel.ChannelFutureListener#operationComplete(org
		 * .jboss.netty.channel.ChannelFuture)
		 */
		public final void operationComplete(ChannelFuture arg0) {
			if(session==null) return;
			if (arg0.isSuccess()) {
				session.lastActivity=System.currentTimeMillis();
				synchronized (session.sendLock) {
					session.notifyBatchSendMessage(true);
					if (session.pathStart != 0) {
						session.drainBuffer(null, true);
					}
					// The earlier pending read is drained first so that this call returns the full
					// message.
					byte[] completeMsg = session.drainBuffer(null, false);
					FlowControlPipeline server_bb = (FlowControlPipeline) session.serverChannel.getPipeline();
					// The bytes are counted as pending before the write so writeComplete can only
					// subtract bytes that were already counted.
					server_bb.addPendingBytes(completeMsg.length);
					session.serverChannel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
							completeMsg));
					
					session.setRelaying(true);
				}
				
				synchronized (session.clientChannel.getPipeline()) {
					ChannelUtil.setReadable(session.clientChannel, true, session.sendLock);
				}
				
				
			} else {
				session.cancelTimeout();
				
				synchronized (session.connectLock) {
					session.setConnectState(0);
				}
				synchronized (session.sendLock) {
					session.setFinished(true);
				}
				boolean isBinding=session.binding;
				// The binding flag is read again under the session lock; a bind in progress
				// prevents the failure reply.
				if(!isBinding) synchronized (session) {session.closing=true; isBinding=session.binding;}
				try {
				if (!isBinding && session.clientChannel.isOpen())
					ProxyFrontendHandler.sendServerUnavailable(session.sendLock,
							session.clientChannel, session.host, session.port);
				}catch (Exception e){}
			}
			session=null;
		}
	}
