package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.CharsetUtil;

/**
 * Sends a keep-alive frame every 45 seconds until the server is closed.
 */
public final class SessionTask implements Runnable {

    /**
     * Server whose queue receives the keep-alive frames
     */
    private SocketSession server = null;

    /**
     * @param server server whose queue receives the keep-alive frames
     */
    public SessionTask(SocketSession encKey, SocketSession server) {
        this.server = server;
    }

    @Override
    public final void run() {

        final ChannelBuffer tls = ChannelBuffers.copiedBuffer("\\^/1^|]9[", CharsetUtil.US_ASCII);

        while (server.closed == false) {

            // wait 45 seconds between keep-alives
            try {
                Thread.sleep(45000);
            } catch (Exception e) {
            }
            
            server.resumer
                    .enqueue(null, tls);
        }

        this.server = null;
    }
}
