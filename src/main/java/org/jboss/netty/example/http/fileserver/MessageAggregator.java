package org.jboss.netty.example.http.fileserver;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunkTrailer;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.util.CharsetUtil;

/**
 * Joins a chunked request and its HttpChunks into one HttpRequest, like HttpChunkAggregator,
 * while the body fits in maxContentLength. A larger body is not refused: the request is passed
 * on with isChunked() true and its Content-Length kept, followed by its HttpChunks, the last of
 * which isLast(). StaticFileHandler hands those chunks to the CGI runner's ChunkReceiver.
 */
public final class MessageAggregator extends SimpleChannelUpstreamHandler {

    private static final ChannelBuffer continueResponse = ChannelBuffers.copiedBuffer("HTTP/1.1 100 Continue\r\n\r\n", CharsetUtil.US_ASCII);

    private final int maxContentLength;
    private HttpRequest request = null;
    private ChannelBuffer content = null;

    public MessageAggregator(int maxContentLength) {
        this.maxContentLength = maxContentLength;
    }

    @Override
    public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object msg = e.getMessage();
        if (msg instanceof HttpRequest) {
            HttpRequest m = (HttpRequest) msg;
            request = null;
            content = null;
            // The encoder comes after this handler, so the interim reply is written as raw bytes.
            if (HttpHeaders.is100ContinueExpected(m)) {
                Channels.write(ctx, Channels.succeededFuture(ctx.getChannel()), continueResponse.duplicate());
            }
            if (!m.isChunked()) {
                ctx.sendUpstream(e);
            }
            else if (HttpHeaders.getContentLength(m, -1) > maxContentLength) {
                // announced as too large: passed on as it is, and its chunks after it
                ctx.sendUpstream(e);
            }
            else {
                request = m;
                content = ChannelBuffers.dynamicBuffer();
            }
            return;
        }
        if (msg instanceof HttpChunk && request != null) {
            HttpChunk chunk = (HttpChunk) msg;
            if (content.readableBytes() + chunk.getContent().readableBytes() > maxContentLength) {
                // The body grew past the limit: the request goes on chunked, with what was read so
                // far as its first chunk, and the following chunks are passed on as they come.
                HttpRequest m = request;
                ChannelBuffer head = content;
                request = null;
                content = null;
                Channels.fireMessageReceived(ctx, m, e.getRemoteAddress());
                if (head.readable()) {
                    Channels.fireMessageReceived(ctx, new DefaultHttpChunk(head), e.getRemoteAddress());
                }
                ctx.sendUpstream(e);
                return;
            }
            content.writeBytes(chunk.getContent());
            if (chunk.isLast()) {
                HttpRequest m = request;
                if (chunk instanceof HttpChunkTrailer) {
                    for (Map.Entry<String, String> header : ((HttpChunkTrailer) chunk).trailingHeaders()) {
                        m.headers().set(header.getKey(), header.getValue());
                    }
                }
                HttpHeaders.removeTransferEncodingChunked(m);
                m.setChunked(false);
                m.setContent(content);
                HttpHeaders.setContentLength(m, content.readableBytes());
                request = null;
                content = null;
                Channels.fireMessageReceived(ctx, m, e.getRemoteAddress());
            }
            return;
        }
        ctx.sendUpstream(e);
    }
}
