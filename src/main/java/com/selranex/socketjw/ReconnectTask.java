/*
 * Retries resuming a stalled ClientSession2. Each run sleeps 3 seconds, reopens reads on the
 * client channel and on the outbound channel if that is open, under 50000 pending bytes and the
 * client channel is writable. It then wakes both queues and, if the send queue still waits, starts
 * a new task that carries over the attempt count. Started at 0 from reconnect, the chain runs at
 * most 10 times, about 30 seconds of sleeping.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

final class ReconnectTask implements Runnable {
	private ClientSession2 session = null;
	private ChannelHandlerContext context = null;
	private int attempts = 0;
	
	ReconnectTask(final ClientSession2 session2, final ChannelHandlerContext ctx, final int cnt) {
		this.session = session2;
		this.context = ctx;
		this.attempts = cnt;
	}

	@Override
	public final void run() {
		// A run whose attempt count has reached 10, or whose send queue is not waiting, does
		// nothing.
		if (this.session.sendQueue.waiting && this.attempts < 10) {
			this.attempts++;
			
			while (this.context.getChannel().isOpen() && !this.session.attached) {
				this.session.attached = true;
			}
			
			try {
				Thread.sleep(3000);
			} catch (Exception ex) { }
			
			ChannelUtil.setReadable(context.getChannel(), true, this.session.lock);
			
			if (session.outboundHandler != null && session.outboundChannel.isOpen() && session.sendQueue.pendingBytes < 50000 && session.channel.isWritable()) {
				ChannelUtil.setReadable(session.outboundChannel, true, session.lock);
			}
			
			session.messageQueue.resume();
			session.sendQueue.wakeUp();
			
			// The chain stops once the send queue is no longer stalled or 10 tries have been used.
			if (!this.session.sendQueue.waiting || this.attempts >= 10) {
				return;
			}
			
			try {
				new Thread(new ReconnectTask(session, context, attempts), "WebSocketIOClientJW ReconRun thread").start();
			} catch (Throwable ex) {
				System.out.println("Thread error: " + ex.getMessage());
			}
		}
	}
}
