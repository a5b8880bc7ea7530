/*
 * A named channel with fixed flags that accepts and ignores every PDU.
 */
package solvotix.tsweb.juergenwagner.channel;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpSession;

public final class ChannelStub extends ChannelBase {

	public ChannelStub(String name, int id, RdpSession session) {
		super(session);
		this.name = name;
		// getFlags reports this constant for the channel's lifetime.
		this.flags = -2139095040;
	}

	@Override
	public final void reset() {
		// Dropping the sink makes receive ignore chunks until the next first chunk.
		this.sink = null;
	}

	@Override
	public final void close() {
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final int getFlags() {
		return this.flags;
	}

	@Override
	public final void handle(PacketReader packet) {
	}

	private String name;

	private int flags;
}
