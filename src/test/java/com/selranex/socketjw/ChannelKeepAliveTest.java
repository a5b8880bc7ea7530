package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.junit.Test;

/** Job 2: the keep-alive proxy (ChannelKeepAlive, ClientRelayHandler, PlainWriteListener). */
public class ChannelKeepAliveTest {
	@Test
	public void relaysBothWaysToEchoServer() throws Exception {
		ServerSocket echo = RelayTestSupport.echoServer();
		final int echoPort = echo.getLocalPort();
		Channel gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(Channel c) {
				return new ChannelKeepAlive(c, "127.0.0.1", echoPort, 0, true, false);
			}
		});
		try (Socket s = RelayTestSupport.connect(gw)) {
			RelayTestSupport.send(s, "GET /a HTTP/1.1\r\n\r\n");
			assertEquals("GET /a HTTP/1.1\r\n\r\n", RelayTestSupport.readUntil(s, "\r\n\r\n", 5000));
			RelayTestSupport.send(s, "GET /b HTTP/1.1\r\n\r\n");
			assertEquals("GET /b HTTP/1.1\r\n\r\n", RelayTestSupport.readUntil(s, "\r\n\r\n", 5000));
		} finally {
			gw.close().awaitUninterruptibly();
			echo.close();
		}
	}

	@Test
	public void refusedTargetIsAnsweredNotAvailable() throws Exception {
		final int dead = RelayTestSupport.closedPort();
		Channel gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(Channel c) {
				return new ChannelKeepAlive(c, "127.0.0.1", dead, 0, true, false);
			}
		});
		try (Socket s = RelayTestSupport.connect(gw)) {
			RelayTestSupport.send(s, "GET / HTTP/1.1\r\n\r\n");
			String got = RelayTestSupport.readUntil(s, "</html>", 5000);
			assertTrue(got, got.contains("SERVER NOT AVAILABLE"));
		} finally {
			gw.close().awaitUninterruptibly();
		}
	}
}
