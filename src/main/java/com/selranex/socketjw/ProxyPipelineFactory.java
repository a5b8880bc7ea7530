package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * The pipeline of one outbound relay connection, which is also its own factory: the caller adds
 * its handlers to getPipeline() and hands the same object to the bootstrap, so the connection
 * gets exactly that pipeline.
 */
public final class ProxyPipelineFactory extends FlowControlPipeline implements ChannelPipelineFactory {

	public ChannelPipeline getPipeline() {
		return this;
	}
}
