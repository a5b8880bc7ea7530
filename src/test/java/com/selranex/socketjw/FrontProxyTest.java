package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;

import org.jboss.netty.channel.Channel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The front proxy: web requests go to the inner web server, the gateway path goes back to the gateway. */
public class FrontProxyTest {

	private HttpServer inner;
	private Channel publicPort;

	@Before
	public void start() throws Exception {
		inner = ProxyTestSupport.innerServer("inner");
		NSIOServer.proxyHost = "127.0.0.1";
		NSIOServer.proxyPort = inner.getAddress().getPort();
		publicPort = ProxyTestSupport.publicPort();
	}

	@After
	public void stop() {
		publicPort.close().awaitUninterruptibly();
		inner.stop(0);
		NSIOServer.serverState = null;
		NSIOServer.resetAndLoadSettings(true);
	}

	@Test
	public void webRequestsOnAKeptAliveConnectionComeFromTheInnerServer() throws Exception {
		try (ProxyTestSupport.Client c = new ProxyTestSupport.Client(ProxyTestSupport.port(publicPort))) {
			assertEquals("200 inner:/index.html", c.get("/index.html"));
			assertEquals("200 inner:/b/c.txt?q=1", c.get("/b/c.txt?q=1"));
		}
	}

	@Test
	public void gatewayPathOnTheSameConnectionReachesTheGateway() throws Exception {
		NSIOServer.serverState = new ProxyTestSupport.GatewayStub();
		ProxyTestSupport.gatewayPath();
		try (ProxyTestSupport.Client c = new ProxyTestSupport.Client(ProxyTestSupport.port(publicPort))) {
			assertEquals("200 inner:/page.html", c.get("/page.html"));
			assertEquals("200 WSSH:/socket.io/1/", c.get("/socket.io/1/"));
		}
	}
}
