package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

public final class ChunkQueue
{
	@SuppressWarnings("rawtypes")
	public ConcurrentLinkedQueue queue	= null;
	public volatile int lastReceived	= 0;
	
	private volatile int pendingBytes	= 0;
	private volatile int readingEnabled	= 1;
	
	public volatile boolean waiting		= false;
	
	public Object lock			= new Object();
	private Channel channel		= null;
	
	public volatile boolean closed	= false;
	
	@SuppressWarnings("rawtypes")
	ChunkQueue(Channel channel)
	{
		this.channel = channel;
		if(queue == null) queue = new ConcurrentLinkedQueue();
	}
	
	public final void close()
	{
		try{
			synchronized(lock)
			{
				if(lastReceived == 0)
				{
					closed = true;
					queue.clear();
				}
				if(waiting) 
				{
					lock.notify();
				}
			}
		} catch(Exception e) {}
	}
	
	private void setReading(boolean enabled)
	{
		if(enabled == true) this.readingEnabled = 1;
		else this.readingEnabled = 0;
		
		try{
			ChannelUtil.setReadable(channel, enabled, channel);
		} catch(Exception e){}
	}
	
	@SuppressWarnings("unchecked")
	public final void enqueue(Object chunk)
	{
		try{
			queue.add(chunk);
			HttpChunk chnk = (HttpChunk)chunk;
			if(chnk.isLast()) lastReceived = 1;
			adjustPendingBytes(chnk.getContent().readableBytes());
		} catch(Exception e){}
		if(waiting)
		{
			synchronized(lock)
			{
				if(waiting)
				{
					try {
						lock.notify();
					} catch (Exception e) {}
					waiting = false;
				}
			}
		} 
		return;
	}
	
	private synchronized void adjustPendingBytes(int readableBytes)
	{
		pendingBytes += readableBytes;
		if(readingEnabled > 0)
		{
			if(pendingBytes > 2000000) setReading(false);
		} else if(pendingBytes < 1000000) setReading(true);
	}
	
	@SuppressWarnings("unchecked")
	public final HttpChunk dequeue()
	{
		try{
			HttpChunk retVal = (HttpChunk)queue.poll();
			try{
				adjustPendingBytes(-retVal.getContent().readableBytes());
			} catch(Exception e){}
			return retVal;
		} catch(Exception e){return null;}
	}
}
