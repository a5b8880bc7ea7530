package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Starts the HTTP file server; args are optional root folder, [host:]port and "HSTS".
 */
public final class WebServerStarter implements Runnable {
	private String[] args = null;
	public WebServerStarter(String[] args) {
		this.args = args;
	}
	@Override
	public final void run() {
		try {
			org.jboss.netty.example.http.fileserver.ServerConfig fileServerOpts = new org.jboss.netty.example.http.fileserver.ServerConfig();
			String[] args = this.args;
			String webHost = NSIOServer.webHost;
			ExecutorService bossExecutor = Executors.newCachedThreadPool();
			ExecutorService workerExecutor = Executors.newCachedThreadPool();
			// Configure the server.
			ServerBootstrap b = new ServerBootstrap(new NioServerSocketChannelFactory(
					bossExecutor, workerExecutor));
			if (args.length > 0) {
				fileServerOpts.host = args[0];
				// Trailing path separators are stripped; a root made only of separators falls back
				// to the user directory.
				while ((fileServerOpts.host.endsWith("\\"))
						|| (fileServerOpts.host.endsWith("/"))) {
					fileServerOpts.host = fileServerOpts.host.substring(0,
							fileServerOpts.host.length() - 1);
				}
				if (fileServerOpts.host.length() == 0) {
					fileServerOpts.host = NSIOServer.getUserDir();
				}
			}
			if (args.length > 1) {
				// customized port
				String portVal = args[1];
				// "host:port" overrides the configured web host; a plain value is taken as the
				// port only. A non-numeric port throws and ends startup with a message.
				int dp = portVal.indexOf(":");
				if (dp >= 0) {
					webHost = portVal.substring(0, dp);
					portVal = portVal.substring(dp + 1);
				}
				// parse port value
				fileServerOpts.port = Integer.parseInt(portVal);

			}
			if (args.length > 2) {
				// Custom is using HSTS?
				fileServerOpts.enabled = (args[2].toUpperCase()).equals("HSTS");
			}

			// Set up the event pipeline factory.
			b.setPipelineFactory(new org.jboss.netty.example.http.fileserver.HttpPipelineFactory(
					fileServerOpts.host, fileServerOpts.enabled));
			// Binding goes first to the resolved host, then falls back to all interfaces on the
			// same port if resolution or binding fails.
			InetSocketAddress webListenAddr = NSIOServer.resolveAddress(
					webHost, fileServerOpts.port);
			if (webListenAddr != null) {
				try {
					b.bind(webListenAddr);
					System.out.println("JWTS FILE SERVER AT: "
							+ webHost + ":"
							+ fileServerOpts.port
							+ ((fileServerOpts.enabled) ? " with HSTS" : ""));
					return;
				} catch (Exception e) {
					System.out.println("Failed to bind at: " + webHost
							+ ":" + fileServerOpts.port);
				}
			}
			// fall back to binding on all interfaces
			try {
				b.bind(new InetSocketAddress(
						fileServerOpts.port));
				System.out.println("JWTS FILE SERVER AT: "
						+ fileServerOpts.port
						+ ((fileServerOpts.enabled) ? " with HSTS"
								: ""));
			} catch (Exception ee) {
				System.out.println("Second fail to bind at: "
						+ webHost + ":" + fileServerOpts.port);
			}
		} catch (Exception e) {
			System.out
					.println("Unable to start web server: " + e.getMessage());
		}
	}
}
