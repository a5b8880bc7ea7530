package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

//* Remote Relay Handler: Receives Data back from the Remote Server and relays it to the Client Channel

final class RemoteRelayHandler extends SimpleChannelUpstreamHandler {
   
   
   //* Constructor
   
   RemoteRelayHandler(Channel clientChannel, ProxyConnectHandler owner) {
      // peerChannel is the client channel. Data from the remote server is written to it, and its
      // queue throttles this remote channel.
      peerChannel = clientChannel;
      ownerObj = owner;
   }
   
   
   private Channel peerChannel = null;
   private ProxyConnectHandler ownerObj;
   private volatile boolean closed = false;
   private volatile boolean exceptionSeen = false;
   private volatile boolean received = false;
   
   
   
   
   //* Receive from Remote Server and Relay via Pass-Through Mode
   
   @Override
   public final void messageReceived (final ChannelHandlerContext context, final MessageEvent me) {
      ChannelBuffer buffer = (ChannelBuffer)me.getMessage();
      // Set before the owner check, so a close after any received data still flushes the client
      // channel instead of closing it at once.
      received = true;
      final ProxyConnectHandler to = ownerObj;
      if (to == null) return;
         FlowControlPipeline fcp = (FlowControlPipeline)peerChannel.getPipeline();    // flow-controlled recipient of this relayed message
         fcp.addPendingBytes(buffer.readableBytes());
         peerChannel.write(buffer);                                    // forward received frame
         // Reading from the remote pauses only once the client write queue reaches
         // socketBufferSize. It is re-checked under the lock below.
         if (fcp.pendingBytes() < NSIOServer.socketBufferSize) return;
         FlowControlPipeline sfcp = (FlowControlPipeline)context.getChannel().getPipeline();
         synchronized (sfcp) {
            if ((sfcp.isReadEnabled()) && (fcp.pendingBytes() >= NSIOServer.socketBufferSize)) {
               sfcp.setReadEnabled(false);                          // slow down our peer...
               context.getChannel().setReadable(false);             // this level impacted via flow-controlled pipelines...
            }
      }
   }
   
   
   
   
   //* Connection Lifecycle Events: Close client side when the remote side closes...
   
   @Override
   public final void channelUnbound (final ChannelHandlerContext context, final ChannelStateEvent cse) {
      // no-op...
   }
   
   @Override
   public final void channelDisconnected (final ChannelHandlerContext context, final ChannelStateEvent ce) {
      // (not in use...)
   }
   
   @Override
   public final void channelClosed (final ChannelHandlerContext context, final ChannelStateEvent cse) {
      boolean didClose = closed;
      if (didClose == false) {
         synchronized (this) {
            didClose = closed;
            closed = true;
         } // (sync block)
      }
      if (didClose) return;
      final ProxyConnectHandler to = ownerObj;
      if (to == null) return;
      
      context.getChannel().setAttachment(null);
      
      // Sets released so ProxyConnectHandler.channelClosed does not close this already-closed
      // remote. The client is closed only if it has not closed itself.
      boolean didConnect = to.closed;
      if (didConnect == false) {
         synchronized (to) {
            to.released = true;
            didConnect = to.closed;
         }
      }
      
      if ((didConnect == false) && (peerChannel != null)) {
      
         // Async Peer Channel Closure...
         if (received) {
            // Once data has been relayed, the client is closed after its queued writes finish.
            ProxyConnectHandler.closeChannel(peerChannel);
         }
         else if (peerChannel.isConnected()) {
            // With no data received, the client is closed at once.
            peerChannel.close();                           // clean up partially 'opened' connection
         }
      }
      
      ownerObj = null;
   }
   
   
   
   
   @Override
   public final void exceptionCaught (final ChannelHandlerContext context, final ExceptionEvent ee) {
      // track exception event for processing until close event occurs...
      boolean checkExcept = exceptionSeen;
      // Only the first exception closes the channel, and only if it is not already closed.
      boolean checkClosed = closed;
      if (checkExcept == false) {
         synchronized (this) {
            checkExcept = exceptionSeen;
            exceptionSeen = true;
            checkClosed = closed;
            // (no other processing here; tracking only without log-spam)
         }
      }
      if ((checkExcept == false) && (checkClosed == false) && (ee.getChannel().isConnected())) { ee.getChannel().close(); }
   }
   
   
   
   
   //* Remove Write Progress Completions from Message Queue and re-enable reading on pair channel if needed...
   
   @Override
   public final void writeComplete(final ChannelHandlerContext context, final WriteCompletionEvent wce) {
      Channel pchannel = peerChannel;
      FlowControlPipeline sfcp = (FlowControlPipeline)context.getChannel().getPipeline();
      // Bytes written to the remote channel are subtracted from its counter. The client's
      // readability then follows the same resume and pause thresholds.
      sfcp.removePendingBytes((int)wce.getWrittenAmount());
      
      // Flow Control, Push-Back: pause and resume Socket Receive Buffer traffic, based on queue size...
      if (pchannel == null) return;
      FlowControlPipeline pfcp = (FlowControlPipeline)pchannel.getPipeline();
      if (sfcp.pendingBytes() <= NSIOServer.readBufferSize) {               // resume relay from peer if it is slowed down...
         synchronized (pfcp) {
            if ((pfcp.isReadEnabled() == false) && (sfcp.pendingBytes() <= NSIOServer.readBufferSize)) {
               pfcp.setReadEnabled(true);                                  // re-enable relay from peer to resume activity
               pchannel.setReadable(true);                                 // impact lower level via flow-controlled pipeline...
            }
         }
      }
      else if (sfcp.pendingBytes() >= NSIOServer.socketBufferSize) {        // pause relay from peer when our write queue is full...
         synchronized (pfcp) {
            if ((sfcp.pendingBytes() >= NSIOServer.socketBufferSize) && (pfcp.isReadEnabled())) {
               pfcp.setReadEnabled(false);                                 // disable relay from peer to slow down client...
               pchannel.setReadable(false);                                // impact lower level via flow-controlled pipeline...
            }
         }
      }
   }
   
}
