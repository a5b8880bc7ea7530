/*
 * An upstream Netty message event that also carries one extra object, stored in the public
 * attachment field for handlers further up the pipeline.
 */
package com.selranex.socketjw;

import java.net.SocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.UpstreamMessageEvent;

public final class AttachedRequest extends UpstreamMessageEvent {
	public Object attachment = null;
	
	public AttachedRequest(Channel channel, Object frame, SocketAddress skt, Object request) {
		super(channel, frame, skt);
		
		this.attachment = request;
	}
}
