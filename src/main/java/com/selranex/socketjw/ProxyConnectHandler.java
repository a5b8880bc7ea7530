/*
 * Accepts a client connection for a socket proxy, buffers the client's first bytes while a
 * connection to host:port is opened, then relays client data to the remote channel. The first
 * message schedules a DeferredMessageTask, and later early messages are appended by accumulate
 * until ProxyConnectListener drains the buffer and sets flushed; from then on messageReceived
 * writes straight through. The connected, released and closed flags, guarded by lock or by this,
 * decide how channelClosed shuts the remote side down. writeComplete pauses or resumes remote
 * reads from the client channel's pending byte count.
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

//* Proxy Connection Handler: Handles Request to Connect a Socket-Based Proxy to a Remote Host...

public final class ProxyConnectHandler extends SimpleChannelUpstreamHandler {
   
   
   //* Construct Proxy Connect Handler from Client Channel for Host:TCP port to connect
   
   public ProxyConnectHandler (Channel clientChannel, String host, int port, String dropPrefix) {
      // Delegates to the three-argument constructor; the drop prefix becomes the tag that
      // ProxyConnectListener may prepend to the forwarded bytes.
      this(clientChannel, host, port);
      tag = dropPrefix;
   }
   
   @Override
   public final void channelInterestChanged (final ChannelHandlerContext context, final ChannelStateEvent cse) {
      // (no-op)
   }
   
   /**
    * useRegistry is set only here; without it registerRoute returns at once.
    */
   public ProxyConnectHandler (Channel clientChannel, String host, int port, boolean mapRegister) {
      this(clientChannel, host, port);
      useRegistry = mapRegister;
   }
   
   public ProxyConnectHandler (Channel clientChannel_, String host_, int port_) {
      clientChannel = clientChannel_; host = host_; port = port_;
      if (clientChannel.isOpen()) {
         try {
            // A portPrefix such as "8080:" keeps the channel factory key in connectRemote distinct
            // per listening port; if the channel is closed or its address can't be read, both
            // strings stay empty.
            localPort = "" + ((InetSocketAddress)clientChannel.getLocalAddress()).getPort();
            portPrefix = localPort + ":";
         } catch (Exception e) { }
      }
   }
   
   
   private boolean useRegistry = false;
   volatile boolean closed = false;
   volatile boolean released = false;
   private volatile boolean exceptionSeen = false;
   private volatile int attempts = 0;
   volatile boolean connected = false;
   private String host = null;
   private int port;
   Object lock = new Object();
   private String portPrefix = "";
   private String localPort = "";
   Channel remoteChannel = null;
   Channel clientChannel = null;
   private volatile boolean started = false;
   volatile boolean flushed = false;
   volatile boolean writeDone = false;
   /**
    * Client bytes received before the remote connection is ready; null while nothing is buffered.
    */
   private volatile byte [] pending = null;
   String tag = null;
   
   
   
   
   //* Accumulate Pending Buffers Temporarily...
   
   public final synchronized byte [] accumulate (ChannelBuffer cb) {
      // A null argument drains: it returns a copy of the buffered bytes, clears the buffer and
      // marks the handler flushed, so at least one buffer must have been accumulated first.
      if (cb == null) {
         byte [] pBuf = new byte[pending.length];
         System.arraycopy(pending, 0, pBuf, 0, pending.length);
         pending = null;
         flushed = true;
         return pBuf;
      }
      
      // Copies readableBytes from the start of the backing array; with 10 bytes pending and 6
      // arriving, the new array holds 16 bytes with the old ones first.
      byte [] tmpBuf = cb.array();
      int tmpBytes = cb.readableBytes();
      
      if (pending != null) {
         byte [] pBuf = new byte[pending.length + tmpBytes];
         System.arraycopy(pending, 0, pBuf, 0, pending.length);
         System.arraycopy(tmpBuf, 0, pBuf, pending.length, tmpBytes);
         pending = pBuf;
         tmpBuf = null;
      }
      else { 
         pending = new byte[tmpBytes];
         System.arraycopy(tmpBuf, 0, pending, 0, tmpBytes);
      }
      return null;
   }
   
   
   
   
   //* Receive Commands from Front-End; Controls Pass-Through of Messages via Tunnel to Back-End
   
   @Override
   public final void messageReceived (final ChannelHandlerContext context, final MessageEvent me) {
      
      ChannelBuffer buffer = (ChannelBuffer)me.getMessage();
      
      // The unsynchronized check keeps pass-through lock-free; the repeat check under lock pairs
      // with ProxyConnectListener, which sets flushed under the same lock, so an early buffer is
      // either appended before the drain or sent straight to the remote channel.
      if (flushed == false) {
      
         synchronized (lock) {
            if (flushed == false) {
               // Only the first message schedules the deferred task; later early messages are just
               // appended.
               if (started == false) {
                  started = true;
                  FlowControlPipeline fcp = (FlowControlPipeline)context.getChannel().getPipeline();
                  synchronized (fcp) {
                     if (fcp.isReadEnabled() == false) {
                        fcp.setReadEnabled(true);
                     }
                  }
                  // Buffer Request until we complete back-end connection setup...
                  
                  accumulate(buffer);
                  // The task gets this handler and the first event and runs later through the
                  // pipeline's execute.
                  me.getChannel().getPipeline().execute(new DeferredMessageTask(this, me));
               }
               
               else accumulate(buffer);
               return;
            }
         } // (sync)
      }
      
      // Pass-Through Write: Forward received data to remote host...
      FlowControlPipeline pipe = (FlowControlPipeline)remoteChannel.getPipeline();
      // Bytes are counted before the write so the remote channel's writeComplete finds them when
      // it subtracts.
      pipe.addPendingBytes(buffer.readableBytes());
      remoteChannel.write(buffer);
      // Once socketBufferSize bytes are queued toward the remote host, client reads stop until the
      // remote channel's writeComplete sees the queue drop to readBufferSize; the check is
      // repeated under the pipeline lock so a concurrent resume isn't undone by a stale reading.
      if (pipe.pendingBytes() >= NSIOServer.socketBufferSize) {
         FlowControlPipeline fcp = (FlowControlPipeline)context.getChannel().getPipeline();
         synchronized (fcp) {
            if ((fcp.isReadEnabled()) && (pipe.pendingBytes() >= NSIOServer.socketBufferSize)) {
               fcp.setReadEnabled(false);
               context.getChannel().setReadable(false);
            }
         }
      }
   }
   
   
   
   
   //* Build Connection To Remote Server
   
   public final void connectRemote(final MessageEvent me) {
      // Factories are looked up by local port, host and port, e.g. "8080:host:22".
      ClientSocketChannelFactory cscf = NSIOServer.getChannelFactory(portPrefix + host + ":" + port);
      ClientBootstrap cb = new ClientBootstrap(cscf);
      ProxyPipelineFactory ppf = new ProxyPipelineFactory();
      ChannelPipeline pipe = ppf.getPipeline();
      cb.setPipelineFactory(ppf);
      cb.setOption("tcpNoDelay", true);
      // The relay handler writes remote replies to clientChannel and sets this handler's released
      // flag when the remote side closes.
      RemoteRelayHandler srh = new RemoteRelayHandler(clientChannel, this);
      pipe.addLast("handler", srh);
      try {
         ChannelFuture future = cb.connect(new InetSocketAddress(host, port));
         // remoteChannel is set before the listener is added, so ProxyConnectListener can use it
         // even if the future has already completed.
         remoteChannel = future.getChannel();
         ProxyConnectListener pmi = new ProxyConnectListener(this, me);
         future.addListener(pmi);
      } catch (Throwable e) {
         // A failed bootstrap adds no listener, so the client is closed here.
         if (clientChannel.isConnected()) { clientChannel.close(); }
         return;
      }
   }
   
   
   
   
   //* Track Client Registered Mapped Connections...
   
   public final void registerRoute (Channel nc) {
      // Registers only when useRegistry was set and the client pipeline has a positive routeStamp
      // and a route key.
      if (!useRegistry) return;
      ClientPipeline mcp = (ClientPipeline)nc.getPipeline();
      if ((mcp.routeStamp <= 0) || (mcp.routeKey == null)) return;
      
      // Track mapped Connection by route host in registry list...
      if (!nc.isOpen()) return;
      
      try {
         // One RouteEntry per routeHost; further channels for the same host are added to it by
         // key.
         RouteEntry lec = NSIOServer.connectionHandlers.get(mcp.routeHost);
         if (lec != null) {
            lec.addChannel(mcp.routeKey, nc);
         }
         else {
            NSIOServer.connectionHandlers.put(mcp.routeHost, new RouteEntry(mcp.routeHost, mcp.routeKey, nc));
         }
      } catch (Exception e) { }
   }
   
   @Override
   public final void channelUnbound (final ChannelHandlerContext context, final ChannelStateEvent cse) {
      // no-op...
   }
   
   @Override
   public final void channelDisconnected (final ChannelHandlerContext context, final ChannelStateEvent ce) {
      // Clear route key of this mapped connection...
      ClientPipeline mcp = (ClientPipeline)context.getPipeline();
      // Clearing the key makes a later registerRoute skip this disconnected channel.
      try {
         if (mcp.routeKey != null) {
            mcp.routeKey = null;
            mcp.routeHost = null;
         }
      } catch (Exception e) { }
   }
   
   @Override
   public final void channelClosed (final ChannelHandlerContext context, final ChannelStateEvent cse) {
      // The double-checked flag runs the shutdown once even if close events race; released is read
      // in the same block because ProxyConnectListener and the relay handler set it under this
      // monitor.
      boolean didClose = closed;
      boolean didRelease = released;
      if (didClose == false) {
         synchronized (this) {
            didClose = closed;
            closed = true;
            didRelease = released;
         }
      }
      if (didClose) return;
      
      context.getChannel().setAttachment(null);
      
      // Synchronous connection completion...
      boolean didConnect = connected;
      // A released handler leaves the remote channel alone; once connected, closeChannel lets
      // queued writes drain before closing, otherwise a connected remote channel is closed at
      // once.
      if ((remoteChannel != null) && (didRelease == false)) {
         if (didConnect == false) { synchronized (lock) { didConnect = connected; } }
         if (didConnect) { closeChannel(remoteChannel); }
         else if (remoteChannel.isConnected()) { remoteChannel.close(); }
      }
   }
   
   
   @Override
   public final void exceptionCaught (final ChannelHandlerContext context, final ExceptionEvent e) {
      // Only the first exception closes the channel, and only if it is connected and not yet
      // closed here; the close event then does the cleanup.
      boolean checkExcept = exceptionSeen;
      boolean checkClosed = closed;
      if (checkExcept == false) {
         synchronized (this) {
            checkExcept = exceptionSeen;
            exceptionSeen = true;
            checkClosed = closed;
         } // (sync block)
      }
      if ((checkExcept == false) && (checkClosed == false) && (e.getChannel().isConnected())) { e.getChannel().close(); }
   }
   
   
   
   
   //* Remove Write Progress Completions from Message Queue and re-enable reading on pair channel if needed...
   
   @Override
   public final void writeComplete(final ChannelHandlerContext context, final WriteCompletionEvent wce) {
      // Runs for writes to the client channel, i.e. relayed replies. With thresholds of, say, 8 KB
      // and 64 KB, a 30 KB queue changes nothing, 5 KB resumes remote reads and 70 KB pauses them.
      Channel pchannel = remoteChannel;
      FlowControlPipeline sfcp = (FlowControlPipeline)context.getChannel().getPipeline();
      sfcp.removePendingBytes((int)wce.getWrittenAmount());
      
      // Flow Control, Push-Back: pause and resume Socket Receive Buffer traffic, based on queue size...
      if (pchannel != null) {
         FlowControlPipeline pfcp = (FlowControlPipeline)pchannel.getPipeline();
         if (sfcp.pendingBytes() <= NSIOServer.readBufferSize) {            // resume relay from peer when it has slowed down...
            synchronized (pfcp) {
               if ((pfcp.isReadEnabled() == false) && (sfcp.pendingBytes() <= NSIOServer.readBufferSize)) {
                  pfcp.setReadEnabled(true);                               // re-enable relay from peer
                  pchannel.setReadable(true);                              // impact lower level via flow-controlled pipeline...
               }
            }
         }
         else if (sfcp.pendingBytes() >= NSIOServer.socketBufferSize) {     // pause relay from peer if our write queue is full...
            synchronized (pfcp) {
               if ((sfcp.pendingBytes() >= NSIOServer.socketBufferSize) && (pfcp.isReadEnabled())) {
                  pfcp.setReadEnabled(false);                              // disable relay from peer to slow down the client...
                  pchannel.setReadable(false);                             // impact lower level via flow-controlled pipeline...
               }
            }
         }
      }
   }
   
   
   
   
   //* Close Channel with Flushing...
   
   public static void closeChannel (Channel chan) {
      if (chan.isOpen()) {
         try {
            // The empty write queues behind pending data, so the close listener fires after it is
            // flushed; if the write throws, a connected channel is disconnected instead.
            chan.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
         } catch (Exception e1) { try { if (chan.isConnected()) chan.disconnect(); } catch (Exception e2) { } }
      }
      else {
         try { if (chan.isConnected()) chan.disconnect(); } catch (Exception e2) { }          // clean up partially 'opened' connection
      }
   }
   
}
