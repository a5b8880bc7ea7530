/*
 * Completes the connection started by ProxyConnectHandler.connectRemote: on success it drains the
 * buffered client bytes, optionally prefixes a tag, writes them to the remote channel, registers
 * the route and resumes client reads. On failure it releases the handler and closes the client
 * channel.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;

/**
* Proxy Connect Listener: on success forwards the buffered (optionally tagged) request bytes to the remote host
* and switches the client channel to Pass-Through Mode; closes the client channel if the connection failed.
*/

final class ProxyConnectListener implements ChannelFutureListener {
   
   
   //* Constructor
   
   ProxyConnectListener (ProxyConnectHandler owner, MessageEvent me) {
      ownerObj = owner;
   }
   
   
   private ProxyConnectHandler ownerObj;
   
   
   
   
   //* Handle connection to the remote server: forward buffered bytes to it
   
   @Override
   public final void operationComplete (final ChannelFuture cfe) {
      ProxyConnectHandler mh = ownerObj;
      if (mh == null) return;
      
      if (cfe.isSuccess()) {
         synchronized(mh.lock) {
            // Set first, under the lock messageReceived also takes, so client data arriving
            // afterwards bypasses the buffer.
            mh.flushed = true;
            
            byte [] forwardBytes = mh.accumulate(null);
            boolean taggingOK = true;
            if ( (NSIOServer.ipBalanceHeaderDisabled) || (mh.tag == null)) taggingOK = false;
            if (taggingOK) {
               try { if (!((ClientPipeline)mh.clientChannel.getPipeline()).ipBalanceEnabled) { taggingOK = false; } } catch (Exception e) { }
            }
            if (taggingOK) {
               // The tag is "SJW" plus the drop prefix in Cp1252, e.g. prefix "ab" puts 5 bytes
               // ahead of the payload; an empty prefix yields 3 bytes and is not sent.
               mh.tag = "SJW" + mh.tag;
               byte tagBytes [] = null;
               try { tagBytes = mh.tag.getBytes("Cp1252"); } catch (Exception e) { tagBytes = mh.tag.getBytes(); }
               if (tagBytes.length > 3) {
                  byte newBytes [] = new byte[tagBytes.length + forwardBytes.length];
                  System.arraycopy(tagBytes, 0, newBytes, 0, tagBytes.length);
                  System.arraycopy(forwardBytes, 0, newBytes, tagBytes.length, forwardBytes.length);
                  forwardBytes = newBytes;
               }
            }
            
            // Counted as pending before the write so the remote channel's writeComplete can
            // subtract it.
            int fSize = forwardBytes.length;
            ((FlowControlPipeline)mh.remoteChannel.getPipeline()).addPendingBytes(fSize);
            mh.remoteChannel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, forwardBytes));
            
            mh.connected = true;
         }
         
         try { mh.registerRoute(mh.clientChannel); } catch (Exception e) { }
         
         // Switch to Pass-Through Mode...
         synchronized (mh.clientChannel.getPipeline()) {
            ChannelUtil.setReadable(mh.clientChannel, true, mh.lock);
         }
      }
      
      else {
         // Connect failed: release and close the client side...
         mh.writeDone = true;
         boolean didClose = mh.closed;
         if (didClose == false) {
            synchronized(mh) {
               // released keeps the client's channelClosed from touching the remote channel.
               mh.released = true;
               didClose = mh.closed;
            }
         }
         try {
            if ((didClose == false) && (mh.clientChannel.isOpen())) {
               mh.clientChannel.close();
            }
         } catch (Exception ee) { }
      }
      
      // With the owner dropped, any further call returns at once.
      ownerObj = null;
   }

}
