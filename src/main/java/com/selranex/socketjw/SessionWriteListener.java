package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

	/**
	 * Runs when the write started on the client channel completes; on success it forwards the
	 * buffered data to the server channel, on failure it tears the session down. The listener
	 * fires at most once, so both references are dropped at the end.
	 */
	final class SessionWriteListener implements ChannelFutureListener {
		private ProxyFrontendHandler session;

		
		private boolean addHeader;
		private ChannelHandlerContext context;
		
		SessionWriteListener(ProxyFrontendHandler hdl, MessageEvent e, boolean h, ChannelHandlerContext ctx) {
			session = hdl;
			addHeader=h;
			context=ctx;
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
				synchronized (session.routeLock) {
					if (session.pathIndex != 0) {
						session.bufferBytes(null, true);
					}
					// Any earlier pending read is drained first so this call returns the whole
					// buffered message in one array.
					byte[] completeMsg = session.bufferBytes(null, false);
					
					if(!addHeader) {
						ClientPipeline cpl=(ClientPipeline) context.getPipeline();
						String userAuth="";
						// The credentials are appended only when non-empty; if encoding fails the
						// route is sent without them.
						if (session.pathHost.length() > 0) {
							try {
								userAuth=new StringBuilder().append(",").append(
										com.selranex.socketjw.codec.Base64Codec.encode((((session.requestKind != 2 && session.storedKind!=2) ? "~-" : "~~") + session.pathHost)
												.getBytes("UTF-8"))).toString();
							} catch (Exception e) {
								userAuth="";
							}
						}
						String connReqName=cpl.clientHost + "," + cpl.clientPort + "," + cpl.serverHost + "," + cpl.serverPort + cpl.routeSuffix + userAuth + "(#)";
						
						// the routing header goes in front of the buffered message
						if(!NSIOServer.ipBalanceHeaderDisabled && connReqName!=null && cpl.ipBalanceEnabled) {

							String ipStr=new StringBuilder("SJW").append(connReqName).toString();
							byte[] ipBalance;
							try {
								ipBalance=ipStr.getBytes("Cp1252");
							} catch (Exception e) {
								ipBalance=ipStr.getBytes();
							}
							// "SJW" alone is three bytes, so this only skips a header with no
							// route text after it.
							if(ipBalance.length>3) {
								byte[] merged=new byte[ipBalance.length+completeMsg.length];
								System.arraycopy(ipBalance, 0, merged, 0, ipBalance.length);
								System.arraycopy(completeMsg, 0, merged, ipBalance.length, completeMsg.length);
								completeMsg=merged;
							}
						
						}
					}
					FlowControlPipeline server_bb = (FlowControlPipeline) session.remoteChannel.getPipeline();
					// The pending count is raised before the write so the flow-control checks in
					// writeComplete never see the bytes leave before they were counted.
					server_bb.addPendingBytes(completeMsg.length);
					session.remoteChannel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
							completeMsg));
					
					session.forwarded=true;
				}
				
				// Client reads resume only after the message has been queued to the server.
				synchronized (session.clientChannel.getPipeline()) {
					ChannelUtil.setReadable(session.clientChannel, true, session.routeLock);
				}
				
				
			} else {
				session.unregister();
				
				synchronized (session.phaseLock) {
					session.phase=0;
				}
				synchronized (session.routeLock) {
					session.finished=true;
				}
				boolean isBinding=session.closed;
				// The closed flag is read again under the session lock so a close that happens
				// concurrently suppresses the failure reply.
				if(!isBinding) synchronized (session) {session.skipRemoteClose=true; isBinding=session.closed;}
				try {
					if ( !isBinding && session.clientChannel.isOpen())
						ProxyFrontendHandler.sendServerUnavailable(session.routeLock,
								session.clientChannel, session.host, session.port);
				}catch (Exception ex) {}
			}
			session=null;
			context=null;
		}
	}
