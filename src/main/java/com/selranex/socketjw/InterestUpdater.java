/*
 * Resumes traffic for a session, with the steps chosen by session type. A SocketSession2 drains
 * its queue and passes 2 to its handler's updateInterest. A ClientSession2 or ClientConnection
 * reopens reads on its outbound channel when the client channel is writable, then wakes its
 * message and send queues. Any exception is swallowed, and both references are cleared after the
 * run.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

final class InterestUpdater implements Runnable {
	private ChannelHandlerContext ctx = null;
	private ClientSession session = null;

	private InterestUpdater(final ChannelHandlerContext context, final ClientSession session) {
		this.ctx = context;
		this.session = session;
	}

	@Override
	public final void run() {
		try {
			if (session instanceof SocketSession2) {
				SocketSession2 session = (SocketSession2)this.session;
				
				session.drainQueue(true, false);
				this.session.getHandler().updateInterest(2);
			} else if (session instanceof ClientSession2) {
				ClientSession2 session = (ClientSession2)this.session;
				
				if (ctx.getChannel().isWritable() && session.outboundChannel != null) {
					ChannelUtil.setReadable(session.outboundChannel, true, session.lock);
				}
				
				session.messageQueue.resume();
				session.sendQueue.wakeUp();
			} else if (session instanceof ClientConnection) {
				ClientConnection session = (ClientConnection)this.session;
				
				if (ctx.getChannel().isWritable() && session.outboundChannel != null) {
					ChannelUtil.setReadable(session.outboundChannel, true, session.lock);
				}
				
				session.messageQueue.wakeUp();
				session.sendQueue.signalSender();
			}
		} catch (Exception ex) { }

		this.ctx = null;
		this.session = null;
	}

	/**
	 * The marker byte is unused; this constructor only forwards to the private one.
	 */
	InterestUpdater(final ChannelHandlerContext context, final ClientSession session, final byte marker) {
		this(context, session);
	}
}
