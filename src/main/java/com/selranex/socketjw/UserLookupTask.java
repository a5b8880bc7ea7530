package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

import com.selranex.socketjw.codec.Base64Codec;

/**
 * Runnable that parses a "pass=...;username=...;" payload, looks the user up
 * and writes back a success prefix followed by the encoded session string, or
 * the failure marker. The Access-Control-Allow-Origin header allows requests
 * from pages on any domain.
 */
public final class UserLookupTask implements Runnable {

	/**
	 * Context of the requesting channel
	 */
	private ChannelHandlerContext context = null;

	/**
	 * Request payload
	 */
	private String payload = "";

	/**
	 * Start time in System.nanoTime() units
	 */
	private long startNanos = 0;

	UserLookupTask(ChannelHandlerContext ctx, String msg, HttpRequest request,
			long start) {
		context = ctx;
		payload = msg;
		startNanos = start;
	}

	@Override
	public final void run() {
		final String invalidRequest = "PILC_SILK" + "FAILED";
		String retVal = "PILC_SILK";
		String userName = "";
		String password = "";
		String expire = "";

		// Get pass field
		String nextKey = "";
		int lastIndex = 0;
		nextKey = "pass=";
		if (payload.startsWith(nextKey)) {
			payload = payload.substring(nextKey.length());
			lastIndex = payload.indexOf(";");
			if (lastIndex < 0) {
				retVal = invalidRequest;
			} else {
				// Get the pass value
				password = payload.substring(0, lastIndex);
				payload = payload.substring(lastIndex + 1);
			}
		}

		// Get username field
		nextKey = "username=";
		if (payload.startsWith(nextKey)) {
			payload = payload.substring(nextKey.length());
			lastIndex = payload.indexOf(";");
			if (lastIndex < 0) {
				retVal = invalidRequest;
			} else {
				// Get the username value
				userName = payload.substring(0, lastIndex);
				try {

					// Skip the separator and the following key name
					lastIndex += 15;
					payload = payload.substring(lastIndex);
					nextKey = "=";
					if (payload.startsWith(nextKey)) {
						payload = payload.substring(nextKey.length());
						if (payload.endsWith(";")) {
							payload = payload
									.substring(0, payload.length() - 1);
						}
						expire = payload;
					} else {
						retVal = invalidRequest;
					}
				} catch (Exception fe) {
					retVal = invalidRequest;
				}
			}
		} else {
			retVal = invalidRequest;
		}

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);

		response.headers().add("Access-Control-Allow-Origin", "*");
		response.headers().add("Content-Type", "text/plain; charset=UTF-8");
		HttpHeaders.setKeepAlive(response, false);

		String authDomain = "";
		// Attempt to validate the user
		String[] userList = ChannelUtil.lookupUser(userName,
				password);
		if (userList != null) {
			userName = userList[0];
			password = userList[1];
			authDomain = userList[3];
		} else {
			userName = "";
			password = "";
		}

		long expireValue = 0;
		if (expire.length() > 0) {
			try {
				long nowms = (System.nanoTime() - startNanos) / 1000;
				expireValue = nowms + (Long.parseLong(expire) * 1000);
			} catch (Exception ex) {
				retVal = invalidRequest;
			}
		}
		if (expireValue > 0) {
			expire = String.valueOf(expireValue);
		}

		// Build and encode the session string when the request was valid
		if (expire.length() > 0 && userName.length() > 0
				&& retVal.equals(invalidRequest) == false) {
			try {
				String sessionId = "username=" + userName + ";" + "pass="
						+ password + ";"
						+ (authDomain.length() > 0 ? "domain=" + authDomain
								+ ";" : "") + expire;
				retVal = "PILC_SILK"
						+ Base64Codec.encode(ChannelUtil.encodeSession(sessionId, expire));
			} catch (Exception ex) {
				retVal = invalidRequest;
			}
		} else {
			retVal = invalidRequest;
		}

		ChannelBuffer buf = ChannelBuffers.copiedBuffer(retVal, CharsetUtil.UTF_8);
		response.setContent(buf);
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());

		Channel ch = context.getChannel();
		if (ch.isOpen()) {
			ChannelFuture future = ch.write(response);
			future.addListener(ChannelFutureListener.CLOSE);
		} else {
			if (ch.isConnected()) {
				try {
					ch.close();
				} catch (Exception ce) {
				}
			}
		}

		this.context = null;
	}
}
