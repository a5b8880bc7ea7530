/*
 * Answers each HTTP request with a plain-text body chosen by URI prefix: the session value, a
 * subfolder root, or the host name for "/w0j"; a home directory for "/webdir"; and a gateway list
 * built from NSIOServer settings for anything else. State carries across messages: the last
 * request is kept for the keep-alive check, and a flag tracks whether chunks are still expected.
 * The body is held in a shared buffer that each new request clears and writeResponse sends. Every
 * response closes the connection once it is written.
 */
package org.jboss.netty.example.http.snoop;

import com.selranex.socketjw.NSIOServer;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunkTrailer;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

public final class HttpSnoopHandler extends SimpleChannelUpstreamHandler {

    private HttpRequest request;
    /**
     * True between a chunked request and its last chunk, so later messages are cast to HttpChunk
     * instead of HttpRequest.
     */
    private boolean readingChunks;
    /**
     * Buffer that stores the response content
     */
    private StringBuilder responseBody = new StringBuilder();

    @Override
    public final void messageReceived(final ChannelHandlerContext ctx,
            final MessageEvent e) {
        if (readingChunks) {
            final HttpChunk chunk = (HttpChunk) e.getMessage();
            // The last chunk is a trailer. Two line breaks are added only when it carries headers;
            // the header values themselves are not written.
            if (chunk.isLast()) {
                readingChunks = false;

                final HttpChunkTrailer trailer = (HttpChunkTrailer) chunk;
                if (!trailer.trailingHeaders().names().isEmpty()) {
                    responseBody.append("\r\n");
                    responseBody.append("\r\n");
                }

                writeResponse(e);
            } else {
                responseBody.append("CHUNK: " + chunk.getContent().toString(CharsetUtil.UTF_8) + "\r\n");
            }
        } else {
            final HttpRequest request = this.request = (HttpRequest) e.getMessage();
            // When the client expects 100-continue, the interim reply is sent only on an open
            // channel; any failure here closes the connection instead.
            if (HttpHeaders.is100ContinueExpected(request)) {
                final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);

                try{
                    if(e.getChannel().isOpen()){
                        e.getChannel().write(response);
                    } else if(e.getChannel().isConnected()){
                        try{e.getChannel().close();}catch(Exception oe0){/*ignore*/}
                    }
                } catch(Exception oe){
                    try{if(e.getChannel().isConnected()){
                        e.getChannel().close();
                    }} catch(Exception oe0){/*ignore*/}
                }
            }

            // Clears the body left from an earlier request before this one's text is built.
            responseBody.setLength(0);

            String responseHelloTxt = "";
            // If the local host name cannot be resolved, it stays empty, and the fallbacks below
            // use that empty string.
            try{responseHelloTxt=InetAddress.getLocalHost().getHostName();}catch(Exception ipex){/*ignore*/}
            String request_uri = request.getUri();
            // strip a leading "/~~<name>" or "/~-<name>" segment
            if(request_uri.startsWith("/~")){
              if(request_uri.startsWith("/~~") || request_uri.startsWith("/~-")){
                  // The search starts at index 2, past "/~", so "/~~abc/w0j" gives slash 6 and
                  // becomes "/w0j". With no further slash, the URI is left unchanged.
                  int slash = request_uri.indexOf("/",2);
                  if(slash >= 0){
                      request_uri = request_uri.substring(slash);
                  }
              }
            }
            // "/w0jw" is tested before the general "/w0j" case, and "/w0j/subfolder" before the
            // host-name fallback, so the longer prefixes win.
            if( request_uri.startsWith("/w0j") ){
                if(request_uri.startsWith("/w0jw")){
                  responseBody.append(NSIOServer.sessionUuid);
                } else{
                  if(request_uri.startsWith("/w0j/subfolder")){
                     responseBody.append(NSIOServer.forcedSubfolderRootSlash);
                  } else{
                     responseBody.append(responseHelloTxt);
                  }
                }
            } else if( request_uri.startsWith("/webdir") ){
              String homedir = "";
              try{
                    String charverPrev = System.getProperty("file.encoding");
                    System.setProperty("file.encoding", "UTF-8");
                    // This reads the path of the jar holding the resource. A missing resource, or
                    // one not inside a jar (so lastIndexOf returns -1 and substring throws), falls
                    // through to the catch branch's user-directory path.
                    String urlPathName = this.getClass().getClassLoader().getResource("dummy.txt").getFile();
                    urlPathName = URLDecoder.decode(urlPathName, "UTF-8");
                    System.setProperty("file.encoding", charverPrev);
                    // Dropping the first 5 characters removes a "file:" prefix, and cutting at "!"
                    // drops the entry inside the jar, leaving the jar path whose parent folder is
                    // returned.
                    urlPathName = urlPathName.substring(5,urlPathName.lastIndexOf("!"));
                  homedir = new File(urlPathName).getParent().toString() + System.getProperty("file.separator");
              } catch(Exception uex){
                  homedir = NSIOServer.getUserDir() + System.getProperty("file.separator") + NSIOServer.forcedSubfolderRootSlash;
              }
              responseBody.append(homedir);
            } else{
                //determine if port balancing is used
                String selfEntry = ";" + responseHelloTxt + ":" + "0" + ";";
                String balanceListCs = "";
                // Balance entries end with a comma, and the bound-address entries use ";" between
                // port entries. They all sit between the HTTP port and the web host in the final
                // list.
                if(NSIOServer.balanceWebPort > 0 ){
                    balanceListCs += NSIOServer.webHost + ":" + NSIOServer.balanceWebPort + ",";
                }

		if(NSIOServer.boundNic.length() > 0){
                    balanceListCs += NSIOServer.boundNic + ":" +
                            NSIOServer.portPair[0] + ",";
                    balanceListCs += NSIOServer.boundNic + ":" +
                            NSIOServer.portPair[1] + ",";
		    if(NSIOServer.boundIpAddresses != null && NSIOServer.boundIpAddresses.length > 0){
			    for(int i=0; i < NSIOServer.boundIpAddresses.length; i++){                      
				balanceListCs += NSIOServer.boundIpAddresses[i] + ":" +
				   NSIOServer.portPair[0] + ";";
                                balanceListCs += NSIOServer.boundIpAddresses[i] + ":" +
				   NSIOServer.portPair[1] + ";";
                        }
		    }    
	        }
                // Example with no balancing, no bound NIC and a bindMapping of length 1 or less:
                // httpPort 8080, web h:80, rdp r:3389 and host name "pc" give
                // "8080,h:80,r:3389;pc:0;".
                String gatewayList = NSIOServer.httpPort + ","
                                      + balanceListCs + NSIOServer.webHost + ":" + NSIOServer.webPort + ","
                                      + NSIOServer.rdpHost +
                              ":" + NSIOServer.rdpPort + (NSIOServer.bindMapping.length()>1?","+NSIOServer.bindMapping:"") + selfEntry;

                responseBody.append(gatewayList);
            }
            // For a non-chunked request, the whole body is already in the request and the reply
            // goes out now. Otherwise the reply waits for the last chunk.
            if (!request.isChunked()) {

                final ChannelBuffer responseCont = request.getContent();
                if (responseCont.readable()) {
                    responseBody.append("CONTENT: " + responseCont.toString(CharsetUtil.UTF_8) + "\r\n");
                }

                writeResponse(e);


            } else {
                // Chunked
                readingChunks = true;
            }
        }
    }

    private void writeResponse(final MessageEvent e) {
        // Keep-alive is read from the stored request. It only decides whether Content-Length is
        // set, because the response is then marked non-keep-alive and the channel is closed.
        final boolean keepAlive = HttpHeaders.isKeepAlive(request);

        // Build the response object.
        final HttpResponse response = new DefaultHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

        response.setContent(ChannelBuffers.copiedBuffer(responseBody.toString(),  CharsetUtil.UTF_8));

        response.headers().set("Content-Type", "text/plain; charset=UTF-8");

        if (keepAlive) {
            // Add 'Content-Length' header only for a keep-alive connection.
            response.headers().set("Content-Length", response.getContent().readableBytes());
        }

        HttpHeaders.setKeepAlive(response, false);

        // Write the response.
        final ChannelFuture future = e.getChannel().write(response);

        // Close the connection after the write operation is done.
        if (e.getChannel().isOpen()) {
            // On an open channel, the close waits for the write future so the response is flushed
            // first.
            future.addListener(ChannelFutureListener.CLOSE);
        } else if (e.getChannel().isConnected()) {
            e.getChannel().close();
        }
    }

    @Override
    public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
        try{
            if (e.getChannel().isConnected()) {
                e.getChannel().close();
            }
        } catch(Exception CloseException){
            //ignore
        }
    }
}
