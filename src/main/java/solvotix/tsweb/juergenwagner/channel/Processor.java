package solvotix.tsweb.juergenwagner.channel;

import java.io.IOException;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.errors.ProtocolException;

public interface Processor {
	void parse(final PacketReader packetReader) throws IOException, ProtocolException;
}
