/*
 * Relays bytes from a client connection to an upstream server, or hands the connection to another
 * handler chain, depending on the first request line it sees. `messageReceived` checks that the
 * first bytes form an HTTP request line and may strip a host segment from the path. It then routes
 * the request one of three ways: it forwards it upstream, re-targets it to a static route, or
 * swaps this handler for a local HTTP stack or a `ProxyConnectHandler`. Until the upstream
 * connection is ready, bytes pile up in `accumulated` through `bufferBytes`; after `drained` is
 * set, they are written straight to `remoteChannel`. Both directions use pending-byte counts on
 * `FlowControlPipeline` to pause reading on one side when the other side's write queue passes
 * `NSIOServer.socketBufferSize`.
 */
package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

import org.jboss.netty.example.http.fileserver.MessageAggregator;
import org.jboss.netty.example.http.fileserver.StaticFileHandler;

import com.selranex.socketjw.codec.Base64Codec;

public final class ProxyFrontendHandler extends SimpleChannelUpstreamHandler {
	/**
	 * Set in the constructor only for SSL sessions whose protocol does not start with "tlsv1." (so
	 * "TLSv1" itself qualifies) and whose cipher suite ends in "_cbc_sha"; when true, very short
	 * first fragments are held back and merged with the next one.
	 */
	private boolean cbcSafe=false;
	/**
	 * 0 until a request line has been recognised, then 1; guarded by phaseLock because messages
	 * and other threads read it.
	 */
	volatile int phase=0;
	/**
	 * Refreshed on each message and on session register/unregister; checkHeaderTimeout compares it
	 * against a 120000 ms limit.
	 */
	protected volatile long lastActivity=0l;
	
	Object phaseLock=new Object();
	/**
	 * Relay handler for the upstream connection, created in connectUpstream; its readable flag
	 * decides whether flushed fragments throttle the client.
	 */
	ServerRelayHandler backend=null;
	/**
	 * True when the request should go through the per-request classification in messageReceived;
	 * cleared when a static balanced route takes over.
	 */
	private volatile boolean routing=true;
	/**
	 * The pathHost currently used as a static route target; an empty value means host and port
	 * hold the values given to the constructor.
	 */
	private String routeKey="";
	
	public String pathHost="";
	public int requestKind=0;
	public int storedKind=0;
	
	/**
	 * 1 while pendingBuffer holds a held-back short fragment, 0 otherwise; read and written
	 * through exchangePendingState.
	 */
	private volatile int pendingState=0;
	private ChannelBuffer pendingBuffer=null;
	private boolean ssl=false;
	private volatile boolean exceptionHandled=false;
	volatile boolean forwarded=false;
	
	String host=null;
	int port=0;
	private String originalHost=null;
	private int originalPort=0;
	/**
	 * Guards the switch of host, port and remoteChannel during re-routing, and the started/drained
	 * handshake for buffered bytes.
	 */
	Object routeLock=new Object();;
	private String logPrefix="";
	private String portText="";
	
	Channel remoteChannel=null;
	Channel clientChannel=null;
	/**
	 * Offset of the '/' that ends the host segment in the request line; a negative value -v marks
	 * a space found at offset v instead.
	 */
	int pathIndex=0;
	
	/**
	 * Set once the first message has been buffered and a DeferredMessageTask scheduled to send it
	 * on.
	 */
	private volatile boolean started=false;
	/**
	 * Set by bufferBytes(null) once the accumulated bytes are handed over; after that, messages
	 * are written straight to remoteChannel.
	 */
	volatile boolean drained=false;
	volatile boolean finished=false;
	
	/**
	 * Bytes received before the upstream connection is ready, grown by copying on each call to
	 * bufferBytes.
	 */
	private volatile byte[] accumulated=null; 
	private volatile byte[] spareBytes=null; 
	public volatile boolean closed=false;
	public volatile boolean skipRemoteClose=false;
	/**
	 * Created lazily on the first held-back fragment; synchronising on it keeps pendingBuffer and
	 * pendingState consistent with the monitor's restart and reset.
	 */
	IdleTimeoutMonitor headerWaiter=null;
	
	/**
	 * Takes the held-back fragment and clears it before the checks, so it is dropped if the
	 * channel or backend is gone. When the backend is readable, the client channel is paused if
	 * the remote write queue reaches socketBufferSize, and forwarded is set so closing later
	 * flushes the remote channel instead of aborting it.
	 */
	private static void flushPendingTo(ProxyFrontendHandler self,ServerRelayHandler backend,Channel channel){
		ChannelBuffer buffer=self.pendingBuffer;
		self.pendingBuffer=null;
		self.pendingState=0;
		if(buffer!=null&&channel!=null&&backend!=null&&channel.isOpen()){
			boolean clientReadable;
			synchronized(backend){
				clientReadable=backend.readable;
			}
			FlowControlPipeline localPending=(FlowControlPipeline)channel.getPipeline();
			localPending.addPendingBytes(buffer.readableBytes());
			channel.write(buffer);
			if(clientReadable){
				if(localPending.pendingBytes()>=NSIOServer.socketBufferSize){
					FlowControlPipeline localPipeline=(FlowControlPipeline)self.clientChannel.getPipeline();
					synchronized(localPipeline){
						if(localPipeline.isReadEnabled()&&localPending.pendingBytes()>=NSIOServer.socketBufferSize){
							localPipeline.setReadEnabled(false);
							self.clientChannel.setReadable(false);
						}
					}
				}
				self.forwarded=true;
			}
		}
	}
	public static void flushPending(ProxyFrontendHandler self,IdleTimeoutMonitor waiter,ServerRelayHandler backend){
		Channel remoteChannel=self.remoteChannel;flushPendingTo(self,backend,remoteChannel);
	}
	/**
	 * Records the original host and port so a static re-route can later be undone, and builds the
	 * log prefix from the local port, with "SSL:" in front when the client pipeline has an
	 * SslHandler.
	 */
	public ProxyFrontendHandler(Channel channel, String host, int port,int pathIndex){
		this.clientChannel=channel;
		this.host=host;
		this.port=port;
		this.originalHost=host;
		this.originalPort=port;
		this.pathIndex=pathIndex;
		SslHandler ssl;
		if((ssl=channel.getPipeline().get(SslHandler.class))!=null){
			this.ssl=true;
			cbcSafe=(!ssl.getEngine().getSession().getProtocol().toLowerCase().startsWith("tlsv1.")&&ssl.getEngine().getSession().getCipherSuite().toLowerCase().endsWith("_cbc_sha"));
		}
		if(!this.clientChannel.isOpen()){
			return;
		}
		try{
			portText=((InetSocketAddress)this.clientChannel.getLocalAddress()).getPort()+"";
			logPrefix=portText+":";
			if(this.ssl)logPrefix="SSL:"+logPrefix;
		}catch(Exception e){
			return;
		}
	}
	/**
	 * With reset it rewrites the path in accumulated, like messageReceived does, removing the
	 * segment from two bytes after the first space through pathIndex. With a null message it
	 * returns a copy of everything gathered, clears the buffer and marks the stream drained.
	 * Otherwise it appends the message's readable bytes, taken from the start of its backing
	 * array.
	 */
	public final synchronized byte[] bufferBytes(ChannelBuffer message,boolean reset){
		if(reset){
			// The rewrite only applies when the local web server is enabled; otherwise the
			// buffered bytes stay as received.
			if(!NSIOServer.localWebserverFlag)return null;
			// A negative pathIndex -v points at a space, so it becomes v-1, the last byte of the
			// host segment.
			if(pathIndex<0)pathIndex=-pathIndex-1;
			int i2=pathIndex;	
			// rewrite uri
			while(true){
				// Walks back from pathIndex to the first space; i2 then lands two bytes past it,
				// just after the leading '/'. If no space is found, i2 stays 0.
				if(i2==0)break;
				if((char)accumulated[i2]==' '){
					i2+=2;
					break;
				}
				i2--;
			}
			// New length drops the bytes from i2 through pathIndex inclusive, that is
			// pathIndex-i2+1 bytes.
			byte[] newResponse=new byte[accumulated.length-(pathIndex-i2)-1];
			int i=0;
			while(true){
				if(i==i2)break;
				newResponse[i]=accumulated[i];
				i++;
			}
			int start=pathIndex+1;
			while (start<accumulated.length){
				newResponse[i2]=accumulated[start];
				i2++;
				start++;
			}
			accumulated=newResponse;	
			return null;
		}
		
		// A null message is the signal to hand over the buffer; this assumes at least one message
		// was buffered before.
		if(message==null){
			drained=true;
			byte[] tmp=new byte[accumulated.length];
			System.arraycopy(accumulated,0,tmp,0,accumulated.length);
			accumulated=null;
			return tmp;
		}
		byte[] messageBytes=message.array();
		int length=message.readableBytes();
		byte[] tmp;
		if(accumulated!=null){
			tmp=new byte[accumulated.length+length];
			System.arraycopy(accumulated,0,tmp,0,accumulated.length);
			System.arraycopy(messageBytes,0,tmp,accumulated.length,length);
			accumulated=tmp;
		}else{
			tmp=new byte[length];
			System.arraycopy(messageBytes,0,tmp,0,length);
			accumulated=tmp;
		}
		return null;
	}
	/**
	 * -100 is a read-only sentinel that returns the current state without changing it; any other
	 * value is stored and echoed back.
	 */
	private synchronized int exchangePendingState(int nextState){
		if(nextState==-100)return pendingState;
		pendingState=nextState;
		return nextState;
	}
	/**
	 * Handles each chunk from the client. Short first fragments may be held back, and the first
	 * request line is validated and possibly rewritten and re-routed. Bytes are then buffered
	 * until the upstream is ready, and afterwards written to remoteChannel with backpressure on
	 * the client.
	 */
	@Override public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e){
		lastActivity=System.currentTimeMillis();
		ChannelBuffer message=(ChannelBuffer) e.getMessage();
		int length=message.readableBytes();
		// Local copy of the phase; the routing branches below set it to -10 so that the session is
		// registered after the write at the end.
		int phase=0;
		synchronized(phaseLock){
			phase=this.phase;
		}
		// a fragment shorter than two bytes is held back and joined with the next message
		if(cbcSafe){
			// First fragment shorter than two bytes: the first one is stored and the header waiter
			// restarted; a second short one is merged with it straight away.
			if(length<2&&phase==0){
				if(pendingBuffer==null){
					if(headerWaiter==null){
						synchronized(this){
							if(headerWaiter==null&&!closed){
								headerWaiter=new IdleTimeoutMonitor(this);
							}
						}
					}
					synchronized(headerWaiter){
						pendingBuffer=message;
						exchangePendingState(1);
						headerWaiter.restart();
					}
					return;
				}
				synchronized(headerWaiter){
					headerWaiter.reset();
					message=ChannelBuffers.copiedBuffer(pendingBuffer,message);
					exchangePendingState(0);
					pendingBuffer=null;
				}
				length=message.readableBytes();			
			}else{
				// A held-back fragment is waiting, so it is put in front of this message before
				// the request line is inspected.
				if(exchangePendingState(-100)==1){
					synchronized(headerWaiter){
						headerWaiter.reset();
						exchangePendingState(0);
						if(pendingBuffer!=null){
							message=ChannelBuffers.copiedBuffer(pendingBuffer,message);
						}
						pendingBuffer=null;
					}
					length=message.readableBytes();
				}
			}
		}
		// Missing bytes stay -1 so the request line checks can tell short messages apart.
		short c0=message.getUnsignedByte(message.readerIndex());
		short c1=-1;if(length>1)c1=message.getUnsignedByte(message.readerIndex()+1);
		short c2=-1;if(length>2)c2=message.getUnsignedByte(message.readerIndex()+2);
		short c3=-1;if(length>3)c3=message.getUnsignedByte(message.readerIndex()+3);
		boolean webKnown=false;
		boolean knownByHstsOrMail=false;
		// Only the first message (phase 0) is checked; it must be a plain request line or an
		// extended method, or the connection is closed.
		if(phase==0&&!(webKnown=UnificationHandler.isHttpRequestLine(c0, c1, message))){
			if(!(webKnown=knownByHstsOrMail=UnificationHandler.isExtendedHttpMethod(c0,c1,c2,c3,message,length))){
				// unrecognised request line
				try{
					if(clientChannel!=null&&clientChannel.isOpen()){
						clientChannel.close();
					}else if(remoteChannel!=null&&remoteChannel.isOpen()){
						remoteChannel.close();
					}
				}catch(Exception e2){
					// Cannot close something already closed
				}
				System.out.println("Unknown method, malformed header: "+new String(message.array()));
				return;
			}
		}
		if(webKnown){
			synchronized(phaseLock){
				this.phase=1;
			}
			this.routing=true;
			ChannelBuffer original=message;
			// The same variables now hold bytes 5 to 7, which detectAuthMarker inspects.
			c0=(length>5)?message.getUnsignedByte(message.readerIndex()+5):-1;
			c1=(length>6)?message.getUnsignedByte(message.readerIndex()+6):-1;
			c2=(length>7)?message.getUnsignedByte(message.readerIndex()+7):-1;
			requestKind=UnificationHandler.detectAuthMarker(c0,c1,c2);
			// With a marker, the host segment of the path is read; extended-method requests skip
			// this step.
			if(requestKind>0&&!knownByHstsOrMail){
				storedKind=requestKind;
				int v=8;
				// The scan starts one byte earlier when the method starts with 'G' (71), matching
				// the shorter "GET".
				if(message.getUnsignedByte(message.readerIndex())==71){
					// GET /
					v=7;
				}
				
				pathHost="";
				// Collects bytes into pathHost until a '/' (47), which sets pathIndex, or a space
				// (32), which records -v.
				while(true){
					if(v>=length){
						break;
					}
					short b=message.getUnsignedByte(message.readerIndex()+v);
					if(b==47){
						pathIndex=v;
						break;
					}
					if(b!=32){
						pathHost+=(char)b;
						v++;
					}else{
						this.pathIndex=-v;
						// When slash replies are not disabled, a path with no '/' after the host
						// gets an immediate reply, built from the three bytes before pathHost,
						// then pathHost and a trailing '/'.
						if(!NSIOServer.subserverSlashDisabled){
							String token=(char)message.getUnsignedByte(message.readerIndex()+v-pathHost.length()-3)+""+
							(char)message.getUnsignedByte(message.readerIndex()+v-pathHost.length()-2)+""+
							(char)message.getUnsignedByte(message.readerIndex()+v-pathHost.length()-1)+pathHost+"/";
							UnificationHandler.sendHttpResponse(ctx, token,"HDPIH_HTTP");
							return;
						}
						break;
					}
				}
				// Example: "GET /xyhost/p HTTP/1.1" gives pathHost "host" and pathIndex 11; the
				// walk back stops at the space at 3, so i2 is 5 and the result is "GET /p
				// HTTP/1.1". For "GET /xyhost HTTP/1.1", -11 becomes 10 and the result is "GET /
				// HTTP/1.1".
				if(pathIndex<0)pathIndex=-pathIndex-1;
				byte[] originalBytes=null;
				// Copies the readable length from the start of the backing array when the array is
				// larger.
				if((originalBytes=original.array()).length!=original.readableBytes()){
					byte[] tmpBytes=new byte[original.readableBytes()];
					System.arraycopy(originalBytes,0,tmpBytes,0,tmpBytes.length);
					originalBytes=tmpBytes;
				}
				
				int i2=this.pathIndex;	
				// rewrite uri
				while(true){
					if(i2==0)break;
					if((char)originalBytes[i2]==' '){
						i2+=2;
						break;
					}
					i2--;
				}
				byte[] newBytes=new byte[originalBytes.length-(this.pathIndex-i2)-1];
				int i=0;
				while(true){
					if(i==i2)break;
					newBytes[i]=originalBytes[i];
					i++;
				}
				int start=this.pathIndex+1;
				while (start<originalBytes.length){
					newBytes[i2]=originalBytes[start];
					i2++;
					start++;
				}
				message=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,newBytes);
				length=message.readableBytes();
				// Classification bytes are read again from the rewritten line, because the removed
				// segment shifted them.
				c0=(length>5)?message.getUnsignedByte(message.readerIndex()+5):-1;
				c1=(length>6)?message.getUnsignedByte(message.readerIndex()+6):-1;
				c2=(length>7)?message.getUnsignedByte(message.readerIndex()+7):-1;
				this.pathIndex=0;
				
				// A balanced direct request is looked up under "localhost/~~" plus pathHost; if a
				// target exists, the request bypasses the normal routing below.
				if(NSIOServer.balancedDirect&&requestKind==2&&!knownByHstsOrMail){
					this.requestKind=0;
					original=message;
					Object[] staticRoute=null;
					if((staticRoute=NSIOServer.balancedTargets.get("localhost/~~"+pathHost))!=null){
						Channel rc=null;
						boolean reconnect=false;
						this.routing=false;
						// Category 3 hands the whole connection to a ProxyConnectHandler for the
						// static target, after this handler is shut down and the HTTP and
						// websocket handlers are removed.
						if(classifyRequest(c0,c1,c2,length,message)==3){
							if(backend!=null){
								synchronized(backend){
									backend.readable=false;
								}
							}
							synchronized(this){
								closed=true;
							}
							if(headerWaiter!=null){
								headerWaiter.cancel();
								if(pendingBuffer!=null){
									synchronized(headerWaiter){
										flushPending(this,headerWaiter,backend);
									}
								}
								headerWaiter=null;
							}
							if(remoteChannel!=null){
								closeChannel(remoteChannel);
							}
							// Attachments are cleared so nothing left on the channel points back
							// at this handler.
							ctx.setAttachment(null);
							ctx.getChannel().setAttachment(null);
							ChannelPipeline cp=ctx.getPipeline();
							ClientPipeline cpb=((ClientPipeline)cp);
							// The session marker is Base64 of "~~" or "~-" plus pathHost, added
							// only when pathHost is not empty.
							String safeSessionId="";
							if(pathHost.length()>0)
								try {
									safeSessionId=","+Base64Codec.encode((((requestKind!=2&&storedKind!=2)?"~-":"~~")+pathHost).getBytes("UTF-8"));
								} catch (Exception e1) {
									safeSessionId="";
							}
							String safeForwardedFor=cpb.clientHost+","+cpb.clientPort+","+cpb.serverHost+","+cpb.serverPort+cpb.routeSuffix+safeSessionId+"(#)";
						    if(cp.get("httpcatch")!=null){
						    	((ReplayBufferHandler)(cp.remove("httpcatch"))).clear();}
						    if(cp.get("handlerX")!=null){
								cp.remove("handlerX");
							}
						    if(cp.get("decoder")!=null){
						    	cp.remove("decoder");
						    }
						    ChannelHandler ch=null;
						    if((ch=cp.get("aggregator"))!=null){
						    	if(ch instanceof MessageAggregator){
						    		try{cp.getContext(ch).setAttachment(new ChannelAttachment());}catch(Exception cne){}
						    	}
						    	cp.remove("aggregator");
						    }
							if(cp.get("encoder")!=null){
								cp.remove("encoder");
							}
							if(cp.get("deflater")!=null){
								cp.remove("deflater");
							}
							if(cp.get("wsencoder")!=null){
								cp.remove("wsencoder");
							}
							if(cp.get("wsdecoder")!=null){
								cp.remove("wsdecoder");
							}
							if(cp.get("ws-encoder")!=null){
								cp.remove("ws-encoder");
							}
							if(cp.get("ws-decoder")!=null){
								cp.remove("ws-decoder");
							}
							if((ch=cp.get("handler5"))!=null){
						    	if(ch instanceof WebSocketServerHandler){
						    		try{cp.getContext(ch).setAttachment(new ChannelAttachment());}catch(Exception cne){}
						    	}
						    	cp.remove("handler5");
						    }
							ProxyConnectHandler pc=null;
							pc=new ProxyConnectHandler(clientChannel,(String)staticRoute[0],((int[])staticRoute[1])[0],safeForwardedFor);
							// The new handler takes this one's place under the name "handler", or
							// is appended when that name is not in the pipeline.
							if(cp.get("handler")!=null){
								cp.replace(this,"handler",pc);
							}else{
								cp.addLast("handler",pc);
								cp.remove(this);
							}
							UpstreamMessageEvent u=new UpstreamMessageEvent(e.getChannel(),message,e.getRemoteAddress());
							// Reading is paused before the message is replayed, so no new client
							// bytes reach the new handler first.
							ChannelUtil.setReadable(ctx.getChannel(),false,routeLock);
							if(backend!=null)synchronized(backend){
								backend=null;
							}
							WebSocketServerHandler.fireUpstream(cp,ctx, pc, u);
							return;
						}
						// Moves to the static target only when pathHost differs from the current
						// routeKey; the old remote channel is detached here and closed outside the
						// lock by releaseBackend.
						synchronized(routeLock){
							if(!routeKey.equals(pathHost)){
								this.host=(String)staticRoute[0];this.port=((int[])staticRoute[1])[0];
								reconnect=true;
								routeKey=pathHost;
								drained=false;
								started=false;
								forwarded=false;
								rc=remoteChannel;
								remoteChannel=null;
							}
						}
						if(reconnect)releaseBackend(ctx,rc);
						phase=-10;
					}
				}
			}
			if(routing){
				// No socket path match (category 0), or an extended method, means a plain forward;
				// any static re-route is first undone back to the original host and port.
				if(knownByHstsOrMail||classifyRequest(c0,c1,c2,length,message)<=0){
					int para2=0;
					Channel rc=null;
					synchronized(routeLock){
						if(routeKey.length()>0){
							host=originalHost;
							port=originalPort;
							routeKey="";
							drained=false;
							started=false;
							forwarded=false;
							rc=remoteChannel;
							remoteChannel=null;
							para2=1;
						}
					}
					if(para2!=0)releaseBackend(ctx,rc);
					phase=-10;
					// Without the local web server the line is forwarded as rewritten; with it,
					// the thirdPartRemoveDisabled flag restores the original bytes, and
					// stripHeader runs unless xForwardHeaderDisabled is set.
					if(!NSIOServer.localWebserverFlag){
						message=original;
					}else{
						if(NSIOServer.thirdPartRemoveDisabled)message=original;
						if(!NSIOServer.xForwardHeaderDisabled)message=ChannelUtil.stripHeader(message,ctx);
					}
				}else{
					// A socket path match is served locally, so this handler closes its upstream
					// side and rebuilds the pipeline as an HTTP server chain.
					if(backend!=null){
						synchronized(backend){
							backend.readable=false;
						}
					}
					synchronized(this){
						closed=true;
					}
					if(headerWaiter!=null){
						headerWaiter.cancel();
						if(pendingBuffer!=null){
							synchronized(headerWaiter){
								flushPending(this,headerWaiter,backend);
							}
						}
						headerWaiter=null;
					}
					if(remoteChannel!=null){
						closeChannel(remoteChannel);
					}
					ctx.setAttachment(null);
					ctx.getChannel().setAttachment(null);
					ChannelPipeline cp=ctx.getPipeline();
				    if(cp.get("httpcatch")!=null){
				    	((ReplayBufferHandler)(cp.remove("httpcatch"))).clear();}
				    if(cp.get("handlerX")!=null){
						cp.remove("handlerX");
					}
				    if(cp.get("decoder")!=null){
				    	cp.remove("decoder");
				    }
				    ChannelHandler ch=null;
				    if((ch=cp.get("aggregator"))!=null){
				    	if(ch instanceof MessageAggregator){
				    		try{cp.getContext(ch).setAttachment(new ChannelAttachment());}catch(Exception cne){}
				    	}
				    	cp.remove("aggregator");
				    }
					if(cp.get("encoder")!=null){
						cp.remove("encoder");
					}
					if(cp.get("deflater")!=null){
						cp.remove("deflater");
					}
					if(cp.get("wsencoder")!=null){
						cp.remove("wsencoder");
					}
					if(cp.get("wsdecoder")!=null){
						cp.remove("wsdecoder");
					}
					if(cp.get("ws-encoder")!=null){
						cp.remove("ws-encoder");
					}
					if(cp.get("ws-decoder")!=null){
						cp.remove("ws-decoder");
					}
					if((ch=cp.get("handler5"))!=null){
				    	if(ch instanceof WebSocketServerHandler){
				    		try{cp.getContext(ch).setAttachment(new ChannelAttachment());}catch(Exception cne){}
				    	}
				    	cp.remove("handler5");
				    }
					// switch this channel over to the HTTP handler chain
					cp.addLast("httpcatch",new ReplayBufferHandler());
					HttpRequestDecoder reqDec=new HttpRequestDecoder();
					cp.addLast("decoder",reqDec);
					// The aggregator limit is 1024*1280 = 1,310,720 bytes.
					cp.addLast("aggregator",new MessageAggregator(1024*1280));
					cp.addLast("encoder",new HttpResponseEncoder());
					cp.addLast("deflater", new HttpContentCompressor());
					cp.addLast("handler5",NSIOServer.serverState);
					cp.remove(this);
					// The decoder gets the unmodified bytes, while the rewritten line is kept on
					// the channel attachment wrapped in an AttachedRequest.
					UpstreamMessageEvent u=new UpstreamMessageEvent(e.getChannel(),original,e.getRemoteAddress());
					e.getChannel().setAttachment(new AttachedRequest(e.getChannel(),message,e.getRemoteAddress(),e.getChannel().getAttachment()));
					ChannelUtil.setReadable(ctx.getChannel(),true,routeLock);
					if(backend!=null)synchronized(backend){
						backend=null;
					}
					WebSocketServerHandler.fireUpstream(cp,ctx, reqDec, u);
					return;
				}
			}
		}
		// Until the upstream side drains the buffer, messages are only accumulated; the first one
		// also schedules a DeferredMessageTask on the pipeline, and reading is re-enabled so more
		// bytes can arrive.
		if(!drained){
			synchronized(routeLock){
				// Checked again under the lock because drained may have been set after the
				// unlocked read above.
				if(drained){
					// drained now has been set.
				}else if(!started){
					started=true;
					FlowControlPipeline fp=((FlowControlPipeline)ctx.getChannel().getPipeline());
					synchronized(fp){
						if(!fp.isReadEnabled()){
							fp.setReadEnabled(true);
						}
					}
					bufferBytes(message,false);
					Channel c=e.getChannel();
					c.getPipeline().execute(new DeferredMessageTask(this,e,ctx));
					return;
				}else{
					bufferBytes(message,false);
					return;
				}
			}
		}
		// Counts the bytes as pending on the remote pipeline; once they reach socketBufferSize,
		// client reads stop until writeComplete on the other side lowers the count.
		FlowControlPipeline localPipeline=((FlowControlPipeline)remoteChannel.getPipeline());
		localPipeline.addPendingBytes(message.readableBytes());
		remoteChannel.write(message);
		if(localPipeline.pendingBytes()>=NSIOServer.socketBufferSize){
			FlowControlPipeline fpb=((FlowControlPipeline)ctx.getChannel().getPipeline());
			synchronized(fpb){
				if(fpb.isReadEnabled()&&localPipeline.pendingBytes()>=NSIOServer.socketBufferSize){
					fpb.setReadEnabled(false);
					ctx.getChannel().setReadable(false);
				}
			}
		}
		if(phase==-10){
			registerSession();
		}
	}
	/**
	 * Stops relaying from the old backend, flushes any held-back fragment to the old remote
	 * channel rc, then forgets the backend and closes rc gracefully.
	 */
	private void releaseBackend(ChannelHandlerContext ctx,Channel rc){
		if(backend!=null){
			ChannelUtil.setReadable(ctx.getChannel(),false,routeLock);
			synchronized(backend){
				backend.readable=false;
			}
			if(headerWaiter!=null){
				headerWaiter.cancel();
				if(pendingBuffer!=null){
					synchronized(headerWaiter){
						flushPendingTo(this,backend,rc);
					}
				}
			}
			synchronized(backend){
				backend=null;
			}
		}
		if(rc!=null){
			closeChannel(rc);
		}
	}
	/**
	 * Opens the upstream connection to the current host and port. remoteChannel is set at once,
	 * before the connect finishes, and SessionWriteListener picks up the message when it
	 * completes.
	 */
	public final void connectUpstream(MessageEvent e, ChannelHandlerContext ctx){        
        ClientSocketChannelFactory cf=NSIOServer.getChannelFactory(logPrefix+host+":"+port);
	    ClientBootstrap cb=new ClientBootstrap(cf);
        ProxyPipelineFactory npf=new ProxyPipelineFactory();
        ChannelPipeline cp=npf.getPipeline();
        cb.setPipelineFactory(npf);
        cb.setOption("tcpNoDelay",true);
        boolean remoteSsl=false;
        // For SSL clients on a routed request, a request aimed at the configured web host and port
        // is sent on to the balance port when upstream SSL is enabled, or to the HSTS port when
        // the local web server is off.
        if(routing&&(ssl||(((ClientPipeline)clientChannel.getPipeline()).sslEnabled))){
        	if(NSIOServer.balanceWebPort>0){
        		remoteSsl=UnificationHandler.enableClientSsl(cp,host,port);
        		if(remoteSsl&&port==NSIOServer.webPort&&host.equals(NSIOServer.webHost)){
        			port=NSIOServer.balanceWebPort;
        		}
        	}else{
        		if(!NSIOServer.localWebserverFlag&&port==NSIOServer.webPort&&host.equals(NSIOServer.webHost)){
        			port=NSIOServer.webHstsPort;
        		}
        	}
        }
        ServerRelayHandler h=new ServerRelayHandler(clientChannel,this,remoteSsl,routing);
        backend=h;
        cp.addLast("handler",h);
        try{
        	ChannelFuture f=cb.connect(new InetSocketAddress(host,port));
        	remoteChannel=f.getChannel();
        	f.addListener(new SessionWriteListener(this,e,routing,ctx));
        }catch(Throwable t2){
    		// A failed connect attempt closes the client instead of leaving it waiting.
    		if(clientChannel.isConnected())clientChannel.close();return;
        }
        registerSession();    
    }
	@Override public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e){
    }	
	@Override public final void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent e){
    }
	@Override public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e){
    }
	/**
	 * Only the first close runs the cleanup, because the closed flag is swapped under this lock.
	 * The remote side is flushed and closed when data was forwarded, closed directly otherwise,
	 * and left alone when skipRemoteClose is set.
	 */
	@Override public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e){
		boolean closed=this.closed;
		boolean hasWaiter=false;
		boolean skipRemoteClose=this.skipRemoteClose;
		if(!closed){
	    	synchronized(this){
	    		closed=this.closed;
	    		this.closed=true;
	    		hasWaiter=headerWaiter!=null;
	    		skipRemoteClose=this.skipRemoteClose;
	    	}
	    }
		unregister();
		if(!closed){
			ctx.getChannel().setAttachment(null);
			if(hasWaiter){
				headerWaiter.cancel();
				if(pendingBuffer!=null){flushPending(this,headerWaiter,backend);}headerWaiter=null;
			}
			if(remoteChannel!=null&&!skipRemoteClose){
				boolean forwarded=this.forwarded;
				if(!forwarded){synchronized(routeLock){forwarded=this.forwarded;}}
				if(forwarded){closeChannel(remoteChannel);}else{if(remoteChannel.isConnected()){remoteChannel.close();}}
			}
			backend=null;
		}
    }
	/**
	 * Closes the channel on the first exception only, and only if channelClosed has not already
	 * run its cleanup.
	 */
	@Override public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e){
	    Channel ch = e.getChannel();
		boolean exceptionHandled=this.exceptionHandled;
		boolean closed=this.closed;
		if(!exceptionHandled){
			synchronized(this){
				exceptionHandled=this.exceptionHandled;
				this.exceptionHandled=true;
				closed=this.closed;
			}
		}
		if(!exceptionHandled&&!closed){
		    if (ch.isConnected()) {
				ch.close();
			}
		}
    }
	/**
	 * Fires as writes to the client complete. The finished bytes are removed from the client
	 * pending count; remote reads resume at or below readBufferSize and stop at or above
	 * socketBufferSize, and the gap between the two limits keeps reads from switching on and off
	 * constantly.
	 */
	@Override public final void writeComplete(ChannelHandlerContext ctx,final WriteCompletionEvent e){
        final Channel sch=remoteChannel;
        final int written=(int)e.getWrittenAmount();
        final FlowControlPipeline lp=(FlowControlPipeline)ctx.getChannel().getPipeline(); 
        lp.removePendingBytes(written);
        if(sch!=null){
        	FlowControlPipeline rp=(FlowControlPipeline)sch.getPipeline();            
        	if(lp.pendingBytes()<=NSIOServer.readBufferSize){
                synchronized(rp){
                	if(!rp.isReadEnabled()&&lp.pendingBytes()<=NSIOServer.readBufferSize){
                		rp.setReadEnabled(true);
                		sch.setReadable(true);
	                }
	        	}
            }else if(lp.pendingBytes()>=NSIOServer.socketBufferSize){
            	synchronized(rp){
            		if(lp.pendingBytes()>=NSIOServer.socketBufferSize){
                		if(rp.isReadEnabled()){
                			rp.setReadEnabled(false);
            			    sch.setReadable(false);
                		}
                    }
            	}     
            }
        }
    }
	/**
	 * Writing an empty buffer and closing on its completion lets queued writes go out before the
	 * close; if the write throws, the channel is closed directly.
	 */
	public static void closeChannel(Channel c){
		if(c.isOpen()){
			try{
				c.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
			}catch(Exception e){
				try{
					if(c.isConnected()){
						c.close();
					}
				}catch(Exception e2){
					//cannot close
				}
			}
		}else{
			if(c.isConnected()){
				try{
					c.close();	
				}catch(Exception e){
					// cannot close connected channel
				}
			}
		}	
	}
	/**
	 * Compares request bytes with NSIOServer.socketPathBytes. It returns 0 for no match, 2 for a
	 * match one byte later, and otherwise 1 or 3, where 3 means the '/' after the matched segment
	 * is followed by 'w' (119) or 'f' (102). Index 6 of the table is not compared, because a '.',
	 * ',' or '_' separator is accepted in that place.
	 */
	private static int classifyRequest(int c0,int c1,int c2,int length,ChannelBuffer message){
		if(c0==NSIOServer.socketPathBytes[0]&&c1==NSIOServer.socketPathBytes[1]&&c2==NSIOServer.socketPathBytes[2]){
			int mi=message.readerIndex();
			// A match on the first three bytes still needs 15 bytes to check the rest.
			if(length<15){
				return 0;
			}
			short c3=message.getUnsignedByte(mi+8);
			short c4=message.getUnsignedByte(mi+9);
			short c5=message.getUnsignedByte(mi+10);
			short c6=message.getUnsignedByte(mi+11);
			short c7=message.getUnsignedByte(mi+12);
			short c8=message.getUnsignedByte(mi+13);
			short c9=message.getUnsignedByte(mi+14);
			if(c3==NSIOServer.socketPathBytes[3]&&c4==NSIOServer.socketPathBytes[4]&&c5==NSIOServer.socketPathBytes[5]&&
				c7==NSIOServer.socketPathBytes[7]&&c8==NSIOServer.socketPathBytes[8]&&(c6==46||c6==44||c6==95)){
				if(length<16){
					return 1;
				}else if(c9!=47){
					// scan up to 100 bytes for the first '/' and look at the byte after it
					int index=mi+15;
					// Byte 14 is not '/', so up to 100 bytes from offset 15 are scanned for the
					// first '/'; the byte right after it decides between 3 and 1.
					int checks=0;
					short c10=0;
					while(true){
						if(length<=index||checks>=100){
							return 1;
						}
						if((c10=message.getUnsignedByte(index++))==47){
							if(length>index){
								short c11=message.getUnsignedByte(index);
								if(c11==119||c11==102){
									return 3;
								}										
							}
							return 1;
						}
						checks++;
					}
				}else{
					short c10=message.getUnsignedByte(mi+15);
					if(c10==119||c10==102){
						return 3;
					}
					return 1;
				}
			}
		}else if(c1==NSIOServer.socketPathBytes[0]&&c2==NSIOServer.socketPathBytes[1]&&(length>8?message.getUnsignedByte(message.readerIndex()+8):-1)==NSIOServer.socketPathBytes[2]){
			// Same pattern starting at offset 6 instead of 5; it needs 16 bytes and never reaches
			// category 3.
			int mi=message.readerIndex();
			if(length<16){
				return 0;
			}
			short c4=message.getUnsignedByte(mi+9);
			short c5=message.getUnsignedByte(mi+10);
			short c6=message.getUnsignedByte(mi+11);
			short c7=message.getUnsignedByte(mi+12);
			short c8=message.getUnsignedByte(mi+13);
			short c9=message.getUnsignedByte(mi+14);
			short c10=message.getUnsignedByte(mi+15);	
			if(c4==NSIOServer.socketPathBytes[3]&&c5==NSIOServer.socketPathBytes[4]&&c6==NSIOServer.socketPathBytes[5]&&
				c8==NSIOServer.socketPathBytes[7]&&c9==NSIOServer.socketPathBytes[8]&&(c7==46||c7==44||c7==95)){
				return 2;
			}
		}	
		return 0;
	}
	public static void sendServerUnavailable(Object msg, Channel con,final String xsendMark,int cacheSecs){
		StaticFileHandler.sendServerUnavailable(msg,con,xsendMark,cacheSecs);
	}
	/**
	 * The session map is keyed by the handler itself; registering again only refreshes
	 * lastActivity.
	 */
	private void registerSession(){
    	lastActivity=System.currentTimeMillis();
    	if(!NSIOServer.sessionMap.containsKey(this))NSIOServer.sessionMap.put(this,this);
	}
    protected final void unregister(){
    	lastActivity=System.currentTimeMillis();
    	NSIOServer.sessionMap.remove(this);
	}
	/**
	 * After 120000 ms (two minutes) without activity the session is dropped and its remote channel
	 * closed, or the client channel when the remote is not open.
	 */
	protected final void checkHeaderTimeout(){
		if((System.currentTimeMillis()-lastActivity)>120000l){
			System.out.println("HTTP request waited to long for header response!");
			NSIOServer.sessionMap.remove(this);
			try{
				if(remoteChannel!=null&&remoteChannel.isOpen())remoteChannel.close();else if(clientChannel!=null&&clientChannel.isOpen())clientChannel.close();
			}catch (Exception cne){}
		}
	}
}
