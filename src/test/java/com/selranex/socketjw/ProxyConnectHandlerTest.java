package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.junit.Test;

/** Job 4: the tagged TCP proxy (ProxyConnectHandler, RemoteRelayHandler, ProxyConnectListener). */
public class ProxyConnectHandlerTest {
	private static String run(final boolean tagOn) throws Exception {
		ServerSocket echo = RelayTestSupport.echoServer();
		final int echoPort = echo.getLocalPort();
		Channel gw = RelayTestSupport.gatewayPort(new RelayTestSupport.HandlerMaker() {
			public ChannelHandler make(Channel c) {
				((ClientPipeline) c.getPipeline()).ipBalanceEnabled = tagOn;
				return new ProxyConnectHandler(c, "127.0.0.1", echoPort, "route1,");
			}
		});
		try (Socket s = RelayTestSupport.connect(gw)) {
			RelayTestSupport.send(s, "GET /x HTTP/1.0\r\n\r\n");
			String got = RelayTestSupport.readUntil(s, "\r\n\r\n", 5000);
			RelayTestSupport.send(s, "more");
			return got + "|" + RelayTestSupport.readUntil(s, "more", 5000);
		} finally {
			gw.close().awaitUninterruptibly();
			echo.close();
		}
	}

	@Test
	public void relaysWithoutTag() throws Exception {
		assertEquals("GET /x HTTP/1.0\r\n\r\n|more", run(false));
	}

	@Test
	public void sendsSjwTagFirstWhenBalancingIsOn() throws Exception {
		assertEquals("SJWroute1,GET /x HTTP/1.0\r\n\r\n|more", run(true));
	}
}
