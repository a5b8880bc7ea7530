package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

//* Forwarding (proxy) Relay Handler: relays messages in pass-through mode between ends of the net tunnel

final class ForwardHandler extends SimpleChannelUpstreamHandler {
   
   
   ForwardHandler(Channel remoteChannel, TunnelHandler owner) {
      // peerChannel is the opposite end of the tunnel. Frames read here are written to it, and its
      // write queue drives this channel's read throttling.
      peerChannel = remoteChannel;
      ownerObj = owner;
   }
   
   
   private Channel peerChannel = null;
   private TunnelHandler ownerObj;
   private volatile boolean closed = false;
   private volatile boolean exceptionSeen = false;
   private volatile boolean received = false;
   
   
   
   
   //* Receive Message and Relay To Remote
   
   @Override
   public final void messageReceived (final ChannelHandlerContext context, final MessageEvent me) {
      ChannelBuffer buffer = (ChannelBuffer)me.getMessage();
      final TunnelHandler to = ownerObj;
      if (to == null) return;
      // Queue accounting is kept on the receiving pipeline. Its writeComplete subtracts the
      // written bytes and may re-enable reading on this side.
      FlowControlPipeline fcp = (FlowControlPipeline)peerChannel.getPipeline();    // flow-controlled recipient of this relayed message
      fcp.addPendingBytes(buffer.readableBytes());
      peerChannel.write(buffer);                                    // forward received frame
      received = true;
      // Fast path without locking: while the peer queue stays below socketBufferSize, reading
      // continues.
      if (fcp.pendingBytes() < NSIOServer.socketBufferSize) return;
      FlowControlPipeline sfcp = (FlowControlPipeline)context.getChannel().getPipeline();
      synchronized (sfcp) {
         // The check is repeated under the pipeline lock, so two threads cannot both toggle
         // readability. The pipeline flag and the channel's readable state change together.
         if ((sfcp.isReadEnabled()) && (fcp.pendingBytes() >= NSIOServer.socketBufferSize)) {
            sfcp.setReadEnabled(false);                          // slow down our peer...
            context.getChannel().setReadable(false);             // this level impacted via flow-controlled pipelines...
         }
      }
   }
   
   
   
   
   //* Interest Changes: consumed without further processing
   
   @Override
   public final void channelInterestChanged (final ChannelHandlerContext context, final ChannelStateEvent cse) {
      // (no-op)
   }
   
   
   
   
   //* Shutdown Events: Close Tunnel peer on close...
   
   @Override
   public final void channelUnbound (final ChannelHandlerContext context, final ChannelStateEvent cse) {
      // (not in use...)
   }
   
   
   @Override
   public final void channelDisconnected (final ChannelHandlerContext context, final ChannelStateEvent cse) {
      // (not in use...)
   }
   
   
   @Override
   public final void channelClosed (final ChannelHandlerContext context, final ChannelStateEvent cse) {
      // Double-checked close flag: only the first channelClosed call goes on to tear down the
      // peer.
      boolean checkClosed = closed;
      if (checkClosed == false) {
         synchronized (this) {
            checkClosed = closed;
            closed = true;
         } // (sync block)
      }
      if (checkClosed) return;
      final TunnelHandler to = ownerObj;
      if (to == null) return;
      
      // Detach any per-channel state so nothing attached to this closed channel is used
      // afterwards.
      context.getChannel().setAttachment(null);
      
      // closing is shared with HandshakeListener. Whichever side sets it first owns the peer
      // shutdown.
      boolean checkCloser = to.closing;
      if (checkCloser == false) {
         synchronized (to) {
            to.closing = true;
            checkCloser = to.closing;
         }
      }
      
      if ((checkCloser == false) && (peerChannel != null)) {
      
         // Async Peer Channel Closure...
         if (received) {
            // Once data has flowed, close by writing an empty buffer with a CLOSE listener, so
            // writes already queued go out first.
            TunnelHandler.closeChannel(peerChannel);
         }
         else if (peerChannel.isConnected()) {
            
            // If nothing was received and the tunnel never connected, the half-open peer is closed
            // at once.
            if (!to.connected) peerChannel.close();                           // clean up partially 'opened' connection
            else {
               // Synchronous closing of Tunnel...
               boolean isDrained = to.drained;
               if (isDrained == false) {
                  // If connected but not drained, the peer is left open; it is closed here only
                  // when the drained flag is set.
                  synchronized (to.lock) { isDrained = to.drained; }
                  if (isDrained) { peerChannel.close(); }
               }
               else { peerChannel.close(); }
            }
         }
      }
      
      // Clearing the owner makes later messageReceived calls on this handler return early.
      ownerObj = null;
   }
   
   
   @Override
   public final void exceptionCaught (final ChannelHandlerContext context, final ExceptionEvent ee) {
      // track exception event for processing until close event occurs...
      boolean checkExcept = exceptionSeen;
      // Only the first exception closes the channel. Later ones, and any seen after close, are
      // just recorded to avoid repeated handling.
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
      // This channel's pipeline counts bytes queued to it. Subtracting the written amount keeps
      // that count equal to the bytes still pending.
      sfcp.removePendingBytes((int)wce.getWrittenAmount());
      
      // Flow Control, Push-Back: pause and resume Socket Receive Buffer traffic, based on queue size...
      if (pchannel == null) return;
      FlowControlPipeline pfcp = (FlowControlPipeline)pchannel.getPipeline();
      // Hysteresis: reading resumes at or below readBufferSize and pauses at or above
      // socketBufferSize, so readability does not flip on every write.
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
            // Re-tested under the peer pipeline lock, the same lock that messageReceived uses on
            // its own side.
            if ((sfcp.pendingBytes() >= NSIOServer.socketBufferSize) && (pfcp.isReadEnabled())) {
               pfcp.setReadEnabled(false);                                 // disable relay from peer to slow down client...
               pchannel.setReadable(false);                                // impact lower level via flow-controlled pipeline...
            }
         }
      }
   }
   
}
