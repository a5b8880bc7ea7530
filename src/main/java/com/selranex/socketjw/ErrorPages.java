package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.LinkedList;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

import com.selranex.socketjw.codec.Base64Codec;

import solvotix.tsweb.juergenwagner.Rdesktop;

/**
 * Handles what the browser sends to its session, and answers the session requests of the
 * gateway's paths (polling posts, COMPAT and CURPAT).
 *
 * Messages of a WebSocket or polling session (one per line, words separated by spaces):
 * "rdp &lt;arguments&gt; &lt;target&gt;" starts the remote desktop (RequestHandler), "alive" answers
 * W.isAlive(), "close" ends the session, "clip &lt;Base64&gt;" is text copied in the browser (its
 * UTF-8 bytes) for the remote desktop's clipboard. While the remote desktop runs, its keyboard and mouse (the Listener
 * the RDP client registered on the session) take: "!.!&lt;key&gt;" key press and ":.:&lt;key&gt;"
 * release (key names of KeyboardLayout: Shift, Right_Alt, Caps_Lock, Num_7, Up, F5, a...),
 * "ch &lt;code point&gt;" a typed character ("ch 0" Backspace), "kp &lt;key&gt;" a key down only,
 * "mm x y" mouse move, "md x y b" / "mu x y b" button b (1 left, 2 middle, 3 right) pressed /
 * released at x,y, "mr" all buttons released, "scroll: &lt;n&gt;" a wheel turn (negative n down),
 * "locks &lt;flags&gt;" the browser's lock keys (1 caps, 2 num, 4 scroll), "sd|su &lt;scan code&gt;
 * [1]" a scan code down/up (1: extended), "af &lt;tokens&gt;" keys pressed and released in turn
 * ("k" + key name, "s" + scan code). The JW relay sessions (ClientSession2, ClientConnection)
 * carry bytes instead: each message is the Base64 of bytes for the TCP target
 * NSIOServer.rdpHost:rdpPort, connected on the first message.
 */
public final class ErrorPages {

	private ErrorPages() {
	}

	/** "uniqueid&lt;id&gt;", the first frame of a JW WebSocket: starts or resumes its relay. */
	public static void handleUniqueId(ChannelHandlerContext ctx, String id, ClientSession2 client) {
		WebSocketServerHandler.startWebJwThread(ctx, false, id, client);
	}

	/** A post of a polling session: its body holds the browser's messages. */
	public static void handlePollPost(ChannelHandlerContext ctx, HttpRequest request, SocketSession2 session) {
		session.send(body(request));
		respond(ctx, request, HttpResponseStatus.OK, "");
	}

	/** COMPAT/&lt;key&gt;/&lt;address&gt;/: a post to the session of key from another channel. */
	public static void handleSessionPost(ChannelHandlerContext ctx, HttpRequest request, ClientSession session, String remoteAddress) {
		if (session == null) {
			respond(ctx, request, HttpResponseStatus.NOT_FOUND, "");
			return;
		}
		String text = body(request);
		if (text.length() > 0) {
			session.send(text);
		}
		respond(ctx, request, HttpResponseStatus.OK, "");
	}

	/** CURPAT/&lt;sid&gt;/&lt;uri&gt;/: asks whether the session sid is there. */
	public static void handleSessionGet(ChannelHandlerContext ctx, HttpRequest request, ClientSession session, String uri) {
		if (session == null) {
			respond(ctx, request, HttpResponseStatus.NOT_FOUND, "");
			return;
		}
		respond(ctx, request, HttpResponseStatus.OK, session.isActive() ? "1" : "0");
	}

	/** A post of a JW polling relay: its body holds Base64 data for the target. */
	public static void handleJwPollPost(ChannelHandlerContext ctx, HttpRequest request, ClientConnection connection) {
		connection.send(body(request));
		respond(ctx, request, HttpResponseStatus.OK, "");
	}

	/** One message of a browser session (see the class comment). */
	public static void handleClientMessage(ClientSession session, String message) {
		if (session instanceof ClientSession2) {
			relay((ClientSession2) session, message);
			return;
		}
		String[] fields = MessageParser.parseFields(message);
		String command = fields[0];
		if (command.equals("rdp")) {
			if (fields.length < 2 || session.running) {
				return;
			}
			String[] args = new String[fields.length - 1];
			System.arraycopy(fields, 1, args, 0, args.length);
			WebSocketServerHandler.startNewRdp(session, args, "");
		} else if (command.equals("alive")) {
			synchronized (session.getAliveLock()) {
				if (session.isAwaitingAlive()) {
					session.setAwaitingAlive(false);
					session.getAliveLock().notifyAll();
				}
			}
		} else if (command.equals("close")) {
			WebSocketServerHandler.closeSession(session);
		} else if (command.equals("clip") && fields.length > 1) {
			RemoteSession remote = session.getRemoteSession();
			if (remote instanceof Rdesktop && ((Rdesktop) remote).display != null && ((Rdesktop) remote).display.channelState != null) {
				((Rdesktop) remote).display.channelState.setBrowserText(fields[1]);
			}
		} else {
			Listener input = session.getInputHandler();
			if (input != null) {
				handleInput(input, message, fields);
			}
		}
	}

	/**
	 * A keyboard or mouse message of a running remote desktop (see the class comment); x, y are
	 * desktop pixels, buttons 1 left, 2 middle, 3 right. Malformed messages are dropped.
	 */
	static void handleInput(Listener input, String message, String[] fields) {
		String command = fields[0];
		try {
			if (message.startsWith("!.!")) {
				input.keyDown(message);
			} else if (message.startsWith(":.:")) {
				input.keyUp(message);
			} else if (command.equals("ch") && fields.length > 1) {
				input.typeCharacter("ch " + fields[1]);
			} else if (command.equals("kp") && fields.length > 1) {
				input.pressKey("kp " + fields[1]);
			} else if (command.equals("mm") && fields.length > 2) {
				input.moveMouse(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
			} else if ((command.equals("md") || command.equals("mu")) && fields.length > 3) {
				input.moveMouse(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
				if (command.equals("md")) {
					input.setButtonState(Integer.parseInt(fields[3]));
				} else {
					input.releaseButton(Integer.parseInt(fields[3]));
				}
			} else if (command.equals("mr")) {
				input.releaseButtons();
			} else if (command.equals("scroll:") && fields.length > 1) {
				input.scrollWheel("scroll: " + fields[1]);
			} else if (command.equals("locks") && fields.length > 1) {
				input.syncLockState(Integer.parseInt(fields[1]));
			} else if ((command.equals("sd") || command.equals("su")) && fields.length > 1) {
				boolean extended = fields.length > 2 && fields[2].equals("1");
				if (command.equals("sd")) {
					input.keyDownScanCode(Integer.parseInt(fields[1]), extended);
				} else {
					input.keyUpScanCode(Integer.parseInt(fields[1]), extended);
				}
			} else if (command.equals("af") && fields.length > 1) {
				String[] tokens = new String[fields.length - 1];
				System.arraycopy(fields, 1, tokens, 0, tokens.length);
				input.autoFill(tokens);
			}
		} catch (NumberFormatException e) {
		}
	}

	/** One post of a JW polling relay: Base64 data for the target. */
	public static void handlePollingMessage(ClientConnection connection, String message) {
		byte[] data = decode(message);
		if (data == null) {
			return;
		}
		ChannelBuffer buf = ChannelBuffers.wrappedBuffer(data);
		synchronized (connection.lock) {
			if (connection.channelEnabled && connection.outboundChannel != null) {
				connection.outboundChannel.write(buf);
				return;
			}
			if (connection.pendingBuffers == null) {
				connection.pendingBuffers = new LinkedList();
			}
			connection.pendingBuffers.add(buf);
			if (connection.sendHandler != null) {
				return;
			}
			ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getChannelFactory(localPort(connection.channel) + NSIOServer.rdpHost + ":" + NSIOServer.rdpPort));
			bootstrap.getPipeline().addLast("handler", new PolicySendHandler(connection.channel, connection));
			ChannelFuture f = bootstrap.connect(new InetSocketAddress(NSIOServer.rdpHost, NSIOServer.rdpPort));
			connection.outboundChannel = f.getChannel();
			f.addListener(new PolicyConnectListener(connection));
		}
	}

	/** Bytes of the JW WebSocket relay to its target, connected on the first message. */
	private static void relay(ClientSession2 session, String message) {
		byte[] data = decode(message);
		if (data == null) {
			return;
		}
		ChannelBuffer buf = ChannelBuffers.wrappedBuffer(data);
		synchronized (session.lock) {
			if (session.outboundConnected && session.outboundChannel != null) {
				session.outboundChannel.write(buf);
				return;
			}
			if (session.pendingMessages == null) {
				session.pendingMessages = new LinkedList();
			}
			session.pendingMessages.add(buf);
			if (session.outboundHandler != null) {
				return;
			}
			// Browser reads pause until the target is connected (ConnectCompleteListener resumes them).
			ChannelUtil.setReadable(session.channel, false);
			ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getChannelFactory(localPort(session.channel) + NSIOServer.rdpHost + ":" + NSIOServer.rdpPort));
			bootstrap.getPipeline().addLast("handler", new SendHandler(session.channel, session));
			ChannelFuture f = bootstrap.connect(new InetSocketAddress(NSIOServer.rdpHost, NSIOServer.rdpPort));
			session.outboundChannel = f.getChannel();
			f.addListener(new ConnectCompleteListener(session));
		}
	}

	private static String localPort(org.jboss.netty.channel.Channel channel) {
		try {
			return ((InetSocketAddress) channel.getLocalAddress()).getPort() + ":";
		} catch (Exception e) {
			return "0:";
		}
	}

	private static byte[] decode(String message) {
		String text = message == null ? "" : message.trim();
		if (text.length() == 0) {
			return null;
		}
		try {
			byte[] data = Base64Codec.decode(text);
			return data != null && data.length > 0 ? data : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String body(HttpRequest request) {
		try {
			return request.getContent().toString(CharsetUtil.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** Writes a text answer; it closes the connection unless the request keeps it alive and it is OK. */
	static void respond(ChannelHandlerContext ctx, HttpRequest request, HttpResponseStatus status, String text) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		response.headers().add("Content-Type", "text/plain; charset=UTF-8");
		response.headers().add("Access-Control-Allow-Origin", "*");
		response.setContent(ChannelBuffers.copiedBuffer(text, CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		boolean keepAlive = request != null && HttpHeaders.isKeepAlive(request) && status.getCode() == 200;
		HttpHeaders.setKeepAlive(response, keepAlive);
		if (!ctx.getChannel().isOpen()) {
			return;
		}
		ChannelFuture f = ctx.getChannel().write(response);
		if (!keepAlive) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}
}
