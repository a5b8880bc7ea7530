package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.jboss.netty.channel.Channel;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** balance.bin routes: /~~name/ requests go to the name's target with the name taken out of the path. */
public class BalanceRouteTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final String userDir = System.getProperty("user.dir");
	private HttpServer inner;
	private HttpServer second;
	private Channel publicPort;

	@Before
	public void start() throws Exception {
		inner = ProxyTestSupport.innerServer("inner");
		second = ProxyTestSupport.innerServer("second");
		NSIOServer.proxyHost = "127.0.0.1";
		NSIOServer.proxyPort = inner.getAddress().getPort();
		System.setProperty("user.dir", dir.getRoot().getPath());
		Files.write(new File(dir.getRoot(), "balance.bin").toPath(),
				("/~~two = 127.0.0.1:" + second.getAddress().getPort() + "\r\n").getBytes("UTF-8"));
		NSIOServer.runBalanceNow();
		publicPort = ProxyTestSupport.publicPort();
	}

	@After
	public void stop() {
		publicPort.close().awaitUninterruptibly();
		inner.stop(0);
		second.stop(0);
		new File(dir.getRoot(), "balance.bin").delete();
		NSIOServer.runBalanceNow();
		System.setProperty("user.dir", userDir);
		NSIOServer.resetAndLoadSettings(true);
	}

	@Test
	public void namedRouteGoesToItsTargetAndOthersToTheInnerServer() throws Exception {
		try (ProxyTestSupport.Client c = new ProxyTestSupport.Client(ProxyTestSupport.port(publicPort))) {
			assertEquals("200 second:/x", c.get("/~~two/x"));
			assertEquals("200 second:/y/z.html", c.get("/~~two/y/z.html"));
			assertEquals("200 inner:/plain", c.get("/plain"));
		}
	}

	@Test
	public void nameWithoutSlashIsRedirected() throws Exception {
		try (ProxyTestSupport.Client c = new ProxyTestSupport.Client(ProxyTestSupport.port(publicPort))) {
			assertEquals("301 ", c.get("/~~two"));
			assertTrue(c.lastHeaders, c.lastHeaders.contains("Location: /~~two/\r\n"));
		}
	}
}
