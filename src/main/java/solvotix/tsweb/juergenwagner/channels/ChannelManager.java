package solvotix.tsweb.juergenwagner.channels;

import java.util.HashMap;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.ByteStream;
import solvotix.tsweb.juergenwagner.channel.ChannelBase;
import solvotix.tsweb.juergenwagner.channel.Processor;
import solvotix.tsweb.juergenwagner.RdpSession;

/**
 * Manages the dynamic virtual channels.
 */
public final class ChannelManager extends ChannelBase implements Processor {
	
	private String name;

	// Caps version, sent back to the server.
	private int mode = 0;
	
	// phase == 1: client has not sent its caps yet.
	// phase == 2: client has sent its caps.
	private int phase = 0;
	
	// All dynamic channels are registered here: key is the channel name(String),
	// val is the VirtualChannel itself.
	private HashMap registry = new HashMap(); 
	            					
	// Attached channels, indexed by channel id minus dynamicStart
	private VirtualChannel channels[] = new VirtualChannel[32]; // assigned up to virtual channel 31
	
	// Channel id of the first slot in channels.
	private volatile int dynamicStart = -1;
	
	
	public ChannelManager(String name, RdpSession context) {
		super(context);
		this.context = context;
		this.name = name;
		this.phase = 1;
		
		for(int i=0;i<channels.length;i++)
			channels[i]=null;
	}
	
	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public final int getFlags() {
		return 0xc0800000;
	}
	
	/**
	 * Detaches all dynamic channels.
	 */
	@Override
	public final void reset() {
		// Pending queued packets are dropped before the channels are detached; any failure while
		// clearing is ignored.
		try {
			 if(this.context!=null)
				 this.context.rdpSender.queue.clear();
		} catch (Exception e) {}
		if (sink != null) {
			sink.clear();
			sink = null;
		}
		
		if (channels != null) {
			synchronized(channels){
				for (int i = 0; i < channels.length; i++) {
					if(channels[i]!=null)
						{
						channels[i].detach();
						channels[i]=null;
						}
				}
			// With -1 the next created channel becomes the new base id.
			dynamicStart=-1;
			}
		}
	}
	
	@Override
	public final void close() {
		reset();
		this.context=null;
		if (registry != null)
			registry.clear();
		registry = null;
		channels = null;
		buffer = null;
	}
	
	@Override
	public final void handle(PacketReader w) {
		// Packets are not parsed here; they go to the session's sender queue together with this
		// processor.
		context.rdpSender.queue.enqueue(this, w);
	}
	
	@Override
	public final void parse(PacketReader w) {
		int flags = w.getByte();

		// The flags byte holds the command in the high nibble, a size width code in bits 2-3 and
		// an id width code in bits 0-1; for example, 0x32 gives type 3, size code 0 and id code 2
		// (4-byte id).
		int type = (flags & 0xf0) >>> 4;
		int size = (flags & 0x0c) >>> 2;
		int index = (flags & 0x03);
		
		switch (type) {
			// New channel request
			case 1:
				handleCapsRequest(index, w);
				break;
			
			// First data fragment, carries the total length
			case 2:
			{
				// The id and the total length are read with separate width codes, in this order.
				int channel_id = readIndex(w, index);
				int bodySize = readIndex(w, size);
				
				VirtualChannel channel = getChannel(channel_id);
				// A negative total length creates no buffer, so the fragment is dropped.
				if (channel != null && bodySize >= 0) {
					ByteStream buffer = new ByteStream(bodySize);
					channel.setBuffer(buffer, bodySize);
					forwardChannelData(channel_id, w);
				}
				break;
			}			
			// Data packet
			case 3:
				int channel_id = readIndex(w, index);
				forwardChannelData(channel_id, w);
				break;
			
			// Close channel
			case 4:

				int channel_id2 = readIndex(w, index);

				VirtualChannel channel = getChannel(channel_id2);
	            if ( channel != null )
	            {
	            	channel.detach();
	            	// getChannel returned a slot inside the array, so this index is in range.
	            	channels[channel_id2-dynamicStart] = null;
	            	
	            }
	            
	            ByteStream buffer = new ByteStream(4);
	            // The reply uses the close command with the same id width code as the request.
	            buffer.putByte(0x40 | (index & 0x03));
	            writeIndex(buffer, channel_id2);
	            buffer.markEnd();
	            try {
					sendPacket(buffer);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				break;
		
			// Capabilities
			case 5:
				// One byte is skipped before the caps version; versions 2 and 3 carry four more
				// shorts, which are read and ignored.
				w.skip(1); this.mode = w.getShortLe();
				if(mode==2||mode==3) {
					// Not sure what these bytes are for
					String msg = "" + mode + ": " +  w.getShortLe() + "=" + w.getShortLe() + "=" + w.getShortLe() + "=" + w.getShortLe();
				}
				sendCaps();
				phase = 2;
				break;			
			
			default:
				String error="";
				int remaining = w.limit()-w.position();
				for(int i=0; i<remaining; i++)
					error+=(char)w.getByte();
				System.out.println("ERROR_INTERNAL_ERROR: " + flags + ":"+  error);
				break;
		}
		// The reader is released only if the packet was read to its end.
		if(w.position()==w.limit())w.release();
	}
	
	// Read an index in packet: index is 1, 2, or 4 bytes
	private static int readIndex(PacketReader w, int index) {
		int idx = 0;
		switch (index) {
			case 0: idx = w.getByte(); break;
			case 1: idx = w.getShortLe(); break;
			default: idx = w.getIntLe(); break;
		}
		return idx;
	}
	
	// Write an index into the packet at the current offset: index is 1, 2, or 4 bytes
	public static int writeIndex(PacketReader w, int intValue) {
		int size = 0;
        if (intValue <= 0xff) {
        	size = 0;
        	w.putByte(intValue);
        } else if (intValue <= 0xffff) {
        	size = 1;
        	w.putShortLe(intValue);
        } else {
        	size = 2;
        	w.putIntLe(intValue);
        }
        return size;
    }
	
	// called by dispatch() when new channel is requested by server.
	private void handleCapsRequest(int index, PacketReader w) {
		// Server did not send its caps first: answer with caps version 3.
		if(this.phase == 1) {
			this.mode = 3;
			sendCaps();
			phase = 2;
			System.out.println(">>>SERVER DID NOT ASK FOR CAPS, SET "+mode);
		}
		
		// The flags byte was already read by parse, so the packet starts one byte back.
		int packetStart = w.position() - 1;
		int channel_id = readIndex(w, index);

		// Get the VirtualChannel name.
		int namePos = w.position();
		String name = "";
		// The bound is fixed at the bytes left after the id; zero bytes are left out of the name.
		for(int i=0; i<w.limit() - namePos; i++) {
			
			int ich=w.getByte();
			if((ich & 0xff)!=0)
				name += (char)ich;
		}
		
		// Register it if not registered yet.
		int result = createChannel(channel_id, name);
		
		// Response with createConfirm 
		ByteStream buffer = new ByteStream(namePos - packetStart + 4);
		buffer.putByte(0x10 | (index & 0x03));	// CMDTYPE_CREATE_RESPONSE
		w.seek(packetStart + 1);			// rewind so that we can copy the packet
		w.copyTo(buffer, w.position(), buffer.position(), 
				namePos - packetStart - 1); 	// copy - 1, since we already rewinded 
		buffer.skip(namePos - packetStart - 1); // make sure we read the part of the buffer that was copied
		w.skip(namePos - packetStart - 1); // skip over package
		if(result==0)
			buffer.putIntLe(0x00);
		else
			buffer.putIntLe(0xC0000001);	// error: channel could not be opened
		buffer.markEnd();
		try {
			sendPacket(buffer);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	private void sendCaps() {
		ByteStream buffer = new ByteStream(4);
		buffer.putShortLe(80); // 0x50: capabilities command
		buffer.putShortLe(this.mode);
		buffer.markEnd();
		try {
			sendPacket(buffer);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Registers new dynamic channel, unless one with the same name is registered.
	 * @param channel
	 */
	public final void registerChannel(VirtualChannel channel) {
		try {
			if (registry.get(channel.name) == null) {
				registry.put(channel.name, channel);
			}
		} catch (Exception e) {
		}
	}
	
	private VirtualChannel getChannel(int channel_id) {
		VirtualChannel[] slots = channels;
		if (slots == null) return null;
		int slot = channel_id - this.dynamicStart;
		if (slot < 0 || slot >= slots.length) return null;
		return slots[slot];
	}
	
	
	private int createChannel(int channel_id, String name) {
		// Returns 0 on success and 1 on any failure.
		if(channels==null)return 1;
		try{
			synchronized(channels){
				if (dynamicStart == -1)
					dynamicStart = channel_id; // first initial channel 
				else {
					// An id below the base shifts all slots up by the difference so stored
					// channels keep their ids. Example: base 5, new id 3: slots 0-29 move to 2-31,
					// the old 30 and 31 are lost, and 0-1 are cleared.
					if (channel_id - dynamicStart < 0) { // new virtual channels enumerated before old 
						int vchan_new_cmpt = channels.length - 1; // all channel count 
						int vchan_cmpt = (channels.length - 1) - -(channel_id  - dynamicStart); 
						// channel count new
						while(vchan_cmpt>=0)
							channels[vchan_new_cmpt--]=channels[vchan_cmpt--];
						while(vchan_new_cmpt>=0)
							channels[vchan_new_cmpt--]=null;
						System.out.println("Dynamic channel start changed: new="+channel_id+" old="+dynamicStart);
						dynamicStart = channel_id;
					}
				}
			}
		// Make sure it has been registered
		Object base = registry.get(name);
		// Only names registered beforehand can be opened.
		if(base==null)
			return 1;
		
		// Store metadata about the channel.
		if(channel_id - dynamicStart >= channels.length)
			{
			System.out.println("Dynamic channel exhausts maximal array length!");
			return 1;
			}
		// A slot is never overwritten while a channel is still in it.
		if(channels[channel_id - dynamicStart]!=null){
			System.out.println("Previous dynamic channel still attached!");
			return 1;
		}
		channels[channel_id - dynamicStart] = (VirtualChannel)base;
		
		((VirtualChannel)base).attach(this, channel_id);	
		try {
			registry.remove(name);
		} catch (Exception e) {
		}
		// A new instance of the same class replaces the attached one, so the name can be opened
		// again; this needs a no-argument constructor.
		try {
			// register a fresh instance for the next request
			registry.put(name, ((VirtualChannel)base).getClass().newInstance());
		} catch (Exception e) {
		}

		System.out.println("Registered dynamic channel: " + channel_id + " = " + name);
		}
		catch(Exception exx){
			System.out.println("Drdynchannel error dvcman_create_channel!");
			exx.printStackTrace(System.out);
			return 1;

		}
		return 0;
	}
	
	private void forwardChannelData(int channel_id, PacketReader w) {
		// A positive getLength() bounds the payload; otherwise the limit is used.
		int chunkSize = (w.getLength() > 0) ? w.getLength() : w.limit();
		int payloadSize = chunkSize - w.position();

		VirtualChannel channel = getChannel(channel_id);
		if (channel == null) {
			return;
		}
		
		ByteStream buffer = channel.getBuffer();
		if (channel.getBuffer() != null) {

			// Make sure the data is sane before adding it to the buffer.
			if (buffer.position() + payloadSize > buffer.limit()) {
				channel.setBuffer((ByteStream)null, 0); // drop the overflowing buffer
				System.out.println("Channel drdync process first: "+ channel.name +" exhaust available size of packet! " + buffer.limit()+":"+(buffer.position() + payloadSize));
				return;
			}
			
			w.copyTo(buffer, w.position(), buffer.position(), payloadSize);
			buffer.skip(payloadSize);

			// The data is delivered once the bytes received reach the declared total, rewound to 0
			// for reading.
			if (buffer.position() >= channel.flushSize) {
				buffer.markEnd();
				buffer.seek(0);
				// freeing of buffer should be done in the channel in case it wants to hold onto it
				channel.setBuffer((ByteStream)null, 0); // unset the buffer so that the next packet will be from a different one 
				channel.onData(buffer);
			}
		} else {			
			// A channel with no reassembly buffer gets the reader itself.
			channel.onData(w);
		}
	}
}
