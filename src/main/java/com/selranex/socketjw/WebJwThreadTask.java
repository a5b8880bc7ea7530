/*
 * Handles a websocket connection for a UID. With an existing ClientSession2 it resends the send
 * queue's history as one script of W.eS calls, then reconnects the session to the new context.
 * Otherwise it creates a ClientSession2, sets binary mode when the UID starts with "1", and stores
 * it in jwebsockifyClients unless that UID already has an entry.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import com.selranex.socketjw.codec.Base64Codec;

final class WebJwThreadTask implements Runnable {
	private ChannelHandlerContext ctx = null;
	private boolean secure = false;
	private String uid = null;
	private ClientSession2 session = null;
	
	WebJwThreadTask(final ChannelHandlerContext context, final boolean secure, final String s, final ClientSession2 session) {
		this.ctx = context;
		this.session = session;
		this.secure = secure;
		this.uid = s;
	}
	
	@Override
	public final void run() {
		if (this.session != null) {
			System.out.println("REUSE JW WEBSOCKET CONNECTION! "+this.ctx.getChannel());
			
			String js = "";
			
			SendQueue sendQueue = this.session.sendQueue;
			
			int index = sendQueue.historyIndex;
			// cnt starts at sentCount minus the history length, so the resent chunk numbers end at
			// sentCount: with sentCount 25 and 10 slots they run 16 to 25.
			int cnt = sendQueue.sentCount-sendQueue.history.length;
			byte[] chunkArr = null;
			
			for (int i = 0; i < sendQueue.history.length; i++) {
				// Walks the ring of 10 chunk slots starting just after index; this assumes
				// history.length is 10.
				index = (++index)%10;
				cnt++;
				
				chunkArr = sendQueue.history[index].array();
				
				// array() returns the whole backing array, which can be longer than the readable
				// data, so only readableBytes bytes from position 0 are kept.
				if (chunkArr.length != sendQueue.history[index].readableBytes()) {
					byte[] newBuf = new byte[sendQueue.history[index].readableBytes()];
					
					System.arraycopy(chunkArr, 0, newBuf, 0, newBuf.length);
					
					chunkArr = newBuf;
				}
				
				js += "W.eS('"+cnt+"','"+Base64Codec.encode(chunkArr)+"');";
			}
			
			//do resend!
			
			this.ctx.getChannel().write(new TextWebSocketFrame(js));
			
			try {
				// A 50 ms pause separates the resend from reconnect, which resumes the queues and
				// starts the retry chain.
				Thread.sleep(50);
			} catch (Exception ex) { }

			session.reconnect(ctx);
		} else {
			if (WebSocketServerHandler.jwebsockifyClients.get(this.uid) != null) {
				System.out.println("JW websocket UID already present: " + this.uid);
	
				return;
			}
			
			System.out.println("NEW JW WEBSOCKET CONNECTION! "+this.ctx.getChannel());
			
			this.session = new ClientSession2(ctx, this.uid);
			
			if (this.uid.startsWith("1")) {
				this.session.binaryMode = true;
				
				System.out.println("Binary transfer used!");
			}
			
			WebSocketServerHandler.jwebsockifyClients.put(this.uid, this.session);
		}
		
		this.session = null;
		this.ctx = null;
	}
}
