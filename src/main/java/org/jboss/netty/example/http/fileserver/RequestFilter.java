/*
 * Each strip pass decodes the whole message as Cp1252, or the platform charset if that fails, only
 * to locate the marker, then copies the bytes after it into a new big-endian buffer and tests
 * again, so stacked prefixes are all removed. Messages left with no readable bytes are not
 * forwarded.
 */
package org.jboss.netty.example.http.fileserver;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;

/**
 * Removes leading prefixes that start with SJW and end with (#)
 * from the first message of a channel, then removes itself
 * from the pipeline.
 */
public final class RequestFilter extends SimpleChannelUpstreamHandler {

	/**
	 * Set on the first message, so stripping runs once even when removal from the pipeline fails.
	 */
	private volatile boolean initialized = false;

	public final synchronized void messageReceived(ChannelHandlerContext context, MessageEvent e) {

		ChannelBuffer buffer = (ChannelBuffer) e.getMessage();

		if(!initialized) {
			initialized = true;
			try {
				context.getPipeline().remove(this);
			}
			catch(Exception ex) {
			}

			// strip prefixes up to and including the (#) marker
			while(true) {
				if(buffer.getUnsignedByte(buffer.readerIndex()) == 'S' &&
						buffer.getUnsignedByte(buffer.readerIndex()+1) == 'J' &&
						buffer.getUnsignedByte(buffer.readerIndex()+2) == 'W') {

					int size = buffer.readableBytes();

					byte [] data = buffer.array();
					// copy when the backing array is larger than the readable bytes
					if(data.length != size) {
						byte [] temp = new byte [size];
						System.arraycopy(data, 0, temp, 0, temp.length);
						data = temp;
					}

					try {
						String cpData = null;
						try {
							cpData = new String(data, "Cp1252");
						}
						catch(Exception ex) {
							cpData = new String(data);
						}

						// Cp1252 maps each byte to one char, so the marker's char index equals its
						// byte offset: for SJWab(#)GET the marker is at 5 and the command starts
						// at byte 8.
						int markerPos = cpData.indexOf("(#)");

						if(markerPos >= 0) {
							int commandStart = markerPos + 3;

							byte [] bytes = new byte [data.length-commandStart];
							System.arraycopy(data, commandStart, bytes, 0, bytes.length);

							buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
						}
						else {
							// Without a marker the prefix is kept and the loop ends.
							break;
						}
					}
					catch(Exception ex) {
						break;
					}
				}
				else {
					break;
				}
			}


			if(buffer.readableBytes() > 0) {
				context.sendUpstream(new UpstreamMessageEvent(e.getChannel(), buffer, e.getRemoteAddress()));
			}
		}
		else {
			// Messages reaching the handler after the first are passed on unchanged.
			if(buffer.readableBytes() > 0) {
				context.sendUpstream(new UpstreamMessageEvent(e.getChannel(), buffer, e.getRemoteAddress()));
			}
		}
	}
}
