/*
 * Base for one dynamic channel that ChannelManager attaches to a channel id; the manager may park
 * a reassembly buffer here, then passes the whole buffer to onData once flushSize bytes arrive,
 * otherwise each packet directly.
 */
package solvotix.tsweb.juergenwagner.channels;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.ByteStream;

public abstract class VirtualChannel {

	private ByteStream buffer = null;
	
	public boolean attached = false;
	public ChannelManager manager = null;

	public String name = null;
	public int index = -1;
	public int flushSize = 0;
	
	public VirtualChannel () {
	}
	
	public final void attach(ChannelManager manager, int index) {
		this.manager = manager;
		this.index = index;
		this.buffer = null;		// make sure that the buffer is abandoned
		this.attached = true;
	}
	
	public abstract void onData(PacketReader w);
	
	public final void detach() {
		this.manager = null;
		this.buffer = null;
		this.index = -1;
		this.attached = false;
		System.out.println("Dynamic channel closed: " + name);		
	}
	
	public final ByteStream getBuffer() {
		return this.buffer;
	}
	
	/**
	 * flushSize is the total length the first fragment announced; passing null and 0 drops any
	 * partial data.
	 */
	public final void setBuffer(ByteStream buffer, int flushSize) {
		this.buffer = buffer;
		this.flushSize = flushSize;
	}
	
}
