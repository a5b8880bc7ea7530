package org.jboss.netty.handler.codec.oneone;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Runs a OneToOneEncoder's protected encode from outside its pipeline (it lives in the encoder's
 * package for that): the sessions encode WebSocket frames into one buffer and write them at once.
 */
public final class oneToOneUnp {

	private oneToOneUnp() {
	}

	public static Object encodeStat(OneToOneEncoder encoder, ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		return encoder.encode(ctx, channel, msg);
	}
}
