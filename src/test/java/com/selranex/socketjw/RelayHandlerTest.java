package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.junit.Test;

/** Job 3: RelayHandler relays an accepted channel to host:port, bytes both ways. */
public class RelayHandlerTest {
	@Test
	public void relaysBothWaysToEchoServer() throws Exception {
		ServerSocket echo = RelayTestSupport.echoServer();
		final int echoPort = echo.getLocalPort();
		Channel gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(Channel c) {
				return new RelayHandler(c, "127.0.0.1", echoPort);
			}
		});
		try (Socket s = RelayTestSupport.connect(gw)) {
			RelayTestSupport.send(s, "first-");
			RelayTestSupport.send(s, "second");
			assertEquals("first-second", RelayTestSupport.readUntil(s, "first-second", 5000));
			RelayTestSupport.send(s, "third");
			assertEquals("third", RelayTestSupport.readUntil(s, "third", 5000));
		} finally {
			gw.close().awaitUninterruptibly();
			echo.close();
		}
	}

	@Test
	public void closesClientWhenTargetRefuses() throws Exception {
		final int dead = RelayTestSupport.closedPort();
		Channel gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(Channel c) {
				return new RelayHandler(c, "127.0.0.1", dead);
			}
		});
		try (Socket s = RelayTestSupport.connect(gw)) {
			RelayTestSupport.send(s, "hello");
			long t0 = System.currentTimeMillis();
			assertEquals("", RelayTestSupport.readUntil(s, null, 5000));
			assertTrue(System.currentTimeMillis() - t0 < 4900);
		} finally {
			gw.close().awaitUninterruptibly();
		}
	}
}
