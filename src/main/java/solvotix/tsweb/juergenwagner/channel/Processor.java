/*
 * Single-method contract for consuming a queued PacketReader; ChannelHandler2 implements it and
 * queues itself together with each packet.
 */
package solvotix.tsweb.juergenwagner.channel;

import java.io.IOException;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.ProtocolException;

public interface Processor {
	void parse(final PacketReader packetReader) throws IOException, ProtocolException;
}
