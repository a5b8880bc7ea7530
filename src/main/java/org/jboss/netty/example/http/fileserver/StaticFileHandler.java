/*
 * Serves HTTP requests on a Netty channel from the file system. messageReceived maps each URI to a
 * file under fixed subfolders of the user directory or under docRoot, and substitutes the
 * not-found or index page where needed. CGI paths go to a CgiRunner thread, a matching
 * If-Modified-Since gets a 304, and files are sent as zero-copy regions or through a
 * ChunkedFileWriter, with headers from buildFileResponse. Request body chunks go to a
 * ChunkReceiver kept as the channel attachment. channelInterestChanged resumes per-connection
 * writers, channelClosed releases them once, and a static connection count limits keep-alive.
 */
package org.jboss.netty.example.http.fileserver;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ClientPipeline;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

/**
 * A simple handler that serves incoming HTTP requests to send their respective HTTP responses.  It also implements
 * the following features:
 *
 * <ul>
 * <li>Cache Validation</li>
 * <li>HTTP Range support</li>
 * <li>MIME Type guessing</li>
 * <li>CGI support</li>
 * <li>HSTS support (when running in secure mode)</li>
 * </ul>
 */
public final class StaticFileHandler  extends SimpleChannelUpstreamHandler {

    /**
     * Configured extra response headers, each element a String[2] of name and value, built by
     * setExtraHeaders and read by applyExtraHeaders; null means there are none.
     */
    private static Object[] extraHeaders = null;

    /**
     * Directory that resolveRequestPath joins request paths onto; the no-argument constructor
     * leaves it empty, and with it indexPage and notFoundPage.
     */
    public String docRoot = "";
    /**
     * When true, addHstsHeader adds Strict-Transport-Security to text responses built by
     * buildFileResponse.
     */
    private boolean secure = false;
    /**
     * Guards the read and update of writable in channelInterestChanged, so the flag and the resume
     * decision come from one look at the channel.
     */
    private Object lock = new Object();
    /**
     * Channel writability as last seen by channelInterestChanged; an event is ignored only when
     * this was false and the channel is still not writable.
     */
    private volatile boolean writable = true;
    /**
     * Set once, under the channel lock, by channelClosed, so its cleanup and the connection count
     * decrement run only for the first close event.
     */
    volatile boolean closed = false;
    /**
     * Incremented for each request that reaches cache validation; once it is above 2, responses
     * are sent without keep-alive so the connection closes after them.
     */
    private volatile int activeRequests = 0;
    /**
     * Open connections across all handlers, changed only through adjustConnectionCount; above 250,
     * keep-alive is turned off for responses.
     */
    private volatile static int openConnections = 0;
    /**
     * Writer streaming the current large or ranged file when NSIOServer.oldFileThreadReading is
     * set; it is stopped before a new one replaces it and when the channel closes.
     */
    ChunkedFileWriter chunkedWriter = null;
    /**
     * Listener of the most recent file region write on this connection; starting a new region
     * write or a HEAD response releases the previous one's region, and channelClosed releases the
     * last.
     */
    private FileRegionListener lastRegionListener = null;
    /**
     * CGI runner whose upload receiver takes HttpChunk request bodies; it is cleared by
     * channelClosed and clearCgiRunner.
     */
    CgiRunner cgiRunner = null;
    private String indexPage = "";
    private String notFoundPage = "";
    /**
     * Shared CRLF buffer that encodeChunk appends after each chunk's data.
     */
    static ChannelBuffer crlf = ChannelBuffers.copiedBuffer("\r\n", CharsetUtil.UTF_8);
    /**
     * Terminating zero-length chunk of a chunked body, followed by the empty trailer line.
     */
    static ChannelBuffer lastChunk = ChannelBuffers.copiedBuffer("0\r\n\r\n", CharsetUtil.UTF_8);
    private static int idCounter = 0;
    /**
     * Accepts only a single "bytes=start-" or "bytes=start-end" range; a suffix range such as
     * "bytes=-500" or a list of ranges does not match, and the whole file is sent with 200.
     */
    private static final Pattern rangePattern = Pattern.compile("bytes=(\\d+)\\-(\\d+)?");
    /**
     * Makes exceptionCaught answer only the first exception on this handler; later ones return
     * without sending anything.
     */
    private volatile boolean exceptionHandled = false;

    /**
     * A separator, a dot and a separator, such as "/./" on Unix, collapsed to one separator during
     * path resolution.
     */
    private static final String currentDirSegment = System.getProperty("file.separator") + "." + System.getProperty("file.separator");
    /**
     * A separator, two dots and a separator, such as "/../" on Unix, collapsed to one separator so
     * the segment cannot step out of the root.
     */
    private static final String parentDirSegment = System.getProperty("file.separator") + ".." + System.getProperty("file.separator");

    public StaticFileHandler() {
        super();
    }

    /**
     * provide the absolute/relative document root and whether it should be secured (https)
     */
    public StaticFileHandler(String docRoot, boolean secure) {
        super();
        this.docRoot = docRoot;
        this.secure = secure;
        // Resolved with no request, so a rejected path only yields an empty string and no URI is
        // cleared.
        indexPage = StaticFileHandler.resolveRequestPath("/indexnotfound.html", docRoot, null);
        // The Java literals are two backslashes and one; joining a docRoot that ends with a
        // separator to a path that starts with one doubles it, for example "www/" and
        // "/indexnotfound.html" give "www//indexnotfound.html", which becomes
        // "www/indexnotfound.html".
        indexPage = indexPage.replace("\\\\", "\\");
        indexPage = indexPage.replace("//", "/");
        notFoundPage = StaticFileHandler.resolveRequestPath("/filenotfound.html", docRoot, null);
        notFoundPage = notFoundPage.replace("\\\\", "\\");
        notFoundPage = notFoundPage.replace("//", "/");
    }

    /**
     * Synchronized so that concurrent callers get distinct values; it returns the value before
     * incrementing, so the first call returns 0.
     */
    public synchronized static int nextId(){
        return idCounter++;
    }

    /**
     * Adds the header only for handlers built with secure true; the max-age of 31536000 seconds is
     * 365 days.
     */
    public static void addHstsHeader(StaticFileHandler h, HttpResponse res) {
        if (h.secure == true) {
            res.headers().set("Strict-Transport-Security", "max-age=31536000; includeSubDomains; preload");
        }
    }

    /**
     * process inbound HTTP(S) requests for static file / CGI directory structure access, and
     * HTTP chunks that may be passed from an HTTP(S) request using a "POST" or other method
     */
    @Override
    public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws IOException, ParseException {
        // An HttpRequest is resolved and answered, an HttpChunk is passed to the connection's
        // chunk receiver, and any other message gets 403.
        Object msg = e.getMessage();
        if (msg instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) msg;
            String uri = request.getUri();
            // The original URI split at its first "?", so the query in uriParts[1] can be carried
            // over when the URI is rewritten below.
            String[] uriParts = splitQuery(uri);
            // A first segment starting with "~-" or "~~" is dropped: "/~-abc/x.html?q=1" becomes
            // "/x.html?q=1", and "/~-abc?q=1", with no later slash, becomes "/" plus the original
            // query.
            if (uri.startsWith("/~") && uri.length() > 2 && (uri.charAt(2) == '-' || uri.charAt(2) == '~')) {
                int slash;
                if ((slash = uri.indexOf("/", 3)) >= 0) {
                    uri = uri.substring(slash);
                    request.setUri(uri);
                }
                else {
                    uri = "/";
                    request.setUri(uri + uriParts[1]);
                }
            }
            // Split again, because the prefix rewrite above may have changed the URI.
            String[] pathParts = splitQuery(uri);
            String path = pathParts[0];
            // print5/, prints/ and downloads/ are the program folder's own; all else is under docRoot.
            String publicPath = StaticFileHandler.resolvePublicPath(path, this.docRoot);
            // A path inside the user directory's allowed subfolders wins; otherwise the path is
            // resolved against docRoot, which also clears the request URI when the path falls
            // outside it.
            path = publicPath.length() > 0 ? publicPath : StaticFileHandler.resolveRequestPath(path, this.docRoot, request);
            path = path.replace("\\\\", "\\");
            path = path.replace("//", "/");
            // An empty path means resolution rejected it (outside its root, or ending in "/." or
            // "/.."), and such requests, like paths starting with "/undefined", get 403 from the
            // else branch.
            if (path.length() > 0 && !pathParts[0].startsWith("/undefined")) {
                pathParts[0] = StaticFileHandler.stripQuery(pathParts[0]);
                File file = new File(path);
                // A hidden or missing file is replaced by the not-found page when that page
                // exists; the socket paths and the "/w0jw/" prefix instead have their connection
                // closed without a response.
                if ((file.isHidden() || !file.exists())) {
                    final String requestUri = request.getUri();
                    if (requestUri.startsWith("/" + NSIOServer.socketPathPrefix) && (requestUri.startsWith("/" + NSIOServer.socketIoPath + "/")
                            || requestUri.startsWith("/" + NSIOServer.socketPathPair + "/"))) {
                        ctx.getChannel().close();
                        return;
                    }
                    if (requestUri.startsWith("/w0jw/")) {
                        ctx.getChannel().close();
                        return;
                    }
                    // The not-found page is then served through the normal file path with status
                    // 200, and the URI and both path copies are rewritten so that the CGI and
                    // directory checks below see "/filenotfound.html".
                    file = new File(this.notFoundPage);
                    if (!file.exists()) {
                        sendNotFound(ctx, "1 " + requestUri, request);
                        return;
                    }
                    path = this.notFoundPage;
                    request.setUri("/filenotfound.html" + uriParts[1]);
                    uriParts[0] = "/filenotfound.html";
                    pathParts[0] = "/filenotfound.html";
                }
                // True when the path starts with either configured CGI prefix and CGI is not
                // disabled; the double negation is an "or" of the two prefix tests.
                boolean isCgi = !(!pathParts[0].startsWith(NSIOServer.cgiPath) && !pathParts[0].startsWith(NSIOServer.cgiRoot)) && !NSIOServer.cgiDisabled;
                // With a filter set, the script name is normalised to "|name|" and looked up as a
                // substring of the filter; for example, a remainder of "/run.sh" after the prefix
                // becomes "|run.sh|", which matches the filter "|run.sh|tool|".
                if (isCgi && NSIOServer.cgiFilter.length() > 0) {
                    String cgiName = pathParts[0];
                    if (cgiName.startsWith(NSIOServer.cgiPath)) {
                        cgiName = cgiName.substring(NSIOServer.cgiPath.length());
                    }
                    else if (cgiName.startsWith(NSIOServer.cgiRoot)) {
                        cgiName = cgiName.substring(NSIOServer.cgiRoot.length());
                    }
                    if (cgiName.startsWith("\\") || cgiName.startsWith("/")) {
                        cgiName = cgiName.substring(1);
                    }
                    if (!cgiName.endsWith("|")) {
                        cgiName += "|";
                    }
                    // The length test leaves an empty name as a bare "|" rather than turning it
                    // into "||".
                    if (cgiName.length() > 1 && !cgiName.startsWith("|")) {
                        cgiName = "|" + cgiName;
                    }
                    if (NSIOServer.cgiFilter.indexOf(cgiName) < 0) {
                        isCgi = false;
                        // Only rules containing "*" are tried here, since the exact lookup already
                        // failed. Stars are stripped and each side without one is anchored with
                        // "|": "run*" becomes "|run", which matches "|run.sh|"; "*.sh" becomes
                        // ".sh|"; and "*x*" matches any name containing "x".
                        if (NSIOServer.cgiFilter.indexOf("*") >= 0) {
                            String[] rules = ChannelUtil.split(NSIOServer.cgiFilter, '|');
                            for (int i = 0; i < rules.length; ++i) {
                                if (rules[i].length() > 0 && rules[i].indexOf("*") >= 0) {
                                    boolean leadingWildcard = false;
                                    while (rules[i].startsWith("*")) {
                                        rules[i] = rules[i].substring(1);
                                        leadingWildcard = true;
                                    }
                                    if (!leadingWildcard)
                                        rules[i] = "|" + rules[i];
                                    boolean trailingWildcard = false;
                                    while (rules[i].endsWith("*")) {
                                        rules[i] = rules[i].substring(0, rules[i].length() - 1);
                                        trailingWildcard = true;
                                    }
                                    if (!trailingWildcard)
                                        rules[i] += "|";
                                    if (cgiName.indexOf(rules[i]) >= 0) {
                                        isCgi = true;
                                        break;
                                    }
                                }
                            }
                            if (!isCgi)
                                System.out.println("CGI extended filter rule failed: "+cgiName);
                        }
                        else
                            System.out.println("CGI filter rule failed: "+ cgiName);
                    }
                }
                HttpMethod method = request.getMethod();
                // Methods other than GET and HEAD, and every CGI path, take this branch: an
                // existing regular file runs as CGI for GET or POST and gets 405 otherwise, and
                // anything else gets 404 tagged "2".
                if ((method != HttpMethod.GET && method != HttpMethod.HEAD) || isCgi) {
                    // CGI handling
                    if (file.isFile()) {
                        if (isCgi) {
                            if (method == HttpMethod.GET || method == HttpMethod.POST) {
                                try {
                                    // The runner receives the context, event, request, handler,
                                    // file and resolved path, and runs on its own thread, so
                                    // messageReceived returns without waiting for the script.
                                    Thread newThd = new Thread(new CgiRunner(ctx, e, request, this, file, path),"Handle CGI thread");
                                    newThd.start();
                                }
                                catch (Throwable er2) {
                                    System.out.println("Thread error: "+er2.getMessage());
                                }
                            }
                            else {
                                sendFailure(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, "");
                            }
                        }
                        else {
                            sendFailure(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, "");
                        }
                        return;
                    }
                    sendNotFound(ctx, "2 " +request.getUri(), request);
                    return;
                }
                // Directories are handled here; a regular file goes straight on to cache
                // validation.
                if (!file.isFile()) {
                    // The Location is relative to the last segment: "/docs/sub?a=1" gives
                    // "./sub/?a=1", which the client resolves to "/docs/sub/?a=1".
                    if (!uriParts[0].endsWith("/")) {
                        // Directory requested without a trailing slash: redirect
                        HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
                        res.headers().set("Content-Type", "text/html");
                        int i = uriParts[0].lastIndexOf("/");
                        String l_Out;
                        if (i >= 0) {
                            l_Out = "." + uriParts[0].substring(i) + "/" + uriParts[1];
                        }
                        else {
                            l_Out = "./" + uriParts[1];
                        }
                        try {
                            res.headers().set("Location", l_Out);
                        }
                        catch (Exception e12) {
                            System.out.println("Header set err 1: "+e12.getMessage());
                        }
                        HttpHeaders.setKeepAlive(res, false);
                        // The HTML-escaped copy goes into the refresh meta attribute; the Location
                        // header keeps the unescaped value.
                        String l_OutHtml = l_Out.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                        res.setContent(ChannelBuffers.copiedBuffer(
                                         "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" " +
                                         "content=\"0; URL=" + l_OutHtml + "\"><title>" +
                                         "301 Moved Temporarily" +
                                         "</title></head><body>" +
                                         "<h1>Moved Temporarily</h1>" +
                                         "</body></html>", CharsetUtil.UTF_8));
                        // Content-Length is the byte count of the UTF-8 body, so keep-alive
                        // clients can find where the response ends.
                        HttpHeaders.setContentLength(res, res.getContent().readableBytes());
                        Channel ch2 = e.getChannel();
                        if (ch2.isOpen()) {
                            ch2.write(res).addListener(ChannelFutureListener.CLOSE);
                        }
                        else if (ch2.isConnected())
                            ch2.close();
                        return;
                    }
                    else {
                        // No directory listing, so load "default.htm", "index.html" or "index.htm" if one exists, else the index-not-found page.
                        if (new File(path + "default.htm").exists()) {
                            path = path + "default.htm";
                            request.setUri(uriParts[0] + "default.htm" + uriParts[1]);
                        }
                        else if (new File(path + "index.html").exists()) {
                            path = path + "index.html";
                            request.setUri(uriParts[0] + "index.html" + uriParts[1]);
                        }
                        else if (new File(path + "index.htm").exists()) {
                            path = path + "index.htm";
                            request.setUri(uriParts[0] + "index.htm" + uriParts[1]);
                        }
                        else {
                            if (new File(this.indexPage).exists()) {
                                path = this.indexPage;
                                request.setUri("/indexnotfound.html" + uriParts[1]);
                                uriParts[0] = "/indexnotfound.html";
                            }
                            else {
                                sendNotFound(ctx, "3 " +request.getUri(), request);
                                return;
                            }
                        }
                        // Rebuilt because path now names the chosen index or fallback file rather
                        // than the directory.
                        file = new File(path);
                    }
                }
                // Counted before the 304 check, so conditional requests also count toward the
                // limit of 2 that turns keep-alive off.
                activeRequests++;
                boolean isKeepAlive = true;
                String l_IfM = request.headers().get("If-Modified-Since");
                Date l_DateIf = null;
                if (l_IfM != null && l_IfM.length() != 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    // Times are compared in whole seconds, since HTTP dates carry no milliseconds;
                    // for example, a file time of 5999 ms and a header time of 5000 ms both give
                    // 5. Only an exact match gives 304, and a header that does not parse throws
                    // ParseException out of messageReceived.
                    if ((l_DateIf = sdf.parse(l_IfM)).getTime()/1000 == file.lastModified()/1000) {
                        // Cached Object
                        HttpResponse l_ResDate = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_MODIFIED);
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // Set Date
                        Calendar time = new GregorianCalendar();
                        l_ResDate.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));
                        // The 304 response keeps the connection open only when the client asked
                        // for keep-alive and the load limits are not exceeded.
                        if (activeRequests > 2 || openConnections > 250 || !HttpHeaders.isKeepAlive(request)) {
                            isKeepAlive = false;
                        }
                        try {
                            if (ctx.getChannel().isOpen()) {
                                if (!isKeepAlive) {
                                    HttpHeaders.setKeepAlive(l_ResDate, false);
                                    ctx.getChannel().write(l_ResDate).addListener(ChannelFutureListener.CLOSE);
                                }
                                else {
                                    HttpHeaders.setKeepAlive(l_ResDate, true);
                                    ctx.getChannel().write(l_ResDate);
                                }
                            }
                            else if (ctx.getChannel().isConnected()) {
                                try {
                                    ctx.getChannel().close();
                                }
                                catch (Exception e4) {	}
                            }
                        }
                        catch (Exception e3) {
                            try {
                                if (ctx.getChannel().isConnected()) ctx.getChannel().close();
                            }
                            catch (Exception e4) {	}
                        }
                        // The 304 carries no body, so the file is never opened on this path.
                        return;
                    }
                }
                // Cache Validation ends
                RandomAccessFile raf;
                try {
                    // Opening can still fail, for example if the file disappeared or cannot be
                    // read after the checks above; that is answered with 404 tagged "4".
                    raf = new RandomAccessFile(file, "r");
                }
                catch (FileNotFoundException fnfe) {
                    sendNotFound(ctx, "4 " +request.getUri(), request);
                    return;
                }
                long fileLength = raf.length();
                if (fileLength < 0) {
                    sendNotFound(ctx, "5 " +request.getUri(), request);
                    try { raf.seek(0); raf.close(); } catch (Exception er) {	}
                    return;
                }
                // Upper bound for the range: a range end must be below the file length.
                long mx = fileLength;
                ByteRange ROut;
                final String range = request.headers().get("Range");
                // For a 1000-byte file, "bytes=100-199" gives start 100 and end 199; "bytes=900-"
                // gives end 999; "bytes=500-2000" and "bytes=300-200" leave ROut null, so the
                // whole file is sent with 200.
                if (range != null && range.length() > 0) {
                    Matcher m = rangePattern.matcher(range);
                    if (!m.matches()) {
                        ROut = null;
                    }
                    else {
                        ROut = new ByteRange();
                        ROut.start = Long.parseLong(m.group(1));
                        if (m.group(2) != null && m.group(2).length() > 0) {
                            ROut.end = Long.parseLong(m.group(2));
                        }
                        else {
                            ROut.end = mx - 1;
                        }
                        if (ROut.end < ROut.start) {
                            ROut = null;
                        }
                        else if (ROut.end >= mx) {
                            ROut = null;
                        }
                    }
                }
                else {
                    ROut = null;
                }
                final Channel ch = e.getChannel();
                // Files larger than 512 * 1024 = 524288 bytes count as large; they turn keep-alive
                // off and, in thread-reading mode, are streamed by ChunkedFileWriter.
                final boolean isZeroCopy = (fileLength > 512 * 1024);
                if (ch.isOpen()) {
                    // Re-read from the request here, replacing the default of true used for the
                    // 304 decision.
                    isKeepAlive = HttpHeaders.isKeepAlive(request);
                    if (request.getMethod() == HttpMethod.GET) {
                        if (!NSIOServer.oldFileThreadReading) {
                            // In this mode every GET is sent as a file region; large files, ranged
                            // requests and the load limits close the connection after the
                            // transfer.
                            if (isZeroCopy || ROut != null || activeRequests > 2 || openConnections > 250) isKeepAlive = false;
                            // Passing true lets a range produce 206 with Content-Range, and it
                            // adds Accept-Ranges.
                            HttpResponse res = buildFileResponse(true, ROut, fileLength, file, this, isKeepAlive);
                            // Zero-copy file transfer
                            long offset = 0;
                            long length = fileLength;
                            if (ROut != null) {
                                offset = ROut.start;
                                // Range ends are inclusive: 100 to 199 gives 100 bytes.
                                length = ROut.end - ROut.start + 1;
                            }
                            // The header is written before the region so that it precedes the file
                            // bytes on the channel.
                            ch.write(res);
                            // The last argument asks Netty to release the region, and with it the
                            // file channel, once the transfer ends.
                            final DefaultFileRegion region = new DefaultFileRegion(raf.getChannel(), offset, length, true);
                            ChannelFuture writeFuture = null;
                            // A null future is treated as a failed write: the else branch writes
                            // an empty buffer with a close listener, or closes a channel that is
                            // connected but not open.
                            if ((writeFuture = ch.write(region)) != null) {
                                final FileRegionListener regListener = new FileRegionListener(region);
                                FileRegionListener old = null;
                                // Only the newest region listener is kept; the swap happens under
                                // the channel lock that channelClosed also uses, and the old
                                // region is released outside the lock.
                                synchronized (ch) {
                                    old = lastRegionListener;
                                    lastRegionListener = regListener;
                                }
                                try {
                                    if (old != null) old.releaseRegion();
                                }
                                catch (Exception e2) {	 }
                                writeFuture.addListener(regListener);
                                // Without keep-alive, the connection closes once the region write
                                // completes; with keep-alive the method returns and the channel
                                // waits for the next request.
                                if (!isKeepAlive) {
                                    if (ch.isOpen()) {
                                        writeFuture.addListener(ChannelFutureListener.CLOSE);
                                    }
                                    else if (ch.isConnected())
                                        try { ch.close(); } catch (Exception er) { 	}
                                    else return;
                                }
                                else return;
                            }
                            else {
                                if (ch.isOpen()) {
                                    try { ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE); }
                                    catch (Exception e14) {
                                        try {
                                            if (ch.isConnected()) ch.close();
                                        }
                                        catch (Exception e15) {	}
                                    }
                                }
                                else
                                    if (ch.isConnected())
                                        try { ch.close(); } catch (Exception er) { 	}
                                    else return;
                            }
                        }
                        else {
                            // In thread-reading mode, large or ranged files are streamed by a
                            // ChunkedFileWriter; any previous writer is stopped first, so that
                            // only one writer feeds this channel.
                            if (isZeroCopy || ROut != null) {
                                // Chunked Transfer Writer
                                if (this.chunkedWriter != null) this.chunkedWriter.stop();
                                // Keep-alive is off for streamed responses, so the connection
                                // closes after the file has been sent.
                                HttpResponse res = buildFileResponse(true, ROut, fileLength, file, this, false);
                                ch.write(res);
                                this.chunkedWriter = new ChunkedFileWriter(request, ROut, fileLength, this, raf, ctx, false);
                            }
                            else {
                                // Small, unranged files still go as one region; passing false
                                // omits Accept-Ranges and always gives 200 with the full length.
                                if (activeRequests > 2 || openConnections > 250) isKeepAlive = false;
                                HttpResponse res = buildFileResponse(false, ROut, fileLength, file, this, isKeepAlive);
                                // Zero-copy file transfer
                                long offset = 0;
                                long length = fileLength;
                                ch.write(res);
                                final DefaultFileRegion region = new DefaultFileRegion(raf.getChannel(), offset, length, true);
                                ChannelFuture writeFuture = null;
                                if ((writeFuture = ch.write(region)) != null) {
                                    final FileRegionListener regListener = new FileRegionListener(region);
                                    FileRegionListener old = null;
                                    synchronized (ch) {
                                        old = lastRegionListener;
                                        lastRegionListener = regListener;
                                    }
                                    try {
                                        if (old != null) old.releaseRegion();
                                    }
                                    catch (Exception e2) {	 }
                                    writeFuture.addListener(regListener);
                                    if (!isKeepAlive) {
                                        if (ch.isOpen()) {
                                            writeFuture.addListener(ChannelFutureListener.CLOSE);
                                        }
                                        else if (ch.isConnected())
                                            try { ch.close(); } catch (Exception er) { 	}
                                        else return;
                                    }
                                    else return;
                                }
                                else {
                                    if (ch.isOpen()) {
                                        try { ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE); }
                                        catch (Exception e14) {
                                            try {
                                                if (ch.isConnected()) ch.close();
                                            }
                                            catch (Exception e15) {	}
                                        }
                                    }
                                    else
                                        if (ch.isConnected())
                                            try { ch.close(); } catch (Exception er) { 	}
                                        else return;
                                }
                            }
                        }
                    }
                    else {
                        // HEAD request: send the response headers only
                        try { raf.seek(0); raf.close(); } catch (Exception er) {	}
                        // HEAD sends headers only, so the file is closed at once, and keep-alive
                        // depends only on the connection count and the client's request.
                        final boolean useBuffer =  (openConnections <= 250) ? true : false;
                        if (useBuffer == false) isKeepAlive = false;
                        // The previous region listener is released and cleared, because no region
                        // is written for HEAD.
                        FileRegionListener old = null;
                        synchronized (ch) {
                            old = lastRegionListener;
                            lastRegionListener = null;
                        }
                        try {
                            if (old != null) old.releaseRegion();
                        }
                        catch (Exception e2) {	 }
                        if (!isKeepAlive) {
                            if (ch.isOpen()) {
                                // The large-file flag is passed as isNotForBuffer, so only files
                                // above 512 KiB advertise Accept-Ranges, and a Range on a smaller
                                // file is reported as 200 with the full length.
                                HttpResponse ress = buildFileResponse(isZeroCopy, ROut, fileLength, file, this, isKeepAlive);
                                ch.write(ress).addListener(ChannelFutureListener.CLOSE);
                            }
                            else if (ch.isConnected())
                                try { ch.close(); } catch (Exception er) { 	}
                            else return;
                        }
                        else {
                            if (ch.isOpen()) {
                                HttpResponse ress = buildFileResponse(isZeroCopy, ROut, fileLength, file, this, isKeepAlive);
                                ch.write(ress);
                            }
                            else if (ch.isConnected())
                                try { ch.close(); } catch (Exception er) { 	}
                            else return;
                        }
                    }
                }
                else {
                    // A channel that is connected but no longer open is closed, together with the
                    // file.
                    if (ch.isConnected()) {
                        try { raf.seek(0); raf.close(); } catch (Exception er) {	}
                        ch.close();
                    }
                }
            }
            else sendFailure(ctx, HttpResponseStatus.FORBIDDEN, "");
            return;
        }
        // Request body chunks after a request: the channel attachment holds the ChunkReceiver that
        // gets them.
        if (msg instanceof HttpChunk) {
            Object aHttp ;
            final Channel ch = ctx.getChannel();
            // On the first chunk with no attachment, the CGI runner's upload receiver is reused or
            // created and attached under the channel lock; without a CGI runner the chunk is
            // dropped.
            if ((aHttp = ch.getAttachment()) == null) {
                synchronized (ch) {
                    if (aHttp == null) {
                        if (ch.isOpen()) {
                            // chunks are coming: use the CGI runner's chunk receiver, creating it if needed
                            if (cgiRunner == null) return;
                            ChunkReceiver httpObj = cgiRunner.upload;
                            if (httpObj == null) {
                                httpObj = new ChunkReceiver(ch);
                                cgiRunner.upload = httpObj;
                            }
                            // attach the receiver to the channel for the following chunks
                            aHttp = httpObj;
                            ch.setAttachment(httpObj);
                        }
                        else {
                            if (ch.isConnected()) {
                                try { ch.close(); } catch (Exception er) { 	}
                            }
                        }
                    }
                }
            }
            // A ChunkReceiver attachment takes the chunk directly. An HttpRequest attachment is
            // replaced under the lock by the runner's receiver, by a new one stored on the runner,
            // or, with no runner, by a new unlinked receiver; the chunk is offered before the
            // receiver is attached.
            if (aHttp != null) {
                if (aHttp instanceof ChunkReceiver) {
                    ((ChunkReceiver)aHttp).offer(msg);
                }
                else if (aHttp instanceof HttpRequest) {
                    synchronized (ch) {
                        Object what;
                        if ((what = ch.getAttachment()) instanceof HttpRequest) {
                            ChunkReceiver cr;
                            if (cgiRunner != null && cgiRunner.upload != null) cr = cgiRunner.upload;
                            else if (cgiRunner != null) {
                                cr = new ChunkReceiver(ch);
                                cgiRunner.upload = cr;
                            }
                            else {
                                cr = new ChunkReceiver(ch);
                            }
                            cr.offer(msg);
                            ch.setAttachment(cr);
                        }
                        else {
                            if (what instanceof ChunkReceiver) ((ChunkReceiver)what).offer(msg);
                        }
                    }
                }
            }
            return;
        }
        // Messages that are neither requests nor chunks get 403, and the connection is closed.
        sendFailure(ctx, HttpResponseStatus.FORBIDDEN, "");
        return;
    }

    /**
     * Create HTTP response
     */
    private static HttpResponse buildFileResponse(boolean isNotForBuffer, final ByteRange ROut, long fileLength, File file, StaticFileHandler h, boolean isKeepAlive) {
        // Cache Validation
        String ifNoneMatch = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
        HttpResponse res = null;
        // 206 is used only when a range is given and isNotForBuffer is true; for example, 100 to
        // 199 of a 1000-byte file gives Content-Length 100 and Content-Range "bytes 100-199/1000".
        if (ROut == null || !isNotForBuffer) {
            // Normal Status Response
            res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            HttpHeaders.setContentLength(res, fileLength);
        }
        else {
            // Partial Content Response
            res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.PARTIAL_CONTENT);
            HttpHeaders.setContentLength(res, ROut.end - ROut.start + 1);
            res.headers().set("Content-Range", "bytes " + ROut.start + "-" + ROut.end + "/" + fileLength);
        }
        // Accept-Ranges is advertised only where ranges are honoured by the caller's path.
        if (isNotForBuffer) {
            res.headers().set("Accept-Ranges", "bytes");
        }
        // The ETag is the hex hashCode of the absolute path joined with the file's modification
        // time and length, so it changes when the file is modified or resized; it is sent only for
        // full responses.
        if (ROut == null)
            try { res.headers().set(HttpHeaders.Names.ETAG, ifNoneMatch); } catch (Exception e13) {System.out.println("Header set err 2: "+e13.getMessage());}
        // MIME type from the file extension
        String lowerPath = file.getPath().toLowerCase();
        // The type is chosen from the lower-cased file extension, and unknown extensions stay
        // application/octet-stream. Only html, htm, js and css set nCharSet, which later adds HSTS
        // and the extra headers; txt and xml do not.
        String contentType = "application/octet-stream";
        boolean nCharSet = false;
        if (lowerPath.endsWith(".html") || lowerPath.endsWith(".htm")) {
            contentType = "text/html; charset=UTF-8";
            nCharSet = true;
        }
        else if (lowerPath.endsWith(".js")) {
            contentType = "text/javascript";
            nCharSet = true;
        }
        else if (lowerPath.endsWith(".css")) {
            contentType = "text/css";
            nCharSet = true;
        }
        else if (lowerPath.endsWith(".pdf")) contentType = "application/pdf";
        else if (lowerPath.endsWith(".jar")) contentType = "application/java-archive";
        else if (lowerPath.endsWith(".png")) contentType = "image/png";
        else if (lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg")) contentType = "image/jpeg";
        else if (lowerPath.endsWith(".ico")) contentType = "image/x-icon";
        else if (lowerPath.endsWith(".swf")) contentType = "application/x-shockwave-flash";
        else if (lowerPath.endsWith(".jnlp")) contentType = "application/x-java-jnlp-file";
        else if (lowerPath.endsWith(".doc")) contentType = "application/msword";
        else if (lowerPath.endsWith(".zip")) contentType = "application/zip";
        else if (lowerPath.endsWith(".aiff")) contentType = "audio/aiff";
        else if (lowerPath.endsWith(".midi")) contentType = "audio/midi";
        else if (lowerPath.endsWith(".mp3")) contentType = "audio/mpeg3";
        else if (lowerPath.endsWith(".wav")) contentType = "audio/x-wav";
        else if (lowerPath.endsWith(".gif")) contentType = "image/gif";
        else if (lowerPath.endsWith(".tiff")) contentType = "image/tiff";
        else if (lowerPath.endsWith(".txt") || lowerPath.endsWith(".asc")) contentType = "text/plain; charset=UTF-8";
        else if (lowerPath.endsWith(".xml")) contentType = "text/xml";
        else if (lowerPath.endsWith(".avi")) contentType = "video/avi";
        else if (lowerPath.endsWith(".mov")) contentType = "video/quicktime";
        else if (lowerPath.endsWith(".mpeg")) contentType = "video/mpeg";
        else if (lowerPath.endsWith(".mp4")) contentType = "video/mp4";
        else if (lowerPath.endsWith(".m3u")) contentType = "audio/mpeg-url";
        else if (lowerPath.endsWith(".ogv")) contentType = "video/ogg";
        else if (lowerPath.endsWith(".ogg")) contentType = "application/x-ogg";
        else if (lowerPath.endsWith(".flv")) contentType = "video/x-flv";
        res.headers().set("Content-Type", contentType);
        // Only HTML, JavaScript and CSS responses get HSTS, and only on handlers built with secure
        // true.
        if (nCharSet) addHstsHeader(h, res);
        // Full responses get Date as now, Expires 60 seconds later to match max-age=60, and
        // Last-Modified from the file's modification time, all formatted in GMT; partial responses
        // get none of these.
        if (ROut == null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Set Date & Expiry
            Calendar time = new GregorianCalendar();
            res.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));
            time.add(Calendar.SECOND, 60);
            res.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime()));
            res.headers().set(HttpHeaders.Names.CACHE_CONTROL, "no-cache, must-revalidate, private, max-age=60");
            res.headers().set(HttpHeaders.Names.PRAGMA, "no-cache");
            res.headers().set(HttpHeaders.Names.LAST_MODIFIED, dateFormatter.format(new Date(file.lastModified())));
        }
        // Configured extra headers are applied to the same text types and never replace a header
        // already set above.
        if (nCharSet) applyExtraHeaders(res);
        // Keep-alive is written explicitly either way, so the header always reflects the caller's
        // decision.
        if (!isKeepAlive)
            HttpHeaders.setKeepAlive(res, false);
        else HttpHeaders.setKeepAlive(res, true);
        return res;
    }

    /**
     * Resumes pending chunked file and CGI output once the channel becomes writable again
     */
    @Override
    public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // The flag follows the channel under the lock. Netty delivers this event later when the
        // write came from another thread, so it may find the channel writable again already; any
        // event that finds it writable resumes, and both resume paths act only on a waiting writer.
        boolean opw = this.writable;
        // Skipped only when the last seen state was unwritable and the channel is still
        // unwritable; otherwise the current writability is stored under the lock.
        if (opw || ctx.getChannel().isWritable()) {
            boolean nowWritable;
            synchronized (lock) {
                this.writable = ctx.getChannel().isWritable();
                nowWritable = this.writable;
            }
            if (nowWritable == true) {
                if (this.chunkedWriter != null) {
                    try {
                        ChunkedFileWriter writer = this.chunkedWriter;
                        if (writer.timer != null) {
                            // The waiting flag is checked again under lock, so two wakeups
                            // cannot both reschedule the writer's task.
                            if (writer.waiting) {
                                boolean resume = false;
                                synchronized (writer.lock) {
                                    if (writer.waiting) {
                                        writer.waiting = false;
                                        resume = true;
                                    }
                                }
                                if (resume && writer.timer != null) {
                                    // The writer is rescheduled, and its task is then run with
                                    // delay 0 and period 1 until it waits again or stops.
                                    writer.reschedule();
                                    writer.timer.schedule(writer.task, 0L, 1L);
                                }
                            }
                        }
                        else {
                            // A writer without a timer has stopped, so it is only marked finished.
                            writer.compareAndSetState(0, -1);
                        }
                    }
                    catch (Exception er4) {}
                }
                // A CGI runner that paused its output is told it may write again.
                if (this.cgiRunner != null) {
                    try {
                        this.cgiRunner.signalWritable();
                    }
                    catch (Exception er4) {}
                }
            }
        }
    }

    /**
     * Channel closed
     */
    @Override
    public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // The closed flag is tested again under the channel lock, so concurrent close events run
        // this cleanup and the count decrement only once.
        if (!this.closed) {
            boolean setClosed = false;
            synchronized (ctx.getChannel()) {
                if (setClosed = !this.closed) this.closed = true;
            }
            if (setClosed == true) {
                ChunkedFileWriter cRun = null;
                CgiRunner cRun0 = null;
                FileRegionListener regListener = null;
                // The references are taken and cleared under the same lock that messageReceived
                // uses for region listeners, then stopped, closed or released outside it.
                synchronized (ctx.getChannel()) {
                    cRun = this.chunkedWriter;
                    cRun0 = this.cgiRunner;
                    regListener = this.lastRegionListener;
                    this.chunkedWriter = null;
                    this.cgiRunner = null;
                    this.lastRegionListener = null;
                }
                if (cRun != null) {
                    try { cRun.stop(); } catch (Exception er) { }
                }
                if (cRun0 != null) {
                    try { cRun0.close(); } catch (Exception er) { }
                }
                if (regListener != null) {
                    try { regListener.releaseRegion(); } catch (Exception er2) {  }
                }
                // Also clears the channel attachment, so a stale chunk receiver is not used after
                // close.
                clearCgiRunner(ctx);
                adjustConnectionCount(-1);
            }
        }
    }

    /**
     * Update open connection count
     */
    private static synchronized void adjustConnectionCount(int i) {
        openConnections += i;
    }

    /**
     * Channel connected
     */
    @Override
    public final void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Each connect adds one; channelClosed subtracts one at most once per handler.
        adjustConnectionCount(1);
    }

    /**
     * Safely set header only if not already set previously, else ignore
     */
    public static void setHeaderIfAbsent(HttpResponse r, String name, String value) {
        // An existing value is kept, and a value that cannot be set is only logged.
        if (r.headers().get(name) == null) {
            try { r.headers().set(name, value); } catch (Exception e8) {System.out.println("Header set err 3: "+e8.getMessage());}
        }
    }

    /**
     * Nothing is done per completed write; region cleanup runs through the listeners on the write
     * futures.
     */
    @Override
    public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
    }

    /**
     * Main exception catch for this class
     */
    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // Only the first exception on a handler is answered: the flag is checked, then set under
        // the channel lock.
        boolean exFired = false;
        if (exFired = !this.exceptionHandled) {
            synchronized (ctx.getChannel()) {
                if (exFired = !this.exceptionHandled) this.exceptionHandled = true;
            }
        }
        if (!exFired) return;
        final Channel ch = e.getChannel();
        Throwable cause = e.getCause();
        // I/O errors such as a connection reset close the channel without a response; oversized
        // frames get 400; anything else gets 500 with the marker "5", which sendFailure does not
        // log.
        if (cause instanceof IOException) {
            // Caused by: java.io.IOException: Connection reset by peer
            // does not need additional output...
            if (ch.isOpen())
                ch.close();
        }
        else if (cause instanceof TooLongFrameException) {
            sendFailure(ctx, HttpResponseStatus.BAD_REQUEST, "");
        }
        else {
            if (ch.isOpen())
                sendFailure(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "5");
        }
    }

    /**
     * Split the url and parameters section of the URL at the first occurrence of "?".
     */
    static String[] splitQuery(String url) {
        // Splits at the first "?", which stays with the query: "/a/b?x=1?y" gives "/a/b" and
        // "?x=1?y", and a URL without "?" gives the URL and "".
        int index = -1;
        String s1 = "";
        if ((index = url.indexOf("?")) >= 0) {
            s1 = url.substring(index);
            url = url.substring(0, index);
        }
        return new String[] {url, s1};
    }

    /**
     * The path/url (not the parameters) of the URL
     */
    public static String stripQuery(String path) {
        // Decoded with ChannelUtil.decodeUri before the query is split off.
        path = ChannelUtil.decodeUri(path);
        return splitQuery(path)[0];
    }

    /**
     * App/internal request path resolution
     */
    private static String resolveRequestPath(String uri, String docRoot, HttpRequest req) {
        // The path is decoded, the query dropped and slashes turned into the platform separator;
        // paths ending in "/." or "/.." are rejected, and "/./" and "/../" segments collapse to
        // one separator. For example, with docRoot "/srv/www", "/../etc" becomes "/etc" and
        // resolves to "/srv/www/etc".
        uri = ChannelUtil.decodeUri(uri);
        String s = splitQuery(uri)[0];
        s = s.replace('/', System.getProperty("file.separator").charAt(0));
        String dir = s;
        if (dir.endsWith(System.getProperty("file.separator")+".."))
            return "";
        if (dir.endsWith(System.getProperty("file.separator")+"."))
            return "";
        if (dir.contains(currentDirSegment))
            dir = ChannelUtil.replace(dir, currentDirSegment, System.getProperty("file.separator"));
        if (dir.contains(parentDirSegment))
            dir = ChannelUtil.replace(dir, parentDirSegment, System.getProperty("file.separator"));
        // The joined path and the root are both made canonical, and the path must equal the root
        // or lie under it plus a separator; otherwise the request URI is cleared and "" is
        // returned.
        String temppath = docRoot + (dir.startsWith(File.separator) ? "" : File.separator) + dir;
        try { temppath = new File(temppath).getCanonicalPath(); } catch (Exception er) { }
        String root = docRoot;
        if (docRoot.length() > 0) try { root = new File(docRoot).getCanonicalPath(); } catch (Exception er) { }
        // A trailing separator is trimmed, so that the root plus a separator below is not doubled.
        root = root.endsWith(File.separator) ? root.substring(0, root.length() - 1) : root;
        if (!temppath.equals(root) && !temppath.startsWith(root + File.separator)) {
            if (req != null) req.setUri("");
            return "";
        }
        // The uncanonicalised join is returned, so callers get the path as written under docRoot,
        // not one with links resolved.
        return docRoot + (dir.startsWith(File.separator) ? "" : File.separator) + dir;
    }

    /**
     * External proxy mode path resolution
     */
    public static String resolvePublicPath(String extPath, String docRootNot) {
        // Uses the same decoding, query removal and dot-segment handling as resolveRequestPath,
        // but joins onto NSIOServer.getUserDir().
        extPath = ChannelUtil.decodeUri(extPath);
        String s = splitQuery(extPath)[0];
        s = s.replace('/', System.getProperty("file.separator").charAt(0));
        String dir = s;
        if (dir.endsWith(System.getProperty("file.separator")+".."))
            return "";
        if (dir.endsWith(System.getProperty("file.separator")+"."))
            return "";
        if (dir.contains(currentDirSegment))
            dir = ChannelUtil.replace(dir, currentDirSegment, System.getProperty("file.separator"));
        if (dir.contains(parentDirSegment))
            dir = ChannelUtil.replace(dir, parentDirSegment, System.getProperty("file.separator"));
        // For example, if forcedSubfolderRootSlash names a folder F, "/F/prints/a.pdf" is served,
        // while "/F/other/a.pdf" and "/F/prints/" give "": the canonical form of the latter ends
        // without a separator, so nothing follows the subfolder name. Pattern.quote keeps
        // separators, such as a backslash, from acting as regex syntax.
        if (dir.length() > 0) {
            String temppath = NSIOServer.getUserDir() + (dir.startsWith("/") || dir.startsWith("\\") ? "" : File.separator) + dir;
            try { temppath = new File(temppath).getCanonicalPath(); } catch (Exception er) { }
            String userDir = NSIOServer.getUserDir();
            String root = userDir.endsWith(File.separator) ? userDir.substring(0, userDir.length() - 1) : userDir;
            // Only files under print5/, prints/ and downloads/ (below forcedSubfolderRoot) of the user
            // directory are served from it; any other path gives "".
            if (!temppath.matches(Pattern.quote(new File(root, NSIOServer.forcedSubfolderRootSlash).getPath() + File.separator)
                    + "(print5|prints|downloads)" + Pattern.quote(File.separator) + ".+")) {
                return "";
            }
            return NSIOServer.getUserDir() + (dir.startsWith("/") || dir.startsWith("\\") ? "" : File.separator) + dir;
        }
        return "";
    }

    /**
     * Send 404
     */
    private void sendNotFound(ChannelHandlerContext ctx, String u, HttpRequest req) {
        // Keep-alive follows the request, except under the load limits. The leading number in u
        // tags the caller: 1 missing file, 2 CGI branch without a file, 3 no index page, 4 open
        // failure, 5 negative length.
        boolean keepAlive = HttpHeaders.isKeepAlive(req);
        if (activeRequests > 2 || openConnections > 250) keepAlive = false;
        // A missing file whose URI has this prefix closes the connection without a response body.
        if (u.startsWith("1 /w0j")) {
            if (ctx.getChannel().isOpen() || ctx.getChannel().isConnected())
                ctx.getChannel().close();
            else return;
        }
        else {
            // A URI containing angle brackets is not echoed into the body; "WRONG PATH" replaces
            // it.
            if (u.indexOf("<") >= 0 || u.indexOf(">") >= 0) u = "WRONG PATH";
            HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
            response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
            HttpHeaders.setKeepAlive(response, keepAlive);
            response.setContent(ChannelBuffers.copiedBuffer("Failure: 404\r\n" + u, CharsetUtil.UTF_8));
            HttpHeaders.setContentLength(response, response.getContent().readableBytes());
            try {
                if (ctx.getChannel().isOpen()) {
                    if (!keepAlive)
                        ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                    else
                        ctx.getChannel().write(response);
                }
                else if (ctx.getChannel().isConnected()) {
                    try { ctx.getChannel().close(); } catch (Exception ew) { 	}
                }
            }
            catch (Exception ee) {
                try {
                    if (ctx.getChannel().isConnected()) ctx.getChannel().close();
                }
                catch (Exception ee1) {}
            }
        }
    }

    /**
     * Send general failure response
     */
    static void sendFailure(ChannelHandlerContext ctx, HttpResponseStatus status, String u) {
        // A message containing this prefix closes the connection without a response.
        if (u.indexOf("1 /w0") >= 0) {
            if (ctx.getChannel().isOpen() || ctx.getChannel().isConnected())
                ctx.getChannel().close();
            else return;
        }
        else {
            // 500 errors are logged unless u is exactly "5", the marker exceptionCaught passes.
            if (HttpResponseStatus.INTERNAL_SERVER_ERROR == status) {
                if (!u.equals("5"))
                    System.out.println(status+" "+u);
            }
            if (u.indexOf("<") >= 0 || u.indexOf(">") >= 0) u = "WRONG PATH";
            HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
            response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
            response.setContent(ChannelBuffers.copiedBuffer("Failure: " + status + "\r\n" + u, CharsetUtil.UTF_8));
            HttpHeaders.setKeepAlive(response, false);
            // Close the connection as soon as the error message is sent.
            HttpHeaders.setContentLength(response, response.getContent().readableBytes());
            try {
                if (ctx.getChannel().isOpen()) {
                    ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                }
                else if (ctx.getChannel().isConnected()) {
                    try { ctx.getChannel().close(); } catch (Exception ew) { 	}
                }
            }
            catch (Exception ee) {
                try {
                    if (ctx.getChannel().isConnected()) ctx.getChannel().close();
                }
                catch (Exception ee1) {}
            }
        }
    }

    /**
     * Apply MIME type
     */
    static boolean applyContentType(HttpResponse res, String s) {
        // Returns true for any text type, even when an existing Content-Type is kept and s is not
        // applied.
        boolean nCharSet = false;
        if (s.startsWith("text/")) nCharSet = true;
        if (res.headers().get(HttpHeaders.Names.CONTENT_TYPE) == null) {
            try { res.headers().set(HttpHeaders.Names.CONTENT_TYPE, s); } catch (Exception e12) {System.out.println("Header set err 4: "+e12.getMessage());}
        }
        return nCharSet;
    }

    /**
     * Inject any custom headers into response
     */
    private static void applyExtraHeaders(HttpResponse res) {
        // Extra Headers possible
        if (extraHeaders != null && extraHeaders.length > 0) {
            // Headers are applied in configuration order, and each is skipped when the response
            // already has it.
            String[] kv = null;
            for (int i = 0; i < extraHeaders.length; i++) {
                kv = (String[])extraHeaders[i];
                if (res.headers().get(kv[0]) == null) {
                    try { res.headers().set(kv[0], kv[1]); } catch (Exception e12) { System.out.println("Header set err 5: "+e12.getMessage()); }
                }
            }
        }
    }

    /**
     * Parse map of extra headers
     */
    public static void setExtraHeaders(String v) {
        // Runs under NSIOServer.configLock. Each line is "Name=Value"; line ends are trimmed of CR
        // and spaces, and lines of two characters or fewer are ignored. For example, "X-A =
        // 1\r\n\r\nX-B=2" yields the pairs X-A with 1 and X-B with 2.
        synchronized (NSIOServer.configLock) {
            extraHeaders = null;
            String[] kv = null;
            String[] avLoc1 = ChannelUtil.split(v, '\n');
            int hdrCount = 0;
            for (int i3 = 0; i3 < avLoc1.length; ++i3) {
                while (avLoc1[i3].startsWith("\r"))
                    avLoc1[i3] = avLoc1[i3].substring(1);
                while (avLoc1[i3].endsWith("\r"))
                    avLoc1[i3] = avLoc1[i3].substring(0, avLoc1[i3].length() - 1);
                while (avLoc1[i3].startsWith(" "))
                    avLoc1[i3] = avLoc1[i3].substring(1);
                while (avLoc1[i3].endsWith(" "))
                    avLoc1[i3] = avLoc1[i3].substring(0, avLoc1[i3].length() - 1);
                if (avLoc1[i3].length() > 2) {
                    if (avLoc1[i3].indexOf("=") >= 0) hdrCount++;
                }
            }
            // The first pass only counts lines with "=" to size the array; no such lines means no
            // extra headers.
            if (hdrCount <= 0) { extraHeaders = null; return; }
            extraHeaders = new Object[hdrCount];
            hdrCount = 0;
            int x2;
            for (int i3 = 0; i3 < avLoc1.length; ++i3) {
                if (avLoc1[i3].length() > 2 && (x2 = avLoc1[i3].indexOf("=")) >= 0) {
                    kv = new String[2];
                    kv[0] = avLoc1[i3].substring(0, x2);
                    while (kv[0].endsWith(" ")) {
                        kv[0] = kv[0].substring(0, kv[0].length() - 1);
                    }
                    kv[1] = avLoc1[i3].substring(x2 + 1);
                    while (kv[1].startsWith(" ")) {
                        kv[1] = kv[1].substring(1);
                    }
                    // A line starting with "=" has an empty name and is dropped, so fewer pairs
                    // than counted may be stored.
                    if (kv[0].length() > 0) {
                        extraHeaders[hdrCount] = kv;
                        ++hdrCount;
                    }
                }
            }
            if (hdrCount > 0) {
                // The array is shrunk to the stored pairs, so applyExtraHeaders never meets a null
                // slot.
                if (extraHeaders.length != hdrCount) {
                    Object[] t2 = new Object[hdrCount];
                    for (int j8 = 0; j8 < hdrCount; ++j8) {
                        t2[j8] = extraHeaders[j8];
                    }
                    extraHeaders = t2;
                }
            }
            else extraHeaders = null;
        }
    }

    /**
     * Close connection
     */
    public static void closeChannel(Channel ch) {
        // Closing on completion of an empty write lets writes queued before it go out first; a
        // channel that is connected but not open is closed directly.
        if (ch.isOpen()) {
            try { ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE); }
            catch (Exception e14) {
                try {
                    if (ch.isConnected()) ch.close();
                }
                catch (Exception e15) {	}
            }
        }
        else
            if (ch.isConnected())
                try { ch.close(); } catch (Exception er) { 	}
    }

    /**
     * Clear CGI runner
     */
    public final void clearCgiRunner(ChannelHandlerContext ctx ) {
        // Clearing the attachment as well means the next HttpChunk finds no receiver and builds or
        // looks up a new one.
        this.cgiRunner = null;
        if (ctx != null) {
            try {  ctx.getChannel().setAttachment(null); } catch (Exception r) { }
        }
    }

    /**
     * Send a 301 redirect to the given location as a raw response and close the connection.
     */
    public static void sendRedirect(ChannelHandlerContext ctx, String u) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
        response.headers().set("Content-Type", "text/html");
        if (u == null) u = "https://";
        try { response.headers().set("Location", u); }
        catch (Exception e12) {
            u = "https://";
            response.headers().set("Location", u);
        }
        HttpHeaders.setKeepAlive(response, false);
        response.setContent(ChannelBuffers.copiedBuffer(
                                 "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" " +
                                 "content=\"0; URL=" + u + "\"><title>" +
                                 "301 Moved Temporarily" +
                                 "</title></head><body>" +
                                 "<h1>Moved Temporarily</h1>" +
                                 "</body></html>", CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        // The response is serialised by hand: the first line of toString() is dropped, leaving the
        // status line and headers, which are rejoined with CRLF and ended with a blank line.
        String outp = response.toString().replace(System.lineSeparator(), "\r\n");
        int k = outp.indexOf("\r\n");
        if (k >= 0) outp = outp.substring(k + 2);
        if (!outp.endsWith("\r\n")) outp += "\r\n";
        if (!outp.endsWith("\r\n\r\n")) outp += "\r\n";
        byte[] barray = null;
        try { barray = outp.getBytes("UTF-8"); } catch (Exception er) {	}
        try {
            // extract data out
            final byte[] arr = response.getContent().array();
            int i = -1;
            if ((i = response.getContent().readableBytes()) > 0) {
                byte[] newarr = new byte[barray.length + i];
                System.arraycopy(barray, 0, newarr, 0, barray.length);
                System.arraycopy(arr, 0, newarr, barray.length, i);
                barray = newarr;
            }
        }
        catch (Exception e12) {
        }
        // The bytes are written as a raw buffer rather than as an HttpResponse object, and the
        // connection closes after the write.
        final ChannelBuffer ex = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, barray);
        final Channel ch = ctx.getChannel();
        if (ch.isOpen()) {
            ch.write(ex).addListener(ChannelFutureListener.CLOSE);
        }
        else
            if (ch.isConnected())
                ch.close();
    }

    /**
     * Send a 500 page naming the unavailable target server
     */
    public static void sendServerUnavailable(Object oMutex, Channel parentCh, String host2, int _port) {
        // Builds a 500 page naming host and port, serialised to raw bytes the same way as
        // sendRedirect.
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        response.headers().set("Content-Type", "text/html");
        HttpHeaders.setKeepAlive(response, false);
        response.setContent(ChannelBuffers.copiedBuffer(
                                 "<!DOCTYPE html><html><head><title>" +
                                 "SERVER NOT AVAILABLE" +
                                 "</title></head><body>" +
                                 "<h1>TARGET SERVER NOT AVAILABLE<br />&nbsp;&nbsp;&nbsp;" + host2 + ":" + _port + "</h1>" +
                                 "</body></html>", CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        String tVal = response.toString().replace(System.lineSeparator(), "\r\n");
        int k = tVal.indexOf("\r\n");
        if (k >= 0) tVal = tVal.substring(k + 2);
        if (!tVal.endsWith("\r\n")) tVal += "\r\n";
        if (!tVal.endsWith("\r\n\r\n")) tVal += "\r\n";
        byte[] barray = null;
        try { barray = tVal.getBytes("UTF-8"); } catch (Exception err) {	}
        try {
            // extract data out
            final byte[] arr = response.getContent().array();
            int i = -1;
            if ((i = response.getContent().readableBytes()) > 0) {
                byte[] newarr = new byte[barray.length + i];
                System.arraycopy(barray, 0, newarr, 0, barray.length);
                System.arraycopy(arr, 0, newarr, barray.length, i);
                barray = newarr;
            }
        }
        catch (Exception e12) {

        }
        final ChannelBuffer ex = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, barray);
        final Channel ch = parentCh;
        if (ch.isOpen()) {
            // When a mutex is given, the write is made while holding it, so it is serialised with
            // other writers that lock the same object.
            if (oMutex == null) ch.write(ex).addListener(ChannelFutureListener.CLOSE);
            else synchronized (oMutex) {
                    ch.write(ex).addListener(ChannelFutureListener.CLOSE);
                }
        }
        else
            if (ch.isConnected())
                ch.close();
    }

	public static void sendHtml(Channel ch, String html) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().set("Content-Type", "text/html");
        HttpHeaders.setKeepAlive(response, false);
        // HSTS is added when both flags are false and the connection is TLS, either through an
        // SslHandler or a ClientPipeline with sslEnabled; without an SslHandler the pipeline must
        // be a ClientPipeline for the cast to succeed.
        if (!NSIOServer.hstsEnabled && !NSIOServer.localWebserverFlag) {
	        if (ch.getPipeline().get(SslHandler.class) != null || ((ClientPipeline)ch.getPipeline()).sslEnabled) {
	            response.headers().set("Strict-Transport-Security", "max-age=31536000; includeSubDomains; preload");
	        }
        }
        response.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        // The same hand serialisation as sendRedirect: status line and headers joined with CRLF, a
        // blank line, then the body bytes.
        String sValue = response.toString().replace(System.lineSeparator(), "\r\n");
        int k = sValue.indexOf("\r\n");
        if (k >= 0) sValue = sValue.substring(k + 2);
        if (!sValue.endsWith("\r\n")) sValue += "\r\n";
        if (!sValue.endsWith("\r\n\r\n")) sValue += "\r\n";
        byte[] barray = null;
        try { barray = sValue.getBytes("UTF-8"); } catch (Exception err) {	}
        try {
            // extract data out
            final byte[] arr = response.getContent().array();
            int i = -1;
            if ((i = response.getContent().readableBytes()) > 0) {
                byte[] newarr = new byte[barray.length + i];
                System.arraycopy(barray, 0, newarr, 0, barray.length);
                System.arraycopy(arr, 0, newarr, barray.length, i);
                barray = newarr;
            }
        }
        catch (Exception e12) {

        }
        final ChannelBuffer ex = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, barray);
        if (ch.isOpen()) {
            ch.write(ex).addListener(ChannelFutureListener.CLOSE);
        }
        else
            if (ch.isConnected())
                ch.close();
	}

    /**
     * Frame a buffer as one HTTP chunk (hex size line, data, CRLF) when chunked output is used
     */
    static ChannelBuffer encodeChunk(ChannelBuffer buffer, boolean chunked) {
        // A 26-byte buffer becomes "1a\r\n", the data and "\r\n"; the buffers are wrapped, not
        // copied, so the shared crlf buffer is reused by every chunk.
        if (chunked) {
            ChannelBuffer sized = ChannelBuffers.wrappedBuffer(new ChannelBuffer[] {ChannelBuffers.copiedBuffer(Integer.toHexString(buffer.readableBytes())
                    + "\r\n", CharsetUtil.UTF_8), buffer});
            return ChannelBuffers.wrappedBuffer(new ChannelBuffer[] {sized, crlf});
        }
        return buffer;
    }

    /**
     * Frame a string as one HTTP chunk when chunked output is used
     */
    static String encodeChunkString(String text, boolean chunked) {
        if (chunked) {
            // The size line is the string's UTF-8 byte count in hex; for example "hello" gives
            // "5\r\nhello\r\n".
            return Integer.toHexString(text.getBytes(CharsetUtil.UTF_8).length) + "\r\n" + text + "\r\n";
        }
        // Without chunked output, the string is returned unchanged and carries no size line.
        return text;
    }
}
