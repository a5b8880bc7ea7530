package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;

import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.util.CharsetUtil;
import org.junit.Test;

/**
 * Job 8: ThrottleHandler reports upstream only the bytes a handler above registered with
 * pendingOffset (as a WrittenAmountEvent); the rest of the write is held back.
 */
public class ThrottleHandlerTest {
	@Test
	public void reportsOnlyTheRegisteredBytes() throws Exception {
		final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		Channel gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(final Channel c) {
				c.getPipeline().addLast("throttle", new ThrottleHandler());
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						synchronized (c.getPipeline()) {
							((FlowControlPipeline) c.getPipeline()).pendingOffset(2);
							c.write(ChannelBuffers.copiedBuffer("hello", CharsetUtil.US_ASCII));
						}
					}
				}).start();
				return new SimpleChannelUpstreamHandler() {
					@Override
					public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
						seen.add(e.getClass().getSimpleName() + ":" + e.getWrittenAmount());
					}
				};
			}
		});
		try (Socket s = RelayTestSupport.connect(gw)) {
			assertEquals("hello", RelayTestSupport.readUntil(s, "hello", 5000));
			assertEquals("WrittenAmountEvent:2", seen.poll(5, TimeUnit.SECONDS));
		} finally {
			gw.close().awaitUninterruptibly();
		}
	}
}
