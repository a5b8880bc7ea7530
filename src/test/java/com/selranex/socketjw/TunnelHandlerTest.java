package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.junit.Test;

/** Job 5: the tunnel (TunnelHandler, ForwardHandler, HandshakeListener). */
public class TunnelHandlerTest {
	@Test
	public void tunnelsBothWaysToEchoServer() throws Exception {
		ServerSocket echo = RelayTestSupport.echoServer();
		final int echoPort = echo.getLocalPort();
		Channel gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(Channel c) {
				return new TunnelHandler(c, "127.0.0.1", echoPort, (String) null);
			}
		});
		try (Socket s = RelayTestSupport.connect(gw)) {
			RelayTestSupport.send(s, "ping-1");
			assertEquals("ping-1", RelayTestSupport.readUntil(s, "ping-1", 5000));
			RelayTestSupport.send(s, "ping-2");
			assertEquals("ping-2", RelayTestSupport.readUntil(s, "ping-2", 5000));
		} finally {
			gw.close().awaitUninterruptibly();
			echo.close();
		}
	}

	@Test
	public void plainHttpSendsSshIdentificationFirst() throws Exception {
		ServerSocket echo = RelayTestSupport.echoServer();
		final int echoPort = echo.getLocalPort();
		Channel gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(Channel c) {
				return new TunnelHandler(c, "127.0.0.1", echoPort, true);
			}
		});
		try (Socket s = RelayTestSupport.connect(gw)) {
			RelayTestSupport.send(s, "GET / HTTP/1.1\r\n\r\n");
			String got = RelayTestSupport.readUntil(s, "[CLIENT]\r\n", 5000);
			assertEquals("SSH-2.0-http://www.sshtools.com J2SSH 0.2.8  [CLIENT]\r\n", got);
			RelayTestSupport.send(s, "after");
			assertEquals("after", RelayTestSupport.readUntil(s, "after", 5000));
		} finally {
			gw.close().awaitUninterruptibly();
			echo.close();
		}
	}

	@Test
	public void refusedTargetIsAnsweredOrClosed() throws Exception {
		final int dead = RelayTestSupport.closedPort();
		Channel gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(Channel c) {
				return new TunnelHandler(c, "127.0.0.1", dead, (String) null);
			}
		});
		try (Socket s = RelayTestSupport.connect(gw)) {
			RelayTestSupport.send(s, "hello");
			String got = RelayTestSupport.readUntil(s, null, 5000);
			assertTrue(got, !got.contains("hello"));
		} finally {
			gw.close().awaitUninterruptibly();
		}
	}
}
