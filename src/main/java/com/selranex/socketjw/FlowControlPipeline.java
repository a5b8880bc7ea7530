package com.selranex.socketjw;

import org.jboss.netty.channel.DefaultChannelPipeline;

/**
 * A channel pipeline that keeps the flow-control state of its channel.
 */
public class FlowControlPipeline extends DefaultChannelPipeline {
}
