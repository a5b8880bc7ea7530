/*
 * Runs a server-side script for an HTTP request and relays its output over a Netty channel. The
 * constructor registers the runner on the shared StaticFileHandler and, for a chunked POST, makes
 * sure a ChunkReceiver is attached to the channel so later body chunks queue up there. run, the
 * Runnable entry point, builds the CGI environment, copies the body into a temp file, starts the
 * process, feeds the file to its stdin, parses the script's header block and streams the rest as
 * response chunks. Channel writability reaches the run thread through signalWritable and
 * writeLock. close and the failure paths end in shutdown, which does its work at most once because
 * of closed and closeLock.
 */
package org.jboss.netty.example.http.fileserver;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketServerHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

/**
 * Runs a CGI script for an HTTP request. The body of a POST request is buffered into a temporary file
 * and piped to the script's stdin, the script's output is parsed for its headers and streamed back to the client.
 */
public final class CgiRunner implements Runnable{

	private ChannelHandlerContext ctx = null;
	private HttpRequest request = null;
	private StaticFileHandler handler = null;
	private File scriptFile = null;
	private boolean isPost = false;
	private long contentLength = 0;
	/**
	 * Queue of body chunks for a chunked POST; when null, run takes the body from the request
	 * content alone.
	 */
	public ChunkReceiver upload = null;
	private InputStream processIn = null;
	private InputStream processErr = null;
	private OutputStream processOut = null;
	private Process process = null;
	/**
	 * Monitor on which run waits while the channel is not writable; signalWritable wakes it.
	 */
	private Object writeLock = new Object();
	/**
	 * Volatile so signalWritable can test it without the lock; it is true only while run is inside
	 * its timed wait.
	 */
	private volatile boolean waitingForWrite = false;
	/**
	 * Set by shutdown under closeLock; run's upload, header and output loops poll it to stop
	 * early.
	 */
	private boolean closed=false;
	private String scriptPath="";
	/**
	 * Holds the buffered POST body; it is deleted after being piped, or by shutdown.
	 */
	private File tempFile = null;
	private Object closeLock = new Object();
	
	
	
	/**
	 * If the handler already has a runner, that runner is closed and the constructor returns at
	 * once, so this one stays unregistered and scriptFile stays null. Otherwise, for a chunked
	 * POST with a positive Content-Length, upload is resolved from the channel attachment.
	 */
	public CgiRunner(ChannelHandlerContext ctx, final MessageEvent e, HttpRequest request, StaticFileHandler handler, File scriptFile, String path) {
		
		this.ctx = ctx;
		this.request = request;
		this.handler = handler;
		
		if(handler.cgiRunner != null){
			try{handler.cgiRunner.close();}catch(Exception ex){}
			return;
		}

		handler.cgiRunner = this;
		this.scriptFile = scriptFile;
		isPost = (request.getMethod() == HttpMethod.POST);
		scriptPath = path;
		
		if(isPost){
			contentLength = HttpHeaders.getContentLength(request, 0);
			
			// With no positive Content-Length nothing is prepared; run also skips buffering, since
			// it tests contentLength > 0 as well.
			if(contentLength <= 0) return;
			
			// A non-chunked body is wholly in request.getContent(), so upload stays null.
			if (!request.isChunked()) {
				return;
			} else {
				// chunks of the body are collected by a receiver attached to the channel
				final Channel channel = ctx.getChannel();
            	
            	Object o = channel.getAttachment();
            	
            	if(o != null){
            		// An attachment other than the HttpRequest is taken as a receiver created
            		// earlier and reused; a failed cast is only logged and leaves upload null.
            		if(!(o instanceof HttpRequest)){
                		try{ upload = (ChunkReceiver)o;}catch(Exception ex){System.out.println("Catching to fileupload error2!");}
                		          		
                		return;
                	}
            		
            		// Rechecked under the channel lock because another thread may have replaced
            		// the attachment since the first read; a new receiver is installed only if the
            		// HttpRequest is still there.
            		synchronized(channel){
            			
            			Object og = channel.getAttachment();
            			
            			if(og instanceof HttpRequest){
            				if(upload == null) upload = new ChunkReceiver(channel);
            				
            				channel.setAttachment(upload);
            				
            			}else{
            				try{ upload = (ChunkReceiver)og;}catch(Exception ex){System.out.println("Catching to fileupload error1!");}
            				
            			}
            			
            		}
            	}else{
            		
            		// With no attachment at all, a fresh receiver is installed under the same
            		// channel lock.
            		if(upload == null){
            			synchronized(channel){
            				upload = new ChunkReceiver(channel);
            				channel.setAttachment(upload);
            			}
            			
            			return;
            		}	
            	}	

			}	
		}
		
		return;
	}
	
	/**
	 * Called when the channel becomes writable, and by shutdown, to wake run from its wait in the
	 * output loop. Clearing waitingForWrite before notifyAll is how run tells a wake-up from a
	 * 5-second timeout, since run counts a wait as timed out only when it finds the flag still
	 * set.
	 */
	public final void signalWritable(){
		try{
			if(!waitingForWrite) return;
			
			synchronized(writeLock){
				if(waitingForWrite) {
					waitingForWrite = false;
					writeLock.notifyAll();
				}
			}
		}catch(Exception ex){}
	}
	
	/**
	 * Script output is placed in the HTML error pages, so five characters are escaped. For example
	 * "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text){
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for(int i=0;i<text.length();i++){
			char c = text.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public final void close(){
		
		// Unlocked fast path; shutdown repeats the check under closeLock, so concurrent callers
		// still tear down only once.
		if(closed) return;
		
		shutdown();
	}
	
	private void shutdown(){
		
		// This test-and-set lets only the first caller, whether close, run or a failure path,
		// carry out the teardown.
		synchronized(closeLock){
			if(closed) return;
			closed=true;
		}
		
		// Wakes run if it is blocked waiting for the channel to drain, so it sees closed and
		// leaves its loop.
		signalWritable();
		
		if(handler!=null){
			handler.clearCgiRunner(ctx);
		}else{
			handler = null;
		}
				
		// For a non-POST request the streams are closed directly on this thread and the process is
		// not destroyed; no temp file exists in this case.
		if(!isPost){
			try{ if(processOut != null) processOut.close();}catch(Exception ec){}
			try{ if(processIn != null) processIn.close();}catch(Exception ec){}
			return;
		}
		
		// For a POST, stdin and stdout are closed by a StreamCloser on its own thread, so that a
		// close that does not return cannot stall shutdown.
		StreamCloser closer = new StreamCloser(processIn,null,processOut); 
		
		Thread thread = new Thread(closer,"HttpStaticFileServerHandler.CloseStr");
		
		try{	
			// Holding the closer's monitor while starting the thread lets this thread wait up to 5
			// seconds for it to signal.
			synchronized(closer){
				closer.waiting=true;
		    	thread.start();
		    	if(!closer.running) closer.wait(5000);

			}
		}catch(Throwable t){System.out.println("Thread error: " + t.getMessage());}
		
		// If after the wait the closer still reports open streams and is still running, the
		// process is destroyed.
		if(closer.open && closer.running){
			System.out.println("Close thread hanging, kill the cgi script!");
			
			try{if(process!=null) process.destroy();}catch(Exception ec){}
		}
		
		// Removes the buffered body in case run did not delete it after piping.
		try{
			if(tempFile != null){
				if(tempFile.exists()){
					System.out.println("Temp file deleted: " + tempFile.getAbsolutePath());
					tempFile.delete();
					tempFile = null;
				}
			}
		}catch(Exception ec){}
	}
	
	@Override
	public final void run(){
		
		CgiRunner s = this;
		final StaticFileHandler h = s.handler;
		String ctype = ""; 
		HttpHeaders he = s.request.headers();
		// Seven slots are for the fixed CGI variables added below; each request header adds one
		// more.
		String[] env = new String[7];
		int count = 0;
		int num = he.entries().size();
		
		if (!he.isEmpty()) {
			env = new String[num+7];
			for (Map.Entry<String, String> e: he) {
				// A header name is upper-cased with dashes turned into underscores, so
				// Content-Type: text/plain gives HTTP_CONTENT_TYPE=text/plain. A matching name is
				// also kept as CONTENT_TYPE=text/plain; if several match, the last one wins.
				String key = e.getKey().replace("-", "_").toUpperCase();
				String headValue = e.getValue();
				env[count] = "HTTP_" + key + "=" + headValue;
				count++;
				if(key.indexOf("CONTENT_TYPE") >= 0){
					ctype = key + "=" + headValue; 
				}
			}
		}
		
		
		String uril = s.request.getUri();
		
		// Chunked keep-alive output is used only when NSIOServer.cgiKeepAlive is set and the
		// request is an HTTP/1.1, keep-alive, non-POST request.
		final boolean isKeepAlive = (NSIOServer.cgiKeepAlive && s.request.getProtocolVersion() == HttpVersion.HTTP_1_1 && HttpHeaders.isKeepAlive(s.request) && s.request.getMethod() != HttpMethod.POST) ? true : false;

		
		String[] splitUri = h.splitQuery(uril);
		String script = splitUri[0];
		String param = splitUri[1];
		// The first character of the query part is dropped, so a query part of "?a=1" becomes a=1.
		if(param.length()>0) param = param.substring(1);
		
		env[count++] = "SCRIPT_NAME="+script;
		env[count++] = "CONTENT_LENGTH="+ s.contentLength;
		env[count++] = "QUERY_STRING="+ param;
		env[count++] = "DOCUMENT_ROOT="+ h.docRoot;
		env[count++] = "REQUEST_METHOD="+ s.request.getMethod();
		env[count++] = "REQUEST_URI="+ s.request.getUri(); 
		
		// If canonicalizing fails, scriptPath keeps the path given to the constructor.
		try{s.scriptPath = s.scriptFile.getCanonicalFile().getPath();}catch(Exception ex){}
		
		env[count++] = "SCRIPT_FILENAME="+ s.scriptPath;
		
		String[] cmd = null;
		String[] cmdAlt = null;
		String spath = s.scriptFile.toString();
		boolean isAlt = false;
		
		// .pl and .php files are run through perl or php, with cmdAlt as a fallback that executes
		// the script itself; other files are executed directly. A non-empty NSIOServer.cgiLauncher
		// is put in front of every command.
		if(spath.toLowerCase().endsWith(".pl")){
			if(NSIOServer.cgiLauncher.length()>0){
				cmd = new String[]{NSIOServer.cgiLauncher, "perl", spath};
				isAlt = true;
				cmdAlt = new String[]{NSIOServer.cgiLauncher, spath};
			}else{
				cmd = new String[]{"perl", spath};
				isAlt = true;
				cmdAlt = new String[]{spath};
			}
		}else if(spath.toLowerCase().endsWith(".php")){
			if(NSIOServer.cgiLauncher.length()>0){
				cmd = new String[]{NSIOServer.cgiLauncher, "php", spath};
				isAlt = true;
				cmdAlt = new String[]{NSIOServer.cgiLauncher, spath};
			}else{
				cmd = new String[]{"php", spath};
				isAlt = true;
				cmdAlt = new String[]{spath};
			}
		}else{
			if(NSIOServer.cgiLauncher.length()>0){
				cmd = new String[]{NSIOServer.cgiLauncher, spath};
				cmdAlt = new String[]{NSIOServer.cgiLauncher, spath};
			}else{
				cmd = new String[]{spath};
				cmdAlt = new String[]{spath};
			}
		}
		
		// CONTENT_TYPE is appended after the other variables, growing the array by one.
		if(ctype.length() > 0){
			String[] envp = new String[env.length+1];
			for(int i=0;i<env.length;i++){
				envp[i]=env[i];	
			}
		
			envp[env.length]=ctype;
			env = envp;
		}
		
		// Count of body bytes written to the temp file; the body is piped to the script only if
		// this equals contentLength.
		long ttl = 0;
		// buffer the request body into a temporary file
		RandomAccessFile writer = null;
		if(s.isPost){
			if(s.contentLength > 0){
				
				try{
					// Any failure creating or opening the temp file gives a 500 with code 12.
					s.tempFile = File.createTempFile("jwts", "." + h.nextId());
        			
					writer = new RandomAccessFile(s.tempFile,"rw");
					writer.seek(0);
					
				}catch(Exception ie){
					s.shutdown();
					h.clearCgiRunner(s.ctx);
	    			h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"12");
	    			return;
				}
				
				try{
					// With a receiver, the body is the request's own content followed by the
					// queued chunks, up to the last chunk.
					if(s.upload != null){
						// array() returns the whole backing array, which can be longer than the
						// readable content, so only the first readableBytes are kept.
						byte[] oldData = s.request.getContent().array();
						if(oldData.length != s.request.getContent().readableBytes()){
							byte[] trimmed = new byte[s.request.getContent().readableBytes()];
							System.arraycopy(oldData, 0, trimmed, 0, trimmed.length);
							oldData = trimmed;
						}
						
						boolean start = false;
						
						while(true){
							waitForChunk: {
								// While the queue is empty the thread waits on upload.lock in
								// 5-second rounds. The recheck inside the lock catches a chunk
								// queued just before the wait, and lastChunkReceived == 1 ends the
								// loop.
								if(s.upload.chunks.isEmpty()){
									if(s.closed) break;
									
				    				long starttm = System.currentTimeMillis();
				    				
				    				synchronized(s.upload.lock){
				    					try{
				    						if(!s.upload.chunks.isEmpty()) break waitForChunk;
				    						
				    						if(s.upload.lastChunkReceived == 1) break;
				    						
				    						s.upload.waiting=true;
											s.upload.lock.wait(5000);
				        			    }catch(Exception ex){}	        
				        			    s.upload.waiting=false;
				    				}
			        			    
				    				// If the last chunk has still not arrived and a round lasted
				    				// over 5 seconds, the upload is abandoned with code 13; an
				    				// earlier wake-up just goes round again.
				    				if(s.upload.lastChunkReceived == 0){
				    					if((System.currentTimeMillis()-starttm) > 5000){
				    						s.shutdown();
				    						h.clearCgiRunner(s.ctx);
				    						h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"13");
				    						return;
				    					}
				    				}
				    			    
			        			    continue;
								}
							}

							HttpChunk chunk = s.upload.poll();
		            		
		            		// An empty poll ends the upload even without a last chunk.
		            		if(chunk == null) break;
		        					
		            		byte[] data1 = chunk.getContent().array();
							
							if(data1.length != chunk.getContent().readableBytes()){
								byte[] trimmed = new byte[chunk.getContent().readableBytes()];
								System.arraycopy(data1, 0, trimmed, 0, trimmed.length);
								data1 = trimmed;
							}
							
							if(data1.length>0){
								// The request's own content is written together with the first
								// non-empty chunk, so 10 content bytes and a 4096-byte chunk
								// become one 4106-byte write.
								if (!start) {
	        						start = true;
	        						
	        						// the first chunk is written together with the content of the request itself
	        						if (oldData.length > 0) {
	        	        				byte[] data2 = new byte[oldData.length + data1.length];
	        	        				System.arraycopy(oldData, 0, data2, 0, oldData.length);
	        	        				System.arraycopy(data1, 0, data2, oldData.length, data1.length);
	        	        				oldData = data2;
	        	        			}else{
	        	        				oldData = data1;
	        	        			}
	        						try{
	        							long len = oldData.length;
	        							writer.write(oldData,0,oldData.length);
	        							ttl+=len;
	        						}catch(Exception ex){
	        							s.shutdown();
	        							h.clearCgiRunner(s.ctx);
	        							h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"14");
	        							try{Thread.sleep(2);}catch(Exception eex){}
	        							return;
	        						}
	        					}else{
	        						try{
	        							long len = data1.length;
	        							writer.write(data1,0,data1.length);
	        							ttl+=len;
	        						}catch(Exception ex){
	        							System.out.println(WebSocketServerHandler.stackTraceToString(ex));
	        							s.shutdown();
	        							h.clearCgiRunner(s.ctx);
	        							h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"15");
	        							try{Thread.sleep(2);}catch(Exception eex){}
	        							return;
	        						}
	        					}
	            			}else if (!start) {
	        					start = true;
	        					if (oldData.length > 0) {
	        						try{
	        							long len = oldData.length;
	        							writer.write(oldData,0,oldData.length);
	        							ttl+=len;
	        						}catch(Exception ex){
	        							s.shutdown();
	        							h.clearCgiRunner(s.ctx);
	        							h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"16");
	        							try{Thread.sleep(2);}catch(Exception eex){}
	        							return;
	        						}
	        					}
	            			}
							
							// Records completion on the receiver as well as leaving the loop.
							if(chunk.isLast()){
								s.upload.lastChunkReceived = 1;
								break;
							}
						}
					}else{
						// Without a receiver the whole body is the request content; an empty or
						// unreadable body gives code 17.
						byte[] data = null;
						
						try{
							data = s.request.getContent().array();
							
							if(data.length != s.request.getContent().readableBytes()){
								byte[] trimmed = new byte[s.request.getContent().readableBytes()];
								System.arraycopy(data, 0, trimmed, 0, trimmed.length);
								data = trimmed;
							}
						}catch(Exception ex){}
						
						if(data == null || data.length <= 0){
							s.shutdown();
							h.clearCgiRunner(s.ctx);
							h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"17");
							return;
						}
						
						try{
							long len = data.length;
							writer.write(data,0,data.length);
							ttl = len;
						}catch(Exception ex){
							s.shutdown();
							h.clearCgiRunner(s.ctx);
							h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"18");
							try{Thread.sleep(2);}catch(Exception eex){}
							return;
						}
					}
				}catch(Exception i){}
			}
		}
		
		if((ttl < s.contentLength) && (s.contentLength > 0)){
            // a shorter body than announced is passed on as it is
        }
		
        // Closed before the file is reopened for reading below.
        if(writer != null){
			try{	
				writer.seek(0);
				writer.close();
			}catch(Exception ex){}
		}
        
		
		try {
			
			// The server's own environment goes first, then the CGI variables; if this step fails,
			// env keeps only the CGI variables.
			Map<String, String> envMap = System.getenv();
			
            String[] envp = new String[env.length+envMap.size()];
            
            count = 0;
            for (Object key : envMap.keySet()) {
                envp[count++] = key.toString() + "=" + envMap.get(key);
            }
            
            for(int i=0;i<env.length;i++){
            	envp[count++] = env[i]; 
            }
            
            env = envp;

	    }catch(Exception ex) {
	    }
	    
	    
		try{
			// The script's directory becomes the working directory. If cmd cannot start, cmdAlt is
			// tried only for .pl and .php files, and the failure codes are 7 without a fallback
			// and 6 when the fallback fails too.
			s.process = Runtime.getRuntime().exec(cmd, env, s.scriptFile.getParentFile());
			
		}catch(Exception ex){

			if(!isAlt){
				h.clearCgiRunner(s.ctx);
        		h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"7");
        		return;
			}
			
			try {
				s.process = Runtime.getRuntime().exec(cmdAlt, env, s.scriptFile.getParentFile());
				
			} catch (Exception ex1) {
				h.clearCgiRunner(s.ctx);
        		h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"6");
        		return;
			}	
		}
		
		
		
		
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK);
		
		response.headers().add("Access-Control-Allow-Origin", "*");
		
        h.setHeaderIfAbsent(response, "Cache-Control", "no-cache, no-store, must-revalidate");
        h.setHeaderIfAbsent(response, "Pragma", "no-cache");
        h.setHeaderIfAbsent(response, "Expires", "0");
	        
        // Chunked transfer encoding is announced only for keep-alive; the same flag is passed to
        // encodeChunk for every body write.
        if(isKeepAlive){
	       h.setHeaderIfAbsent(response, "Transfer-Encoding", "chunked");
	    }
	        
	    // Keep-alive is turned off in the response headers in every case, and the channel is
	    // closed when run ends.
	    HttpHeaders.setKeepAlive(response, false);
        
        // data gathers the script's output until the header block is complete, inc is its length,
        // typeset becomes 1 once a content type is taken, and waitMax counts 100 ms polls.
        byte[] data = new byte[0];
        int inc = 0;
        int read = 0;
        int typeset = 0;
        byte[] bs = new byte[4096];
        String runData = "";
        int waitMax = 0;
        
        try {
        	s.processIn = s.process.getInputStream();
        	final InputStream err = s.processErr = s.process.getErrorStream();
        	// The error stream is read to its end and dropped, so a script that writes much to it
        	// does not block on a full pipe.
        	new Thread(() -> { try { err.transferTo(OutputStream.nullOutputStream()); } catch (Exception ex) { } }, "HttpStaticFileServerHandler.Err").start();
		}catch (Exception ex) {
		}
        
        // The body goes to stdin before the script's output is read, as a CGI script reads its input first.
        if(s.isPost && (s.contentLength > 0)){
         // pipe the buffered request body to the script's stdin
         if(ttl == s.contentLength){
	           
           // The file is copied to stdin in blocks of up to 100000 bytes, counting again in ttl
           // until contentLength bytes have been written.
           byte[] outs = new byte[100000];
           ttl = 0;
           
           try{
	           s.processOut = s.process.getOutputStream();
	           RandomAccessFile rand = new RandomAccessFile(s.tempFile,"r");
	           rand.seek(0);
	           do{
	        	   int r = rand.read(outs,0,outs.length);
	        	   ttl += r;
	               s.processOut.write(outs,0,r);	               
	        	   
	               if(r == -1) break;
	        	   if(ttl==s.contentLength) break;
	        	   
	           }while(true);
	           
	           rand.seek(0);
	           rand.close();
            	
           }catch(Exception i){
           }
          }           
          try{ 
        	  s.processOut.flush();
          }catch(Exception i){
				s.shutdown();
				h.clearCgiRunner(s.ctx);
				h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"181");
				try{Thread.sleep(2);}catch(Exception eex){}
				return;
			}
          // The buffered body is no longer needed once it has been written to stdin.
          try{
        	  if(s.tempFile!=null){
        		  if(s.tempFile.exists()){
        			  s.tempFile.delete();
        			  s.tempFile = null;
        		  }
        	  }
          }catch(Exception ex){}
        }
        
        // read the script output until its header block is complete
        try{
	        // Output is polled with available() every 100 ms, appended to data and decoded as
	        // text, until it holds both a content-type mention and a blank line (CRLF CRLF).
	        while(!s.closed){
	        	read = s.processIn.available();
	        	if(read > 0){
	        		if(read > bs.length){
	        			bs = new byte[read];
	        		}
	        			
	        		if((read = s.processIn.read(bs, 0, read)) > 0){
	        			waitMax = 0;
	        			byte[] outData = new byte[read+inc];
	        			if(inc>0) System.arraycopy(data, 0, outData, 0, inc);
	        			System.arraycopy(bs, 0, outData, inc, read);
	        			data = outData;
	        			inc = outData.length;
	        				
	        			runData = new String(data);
	        				
	        			int line2 = runData.indexOf("\r\n\r\n");
	        			if((runData.toLowerCase().indexOf("content-type")>=0) && (line2>=0)){
	        					
	        				String headers = runData.substring(0,line2);
	            				// Each header line of the form "name: value" whose trimmed name
	            				// and value are non-empty becomes a response header, so "X-A:  b "
	            				// adds X-A=b.
	            				headers = headers.replace("\r\n", "\r");
	            					
	            				String[] lines = headers.split("\r");	
	            				String val = "";
	            				for(int i=0;i<lines.length;i++){
	            					if(lines[i].length()>0){
	            						val = "";
	            						int st = lines[i].indexOf(":");
	                						if(st>=0){
	                							String key = lines[i].substring(0, st);
	                							val = lines[i].substring(st+1);
	                								while(key.startsWith(" ")) key = key.substring(1);
	                    							while(key.endsWith(" ")) key = key.substring(0,key.length()-1);
	                    							while(val.startsWith(" ")) val = val.substring(1);
	                    							while(val.endsWith(" ")) val = val.substring(0,val.length()-1);
	                    							if(key.length()>0 && val.length()>0) response.headers().add(key, val);
	                							}
	                						
	                						// The first line that mentions content-type and has a
	                						// value sets typeset and goes to applyContentType;
	                						// addHstsHeader runs only when that returns true.
	                						if(typeset==0){
	                							if(lines[i].toLowerCase().indexOf("content-type")>=0){
	                								if(val.length()>0){
	                    								typeset = 1;
	                    								boolean applied = false;
	                    								if(applied = h.applyContentType(response, val)){
	                    									h.addHstsHeader(h,response);
	                    								}
	                    							}
	                							}
	                						}
	                					
	            					}
	            				}
	            				
	            				// If content-type appeared only outside a proper header line, no
	            				// type was taken, and the output, cut to 2048 characters and
	            				// escaped, is shown on a code 8 error page.
	            				if(typeset == 0){
	            					s.shutdown();
	            					h.clearCgiRunner(s.ctx);
	            					if(runData.length()>2048) runData = runData.substring(0,2048);
	            					h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "8 <br /><pre><code>" + escapeHtml(runData) + "</code></pre>");
	            					return;
	                			}
	            				
	            				// keep only the body after the header block
	            				String newRunData = new String(data);
	        					// indexOf + 4 is the first body position, so "Content-Type:
	        					// text/html\r\n\r\nhi" gives 23 + 4 = 27, leaving "hi".
	        					int ntests = newRunData.indexOf("\r\n\r\n")+4;
	        					String rdata = "";
	        					
	        					try{
	        						rdata = newRunData.substring(ntests);	
	        					}catch(Exception ex){}
	        					
	        					// Bytes after the header block stay in data to be sent first; the
	        					// loop ends in both branches.
	        					if(rdata.length()>0){
	        						byte[] tdata = new byte[data.length-ntests];
	        						for(int i=0;i<tdata.length;i++){
	        							tdata[i] = data[ntests+i];
	        						}
	        						
	        						newRunData = new String(tdata);
	                					data = tdata;
	                					inc = tdata.length;
	                					break;
	        					}else{
	        							data = new byte[0];
	        							inc = 0;
	        							break;
	        					}
	            		}
	        		}
	        	}
	        	
	        	// about seven seconds without output
	        	if(waitMax>70){
	        		System.out.println("MAXWAIT REACHED FOR GETTING CONTENT TYPE");
	        		s.shutdown();
	        		h.clearCgiRunner(s.ctx);
	        		if(runData.length()>2048) runData = runData.substring(0,2048);
	            	h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,"9 <br /><pre><code>" + escapeHtml(runData) + "</code></pre>");
	         	    return;
	        	}
	        		
	        	if(!s.closed){
	        		try{Thread.sleep(100);}catch(Exception ex){}
	        	}
	        		
	        	waitMax++;
	        }	
	        	
        }catch(Exception ex){
        	ex.printStackTrace(System.out);
        	s.shutdown();
        	h.clearCgiRunner(s.ctx);
        	if(runData.length()>2048) runData = runData.substring(0,2048);
        	h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "10 <br /><pre><code>" + escapeHtml(runData) + "</code></pre>");
        	return;
        }
        
        // Reached when closed ended the loop before any header block was parsed.
        if(typeset==0){
        	s.shutdown();
        	h.clearCgiRunner(s.ctx);
        	if(runData.length()>2048) runData = runData.substring(0,2048);
        	h.sendFailure(s.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "11 <br /><pre><code>" + escapeHtml(runData) + "</code></pre>");
         	return;
        }
        
        
          
          // The headers go out first, followed by any body bytes read along with them.
          final Channel channel = ctx.getChannel();
          
          channel.write(response);
          
          long sent = 0;
          if(inc > 0 && data.length > 0){
        	  channel.write(h.encodeChunk(ChannelBuffers.wrappedBuffer(data),isKeepAlive));
        	  sent = data.length;
          }
          
          try{
	  			readLoop:
	  			while(channel.isOpen() && (read = s.processIn.read(bs, 0, bs.length))!=-1 && !s.closed){
	  				if(channel.isOpen()){
	  					byte[] outD = new byte[read];
	  					System.arraycopy(bs, 0, outD, 0, read);
	  					
	  					channel.write(h.encodeChunk(ChannelBuffers.wrappedBuffer(outD),isKeepAlive));
	  					sent += outD.length;
	  					// wait for the channel to drain, give up after three timed out waits
	  					int waiCount = 0;
	  					while(true){
	  						// continue readLoop goes straight to the next read.
	  						if(channel.isWritable() || s.closed) continue readLoop;
	  						try{
	  							synchronized(s.writeLock){
	  								if(channel.isWritable() || s.closed || !channel.isOpen()) continue readLoop;
	  								try{
	  									s.waitingForWrite = true;
	  									s.writeLock.wait(5000);
	  								}catch(Exception ex){}
	  								// A flag still set after wait means the wait timed out rather
	  								// than being signalled, and only such waits are counted.
	  								if(s.waitingForWrite){
	  									s.waitingForWrite = false;
	  									waiCount++;
	  								}
	  							}
	  							if(waiCount>2){
	  								s.shutdown();
	  								h.clearCgiRunner(s.ctx);
	  								h.closeChannel(channel);
	  								return;
	  							}
	  						}catch(Exception i){}
	  					}
	  				}
	  				// Reached when the channel closed before the write; streaming ends here.
	  				s.shutdown();
	  				h.closeChannel(channel);
	  				break;
	  			}
	  			
	  			// If no body bytes were sent, a short HTML page is written instead, with the
	  			// written and expected byte counts for a POST; otherwise a keep-alive response is
	  			// ended with lastChunk.
	  			if(sent<1){

	  				String outp = "<!DOCTYPE html><html><head></head><body>";
		  			if(s.isPost){
		  				outp+="ERROR BY CGI CONTENT AFTER UPLOAD<br>";
		  				outp+= "WRITTEN BYTES TO FILE " + ttl + " <br>";
		  				outp+= "AND EXPECTED " + s.contentLength + " <br>";
		  			}else{
		  				outp+= "ERROR BY GETTING CGI CONTENT<br>";
		  			}
		  			
		  			outp+= "</body></html>";
		  			
		  			try{
		  				
		  				if(channel.isOpen()) channel.write(ChannelBuffers.copiedBuffer(h.encodeChunkString(outp, isKeepAlive), CharsetUtil.UTF_8));

		  			}catch(Exception ex){
		  			}
		  			

	  			}else{
	  				try{
		  			  if(isKeepAlive && channel.isOpen()) channel.write(h.lastChunk);
		  			}catch(Exception ie){}
	  			}
		}catch(Exception dx){}
		
        // The normal end: tear down, unregister and close the channel, even for keep-alive
        // responses.
        s.shutdown();
		h.clearCgiRunner(s.ctx);
		h.closeChannel(channel);
	}
	
}
