package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;

/**
* Handshake Listener: Waits for the remote connection of a tunnel to complete, forwards the buffered (optionally tagged)
* bytes to the remote server and switches to Pass-Through Mode; on failure closes or re-routes the client channel...
*/

final class HandshakeListener implements ChannelFutureListener {
   
   
   //* Construct Connect Listener for the Tunnel owner
   
   HandshakeListener (TunnelHandler owner, MessageEvent me) {
      // The MessageEvent argument is not kept; only the owner is stored, and it is cleared once
      // the future completes.
      ownerObj = owner;
   }
   
   
   private TunnelHandler ownerObj;
   
   
   
   
   //* Handle remote connection completion...
   
   @Override
   public final void operationComplete (final ChannelFuture cfe) {
      
      // Read the owner into a local, so that a second completion call, or one after ownerObj is
      // cleared, returns without acting.
      final TunnelHandler to = ownerObj;
      if (to == null) return;
      
      if (cfe.isSuccess()) {
      
         // The started flag, the first write to the remote side and the forwarded flag change
         // together under the tunnel lock, so other threads see them as one step.
         synchronized (to.lock) {
            to.started = true;
            
            // Plain HTTP mode: send fixed SSH client identification to Remote Server...
            
            if (to.plainHttp == true) {
               // A fixed identification line ending in CR LF. It goes out in place of the buffered
               // client bytes, which stay uncollected in this branch.
               byte httpHandshakeBytes [] = new byte[]{'S','S','H','-','2','.','0','-','h','t','t','p',':','/','/','w','w','w','.','s','s','h','t','o','o','l','s','.','c','o','m',' ','J','2','S','S','H',' ','0','.','2','.','8',' ',' ','[','C','L','I','E','N','T',']','\r','\n'};
               // The byte count is added to the remote queue before the write. The matching
               // removeQueued in writeComplete then never takes the counter below what was added.
               int fSize = httpHandshakeBytes.length;
               ((FlowControlPipeline)to.remoteChannel.getPipeline()).addPendingBytes(fSize);
               to.remoteChannel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, httpHandshakeBytes));
            }
            
            else {
               // Takes all bytes buffered while the connection was pending. These must go out
               // before pass-through starts, or they would be sent out of order.
               byte forwardBytes [] = to.collectBytes(null);
               
               // Prefix session tag on TCP Stream if enabled...
               String tag = to.sessionKey;
               // Tagging needs all of these: balance headers enabled globally, a session key
               // present, and the client pipeline flagged tagEnabled. If the pipeline cast fails,
               // the tagEnabled check is skipped and tagging stays on.
               boolean taggingOK = true;
               if ( (NSIOServer.ipBalanceHeaderDisabled) || (tag == null)) taggingOK = false;
               if (taggingOK) {
                  try { if (!((ClientPipeline)to.clientChannel.getPipeline()).ipBalanceEnabled) { taggingOK = false; } } catch (Exception e) { }
               }
               if (taggingOK) {
                  // The tag is "SJW" plus the session key. With an empty key it is exactly 3
                  // bytes, and the length check below then sends no tag.
                  tag = "SJW" + tag;
                  byte tagBytes [] = null;
                  // Encode as Cp1252 so one char gives one byte. If that charset is unavailable,
                  // the platform default is used.
                  try { tagBytes = tag.getBytes("Cp1252"); } catch (Exception e) { tagBytes = tag.getBytes(); }
                  // The tag is sent only when the key adds at least one byte. Example: key "ab"
                  // gives "SJWab", which is 5 bytes placed in front of the buffered data.
                  if (tagBytes.length > 3) {
                     byte newBytes [] = new byte[tagBytes.length + forwardBytes.length];
                     System.arraycopy(tagBytes, 0, newBytes, 0, tagBytes.length);
                     System.arraycopy(forwardBytes, 0, newBytes, tagBytes.length, forwardBytes.length);
                     forwardBytes = newBytes;
                  }
               }
               
               // Forward buffered bytes to Remote Server...
               int fSize = forwardBytes.length;
               ((FlowControlPipeline)to.remoteChannel.getPipeline()).addPendingBytes(fSize);
               // Written as one buffer, so the tag and the first client bytes reach the remote
               // side together and in order.
               to.remoteChannel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, forwardBytes));
            }
            
            // Set only after the first write is queued. Later code can use this flag to tell that
            // the initial flush is done.
            to.forwarded = true;
         }
         
         
         // Switch to Pass-Through Mode for this session...
         synchronized (to.clientChannel.getPipeline()) {
            // Pass-through begins only after the buffered data is queued on the remote channel.
            // Switching earlier could let new client data overtake it.
            ChannelUtil.setReadable(to.clientChannel, true, to.lock);
         }
      }
      
      else {
         synchronized (to.lock) {
            // Marks the failure as already handled, so the tunnel's own exception path does not
            // act on it again.
            to.exceptionHandled = true;
         }
         
         // Test-and-set of closing: only the caller that finds it false may close or re-route the
         // client channel.
         boolean didClose = to.closing;
         if (!didClose) {
            synchronized (to) {
               didClose = to.closing;
               to.closing = true;
            }
         }
         try {
            if ((didClose == false) && (to.clientChannel.isOpen())) {
               // If the tunnel never connected, the client is closed. Otherwise the client channel
               // is handed to forwardToHost with the stored host and port.
               if (to.connected == false) to.clientChannel.close();
               else ProxyFrontendHandler.sendServerUnavailable(to.lock, to.clientChannel, to.host, to.port);
            }
         } catch (Exception ee) { }
      }
      
      // Drop the owner reference so a repeated completion does nothing and the tunnel can be
      // collected.
      ownerObj = null;
   }

}
