package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * One browser session, whatever carries it: a WebSocket (WebSocketConnection, ClientSession2) or
 * XHR polling (SocketSession2, ClientConnection). The remote desktop code talks to the browser
 * through this type only.
 *
 * The id is the session's key in the session maps (the uid the browser got); the hash is its key
 * in WebSocketServerHandler.sessionsById, set once a remote session was started for it.
 */
public abstract class ClientSession {
	protected ChannelHandlerContext context = null;
	protected String id = "";
	protected String hash = "";
	protected volatile long lastActivity = System.currentTimeMillis();
	protected volatile boolean connected = true;
	protected volatile boolean running = false;
	protected volatile boolean suspended = false;
	protected volatile boolean restartRequested = true;
	protected RemoteSession remoteSession = null;
	protected SessionHandler sessionHandler = null;
	protected int maxResponseSize = 0;
	protected String printPath = "";
	private final Object aliveLock = new Object();
	private volatile boolean awaitingAlive = false;
	/** The keyboard and mouse of the remote session; the browser's input messages go to it (ErrorPages). */
	private volatile Listener inputHandler = null;

	/** Text the browser sent: it is handled as the browser's messages. */
	public abstract void send(String text);

	/** Sends text (a script) to the browser. */
	public abstract void send(String text, boolean fromQueue);

	public abstract void close();

	/** Whether the session can carry output now. */
	public abstract boolean isActive();

	/** Whether more output may be written now without piling up. */
	public abstract boolean canWrite();

	public abstract ChannelBuffer wrapBytes(byte[] bytes, String label);

	public abstract ChannelBuffer wrapChunks(byte[][] bytes, String label);

	public abstract void enqueueArrays(Object[] bins, int[] indices, String[] labels, int count, String firstText, boolean fromQueue);

	public abstract ChannelFuture write(ChannelBuffer buffer);

	public abstract ChannelHandlerContext getWriteContext();

	public void sendScript(String script, boolean fromQueue) {
		send(script, fromQueue);
	}

	public ChannelHandlerContext getContext() {
		return context;
	}

	public void setContext(ChannelHandlerContext ctx) {
		this.context = ctx;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	protected void touch() {
		lastActivity = System.currentTimeMillis();
	}

	public Object getAliveLock() {
		return aliveLock;
	}

	public boolean isAwaitingAlive() {
		return awaitingAlive;
	}

	public void setAwaitingAlive(boolean awaiting) {
		awaitingAlive = awaiting;
	}

	public RemoteSession getRemoteSession() {
		return remoteSession;
	}

	public void setRemoteSession(RemoteSession rs) {
		remoteSession = rs;
	}

	/** True until the remote session was (re)started; RequestHandler connects while it is set. */
	public boolean isRestartRequested() {
		return restartRequested;
	}

	public void setRestartRequested(boolean requested) {
		restartRequested = requested;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/** Pushes out output that waits for the browser. */
	public void flush() {
	}

	public void cancelTimers() {
	}

	/** A session may leave the session manager once no remote session runs for it. */
	public boolean isRemovable() {
		return !running;
	}

	public boolean isPolling() {
		return false;
	}

	public String getDescription() {
		String addr = "";
		try {
			addr = " " + context.getChannel().getRemoteAddress();
		} catch (Exception e) {
		}
		return getClass().getSimpleName() + " " + id + addr;
	}

	public void setMaxResponseSize(int size) {
		maxResponseSize = size;
	}

	public void setPrintPath(String path) {
		printPath = path;
	}

	/** The session's print5 folder, where printed documents are put for the browser. */
	public String getPrintPath() {
		return printPath;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public SessionHandler getHandler() {
		return sessionHandler;
	}

	public void setSessionHandler(SessionHandler handler) {
		sessionHandler = handler;
	}

	/** The RDP client's input (MouseInput) registers itself when its connection starts. */
	public void registerInputHandler(Listener handler) {
		inputHandler = handler;
	}

	public Listener getInputHandler() {
		return inputHandler;
	}

	/** Drops browser messages that were not handled yet. */
	public void clearInput() {
	}

	/** Drops output that was not sent yet. */
	public void clearOutput() {
	}
}
