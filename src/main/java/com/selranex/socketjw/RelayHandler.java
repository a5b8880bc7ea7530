/*
 * Relays client bytes from the local channel to a remote host and port. Until the remote connect
 * finishes, messages are appended to pendingBytes under lock, and the first one queues a
 * ConnectTask. ConnectListener later writes the accumulated bytes and sets finished, after which
 * messages go straight to remoteChannel. Writes are counted in each pipeline's pending-byte total,
 * and reads on the sending side are paused or resumed as in BackendHandler. Over an SSL session
 * whose protocol name does not start with tlsv1. and whose suite ends in _cbc_sha, messages under
 * two bytes are held and merged with the next one, with an IdleMonitor sending them after a quiet
 * period.
 */
package com.selranex.socketjw;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;

public final class RelayHandler  extends SimpleChannelUpstreamHandler {

	/**
	 * The protocol test is on the lowercased name, so SSLv3 and TLSv1 enable the hold-and-merge
	 * path while TLSv1.1 and TLSv1.2 do not.
	 */
	private boolean useCbcWorkaround = false;
	/**
	 * closeRequested is set by BackendHandler or ConnectListener when they close the local side,
	 * telling channelClosed to leave the remote channel alone.
	 */
	volatile boolean closed = false,closeRequested=false;
	private volatile boolean exceptionSeen=false;
	/**
	 * True once bytes have been written to the remote channel; channelClosed then uses
	 * closeChannel so those bytes flush first.
	 */
	volatile boolean drained=false;
	
	private volatile int flushState = 0;//0=clear,1=pending
	private ChannelBuffer pendingBuffer = null;
	
	
	/**
	 * Called from IdleMonitor after the quiet period and from channelClosed. Clears the held
	 * buffer before anything else, writes it only if the remote channel is open, and pauses local
	 * reads when the remote backlog reaches socketBufferSize.
	 */
	public static final void drainPending(RelayHandler me){
		ChannelBuffer buf = me.pendingBuffer;
		me.pendingBuffer = null;
		me.flushState = 0;
		if(buf != null && me.remoteChannel != null && me.remoteChannel.isOpen()){
			FlowControlPipeline pipeline= (FlowControlPipeline) me.remoteChannel.getPipeline();
			pipeline.addPendingBytes(buf.readableBytes());
			me.remoteChannel.write(buf);
			
			if(pipeline.pendingBytes() >= NSIOServer.socketBufferSize){
				ClientPipeline cp =(ClientPipeline)me.localChannel.getPipeline();
				synchronized(cp){
					if(cp.isReadEnabled()&& pipeline.pendingBytes() >= NSIOServer.socketBufferSize){
						cp.setReadEnabled(false);
						me.localChannel.setReadable(false);
					}
				}
			}
			me.drained=true;
		}
	}
	private boolean ssl = false;
	private String host=null;
	private int port;
	Object lock = new Object();
	
	private String address="";
	private String localPort="";
	Channel remoteChannel = null,localChannel=null;
	private volatile boolean started = false;
	volatile boolean finished=false,connectFailed=false;
	private volatile byte[] pendingBytes = null;
	
	IdleMonitor flusher = null;
	public RelayHandler(Channel local,String host,int port){
		
		this.localChannel = local;		
		this.host = host;
		this.port = port;

		SslHandler ssl;
		
		if((ssl= local.getPipeline().get(SslHandler.class)) != null){
			this.ssl = true;
			this.useCbcWorkaround = !ssl.getEngine().getSession().getProtocol().toLowerCase().startsWith("tlsv1.") && ssl.getEngine().getSession().getCipherSuite().toLowerCase().endsWith("_cbc_sha");
		}
		if(localChannel.isOpen()){
			try {
			// address becomes the local port plus a colon, prefixed with SSL: for SSL sessions;
			// connect appends host and port to pick a channel factory, giving for example
			// SSL:8443:h:80.
			localPort=(((InetSocketAddress)localChannel.getLocalAddress()).getPort())+"";
			address = localPort+":";
			if(this.ssl){				
				address = "SSL:"+address;
			}
			
			} catch (Exception e) {}
		}
	}
	
	/**
	 * With null, returns a copy of every accumulated byte, clears the store and sets finished.
	 * With a buffer, appends readableBytes bytes from the start of its backing array and returns
	 * null. Synchronized on this handler, separately from lock.
	 */
	public final synchronized byte[] accumulate(ChannelBuffer buf){
		if(buf ==null){
			byte[] by = new byte[pendingBytes.length];
			System.arraycopy(pendingBytes, 0, by, 0, pendingBytes.length);
			pendingBytes =null;
			finished=true;
			return by;
		}
		byte[] cur = buf.array();
		int len = buf.readableBytes();
		if(pendingBytes !=null){
			byte[] by = new byte[len+pendingBytes.length];
			System.arraycopy(pendingBytes, 0, by, 0, pendingBytes.length);
			System.arraycopy(cur, 0, by, pendingBytes.length, len);
			pendingBytes = by;
		}else{
			byte[] by = new byte[len];
			System.arraycopy(cur, 0, by, 0, len);
			pendingBytes = by;
		}
		return null;
	}
	
	/**
	 * -100 is a read request that returns the current state unchanged; any other value is stored
	 * and returned.
	 */
	private synchronized int setFlushState(int state){
		
		if(state ==-100){
			return flushState;
		}
		flushState =state;
		return state;
		
	}
	
	//proxy message received from local and send to remote
	@Override
	public final void messageReceived(ChannelHandlerContext ctx,
			MessageEvent e) {
		
		
		ChannelBuffer original = (ChannelBuffer) e.getMessage();
		
		// Double-checked under lock, so a message racing ConnectListener either lands in
		// pendingBytes before they are taken or is forwarded afterwards.
		if(!finished){
			synchronized (lock) {
				if(finished){
					//finished in the meantime, fall through to forward
				}else{
					
					// Only the first message starts the connect. It is stored before the connect
					// task is queued, so accumulate(null) later has bytes to return.
					if(!started){
						
						started=true;
						
						FlowControlPipeline fcp= (FlowControlPipeline) ctx.getChannel().getPipeline();
						synchronized (fcp) {
							if(!fcp.isReadEnabled())
								fcp.setReadEnabled(true);
						}
						accumulate(original);
						e.getChannel().getPipeline().execute(new ConnectTask(this, e));
					}else{
						accumulate(original);
					}
					return;			
				}
			}
		}
		
		int len = original.readableBytes();
		if(useCbcWorkaround){
			// Example: a 1-byte message is held and the flusher woken. If another 1-byte message
			// follows, both go out as one 2-byte buffer. If a 300-byte message follows instead,
			// the else branch sees state 1 and sends 301 bytes, and reset stops the pending flush.
			if(len < 2){//try to fix SSL problem
				if(pendingBuffer == null){
					// Created lazily and not once channelClosed has set closed under the same
					// monitor.
					if(flusher ==null){
						synchronized (this) {
							if (flusher ==null&& (!closed)) {
								flusher = new IdleMonitor(this);
							}
						}
					}
					synchronized (flusher) {
						pendingBuffer = original;
						setFlushState(1);
						flusher.wakeUp();
					}
					return;
				}
				synchronized (flusher) {
					flusher.reset();
					original = ChannelBuffers.copiedBuffer(pendingBuffer,original);
					setFlushState(0);
					pendingBuffer = null;
				}
				len = original.readableBytes();
			}else{
				int cont = setFlushState(-100);
				if(cont==1){
					synchronized (flusher) {
						flusher.reset();
						setFlushState(0);
						if(pendingBuffer !=null){
							original = ChannelBuffers.copiedBuffer(pendingBuffer,original);
						}
						pendingBuffer=null;
					}
				}
				len = original.readableBytes();
			}
		}
		
		//else drain asap.....
		
		FlowControlPipeline pipeline = (FlowControlPipeline) remoteChannel.getPipeline();
		pipeline.addPendingBytes(original.readableBytes());
		remoteChannel.write(original);
		//if local is overloaded
		if(pipeline.pendingBytes() >= NSIOServer.socketBufferSize){
			FlowControlPipeline fcp= (FlowControlPipeline) ctx.getChannel().getPipeline();
			synchronized (fcp) {
				if(fcp.isReadEnabled() && pipeline.pendingBytes() >= NSIOServer.socketBufferSize){
					fcp.setReadEnabled(false);
					ctx.getChannel().setReadable(false);
				}
			}
		}
	}
	
	public final void connect(MessageEvent e){

		ClientSocketChannelFactory cf = NSIOServer.getChannelFactory(address+host+":"+port);
		ClientBootstrap clientBootstrap = new ClientBootstrap(cf);
		ProxyPipelineFactory pf = new ProxyPipelineFactory();
		final ChannelPipeline pipeline = pf.getPipeline();
		clientBootstrap.setPipelineFactory(pf);
		clientBootstrap.setOption("tcpNoDelay", true);
		boolean enabledClientUnwrap = UnificationHandler.enableClientSslAlt(pipeline, host, port);		
		pipeline.addLast("handler",new BackendHandler(localChannel,this,enabledClientUnwrap));
		
		try{
			// remoteChannel is taken from the future before the connect completes, so it is set
			// while ConnectListener is still pending; any throw while starting the connect closes
			// the local channel.
			ChannelFuture futureConnect = clientBootstrap.connect(new InetSocketAddress(host, port));
			remoteChannel= futureConnect.getChannel();
			futureConnect.addListener(new ConnectListener(this,e));
		}catch(Throwable t){
			if(localChannel.isConnected()){
				localChannel.close();
			}
		}
		
	}

	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx,
			ChannelStateEvent e) {}
	
	@Override
	public final void channelUnbound(ChannelHandlerContext ctx,
			ChannelStateEvent e) {}
	
	@Override
	public final void channelDisconnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) {}
	
	@Override
	public final void channelClosed(ChannelHandlerContext ctx,
			ChannelStateEvent e) {
		// Once-only through closed, as in BackendHandler. Any running flusher is stopped and its
		// held buffer sent before the remote side is closed.
		boolean cl = closed;
		boolean fi  = flusher != null;
		boolean close = closeRequested;
		
		if(!cl){
			synchronized (this) {
				cl = closed;
				closed = true;	
				fi  = flusher != null;
				close = closeRequested;
			}
		}
		if(!cl){
			ctx.getChannel().setAttachment(null);
			if( fi ){//must be enabled
				flusher.stop();
				if(pendingBuffer !=null){
					drainPending(this);
				}
				flusher = null;
			}

			// Skipped when closeRequested shows the other side is already closing; drained is
			// reread under lock because ConnectListener sets it there.
			if(remoteChannel !=null && (!close)){
				boolean drained = this.drained;
				if(!drained){
					synchronized (lock) {
						drained = this.drained;
					}
				}
				if(drained){
					closeChannel(remoteChannel);
				}else{				
					if(remoteChannel.isConnected()){
						remoteChannel.close();
					}
				}
			}
		}

	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx,
			ExceptionEvent e) {
		boolean ex=exceptionSeen,cl=closed;
		if(!ex){
			synchronized (this) {
				ex=exceptionSeen;
				exceptionSeen = true;
				cl=closed;
			}
		}
		if(!(ex || cl)){
			if(e.getChannel().isConnected())
				e.getChannel().close();
		}
	}
	
    @Override
    public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
        Channel ch = remoteChannel;
        
        // Mirrors BackendHandler.writeComplete for writes to the local channel: the local backlog
        // drives reads on the remote channel.
        FlowControlPipeline fcp= (FlowControlPipeline) ctx.getChannel().getPipeline();
        int amount = (int) e.getWrittenAmount();
        fcp.removePendingBytes(amount);

        if(ch !=null){
        	FlowControlPipeline fcp2= (FlowControlPipeline) ch.getPipeline();
	        
	        if(fcp.pendingBytes()<= NSIOServer.readBufferSize){
	        	   synchronized (fcp2) {
						if (!fcp2.isReadEnabled()) {
							if(fcp.pendingBytes()<= NSIOServer.readBufferSize){
								fcp2.setReadEnabled(true);
								ch.setReadable(true);
							}
						}
					}
	        	
			}else if(fcp.pendingBytes()>= NSIOServer.socketBufferSize ){
	        	synchronized (fcp2) {
						if (fcp.pendingBytes()>= NSIOServer.socketBufferSize && fcp2.isReadEnabled()) {
							fcp2.setReadEnabled(false);
							ch.setReadable(false);
						}
				}
			}
		}
    }
	
    //clean shutdown: flush pending writes, then close
	public final static void closeChannel(Channel channel){
		if(channel.isOpen()){
			
			try {
				// An empty write with a CLOSE listener closes the channel only after the writes
				// queued ahead of it complete; if the write throws, the channel is disconnected
				// instead.
				channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
			} catch (Exception e) {
				try {
					if(channel.isConnected()){
						channel.disconnect();
					}
				} catch (Exception e2) {}
			}
		}else if(channel.isConnected()){
			try {
				channel.disconnect();
			} catch (Exception e) {}
		}
	}
	
	
}
