package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.codec.oneone.oneToOneUnp;

public final class WebSocketConnection extends ConnectionBase
{
	protected int chunkSize			= NSIOServer.maxWebsocketFrameSize;
	protected WebSocketFrame lastFrame	= null;
	protected boolean binaryMode	= false;
	protected OneToOneEncoder encoder;
	
	public WebSocketConnection(ChannelHandlerContext ctx, String path)
	{
		super(ctx, path);
		ctx.setAttachment(this);
		dispatcher = new Dispatcher(this);
		this.channel = ctx.getChannel();
		encoder = (OneToOneEncoder)ctx.getChannel().getPipeline().get("wsencoder");
	}
	
	public final void releaseHandler()
	{
		if(dispatcher != null)
		{
			dispatcher.stop();
			dispatcher = null;
		}
	}
	
	@Override
	public synchronized final void close()
	{
		if(!open) return;
		open = false;
		Channel rChc = context.getChannel();
		if(rChc.isOpen())
		{
			try{
				rChc.close();
			} catch(Exception e){}
		}
		
		if(dispatcher != null)
		{
			dispatcher.stop();
			dispatcher = null;
		}
		
		WebSocketServerHandler.closeSession(this);
		lastFrame = null;
	}
	
	@Override
	public final void send(String data, boolean upgradeChunk)
	{
		if(!open || data == null) return;
		if(channel.isOpen())
		{
			writing = true;
		  	try{
	  			lastOutput = data;
	  			channel.write(new TextWebSocketFrame(data));
		  	} catch(Exception e){
		  		System.out.println("ERROR WHILE WRITING: " + data);
		  	}
			writing = false;
		}
		return;
	}
	
	@SuppressWarnings({"unchecked","rawtypes"})
	@Override
	public final void enqueueArrays(Object[] keys, int[] indices, String[] descriptors, int len, String upgradeChunk, boolean isBinaryArray)
	{
		if(!open || keys == null) return;
		
		if(channel.isOpen())
		{
			writing = true;
		  	try{
				if(len > 0)
				{
					// Optional leading text frame, then binary/descriptor pairs.
					ChannelBuffer res;
			  		if(upgradeChunk.length() > 0)
			  		{
			  			res = ChannelBuffers.wrappedBuffer((ChannelBuffer)oneToOneUnp.encodeStat(encoder, context, channel, new TextWebSocketFrame(upgradeChunk)),
			  								(ChannelBuffer)oneToOneUnp.encodeStat(encoder, context, channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, (byte[])keys[indices[0]]))));
			  		} else {
			  			res = (ChannelBuffer)oneToOneUnp.encodeStat(encoder, context, channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, (byte[])keys[indices[0]])));
			  		}
			  		res = ChannelBuffers.wrappedBuffer(res, (ChannelBuffer)oneToOneUnp.encodeStat(encoder, context, channel, new TextWebSocketFrame(descriptors[indices[0]])));
      				
	      			int count = 1;
	      			Object frm = null;
	  				while(count < len)
	  				{
	  					frm = keys[indices[count]];
	  					res = ChannelBuffers.wrappedBuffer(res,
	  										(ChannelBuffer)oneToOneUnp.encodeStat(encoder,
  											context,
  											channel,
  											new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, (byte[])frm))));
	  					res = ChannelBuffers.wrappedBuffer(res,
	  										(ChannelBuffer)oneToOneUnp.encodeStat(encoder,
  											context,
  											channel,
  											new TextWebSocketFrame(descriptors[indices[count]])));
	              		count++;
	  				}
	  				
		      		lastOutput = upgradeChunk;
		      		channel.write(res);
		      	} else {
		      		lastOutput = upgradeChunk;
		      		channel.write(new TextWebSocketFrame(upgradeChunk));
		      	}
		  	} catch(Exception e){
		  		System.out.println("ERROR WHILE WRITING");
		  	}
			
			writing = false;
		}
		return;
	}
	
	@Override
	public final ChannelBuffer wrapBytes(byte[] data, String label)
	{
		try{
			ChannelBuffer buf = (ChannelBuffer)oneToOneUnp.encodeStat(encoder, context, channel, new TextWebSocketFrame(label));
			if(data != null)
			{
				buf = ChannelBuffers.wrappedBuffer(buf, (ChannelBuffer)oneToOneUnp.encodeStat(encoder, context, channel, new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data))));
			}
			return buf;
		}catch(Exception e){
			System.out.println("sendUnencodedBin4Array" + e.getMessage());
			e.printStackTrace(System.out);
			return null;
		}
	}

	@Override
	public final ChannelBuffer wrapChunks(byte[][] data, String label)
	{	
		try{
			ChannelBuffer labCop = (ChannelBuffer)oneToOneUnp.encodeStat(encoder, context, channel, new TextWebSocketFrame(label));
			
			if(data == null || data[0] == null)
			{
				return labCop;
			}
			// Label text frame followed by one binary frame holding all parts.
			ChannelBuffer bin = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data[0]);
			for(int i = 1; i < data.length; i++)
			{
				bin = ChannelBuffers.wrappedBuffer(bin, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data[i]));
			}
			
			labCop = ChannelBuffers.wrappedBuffer(labCop, (ChannelBuffer)oneToOneUnp.encodeStat(encoder, context, channel, new BinaryWebSocketFrame(bin)));
			return labCop;
		}catch(Exception e){
			System.out.println("sendUnencodedBin4Array" + e.getMessage());
			e.printStackTrace(System.out);
			return null;
		}
	}
	
	@Override
	public final ChannelFuture write(ChannelBuffer data)
	{
		if(!open || data == null) return null;
		if(channel.isOpen())
		{			
			if(channel == null) return null;
			writing = true;
			ChannelFuture rF = channel.write(data);
		  	writing = false;
		  	return rF;
		}
		return null;
	}
	
	@Override
	public final ChannelHandlerContext getWriteContext() {
		return context;
	}

	@Override
	public final boolean canWrite()
	{
		if(channel.isWritable() && channel.isOpen() && pendingWrites() < 2) return true;
		return false;
	}
	
	@Override
	public final boolean isActive()
	{
		try {
			return channel.isOpen();
		} catch (Exception e) {
			return false;
		}
	}

}
