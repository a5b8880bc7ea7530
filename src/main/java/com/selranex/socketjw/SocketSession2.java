/*
 * Serves a stream of script commands to one client over HTTP long polling, built on Netty 3
 * channels. Callers queue strings with send, which splits oversized payloads at semicolons.
 * drainQueue takes one queued string, and sendPayload answers the GET request held as the primary
 * channel's attachment with it as a plain-text 200 response. When nothing is queued, drainQueue
 * parks the poll by setting sending and schedules a later run; the next send wakes it. Failed
 * sends put the string back at the head of the queue, and shared flags live under lock while the
 * queue has its own monitor.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.LinkedList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

public final class SocketSession2 extends ConnectionBase {
	/**
	 * Guards sending, busy, open and the context fields. The queue is guarded by its own monitor,
	 * which is taken outside this one except in resetChannels.
	 */
	protected Object lock = new Object();	
	private volatile boolean ready = false;
	private volatile boolean closing = false;
	private volatile long lastResetTime = System.currentTimeMillis();
	public boolean closed = false;

	
	/**
	 * FIFO of script strings, one per poll response; failed sends go back to the head so that
	 * order is kept.
	 */
	private LinkedList<String> pendingCommands;
	/**
	 * True while a poll request is parked with nothing to send. send and the scheduled drain
	 * consume it, and canWrite and isActive report on it.
	 */
	private volatile boolean sending = false;	

	/**
	 * Context whose channel attachment carries the poll request to answer; sendPayload reads and
	 * then clears that attachment.
	 */
	public ChannelHandlerContext primaryContext = null;
	/**
	 * Consulted by sendPayload only when the primary channel holds no request.
	 */
	public ChannelHandlerContext secondaryContext = null;
	/**
	 * Context most recently written to; getWriteContext returns it, and canWrite and isActive
	 * check it.
	 */
	public ChannelHandlerContext writeContext = null;
	private int retryCount = 0;

	/**
	 * Closes whatever is still open among the four contexts, skipping null ones, and forgets any
	 * parked poll.
	 */
	public final void closeChannels(){
		synchronized(lock){
			if (context != null && context.getChannel().isOpen())
				context.getChannel().close();

			if (primaryContext != null && primaryContext.getChannel().isOpen())
				primaryContext.getChannel().close();

			if (secondaryContext != null && secondaryContext.getChannel().isOpen())
				secondaryContext.getChannel().close();

			if (writeContext != null && writeContext.getChannel().isOpen())
				writeContext.getChannel().close();

			sending = false;
		}
	}

	
	/**
	 * Seeds the queue with the filler command so the first drain has a reply for the opening poll.
	 * Stores the session as the context's attachment, which is separate from the channel
	 * attachment that sendPayload reads.
	 */
	public SocketSession2(ChannelHandlerContext ctx, String SessionName, HttpRequest request) {
		super(ctx, SessionName);

		primaryContext = ctx;
		primaryContext.setAttachment(this);
		dispatcher = new Dispatcher(this);
		pendingCommands = new LinkedList<String>();			
		
		pendingCommands.add("W.dummy();");
	}

	public final void clearQueue(){
		synchronized (pendingCommands){
			if (pendingCommands.isEmpty() == false) pendingCommands.clear();
		}
	}

	/**
	 * Points every write path at the newly arrived poll, then hands the session to the dispatcher
	 * outside lock.
	 */
	public final void bindContext(ChannelHandlerContext ctx, HttpRequest request){
		synchronized(lock){
			context = ctx;
			primaryContext = ctx;
			writeContext = ctx;
		}
		if (dispatcher != null) dispatcher.enqueue(this);
	}
	
	/**
	 * Sends at most one queued string per call. Unscheduled calls send at once unless a write is
	 * in progress (busy), or park the poll when the queue is empty. Scheduled calls send only if a
	 * poll is already parked and data is waiting. Lock and the queue monitor are taken one after
	 * the other, never nested.
	 */
	public final synchronized void drainQueue(boolean scheduled, boolean retry){
		if (scheduled == false){
			if (pendingCommands.isEmpty() == false){
				synchronized(lock){
					if (busy == true) return;
					// Clearing sending before the poll keeps a concurrent send from starting a
					// second drain for this same poll.
					sending = false;
				}

				String data = null;

				synchronized(pendingCommands){
					data = pendingCommands.poll();
				}

				sendPayload(data);
			}
			else{
				// Nothing queued: keep the poll open and let the scheduler trigger the next send
				synchronized(lock){
					// A closed or missing poll channel cannot be parked on, so no wake-up is
					// scheduled.
					if (context == null || !context.getChannel().isOpen()){
						sending = false;
						return;
					}
					sending = true;
				}

				try{
					scheduler.schedule(2);
					// The parked poll can take data: wake the writers of the session's handler
					if (getHandler() != null) getHandler().updateInterest(2);
				}
				catch (Exception err)
				{
				}
			}
		}
		else{
			String data = null;

			synchronized(lock){
				// Skip unless a poll is parked and there is something to give it.
				if (sending == false || pendingCommands.isEmpty()) return;
				if (busy == true) return;
				sending = false;
			}

			synchronized(pendingCommands){
				data = pendingCommands.poll();
			}
			
			sendPayload(data);
		}
	}

	/**
	 * Answers the pending GET on the primary channel with payload and returns true on a successful
	 * write. Every failure path requeues the payload and returns false. busy stays set from here
	 * until success or requeue clears it.
	 */
	private boolean sendPayload(String payload){
		synchronized(lock){
			if (open == false) return false;

			// Very short payloads get the filler appended, e.g. "" becomes "W.dummy();" and "ab"
			// becomes "abW.dummy();".
			if (payload.length() < 3) 
				payload += "W.dummy();";
			busy = true;
		}

		HttpRequest request = null;

		try{
			// A failed cast or a missing channel leaves request null, which routes to the
			// secondary check below.
			request = (HttpRequest)primaryContext.getChannel().getAttachment();
		}
		catch (Exception err)
		{
		}

		if (request != null){
			// Only GET polls are answered; for any other method all channels are closed and the
			// payload waits for the next poll.
			if (request.getMethod() != HttpMethod.GET){
					closeChannels();
					requeue(payload);
					return false;
			}
			else{
				try{
					// Clearing the attachment keeps this request from being answered a second
					// time.
					primaryContext.getChannel().setAttachment(null);
				}
				catch (Exception err)
				{
				}

				ChannelHandlerContext ctx = primaryContext;
				boolean keepAlive = true;
				HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				// The response keeps the connection open exactly when the request asked for it.
				keepAlive = HttpHeaders.isKeepAlive(request);
				response.headers().add("Content-Type", "text/plain; charset=UTF-8");
				response.headers().add("Access-Control-Allow-Origin", "*");
				response.headers().add("Access-Control-Allow-Credentials", "true");
				HttpHeaders.setKeepAlive(response, keepAlive);
				response.setContent(ChannelBuffers.copiedBuffer(payload, CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(response, response.getContent().readableBytes());
				Channel c;
				
				synchronized(lock){
					try{
						c = ctx.getChannel();
						// writeContext follows the channel the reply actually goes to.
						writeContext = ctx;
					}
					catch (Exception err)
					{
						System.out.println("Send error getting channel");

						sending = false;
						requeue(payload);
						return false;
					}	
				}
				
				if (c.isOpen()){
					try{
						// Saved so that a write failure can log what was being sent.
						lastOutput = response.toString();
						
						// With keep-alive the parked state is left alone; otherwise the channel
						// closes once the write completes and sending is cleared.
						if (keepAlive == true){
							c.write(response);
						}
						else{
							ChannelFuture future = c.write(response);
							future.addListener(ChannelFutureListener.CLOSE);
							synchronized(lock){
								sending = false;
							}
						}
					}
					catch (Exception err)
					{
						System.out.println("ERROR WHILE WRITING: " + lastOutput);
						synchronized(lock){
							sending = false;
						}
						requeue(payload);
						
						if (c.isConnected()){
							try{
								c.close();
							}
							catch (Exception cerr)
							{

							}
						}
						return false;
					}

					synchronized(lock){
						busy = false;
					}
					return true;
				}
				else{
					synchronized(lock){
						sending = false;
					}
					requeue(payload);

					if (c.isConnected()){
						try{
							c.close();
						}
						catch (Exception cerr)
						{

						}
					}
					return false;
				}
			}
		}
		else{
			// Whatever the secondary channel holds, every branch below closes all channels and
			// requeues; none of them writes.
			request = null;
			
			try{
				request = (HttpRequest)secondaryContext.getChannel().getAttachment();
			}			
			catch (Exception err)
			{
			}

			if (request != null){
				if (request.getMethod() != HttpMethod.GET){
					closeChannels();
					requeue(payload);
					return false;
				}
				else{
					closeChannels();
					requeue(payload);
					return false;
				}
			}
			else{
				closeChannels();
				requeue(payload);
				return false;
			}
		}
	}

	/**
	 * Puts a failed payload back at the head so it goes out before later commands; the bare filler
	 * is dropped instead. busy is cleared in both cases, ending the sendPayload that set it.
	 */
	private void requeue(String payload){
		if (payload.equals("W.dummy();")){
			synchronized(lock){
				busy = false;
			}
		}
		else{
			synchronized(pendingCommands){
				pendingCommands.addFirst(payload);
			}
			
			synchronized(lock){
				busy = false;
			}
		}
	}

	/**
	 * Answers the given request right away with payload and Connection: close, bypassing the
	 * queue, and closes the channel after the write. If the write cannot be made, the payload goes
	 * to the head of the normal queue.
	 */
	public final void sendAndClose(HttpRequest request, String payload, ChannelHandlerContext ctx){
		ctx.getChannel().setAttachment(null);
		synchronized(lock){
			sending = false;
		}
		
		HttpResponse extraResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		extraResponse.headers().add("Content-Type", "text/plain; charset=UTF-8");
		extraResponse.headers().add("Access-Control-Allow-Origin", "*");
		extraResponse.headers().add("Access-Control-Allow-Credentials", "true");
		HttpHeaders.setKeepAlive(extraResponse, false);
		extraResponse.setContent(ChannelBuffers.copiedBuffer(payload, CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(extraResponse, extraResponse.getContent().readableBytes());
		Channel c;

		synchronized(lock){
			try{
				c = ctx.getChannel();
				writeContext = ctx;
			}
			catch (Exception err)
			{
				sending = false;
				requeue(payload);
				System.out.println("Send extra error getting channel");
				return;
			}
		}

		if (c.isOpen()){
			try{
				lastOutput = extraResponse.toString();
				ChannelFuture f = c.write(extraResponse);
				f.addListener(ChannelFutureListener.CLOSE);

				synchronized(lock){
					sending = false;
				}
			}
			catch (Exception err)
			{
				System.out.println("ERROR WHILE WRITING: " + lastOutput);
				
				synchronized(lock){
					sending = false;
				}
				
				requeue(payload);
				if (c.isConnected()){
					try{
						c.close();
					}
					catch (Exception cerr)
					{

					}
				}
			}
		}
		else{
			synchronized(lock){
				sending = false;
			}
			
			requeue(payload);

			if (c.isConnected()){
				try{
					c.close();
				}
				catch (Exception cerr)
				{

				}
			}
		}
	}

	/**
	 * Queues payload and drains at once if a poll was parked. Payloads longer than queueLimit are
	 * split at ';' and regrouped: pieces are merged until the merged text reaches queueLimit, and
	 * then the whole text is queued, so a chunk may exceed the limit. With queueLimit 10,
	 * "aaaa();bbbb();c();" yields "aaaa();bbbb();" (7+7=14) and then "c();". An empty payload
	 * queues the filler.
	 */
	@Override
	public final void send(String payload, boolean scheduled){
		int size = payload.length();
		
		synchronized (pendingCommands){
			if (size > 0){
				if (size > queueLimit){
					String [] commands = payload.split(";");
					String buffer = "";
					int chunkSize =  0;

					for (int i = 0, il = commands.length, instSize = 0; i < il;i++) {
						instSize = commands[i].length();

						// Empty pieces, e.g. from ";;", are skipped.
						if (instSize > 0){
							// split removes the separators, so each piece gets its ';' back here.
							if (commands[i].endsWith(";") == false) {
								commands[i] += ";";
								instSize += 1;
							}

							if (chunkSize > 0){
								commands[i] = buffer + commands[i];
								instSize += chunkSize;
							}

							if (instSize < queueLimit){
								buffer = commands[i];
								chunkSize = instSize;
							}
							else{
								buffer = "";
								chunkSize = 0;
								pendingCommands.add(commands[i]);
							}
						}
					}

					if (chunkSize > 0)
						pendingCommands.add(buffer);
				}
				else
					pendingCommands.add(payload);
			}
			else
				pendingCommands.add("W.dummy();");
		}

		boolean ok = false;
		synchronized(lock){
			// Reading and clearing sending together lets only one caller claim a parked poll.
			ok = sending;
			sending = false;
		}		
		
		if (ok)
			drainQueue(false, scheduled);
	}

	/**
	 * Closes every distinct channel the session holds, writeContext first and context last,
	 * comparing contexts so that none is closed twice. Unscheduled calls are throttled: with the
	 * last reset at 10000 ms and now at 12000 ms, diff is 2000 < 3500 and the call returns. Each
	 * step has its own catch, so a null context only skips that step.
	 */
	public final void resetChannels(boolean scheduled){
		synchronized(lock){		
		// Reset throttle
		long now = System.currentTimeMillis();
		long diff = now - lastResetTime;
		
		
		if (diff < 3500 && !scheduled)
			return;

		lastResetTime = now;
		Channel c;		
		try{
			if (!writeContext.equals(context) && !writeContext.equals(primaryContext) && !writeContext.equals(secondaryContext)){
				c = writeContext.getChannel();
				if (c.isConnected()) c.close();
			}

		}
		catch (Exception err)
		{

		}

		try{
			if (!secondaryContext.equals(context) && !secondaryContext.equals(primaryContext)){
				c = secondaryContext.getChannel();
				if (c.isConnected()) c.close();
			}
		}
		catch (Exception err)
		{

		}

		try{
			if (!primaryContext.equals(context)){
				c = primaryContext.getChannel();
				
				if (c.isConnected()) c.close();
			}
		}
		catch (Exception err)
		{

		}

		try{				
			c = context.getChannel();

			if (c.isConnected()) c.close();
		}
		catch (Exception err)
		{

		}		

		synchronized(pendingCommands){
			try{
				// Pauses up to 300 ms; the wait releases only the queue monitor, so lock stays
				// held throughout.
				pendingCommands.wait(300);
			}
			catch (Exception err)
			{

			}
		}
		
		System.out.println("Reset objects failed, retry polling!");		
		}
	}
	
	/**
	 * pDataSizes[i] indexes both pDataBuffers and pDataEnds, e.g. pDataSizes {2, 0} sends buffer 2
	 * plus end 2, then buffer 0 plus end 0. Bytes are decoded with the platform default charset.
	 * The callback string is sent last, and each send may wake a parked poll.
	 */
	@Override public final void enqueueArrays(Object [] pDataBuffers, int [] pDataSizes, String [] pDataEnds, int pPacketSize, String pCallbackFunc, boolean scheduled) {
		for (int i = 0; i < pPacketSize; i++){
			send(new String((byte[])pDataBuffers[pDataSizes[i]]) + pDataEnds[pDataSizes[i]], scheduled);
		}

		send(pCallbackFunc, scheduled);		
	}
	
	/**
	 * Wraps the array in big-endian order without copying.
	 */
	@Override public final ChannelBuffer wrapBytes(byte[] array, String objectName){
		return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, array);
	}

	/**
	 * Folds each chunk into a growing composite buffer without copying; bytes must hold at least
	 * one array, since bytes[0] is read unconditionally.
	 */
	@Override public final ChannelBuffer wrapChunks(byte [][] bytes, String objectName){
		ChannelBuffer cb = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes[0]);

		for (int i = 1, il = bytes.length; i < il; i++)
			cb = ChannelBuffers.wrappedBuffer(new ChannelBuffer[] {cb, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes[i])});

		return cb;
	}
	
	@Override	public final ChannelFuture write(ChannelBuffer buffer)
	{
		return null;
	}
	
	/**
	 * Stops and drops the dispatcher, then empties the queue; unlike close, it leaves open and the
	 * contexts untouched.
	 */
	public final synchronized void release(){
		if (dispatcher != null){
			dispatcher.stop();

			dispatcher = null;
		}

		pendingCommands.clear();
	}	
	
	/**
	 * Runs once: open flips under lock, and later calls return at once. Primary and secondary
	 * references are dropped when their channels could be read, but the channels are not closed
	 * here. The dispatcher is stopped, the queue is emptied and the server handler is told the
	 * session ended.
	 */
	@Override
	public final synchronized void close(){
		synchronized (lock){
			if (open == false) return;			
		
			open = false;
		}
		
		Channel c = null;
		
		try{
			c = primaryContext.getChannel();
		}
		catch (Exception err){
		}
		
		Channel sc = null;
		
		try{
			sc = secondaryContext.getChannel();
		}
		catch (Exception err){
		}		
		
		if (c != null){
			primaryContext = null;
		}
		
		if (sc != null){
			secondaryContext = null;
		}
				
		if (dispatcher != null){
			dispatcher.stop();

			dispatcher = null;
		}
	
		pendingCommands.clear();
		
		WebSocketServerHandler.closeSession(this);
	}
	/**
	 * The first call only counts. Every later call queues the filler and runs a scheduled drain,
	 * which sends only if a poll is parked; exceptions are swallowed.
	 */
	public final void scheduleRetry(){
		try{
			if (retryCount > 0){
				synchronized(pendingCommands){
					pendingCommands.add("W.dummy();");
				}
				drainQueue(true, false);
			}				
			else
				retryCount++;
		}
		catch (Exception err){
		}
	}
	
	@Override
	public final ChannelHandlerContext getWriteContext() { 
		return writeContext;		
	}	

	/**
	 * True only when a poll is parked and the write channel is open, writable and has fewer than 2
	 * pending writes; a null writeContext ends in the catch and returns false.
	 */
	@Override
	public final boolean canWrite(){
		boolean localSending = false;

		synchronized (lock){
			localSending = sending;
		}

		try{
			if (writeContext.getChannel().isWritable() && writeContext.getChannel().isOpen() && pendingWrites() < 2 && localSending == true)
				return true;
			else
				return false;
		}
		catch (Exception err)
		{
			return false;
		}
	}	
	
	/**
	 * Like canWrite, but needs only an open write channel and a parked poll.
	 */
	@Override
	public final boolean isActive(){
		boolean localSending = false;

		synchronized (lock){
			localSending = sending;
		}

		try{
			if (writeContext.getChannel().isOpen() && localSending == true)
				return true;
			else
				return false;
		}
		catch (Exception err)
		{
			return false;
		}
	}		
	

	
}
