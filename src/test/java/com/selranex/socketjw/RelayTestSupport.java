package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/** A TCP echo server on 127.0.0.1, and a test port whose channels get a relay handler the program does not place. */
final class RelayTestSupport {

	interface HandlerMaker {
		ChannelHandler make(Channel accepted);
	}

	/** Echoes every byte back; the thread ends with the server socket. */
	static ServerSocket echoServer() throws IOException {
		final ServerSocket ss = new ServerSocket();
		ss.bind(new InetSocketAddress("127.0.0.1", 0));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						new Thread(new Runnable() {
							public void run() {
								try {
									InputStream in = s.getInputStream();
									OutputStream out = s.getOutputStream();
									byte[] b = new byte[8192];
									int n;
									while ((n = in.read(b)) > 0) {
										out.write(b, 0, n);
										out.flush();
									}
									s.close();
								} catch (IOException e) {
								}
							}
						}).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	/** A 127.0.0.1 port with ClientPipelines; each connected channel gets maker's handler as "handler". */
	static Channel gatewayPort(final HandlerMaker maker) {
		ServerBootstrap sb = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		sb.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				ClientPipeline p = new ClientPipeline();
				p.addLast("starter", new SimpleChannelUpstreamHandler() {
					@Override
					public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
						ctx.getPipeline().addLast("handler", maker.make(ctx.getChannel()));
						ctx.getPipeline().remove(this);
					}
				});
				return p;
			}
		});
		return sb.bind(new InetSocketAddress("127.0.0.1", 0));
	}

	static int port(Channel c) {
		return ((InetSocketAddress) c.getLocalAddress()).getPort();
	}

	static Socket connect(Channel gateway) throws IOException {
		Socket s = new Socket("127.0.0.1", port(gateway));
		s.setSoTimeout(300);
		return s;
	}

	static void send(Socket s, String text) throws IOException {
		s.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
		s.getOutputStream().flush();
	}

	/** Reads until the text contains want or timeoutMs passed (or the peer closed). */
	static String readUntil(Socket s, String want, long timeoutMs) throws IOException {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + timeoutMs;
		byte[] b = new byte[8192];
		while (System.currentTimeMillis() < end) {
			try {
				int n = s.getInputStream().read(b);
				if (n < 0) {
					break;
				}
				got.write(b, 0, n);
				if (want != null && new String(got.toByteArray(), StandardCharsets.ISO_8859_1).contains(want)) {
					break;
				}
			} catch (SocketTimeoutException e) {
			}
		}
		return new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
