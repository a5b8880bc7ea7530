package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Timer;
import java.util.TimerTask;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.example.http.fileserver.MessageAggregator;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * Starts the public gateway port: WebSocketServerHandler ("handler5") behind the HTTP codec, with
 * the front proxy's balance routes, extra headers, header timeout and the config folder watcher.
 */
public final class GatewayStarter implements Runnable {
	@Override
	public final void run() {
		NSIOServer.defaultBridge = new Object[] { NSIOServer.rdpHost, new int[] { NSIOServer.rdpPort } };
		byte[] sp = NSIOServer.socketIoPath.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < NSIOServer.socketPathBytes.length && i < sp.length; i++) {
			NSIOServer.socketPathBytes[i] = sp[i];
		}
		WebSocketServerHandler.start2();
		NSIOServer.serverState = new WebSocketServerHandler();
		NSIOServer.runBalanceNow();
		NSIOServer.loadHeaders();

		// the front proxy's 120 s header timeout
		new Timer("headerTimeout", true).schedule(new TimerTask() {
			public void run() {
				for (ProxyFrontendHandler p : NSIOServer.sessionMap.keySet()) {
					p.checkHeaderTimeout();
				}
			}
		}, 5000L, 5000L);

		// a changed file in the app folder runs ConfigReloadTask for its name
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				try {
					WatchService ws = FileSystems.getDefault().newWatchService();
					Paths.get(NSIOServer.getAppDir()).register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
					while (true) {
						WatchKey key = ws.take();
						for (WatchEvent<?> ev : key.pollEvents()) {
							if (ev.context() instanceof Path) {
								NSIOServer.workerExecutor.execute(new ConfigReloadTask(ev.context().toString(), "", "", null, null));
							}
						}
						key.reset();
					}
				} catch (Exception e) {
					System.out.println("Config folder watcher stopped: " + e);
				}
			}
		}, "configWatcher");
		watcher.setDaemon(true);
		watcher.start();

		// with cert.jks in the app folder the public port speaks TLS (SniKeyManager picks the domain's key)
		final javax.net.ssl.SSLContext serverSsl = org.jboss.netty.example.ssl.SniKeyManager.serverContext();
		ServerBootstrap gateway = new ServerBootstrap(new NioServerSocketChannelFactory(NSIOServer.workerExecutor, NSIOServer.workerExecutor));
		gateway.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				ClientPipeline pipeline = new ClientPipeline();
				if (serverSsl != null) {
					javax.net.ssl.SSLEngine engine = serverSsl.createSSLEngine();
					engine.setUseClientMode(false);
					pipeline.addLast("ssl", new org.jboss.netty.handler.ssl.SslHandler(engine));
				}
				pipeline.addLast("decoder", new HttpRequestDecoder());
				pipeline.addLast("aggregator", new MessageAggregator(1024 * 1280));
				pipeline.addLast("encoder", new HttpResponseEncoder());
				pipeline.addLast("deflater", new HttpContentCompressor());
				pipeline.addLast("handler5", NSIOServer.serverState);
				return pipeline;
			}
		});
		gateway.setOption("child.tcpNoDelay", true);
		gateway.bind(new InetSocketAddress(NSIOServer.gatewayHost, NSIOServer.gatewayPort));
		System.out.println("Gateway listening on " + NSIOServer.gatewayHost + ":" + NSIOServer.gatewayPort);
	}
}
