package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;

public final class ThrottleHandler implements ChannelDownstreamHandler, ChannelUpstreamHandler
{
	@Override
	public final void handleDownstream(final ChannelHandlerContext ctx, final ChannelEvent evt)
	{
		ChannelBuffer buf = null;
		if(!(evt instanceof MessageEvent)
			||
			  !(((MessageEvent)evt).getMessage() instanceof ChannelBuffer) ||
			  ((ChannelBuffer)((MessageEvent)evt).getMessage()).readableBytes() <= 0
			  ) {
			ctx.sendDownstream(evt);
			return;
		} else {
			buf = (ChannelBuffer)((MessageEvent)evt).getMessage();
		}

		final FlowControlPipeline pipeline = (FlowControlPipeline)ctx.getChannel().getPipeline();
        final int pendingOffset = pipeline.pendingOffset(0);
		int readable = buf.readableBytes();
		pipeline.flowControl().adjust(readable - pendingOffset);
        
		ctx.sendDownstream(evt);
	}

	@Override
	public final void handleUpstream(final ChannelHandlerContext ctx, final ChannelEvent evt)
	{
		if(evt instanceof MessageEvent || !(evt instanceof WriteCompletionEvent))
		{
			ctx.sendUpstream(evt);
			return;
		}

		final WriteCompletionEvent event = (WriteCompletionEvent)evt;
		final FlowControlPipeline pipeline = (FlowControlPipeline)ctx.getChannel().getPipeline();
        final int baseline = pipeline.flowControl().baseline(0);
		final long written = event.getWrittenAmount() - baseline;
		if(written < 1)
		{
			if(written == 0) return;
			pipeline.flowControl().adjust((int)-written);
			return;
		} else {
			ctx.sendUpstream(new WrittenAmountEvent(ctx.getChannel(), written));
		}
	}
}
