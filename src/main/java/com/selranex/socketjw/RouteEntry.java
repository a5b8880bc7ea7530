package com.selranex.socketjw;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;

/**
 * The mapped client connections of one route host, each under its route key; the route host is
 * the key of this entry in NSIOServer.connectionHandlers.
 */
public final class RouteEntry {
	private final Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();

	public RouteEntry(String routeHost, String routeKey, Channel channel) {
		addChannel(routeKey, channel);
	}

	/** Records the channel under its route key, replacing an earlier one. */
	public void addChannel(String routeKey, Channel channel) {
		channels.put(routeKey, channel);
	}
}
