package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

public final class SocketSession extends SimpleChannelUpstreamHandler
{
	private Object writeLock	= new Object();
    private volatile boolean writable = true;

	public static int version		= 19;
	public static ChannelBuffer handshakeBuffer = null;
	public static byte[] handshakeBytes	= null;
	
	@SuppressWarnings({"ucd","rawtypes"})
	public ConcurrentHashMap<String, RemoteHandler> sessions = null;
	@SuppressWarnings("ucd")
	public String[] hosts			= null;
	@SuppressWarnings("ucd")
	public int[] ports				= null;	
	@SuppressWarnings("ucd")
	public volatile boolean closed 	= false;

	private volatile boolean started	= false;

	@SuppressWarnings("ucd")
	private Object handshakeLock	= new Object();
	public Channel channel			= null;
	private volatile boolean handshakeDone		= false;
	private PacketDispatcher processor	= null;
	WriteQueue resumer				= null;
    private boolean ssl 			= false;
	
	@SuppressWarnings("ucd")
	public SocketSession(Channel channel)
	{
		this.channel = channel;
		
		ssl = channel.getPipeline().get(SslHandler.class) != null;
		
		processor = new PacketDispatcher(this);
		resumer = new WriteQueue(this);
		
		handshakeBytes = new byte[5];
		handshakeBytes[0] = 74;
		handshakeBytes[1] = 59;
		handshakeBytes[2] = 0;
		handshakeBytes[3] = 40;
		handshakeBytes[4] = 87;
		
		handshakeBuffer = ChannelBuffers.copiedBuffer(handshakeBytes);
		synchronized(writeLock)
		{
			writable = channel.isWritable();
		}
	}
	
	@SuppressWarnings("ucd")
	@Override
	public final void messageReceived(ChannelHandlerContext context, MessageEvent e)
	{
		ChannelBuffer buffer = (ChannelBuffer)e.getMessage();
		int len = buffer.readableBytes();
		if(handshakeDone)
		{
			if(len == buffer.array().length)
			{
				processor.enqueue(buffer.array(), len);
			}
			else
			{
				byte[] xv = new byte[len];
				System.arraycopy(buffer.array(), 0, xv, 0, len);
				processor.enqueue(xv, len);
			}
		}
		else
		{
			synchronized(handshakeLock)
			{
				byte[] data = buffer.array();
				if(data.length != buffer.readableBytes()) 
				{
					byte[] xv = new byte[buffer.readableBytes()];
					System.arraycopy(data, 0, xv, 0, xv.length);
					data = xv;
				}
				// The first message holds the target list after a 6-byte header.
				String line = "";
				int count = data.length;
				for(int i = 6; i < count; i++)
				{
					line += (char)data[i];
				}
						
		    	if(line.length() < 3) this.channel.close();
		    	else {
					String uuid	= NSIOServer.sessionUuid;
					boolean isMulticast	= line.indexOf(";") >= 0;
					if(isMulticast)
					{
						String[] targets = line.split(";");
						this.hosts = new String[targets.length + 1];
						this.ports = new int[targets.length + 1];
						this.hosts[0] = null;
						this.ports[0] = -1;
						
						for(int i = 0; i < targets.length; i++)
						{
							String[] target = targets[i].split(":");
							if(target.length <= 1) 
							{
								this.channel.close();
								return;
							}
							int port = Integer.parseInt(target[1]);

							
							ByteArrayOutputStream buf = null;
							if(target[0].equals("localhost")) target[0] = NSIOServer.boundNic.length() > 0 ? NSIOServer.boundNic : "127.0.0.1";
							else {
								buf = ChannelUtil.readUrl("https://" + target[0] + ":" + NSIOServer.httpPort + "/w0jw/");
								if(buf == null) buf = ChannelUtil.readUrl("http://" + target[0] + ":" + NSIOServer.httpPort + "/w0jw/");
								if(buf != null)
								{
									String retrieved = buf.toString();
									if(retrieved.equals(uuid) && uuid.length() > 0) target[0] = NSIOServer.boundNic.length() > 0 ? NSIOServer.boundNic : "127.0.0.1";
									else if(!canConnect(target[0], port)) {
										target[1] = NSIOServer.httpPort + "";
										port = NSIOServer.httpPort;
									}
								} else if(!canConnect(target[0], port)) {
									target[1] = NSIOServer.httpPort + "";
									port = NSIOServer.httpPort;
								}
							}

							hosts[i + 1] = target[0];
							if(NSIOServer.bindMapping.indexOf(target[0] + ":" + port) >= 0) ports[i + 1] = port;
							else ports[i + 1] = 0;
						}
					} else {
						String[] target = line.split(":");
						if(target.length <= 1) 
						{
							this.channel.close();
							return;
						}
						
						this.hosts = new String[2];
						this.ports = new int[2];
						this.hosts[0] = null;
						this.ports[0] = -1;

						int port = Integer.parseInt(target[1]);
						
						ByteArrayOutputStream buf = null;
						if(target[0].equals("localhost")) target[0] = NSIOServer.boundNic.length() > 0 ? NSIOServer.boundNic : "127.0.0.1";
						else {
							buf = ChannelUtil.readUrl("https://" + target[0] + ":" + NSIOServer.httpPort + "/w0jw/");
							if(buf == null) buf = ChannelUtil.readUrl("http://" + target[0] + ":" + NSIOServer.httpPort + "/w0jw/");
							if(buf != null)
							{
								String retrieved = buf.toString();
								if(retrieved.equals(uuid) && uuid.length() > 0) target[0] = NSIOServer.boundNic.length() > 0 ? NSIOServer.boundNic : "127.0.0.1";
								else if(!canConnect(target[0], port)) {
									target[1] = NSIOServer.httpPort + "";
									port = NSIOServer.httpPort;
								}
							} else if(!canConnect(target[0], port)) {
								target[1] = NSIOServer.httpPort + "";
								port = NSIOServer.httpPort;
							}
						}


						hosts[1] = target[0];
						if(NSIOServer.bindMapping.indexOf(target[0] + ":" + port) >= 0) ports[1] = port;
						else ports[1] = 0;
					}
					
					sessions = new ConcurrentHashMap<String, RemoteHandler>();
					
					NSIOServer.workerExecutor.execute(processor);
					write(ChannelBuffers.copiedBuffer("CONNECTED",  CharsetUtil.US_ASCII));
					NSIOServer.workerExecutor.execute(new SessionTask(this, this));
					handshakeDone	= true;
					
					ChannelUtil.setReadable(channel, true);
			    } 
			}
		}
	}
	
	@SuppressWarnings({"rawtypes","unchecked"})
	public final void removeSession(String connectionInfo)
	{
		sessions.remove(connectionInfo);
	}
	
	@SuppressWarnings("ucd")
	public final void write(ChannelBuffer payload)
	{
		if(this.channel.isOpen())
		{
		  	channel.write(payload);
		} 
		else if(this.channel.isConnected())
		{
			try{
				this.channel.close();
			} catch(Exception e){}
		} 
		return;
	}
	
	public final ConnectListener2 connect2(String host, int port, RemoteHandler handler)
	{
		String idStr = "";
		if(channel.isConnected() && channel.isOpen())
		{
			try{
				idStr = ((InetSocketAddress)channel.getLocalAddress()).getPort() + ":";
				if(this.ssl)
				{
					idStr = "SSL:"+ idStr;
				}
			} catch(Exception e){}
		}
		ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getChannelFactory(idStr + host + ":" + port));
		ChannelPipeline pipeline = bootstrap.getPipeline();
		pipeline.addLast("handler", handler);
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
		Channel rChan = future.getChannel();
		handler.setChannel(rChan);
		ConnectListener2 p = new ConnectListener2(this, rChan, handler);
		future.addListener(p);
		return p;
	}
	
	@SuppressWarnings("unused")
	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e)
    {
        final Channel c = ctx.getChannel();
        boolean thread = writable;
        if (c.isWritable() != thread)
        {
            synchronized (writeLock)
            {
                // Record the new writability state.
                writable = !thread;
                thread = writable;
            }
            // If we are writable again, flush the queued writes.
            if (thread)
            {
                resumer.flush();
            }
        }
    }
	
	@SuppressWarnings("ucd")
	@Override
	public final void channelClosed(ChannelHandlerContext context, ChannelStateEvent e)
	{
		boolean cX				= closed;
		if(!cX) 
		{
			synchronized(this)
			{
				closeRequested = true;
				cX = closed;
				closed = true;
			}
		}
		if(!cX)
		{
			processor.stopped = true;
			if(processor.waiting)
			{
				synchronized(processor.monitor)
				{
					if(processor.waiting)
					{
						try{
							processor.monitor.notify();
						} catch(Exception ex){}
						processor.waiting = false;
					}
				}
			}
			try{
				synchronized(processor.lock)
				{
					processor.queue.clear();
				}
			} catch(Exception ex){}
			resumer.shutdown();

			@SuppressWarnings("unchecked")
			Enumeration<RemoteHandler> pipes = sessions.elements();
			while(pipes.hasMoreElements())
			{
				pipes.nextElement().shutdown();
			}
			sessions.clear();
		}
	}
	
	@SuppressWarnings("ucd")
	private volatile boolean paused = false;
	
	private volatile boolean exceptionHandled = false;
	@SuppressWarnings("ucd")
	private volatile boolean closeRequested	= false;  
	
	@SuppressWarnings("ucd")
	@Override
	public final void exceptionCaught(ChannelHandlerContext context, ExceptionEvent e)
	{	    
		boolean cX	= exceptionHandled;
		if(!cX) 
		{
			synchronized(this)
			{
				cX = exceptionHandled;
				exceptionHandled = true;
			}
		}
		if(!cX)
		{
			cX = closed;
			synchronized(this)
			{
				cX = closed;
			}
			if(!cX)
			{
				if(e.getChannel().isConnected() == true)
				{
					e.getChannel().close();
				}
			}
		}
	}
	
	@SuppressWarnings("ucd")
	public static void closeChannel(Channel channel)
	{
		if(channel.isOpen())
		{
			try{
				channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
			} catch(Exception e)
			{
				try{
					if(channel.isConnected())
					{
						channel.disconnect();
					}
				} catch(Exception e2){}
			}
		} else if(channel.isConnected())
		{
			try{
				channel.disconnect();
			} catch(Exception e){}
		}
	}
	
	@SuppressWarnings("ucd")
	public static ChannelBuffer buildFrame(String metadata, int size)
	{
		String len1 = (metadata.length() + size + 2) + "";
		int len2 = len1.length() + metadata.length() + size + 2;
		String len3 = len2 + "";
		int len4 = len3.length() + metadata.length() + size + 2;

		String sendFrame = metadata + ']' + len4 + '[';
		return ChannelBuffers.copiedBuffer(sendFrame,  CharsetUtil.US_ASCII);
	}
	  
	@SuppressWarnings("unused")
	private static boolean canConnect(String host, int port) 
	{
        boolean connected = false;
        Socket socket = null;
        try 
        {
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            socket = new Socket();

            socket.connect(socketAddress, 3 * 1000);
            connected = true;
        } catch (UnknownHostException e){
        } catch (IOException e){
        }
        
        if(connected)
        {
            try 
            {
                socket.close();
            } catch (IOException e) {}
        }

        return connected;
    }	
}
