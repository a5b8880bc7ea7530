package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

import com.sun.net.httpserver.HttpServer;

/** A public port whose connections go to a ProxyFrontendHandler, inner web servers, and a raw HTTP client. */
final class ProxyTestSupport {

	private ProxyTestSupport() {
	}

	/** An inner web server on 127.0.0.1 answering "name:path" to every request, with keep-alive. */
	static HttpServer innerServer(final String name) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			byte[] body = (name + ":" + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(body);
			}
		});
		s.start();
		return s;
	}

	/**
	 * The public port: each accepted channel has a ClientPipeline whose handler is a
	 * ProxyFrontendHandler for NSIOServer.proxyHost:proxyPort, as WSSH installs it.
	 */
	static Channel publicPort() {
		ServerBootstrap sb = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		sb.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				ClientPipeline p = new ClientPipeline();
				p.addLast("start", new SimpleChannelUpstreamHandler() {
					@Override
					public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
						ctx.getPipeline().replace(this, "handler",
								new ProxyFrontendHandler(ctx.getChannel(), NSIOServer.proxyHost, NSIOServer.proxyPort, 0));
						ctx.sendUpstream(e);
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

	/** Stands in for the gateway's WebSocketServerHandler: answers "WSSH:uri". */
	static final class GatewayStub extends SimpleChannelUpstreamHandler {
		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			HttpRequest req = (HttpRequest) e.getMessage();
			HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			res.setContent(ChannelBuffers.copiedBuffer("WSSH:" + req.getUri(), StandardCharsets.UTF_8));
			HttpHeaders.setContentLength(res, res.getContent().readableBytes());
			ctx.getChannel().write(res);
		}
	}

	/** Sets socketPathBytes from "socket.io" (interceptPath "socket", resetPath "io"). */
	static void gatewayPath() {
		String p = "socket.io";
		for (int i = 0; i < 9; i++) {
			NSIOServer.socketPathBytes[i] = p.charAt(i);
		}
	}

	/** A kept-alive HTTP/1.1 client connection. */
	static final class Client implements AutoCloseable {
		final Socket socket;
		final InputStream in;
		String lastHeaders = "";

		Client(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(10000);
			in = socket.getInputStream();
		}

		/** Sends a GET and returns "status body"; the headers stay in lastHeaders. */
		String get(String path) throws IOException {
			socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					throw new IOException("closed after: " + head);
				}
				head.append((char) b);
			}
			lastHeaders = head.toString();
			int len = 0;
			for (String line : lastHeaders.split("\r\n")) {
				if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
					len = Integer.parseInt(line.substring(15).trim());
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i < len; i++) {
				int b = in.read();
				if (b < 0) {
					break;
				}
				body.write(b);
			}
			return lastHeaders.split(" ")[1] + " " + body.toString("UTF-8");
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
