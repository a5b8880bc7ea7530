package org.jboss.netty.example.http.snoop;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

public final class HttpSnoopPipelineFactory implements ChannelPipelineFactory {

    @Override
    public final ChannelPipeline getPipeline() {

        // Create a default pipeline implementation.
        final ChannelPipeline p = Channels.pipeline();

        p.addLast("decoder", new HttpRequestDecoder());
        p.addLast("encoder", new HttpResponseEncoder());
        p.addLast("handler", new HttpSnoopHandler());
        return p;
    }
}
