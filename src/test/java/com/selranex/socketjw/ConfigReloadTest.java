package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.example.http.fileserver.HttpPipelineFactory;
import org.jboss.netty.example.http.fileserver.StaticFileHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Config reload: a changed balance.bin or headers.bin takes effect while the gateway runs. */
public class ConfigReloadTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final String userDir = System.getProperty("user.dir");
	private HttpServer first;
	private HttpServer second;
	private Channel publicPort;

	@Before
	public void start() throws Exception {
		first = ProxyTestSupport.innerServer("first");
		second = ProxyTestSupport.innerServer("second");
		System.setProperty("user.dir", dir.getRoot().getPath());
	}

	@After
	public void stop() {
		if (publicPort != null) {
			publicPort.close().awaitUninterruptibly();
		}
		first.stop(0);
		second.stop(0);
		new File(dir.getRoot(), "balance.bin").delete();
		NSIOServer.runBalanceNow();
		StaticFileHandler.setExtraHeaders("");
		System.setProperty("user.dir", userDir);
		NSIOServer.resetAndLoadSettings(true);
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void editedBalanceBinChangesTheRoute() throws Exception {
		NSIOServer.proxyHost = "127.0.0.1";
		NSIOServer.proxyPort = first.getAddress().getPort();
		write("balance.bin", "/~~app=127.0.0.1:" + first.getAddress().getPort() + "\n");
		NSIOServer.runBalanceNow();
		publicPort = ProxyTestSupport.publicPort();
		try (ProxyTestSupport.Client c = new ProxyTestSupport.Client(ProxyTestSupport.port(publicPort))) {
			assertEquals("200 first:/x", c.get("/~~app/x"));
		}
		write("balance.bin", "/~~app=127.0.0.1:" + second.getAddress().getPort() + "\n");
		new ConfigReloadTask(new File(dir.getRoot(), "balance.bin").getPath(), "", "", null, null).run();
		try (ProxyTestSupport.Client c = new ProxyTestSupport.Client(ProxyTestSupport.port(publicPort))) {
			assertEquals("200 second:/x", c.get("/~~app/x"));
		}
	}

	@Test
	public void editedHeadersBinAddsTheHeader() throws Exception {
		// the web file server adds extra headers to HTML, JavaScript and CSS
		File root = dir.newFolder("www");
		Files.write(new File(root, "a.html").toPath(), "hello".getBytes("UTF-8"));
		ServerBootstrap web = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		web.setPipelineFactory(new HttpPipelineFactory(root.getPath(), false));
		Channel webChannel = web.bind(new InetSocketAddress("127.0.0.1", 0));
		try {
			NSIOServer.proxyHost = "127.0.0.1";
			NSIOServer.proxyPort = ProxyTestSupport.port(webChannel);
			publicPort = ProxyTestSupport.publicPort();
			write("headers.bin", "X-Reloaded = yes\r\n");
			new ConfigReloadTask("headers.bin", "", "", null, null).run();
			try (ProxyTestSupport.Client c = new ProxyTestSupport.Client(ProxyTestSupport.port(publicPort))) {
				assertEquals("200 hello", c.get("/a.html"));
				assertTrue(c.lastHeaders, c.lastHeaders.contains("X-Reloaded: yes\r\n"));
			}
		} finally {
			webChannel.close().awaitUninterruptibly();
		}
	}
}
