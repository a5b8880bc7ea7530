/*
 * Builds a new channel pipeline on each call, chaining a request filter, an HTTP request decoder,
 * a message aggregator, an HTTP response encoder and a static-file handler given the host and
 * verbose flag from the constructor.
 */
package org.jboss.netty.example.http.fileserver;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

public final class HttpPipelineFactory implements ChannelPipelineFactory {

    private String host = "";
    private boolean verbose = false;

    public HttpPipelineFactory(final String host, final boolean verbose) {
        this.host = host;
        this.verbose = verbose;
    }

    @Override
    public final ChannelPipeline getPipeline() {

        // Create a default pipeline implementation.
        final ChannelPipeline p = Channels.pipeline();

        // Inbound events pass through handlers in the order they are added, so the filter sees
        // incoming data before the decoder; the encoder only acts on outbound writes.
        p.addLast("filter", new RequestFilter());
        p.addLast("decoder", new HttpRequestDecoder());
        p.addLast("aggregator", new MessageAggregator(1310720));
        p.addLast("encoder", new HttpResponseEncoder());
        p.addLast("handler", new StaticFileHandler(host, verbose));
        return p;
    }
}
