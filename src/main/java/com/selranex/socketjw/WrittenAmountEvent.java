package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.WriteCompletionEvent;

public final class WrittenAmountEvent implements WriteCompletionEvent
{
	private final Channel channel;
	private final long writtenAmount;

	public WrittenAmountEvent(final Channel channel, final long writtenAmount)
	{
		this.channel = channel;
		this.writtenAmount = writtenAmount;
	}

	@Override
	public final Channel getChannel()
	{
		return this.channel;
	}

	@Override
	public final ChannelFuture getFuture()
	{
		return Channels.succeededFuture(this.channel);
	}

	@Override
	public final long getWrittenAmount()
	{
		return this.writtenAmount;
	}
}
