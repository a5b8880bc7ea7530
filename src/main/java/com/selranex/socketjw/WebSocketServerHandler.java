/*
 * Routes each inbound message on a Netty 3 channel. WebSocket frames go to the session stored as
 * the handler-context attachment, and HTTP chunks are handed to a proxy handler or queued. HTTP
 * requests under the configured socket paths are dispatched to polling sessions, session endpoints
 * or new worker threads; every other request is replayed into a proxy handler that replaces this
 * one in the pipeline. Static session registries, path strings and preload scripts are built once
 * by initialize, which also extracts bundled web files when running from a jar and schedules
 * timeout and keep-alive timers. The switch methods and resetToInboundHttp share one recipe: clear
 * attachments, pause reads, rebuild the raw request bytes, detach the context from polling
 * sessions, strip the HTTP codec handlers and fire the bytes into the newly added handler.
 */
package com.selranex.socketjw;

import com.enzip;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.internal.StringUtil;
import org.town.penc;

import solvotix.tsweb.juergenwagner.KeyboardLayout;
import solvotix.tsweb.juergenwagner.LocaleMap;

/*
 * Upstream handler that routes WebSocket frames, HTTP chunks and HTTP requests
 * to the matching sessions and handlers.
 */
public class WebSocketServerHandler extends SimpleChannelUpstreamHandler {
	
	static Object lock = new Object();
	protected static Object sessionLock = new Object();
	
	/**
	 * One worker per available processor, created by the static initializer below; nextWorkerIndex
	 * hands out indexes into this array in turn.
	 */
	public static penc[] workers = null;
	/**
	 * Next slot nextWorkerIndex returns; it wraps to 0 when it reaches coreCount, so it stays
	 * within the array bounds.
	 */
	private static volatile int workerIndex = 0;
	public static int coreCount = 1;
	static {
		// coreCount is overwritten here with the processor count, so the array length and
		// coreCount agree once the class has loaded; the default of 1 is never used to size the
		// array.
		workers = new penc[coreCount =
			Runtime.getRuntime().availableProcessors()];
		System.out.println("Available cores: " + coreCount);

		for (int i = 0; i < coreCount; ++i) {
			workers[i] = new penc(2);
		}
	}
	
	/**
	 * The counter is incremented before it is read, so the first id nextId returns is "151".
	 */
	private static volatile int idCounter = 150;
	/**
	 * Filled by initialize with one W.setPreloadMenu call per PNG in the imgs and imgs/des
	 * folders, each call carrying the path key, the base64 image and its width and height.
	 */
	public static String preloadMenuScript = "";
	/**
	 * Same kind of script as preloadMenuScript, built only from PNGs in the imgs/key folder.
	 */
	public static String keyPreloadScript = "";

	/**
	 * Also serves as the initialized marker: initialize returns at once when it is non-null. In
	 * initialize it is only read, to skip layouts it already holds.
	 */
	public static ConcurrentHashMap<String, KeyboardLayout> keymapLocales;
	public static ConcurrentHashMap<String, PrintJob> pendingEntries;
	public static ConcurrentHashMap<ClientSession, String> sessionIds;
	public static ConcurrentHashMap<String, Integer> connectionCounts;
	/**
	 * WebSocket sessions keyed by getId; closeSession removes them, and the COMPAT and CURPAT
	 * routes fall back to this map when the polling map has no match.
	 */
	public static ConcurrentHashMap<String, WebSocketConnection> websocketSessions;
	/**
	 * Keyed by the id a client sends after the uniqueid prefix in its first text frame, and
	 * removed by closeSession.
	 */
	public static ConcurrentHashMap<String, ClientSession2> jwebsockifyClients;
	/**
	 * Polling sessions keyed by getId, looked up from the key segment that follows the xhr-polling
	 * path.
	 */
	public static ConcurrentHashMap<String, SocketSession2> pollingSessions;
	/**
	 * Connections keyed by getId, looked up for xhr-polling requests under the socketPathPair
	 * prefix.
	 */
	public static ConcurrentHashMap<String, ClientConnection> jwPollingSessions;
	/**
	 * The same kind of connection keyed by getHash instead; closeSession removes a connection from
	 * both this map and jwPollingSessions.
	 */
	public static ConcurrentHashMap<String, ClientConnection> jwPollingSessionMap;
	/**
	 * Sessions keyed by getHash; closeSession removes WebSocket and polling sessions from it once,
	 * guarded by their closed flags.
	 */
	public static ConcurrentHashMap<String, ClientSession> sessionsById;
	private static Timer sessionTimer;
	private static Timer jwTimer;
	private static Timer pingTimer;
	private volatile int activeCount = 0;
	/**
	 * Period in milliseconds of both the WebSocket timeout task and the keep-alive task.
	 */
	private static long timeoutMs = 8000L;
	/**
	 * Each path starts from NSIOServer.socketIoPath and is rebuilt by setBasePath; dispatchRequest
	 * matches them with indexOf or contains, so a path may appear anywhere in the URI, not only at
	 * its start.
	 */
	private static String pollingPath = "/" + NSIOServer.socketIoPath + "/xhr-polling";
	protected static String cliPath = "/" + NSIOServer.socketIoPath + "/CLI";
	protected static String silPath = "/" + NSIOServer.socketIoPath + "/SIL";
	protected static String jwnPath = "/" + NSIOServer.socketIoPath + "/JWN";
	protected static String jwgPath = "/" + NSIOServer.socketIoPath + "/JWG";
	protected static String subPath = "/" + NSIOServer.socketIoPath + "/SUB";
	protected static String zipPath = "/" + NSIOServer.socketIoPath + "/ZIP/";
	protected static String lpwPath = "/" + NSIOServer.socketIoPath + "/LPW";
	protected static String imagePath = "/" + NSIOServer.socketIoPath + "/IMAGE";
	protected static String cookiePath = "/" + NSIOServer.socketIoPath + "/COOKIE/";
	protected static String authPath = "/" + NSIOServer.socketIoPath + "/AUTH/";
	private static String compatPath = "/" + NSIOServer.socketIoPath + "/COMPAT";
	private static String curpatPath = "/" + NSIOServer.socketIoPath + "/CURPAT";
	protected static String uploadPath = "/" + NSIOServer.socketIoPath + "/upload";
	protected static String listPath = "/" + NSIOServer.socketIoPath + "/list";
	protected static String websocketPath = "/" + NSIOServer.socketIoPath + "/websocket";
	public static String flashsocketPath = "/" + NSIOServer.socketIoPath + "/flashsocket";
	/**
	 * The Ns paths use NSIOServer.socketPathPair, and setBasePath rebuilds them from that field
	 * rather than from its argument.
	 */
	protected static String websocketPathNs = "/" + NSIOServer.socketPathPair + "/websocket";
	protected static String flashsocketPathNs = "/" + NSIOServer.socketPathPair + "/flashsocket";
	private static String pollingPathNs = "/" + NSIOServer.socketPathPair + "/xhr-polling";
	static SessionManager sessionManager = new SessionManager();
	/**
	 * Text grown by writeStreamToFile: a header on the first successful write, then one line per
	 * written file.
	 */
	private static String updateLog = "";
	/**
	 * Version text read from the installed core script when it differs from the current version;
	 * stays empty otherwise.
	 */
	private static String updatingVersion = "";
	
	/**
	 * Synchronized so two callers can never read the same counter value; ids are plain decimal
	 * strings that grow by one per call.
	 */
	public static synchronized String nextId() {
		idCounter += 1;
		return "" + idCounter;
	}
	
	/**
	 * Runs the one-time setup: sizes the registries, starts the timers, extracts bundled files,
	 * writes the language list and compressed script, and builds the preload scripts. It is
	 * synchronized and guarded by keymapLocales, so repeat calls through start2 return at once.
	 * Failures while opening the jar, mapping locales or writing files are swallowed, so a partial
	 * setup still returns normally.
	 */
	private static synchronized void initialize() {
		
		// The field is declared as a ConcurrentHashMap, so the instanceof test holds whenever it
		// is non-null.
		if (keymapLocales != null && keymapLocales instanceof ConcurrentHashMap) {
			return;
		}
		// Concurrency level is the core count minus two with a floor of 4; for example 8 cores
		// give 6, while 4 cores give 2 and are raised to 4.
		int concurrencyLevel = coreCount - 2;
		if (concurrencyLevel < 4) {
			concurrencyLevel = 4;
		}
		keymapLocales = new ConcurrentHashMap<String, KeyboardLayout>(200, 0.75f, concurrencyLevel);
		
		pendingEntries = new ConcurrentHashMap<String, PrintJob>();
		sessionIds = new ConcurrentHashMap<ClientSession, String>();
		connectionCounts = new ConcurrentHashMap<String, Integer>(1000, 0.75f, concurrencyLevel);
		sessionsById = new ConcurrentHashMap<String, ClientSession>(2000, 0.75f, concurrencyLevel);
		websocketSessions = new ConcurrentHashMap<String, WebSocketConnection>(1000, 0.75f, concurrencyLevel);
		jwebsockifyClients = new ConcurrentHashMap<String, ClientSession2>(1000, 0.75f, concurrencyLevel);
		pollingSessions = new ConcurrentHashMap<String, SocketSession2>(1000, 0.75f, concurrencyLevel);
		jwPollingSessions = new ConcurrentHashMap<String, ClientConnection>(1000, 0.75f, concurrencyLevel);
		jwPollingSessionMap = new ConcurrentHashMap<String, ClientConnection>(1000, 0.75f, concurrencyLevel);
		
		// All tasks start after one second except the zero-data cleanup; the session timer repeats
		// every timeoutMs (8 s), the second timer every 5 s, and the third every 20 s after a 20 s
		// delay.
		sessionTimer = new Timer();
		sessionTimer.schedule(new WebSocketTimeoutTask(), 1000L, timeoutMs);
		sessionTimer.schedule(new WebSocketKeepAliveTask(), 1000L, timeoutMs);
		jwTimer = new Timer();
		jwTimer.schedule(new LongPollingTimeoutTask(), 1000L, 5000L);
		jwTimer.schedule(new PollingTimeoutTask(), 1000L, 5000L);
		
		pingTimer = new Timer();
		pingTimer.schedule(new ZeroDataCleanupTask(), 20000L, 20000L);
		LocaleMap.initLocaleMaps();
		
		String jarDelimiter = System.getProperty("file.separator");
		String className = WebSocketServerHandler.class.getName().replace(".", "/") + ".class";
		// The resource URL of this class's own .class file tells whether the code runs from a jar;
		// only then are the bundled locale and software entries scanned.
		URL url = WebSocketServerHandler.class.getClassLoader().getResource(className);
		
		String kp = "keymaps/locales/";
		String sp = "software/";
		int spl = sp.length();
		// Web folder path ending in a separator; doubled forward or back slashes are replaced by a
		// single platform separator.
		String dp = NSIOServer.getUserDir() + jarDelimiter + NSIOServer.webFolder + jarDelimiter;
		dp = ChannelUtil.replace(dp, "//", jarDelimiter);
		dp = ChannelUtil.replace(dp, "\\\\", jarDelimiter);
		if (url.getProtocol().equals("jar")) {
			// A jar URL path has the form file:<jar path>!/<entry>; skipping the five characters
			// of file: and cutting at the ! leaves the jar path, which is URL-decoded before
			// opening.
			String jarPath = url.getPath().substring(5, url.getPath().indexOf("!"));
			JarFile jar = null;
			try {
				// A jar that cannot be opened leaves jar null, and all extraction below is skipped
				// without any message.
				jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));
			} catch (Exception ex) {
			}
			
			if (jar != null) {
				Enumeration<JarEntry> entries = jar.entries();
				Set<String> locales = new HashSet<String>();
				Set<String> software = new HashSet<String>();
				while (entries.hasMoreElements()) {
					JarEntry file = entries.nextElement();
					String nm = file.getName();
					// Only the first path segment after keymaps/locales/ is kept, so
					// keymaps/locales/de.klc yields de.klc and every file inside a locale folder
					// yields just that folder name once.
					if (nm.startsWith(kp) && !nm.endsWith("/")) {
						String ln = nm.substring(kp.length());
						int px = ln.indexOf("/");
						if (px >= 0) {
							ln = ln.substring(0, px);
						}
						locales.add(ln);
					} else if (nm.startsWith(sp) && !nm.endsWith("/")) {
						try {
							String ln = nm.substring(spl);
							if (ln.length() > 0) {
								software.add(ln);
							}
						} catch (Exception ex) {
						}
					}
				}
				LocaleMap.initLocaleMaps();
				Map<String, String> mappings = new HashMap<String, String>();
				String keymapLess[] = locales.toArray(new String[locales.size()]);
				Arrays.sort(keymapLess);
				String ln;
				for (int zz = 0; zz < keymapLess.length; ++zz) {
					ln = keymapLess[zz];
					// Names ending in .klc lose the extension and are turned into a locale through
					// KeyboardLayout; names already in keymapLocales and locales with no entry in
					// localeToLcid are skipped.
					if (ln.endsWith(".klc")) {
						
						String kln = ln.substring(0, ln.length() - 4);
						if (keymapLocales.containsKey(kln)) {
							continue;
						}
						
						KeyboardLayout o = new KeyboardLayout(ln.substring(0, ln.length() - 4));
						String k1 = o.getLocaleName();
						try {
							Long val = (Long) LocaleMap.localeToLcid.get(k1);
							
							if (val != null) {
								long lv = val.longValue();
								// Stored as decimal text so the generated script can quote it like
								// the locale name.
								mappings.put(k1, "" + lv);
							}
						} catch (Exception ex) {
						}
					}
				}
				
				keymapLess = software.toArray(new String[software.size()]);
				Arrays.sort(keymapLess);
				// Stays true unless the installed core script already carries the current version.
				boolean fileBeingUpdated = true;
				// Only the first software entry ending in jwweb.core.js is inspected; the break at
				// the end of the loop body stops after it whether or not a version was found.
				for (int zz = 0; zz < keymapLess.length; ++zz) {
					ln = keymapLess[zz];
					if (!ln.endsWith("jwweb.core.js")) {
						continue;
					}
					String mainCore = dp + ChannelUtil.replace(ln, "/", jarDelimiter);
					String maincoreText = ChannelUtil.readFile(mainCore);
					// An empty result leaves fileBeingUpdated true, so every bundled file is
					// rewritten below.
					if (maincoreText.length() > 0) {
						String textMn = maincoreText;
						String skipMatch = "var myver";
						// The version marker is searched only in the first 100 characters, trying
						// var myver first and then W.myver.
						if (textMn.length() > 100) {
							textMn = textMn.substring(0, 100);
						}
						int skipPos = textMn.indexOf(skipMatch);
						if (skipPos == -1) {
							skipPos = textMn.indexOf("W.myver");
						}
						if (skipPos >= 0) {
							// Leading spaces, equals signs, spaces again, double quotes and single
							// quotes are stripped in that order; for var myver = "v1.0"; this
							// leaves v1.0"; and the rest of the file.
							ln = maincoreText.substring(skipPos + skipMatch.length());
							while (ln.startsWith(" ")) {
								ln = ln.substring(1);
							}
							while (ln.startsWith("=")) {
								ln = ln.substring(1);
							}
							while (ln.startsWith(" ")) {
								ln = ln.substring(1);
							}
							while (ln.startsWith("\"")) {
								ln = ln.substring(1);
							}
							while (ln.startsWith("'")) {
								ln = ln.substring(1);
							}
							// A match with the current version means the installed files belong to
							// this server, so the size checks below replace the blanket rewrite.
							if (ln.startsWith("v5.22")) {
								fileBeingUpdated = false;
							} else {
								// Otherwise at most 10 characters are kept, cut at the first
								// semicolon and stripped of trailing spaces and quotes; v1.0";
								// followed by more text becomes v1.0, which is then reported in
								// the update log.
								int px = 10;
								if (ln.length() < 10) {
									px = ln.length();
								}
								ln = ln.substring(0, px);
								int sc = ln.indexOf(";");
								if (sc >= 0) {
									ln = ln.substring(0, sc);
									while (ln.endsWith(" ")) {
										ln = ln.substring(0, ln.length() - 1);
									}
									while (ln.endsWith("\"")) {
										ln = ln.substring(0, ln.length() - 1);
									}
									while (ln.endsWith("'")) {
										ln = ln.substring(0, ln.length() - 1);
									}
									while (ln.endsWith(" ")) {
										ln = ln.substring(0, ln.length() - 1);
									}
								} else {
									while (ln.endsWith(" ")) {
										ln = ln.substring(0, ln.length() - 1);
									}
									while (ln.endsWith("\"")) {
										ln = ln.substring(0, ln.length() - 1);
									}
									while (ln.endsWith("'")) {
										ln = ln.substring(0, ln.length() - 1);
									}
									while (ln.endsWith(" ")) {
										ln = ln.substring(0, ln.length() - 1);
									}
								}
								
								updatingVersion = ln;
							}
						}
					}
					break;
				}
				
				// Second pass over the bundled software files, writing each one into the web
				// folder when needed.
				for (int zz = 0; zz < keymapLess.length; ++zz) {
					ln = keymapLess[zz];
					
					String jws = dp + ChannelUtil.replace(ln, "/", jarDelimiter);
					boolean fileMismatch = false;
					File cfile = new File(jws);
					long amt = cfile.length();
					
					// When the versions match, only a fixed set of key files is compared by size
					// with the bundled resource, and a size difference marks that file for
					// rewriting.
					if (!fileBeingUpdated) {
						if ((cfile.exists()) && (ln.equals("html5.html") || ln.equals("language.html") || ln.endsWith("/server.au3") || ln.endsWith("/client.au3") || ln.endsWith("/faq.html") || ln.endsWith("/help.html") || ln.endsWith("/jquery.js") || ln.endsWith("/jwweb.core.js") || ln.endsWith("/stop.png") || ln.endsWith("/socket.io.js"))) {
							// resourceLength returns 0 for a missing resource, and 0 skips the
							// comparison, so such files are never flagged as mismatched.
							long zn = resourceLength(sp + ln);
							if (zn > 0) {
								if (zn != amt) {
									fileMismatch = true;
									System.out.println(ln + " file mismatch " + zn + "<>" + amt);
								}
							}
						}
					}
					
					// A file is written when the versions differ, when it is absent on disk or
					// when its size mismatched; its parent folder is created first.
					if (fileBeingUpdated || !cfile.exists() || fileMismatch) {
						int spx = jws.lastIndexOf(jarDelimiter);
						if (spx >= 0) {
							String fldr = jws.substring(0, spx);
							if (fldr.length() > 0) {
								NSIOServer.makeDirs(fldr);
							}
						}
						ByteArrayOutputStream jwusStr = readResource(sp + ln);
						if (jwusStr != null) {
							int count = 0;
							// At most three write attempts: the first call plus up to two retries
							// while writeStreamToFile keeps returning false.
							while (!writeStreamToFile(jws, jwusStr, true) && (count < 2)) {
								count++;
							}
						}
					}
				}
				
				try {
					// The TreeMap sorts entries by locale name; mappings {a=1, b=2} produce var
					// ALL_LANGUAGES = [ [ 'a', '1' ], [ 'b', '2' ] ]; and an empty map produces
					// brackets holding only spaces.
					Map<String, String> result = new TreeMap<String, String>(mappings);
					String kresult = "var ALL_LANGUAGES = [ ";
					for (Map.Entry<String, String> e : result.entrySet()) {
						kresult += "[ '" + e.getKey() + "', '" + e.getValue() + "' ], ";
					}
					if (kresult.endsWith(", ")) {
						kresult = kresult.substring(0, kresult.length() - 2);
					}
					kresult += " ];";
					writeBytesToFile(dp + "html5" + jarDelimiter + "alllang.js", kresult.getBytes("UTF-8"), true);
				} catch (Exception ex) {
				}
			}
		}
		
		// jws.js is written from enzip's compressed buffer only when the built script is
		// non-empty, with the same three-attempt retry.
		if (enzip.buildScript().length() > 0) {
			if (enzip.compressedBuffer != null) {
				int count = 0;
				while (!writeBytesToFile(dp + "html5" + jarDelimiter + "jws.js", enzip.compressedBuffer.array(), true) && (count < 2)) {
					count++;
				}
			}
		}
		
		// Image folder html5/imgs under the web folder; the two cursor image slots are filled from
		// the nicemouse files through splitCursorImage using its key subfolder.
		String bp = NSIOServer.getUserDir() + System.getProperty("file.separator") + NSIOServer.webFolder + System.getProperty("file.separator") + "html5" + System.getProperty("file.separator") + "imgs";
		NSIOServer.cursorImages[0] = NSIOServer.splitCursorImage("nicemouse.png", bp + System.getProperty("file.separator") + "key", "parts", false);
		NSIOServer.cursorImages[1] = NSIOServer.splitCursorImage("nicemouse_e.png", bp + System.getProperty("file.separator") + "key", "parts", false);
		File fldr = new File(bp);
		if (fldr.exists() && fldr.isDirectory()) {
			// For each PNG, width and height stay 0 if ImageIO cannot decode it, but the file
			// bytes are still base64 encoded and added to the script.
			String icons[] = fldr.list();
			if (icons != null) {
				String pathSep = System.getProperty("file.separator");
				for (int zz = 0; zz < icons.length; ++zz) {
					String fileName = icons[zz];
					if (!fileName.endsWith(".png")) {
						continue;
					}
					File ph = new File(bp + pathSep + fileName);
					int width = 0;
					int height = 0;
					try {
						BufferedImage bimg = ImageIO.read(ph);
						width = bimg.getWidth();
						height = bimg.getHeight();
					} catch (Exception ex) {
					}
					byte contents[] = readFileBytes(ph);
					String encoded = com.selranex.socketjw.codec.Base64Codec.encode(contents);
					// Dropping the four characters of .png gives the key; logo.png registers
					// html5/imgs/logo.
					String extLess = fileName.substring(0, fileName.length() - 4);
					preloadMenuScript += "W.setPreloadMenu('html5/imgs/" + extLess + "','" + encoded + "','" + width + "','" + height + "');";
				}
			}
		}
		// Saved because bp is reassigned to the key folder next, while the des folder is resolved
		// from the imgs folder again.
		String myPath = bp;
		
		bp = bp + System.getProperty("file.separator") + "key";
		fldr = new File(bp);
		if (fldr.exists() && fldr.isDirectory()) {
			String icons[] = fldr.list();
			if (icons != null) {
				String pathSep = System.getProperty("file.separator");
				for (int zz = 0; zz < icons.length; ++zz) {
					String fileName = icons[zz];
					if (!fileName.endsWith(".png")) {
						continue;
					}
					File ph = new File(bp + pathSep + fileName);
					int width = 0;
					int height = 0;
					try {
						BufferedImage bimg = ImageIO.read(ph);
						width = bimg.getWidth();
						height = bimg.getHeight();
					} catch (Exception ex) {
					}
					byte contents[] = readFileBytes(ph);
					String encoded = com.selranex.socketjw.codec.Base64Codec.encode(contents);
					String extLess = fileName.substring(0, fileName.length() - 4);
					keyPreloadScript += "W.setPreloadMenu('html5/imgs/key/" + extLess + "','" + encoded + "','" + width + "','" + height + "');";
				}
			}
		}
		bp = myPath + System.getProperty("file.separator") + "des";
		fldr = new File(bp);
		if (fldr.exists() && fldr.isDirectory()) {
			String icons[] = fldr.list();
			if (icons != null) {
				String pathSep = System.getProperty("file.separator");
				for (int zz = 0; zz < icons.length; ++zz) {
					
					String fileName = icons[zz];
					if (!fileName.endsWith(".png")) {
						continue;
					}
					File ph = new File(bp + pathSep + fileName);
					
					int width = 0;
					int height = 0;
					try {
						BufferedImage bimg = ImageIO.read(ph);
						width = bimg.getWidth();
						height = bimg.getHeight();
					} catch (Exception ex) {
					}
					byte contents[] = readFileBytes(ph);
					String encoded = com.selranex.socketjw.codec.Base64Codec.encode(contents);
					String extLess = fileName.substring(0, fileName.length() - 4);
					preloadMenuScript += "W.setPreloadMenu('html5/imgs/des/" + extLess + "','" + encoded + "','" + width + "','" + height + "');";
				}
			}
		}
		
		// Requests a collection after the large temporary strings and buffers built above go out
		// of scope.
		System.gc();
		System.runFinalization();
	}
	
	/**
	 * Returns 0, 1, up to coreCount - 1 and then 0 again; with 4 cores successive calls give 0, 1,
	 * 2, 3, 0. Synchronized so the read and the wrap happen as one step.
	 */
	public static synchronized int nextWorkerIndex() {
		int chosen = workerIndex;
		workerIndex += 1;
		if (workerIndex == coreCount) {
			workerIndex = 0;
		}
		return chosen;
	}
	
	/**
	 * Separates words from string and then builds string array of them.
	 */
	public static String[] splitWords(String s, char splitChar) {
		// Leading spaces are stripped first, and words are separated by the space character; s
		// must hold at least one non-space character for this loop to end.
		while (s.charAt(0) == ' ') {
			s = s.substring(1);
		}
		int index = 0;
		int slen = s.length();
		int spaceCount = 0;
		// Counts runs of spaces that follow a non-space character, one per word boundary; for "a
		// b " it counts 2, one for the double space and one for the trailing space.
		for (int zz = 0; zz < slen; ++zz) {
			if (s.charAt(zz) == ' ') {
				if (zz != 0) {
					if (s.charAt(zz - 1) != ' ') {
						++spaceCount;
					}
				}
			}
		}
		// One slot per boundary plus one, each preset to the empty string so characters can be
		// appended.
		String strings[] = new String[spaceCount + 1];
		for (int zz = 0; zz < (spaceCount + 1); ++zz) {
			if (strings[zz] == null) {
				strings[zz] = "";
			}
		}
		
		slen = strings.length;
		// A run of spaces advances index once, on its last space, and a space at the very end
		// stops the loop; for "a  b " the result is ["a", "b", ""], with an empty final slot.
		for (int zz = 0; zz < s.length(); ++zz) {
			if (s.charAt(zz) == ' ') {
				if (zz + 1 == s.length()) {
					break;
				}
				if (s.charAt(zz + 1) == ' ') {
					continue;
				}
				++index;
				// Keeps index inside the array when more boundaries appear than were counted.
				if (index == slen) {
					break;
				}
				continue;
			}
			strings[index] += s.charAt(zz);
		}
		
		return strings;
	}
	
	/**
	 * Rebuilds the socket paths for a new base; base ws gives /ws/xhr-polling and /ws/ZIP/, while
	 * the three Ns paths are recomputed from NSIOServer.socketPathPair and not from the argument.
	 */
	public static synchronized void setBasePath(String basePath) {
		pollingPath = "/" + basePath + "/xhr-polling";
		cliPath = "/" + basePath + "/CLI";
		silPath = "/" + basePath + "/SIL";
		jwnPath = "/" + basePath + "/JWN";
		jwgPath = "/" + basePath + "/JWG";
		subPath = "/" + basePath + "/SUB";
		zipPath = "/" + basePath + "/ZIP/";
		lpwPath = "/" + basePath + "/LPW";
		imagePath = "/" + basePath + "/IMAGE";
		cookiePath = "/" + basePath + "/COOKIE/";
		authPath = "/" + basePath + "/AUTH/";
		compatPath = "/" + basePath + "/COMPAT";
		curpatPath = "/" + basePath + "/CURPAT";
		uploadPath = "/" + basePath + "/upload";
		listPath = "/" + basePath + "/list";
		websocketPath = "/" + basePath + "/websocket";
		flashsocketPath = "/" + basePath + "/flashsocket";
		websocketPathNs = "/" + NSIOServer.socketPathPair + "/websocket";
		flashsocketPathNs = "/" + NSIOServer.socketPathPair + "/flashsocket";
		pollingPathNs = "/" + NSIOServer.socketPathPair + "/xhr-polling";
	}
	
	/**
	 * Reads the file with one read call into an array sized from file.length(); on an exception it
	 * logs the message and returns whatever array exists, which is null if the failure came before
	 * allocation.
	 */
	private static byte[] readFileBytes(File file) {
		byte[] contents = null;
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
			contents = new byte[(int) file.length()];
			fis.read(contents);
			fis.close();
		} catch (Exception ex) {
			System.out.println("Error file: " + ex.getMessage());
		}
		return contents;
	}
	
	/**
	 * Runs a RequestHandler for the session on its own thread at maximum priority; if the thread
	 * cannot be created the error is logged and the handler never runs.
	 */
	protected static void startNewRdp(ClientSession session, String connectionKey[], String localAddress) {
		try {
			Thread wst = new Thread(new RequestHandler(session, connectionKey, localAddress), "dev@mail.example startNewRdp Thread");
			wst.setPriority(Thread.MAX_PRIORITY);
			wst.start();
		} catch (Throwable ex) {
			System.out.println("Thread error: " + ex.getMessage());
		}
	}
	
	/**
	 * Public entry to initialize; after the first call it returns at once because the registries
	 * already exist.
	 */
	public static void start2() {
		initialize();
	}
	
	/**
	 * A leading slash makes the name resolve from the classpath root rather than this class's
	 * package; returns 0 when the resource is absent and otherwise the stream's available() count.
	 */
	private static long resourceLength(String sp) {
		if (!sp.startsWith("/")) {
			sp = "/" + sp;
		}
		InputStream is = WebSocketServerHandler.class.getResourceAsStream(sp);
		long length = 0L;
		if (is == null) {
			return 0L;
		}
		try {
			length = is.available();
			is.close();
		} catch (Exception e) {
		}
		return length;
	}
	
	/**
	 * Copies the whole resource into memory in 16 KB blocks; returns null when the resource is
	 * missing or a read fails.
	 */
	public static ByteArrayOutputStream readResource(String sp) {
		if (!sp.startsWith("/")) {
			sp = "/" + sp;
		}
		
		InputStream is = WebSocketServerHandler.class.getResourceAsStream(sp);
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			byte[] block = new byte[16 * 1024];
			int count;
			
			while ((count = is.read(block, 0, 16 * 1024)) != -1) {
				baos.write(block, 0, count);
			}
			
			baos.flush();
			is.close();
			return baos;
			
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Writes the bytes to fn through an in-memory copy, replacing any existing content; returns
	 * true on success and false on any exception.
	 */
	private static boolean writeBytesToFile(String fn, byte contents[], boolean overwrite) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(contents.length);
		try {
			baos.write(contents, 0, contents.length);
			File f = new File(fn);
			OutputStream fout = new FileOutputStream(fn);
			baos.writeTo(fout);
			fout.flush();
			fout.close();
			return true;
		} catch (Exception ex) {
		}
		return false;
	}
	
	/**
	 * Writes the buffered bytes to fn and records the path in updateLog; the first successful
	 * write also adds the server version and, when known, the installed version being replaced.
	 * Returns false on any failure, which callers use to retry.
	 */
	private static boolean writeStreamToFile(String fn, ByteArrayOutputStream is, boolean overwrite) {
		try {
			File f = new File(fn);
			OutputStream fout = new FileOutputStream(fn);
			is.writeTo(fout);
			fout.flush();
			fout.close();
			
			if (updateLog.length() <= 0) {
				updateLog = "Server version: v5.22\r\n";
				if (updatingVersion.length() > 0) {
					updateLog += "Version being updated: " + updatingVersion + "\r\n";
				}
			}
			updateLog += "Update file: " + fn + "\r\n";
			return true;
		} catch (Exception ex) {
		}
		return false;
	}
	
	/**
	 * Random UUID in its standard 36-character text form.
	 */
	protected static String newUuid() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Main handler that detects whether the message is a WebSocket frame, an HTTP chunk or an HTTP request, and processes it.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		
		if (ctx.getAttachment() != null && ctx.getAttachment() instanceof ChannelAttachment) {
			// This channel has already been handed over to another handler.
			return;
		}
		// The message is one of three kinds, handled in order: WebSocket frames, then HTTP chunks,
		// then HTTP requests; anything else closes the connection.
		Object msg = e.getMessage();
		if (msg instanceof WebSocketFrame) {
			WebSocketFrame frame = (WebSocketFrame) msg;
			// Text frames go to the session attached to this context; with no session the frame
			// can only be a uniqueid handshake.
			if (frame instanceof TextWebSocketFrame) {
				
				ClientSession session = (ClientSession) ctx.getAttachment();
				if (session == null) {
					// The first parsed field carries the handshake; uniqueid42 gives id 42, and an
					// existing jwebsockify client with that id is reattached to this context.
					String fields[] = MessageParser.parseFields(((TextWebSocketFrame) frame).getText());
					String pf = fields[0];
					if (pf.startsWith("uniqueid")) {
						String id = pf.substring(8);
						ClientSession2 jwClient = jwebsockifyClients.get(id);
						if (jwClient != null) {
							jwClient.reattach(ctx);
						}
						
						// handleUniqueId runs even when no client matched, and then receives null.
						ErrorPages.handleUniqueId(ctx, id, jwClient);
						return;
					}
					return;
				}
				if (session instanceof WebSocketConnection) {
					// A complete frame is delivered at once; the first fragment of a longer
					// message is copied into lastFrame marked as final so continuation frames can
					// be appended to it.
					if (frame.isFinalFragment()) {
						session.send(((TextWebSocketFrame) frame).getText());
					} else {
						WebSocketConnection ws = (WebSocketConnection) session;
						// Clearing binaryMode starts the new message with no overflow recorded.
						ws.binaryMode = false;
						ws.lastFrame = new TextWebSocketFrame(true, frame.getRsv(), frame.getBinaryData());
					}
				} else if (session instanceof ClientSession2) {
					ClientSession2 cs2 = (ClientSession2) session;
					if (frame.isFinalFragment()) {
						cs2.send(((TextWebSocketFrame) frame).getText());
					} else {
						// Clearing pendingFlag starts the new message with no overflow recorded,
						// as binaryMode does for WebSocket sessions.
						cs2.pendingFlag = false;
						cs2.lastFrame = new TextWebSocketFrame(true, frame.getRsv(), frame.getBinaryData());
					}
					
				}
			} else if (frame instanceof CloseWebSocketFrame) {
				// A close frame closes the channel; channelClosed then clears the attachments.
				if (ctx.getChannel().isOpen()) {
					ctx.getChannel().close();
				}
				return;
			} else if (frame instanceof PingWebSocketFrame) {
				// Pings are answered with a pong carrying the same payload, as the WebSocket
				// protocol requires.
				ctx.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
				return;
			} else if (frame instanceof ContinuationWebSocketFrame) {
				ClientSession session = (ClientSession) ctx.getAttachment();
				if (session == null) {
					System.out.println("WebSocket client fragment not found: " + frame);
				} else {
					if (session instanceof WebSocketConnection) {
						WebSocketConnection ws = (WebSocketConnection) session;
						WebSocketFrame lastFrameLoc = ws.lastFrame;
						// A continuation needs a buffered first text fragment; without one it is
						// logged and dropped.
						if (lastFrameLoc == null || !(lastFrameLoc instanceof TextWebSocketFrame)) {
							System.out.println("Previous WebSocket client fragment was null: " + frame);
							return;
						}
						// Once a message has overflowed, later fragments are discarded until the
						// final one, which resets the state.
						if (ws.binaryMode) {
							if (frame.isFinalFragment()) {
								ws.binaryMode = false;
								ws.lastFrame = null;
							}
							return;
						}
						
						ChannelBuffer data1 = lastFrameLoc.getBinaryData();
						// With a positive chunkSize, a message whose buffered and new bytes
						// together exceed it is abandoned; chunkSize 100 with 80 bytes buffered
						// and 30 new gives 80 > 70, so binaryMode is set and nothing is delivered.
						// A chunkSize of 0 or less means no limit.
						if (ws.chunkSize > 0) {
							if ((data1.readableBytes()) > (ws.chunkSize - frame.getBinaryData().readableBytes())) {
								ws.binaryMode = true;
								return;
							}
						}
						
						// The buffers are wrapped, not copied, and the joined text is sent only
						// when the final fragment arrives, after the fragment state is cleared.
						ChannelBuffer data = ChannelBuffers.wrappedBuffer(data1,
								frame.getBinaryData());
						lastFrameLoc.setBinaryData(data);
						if (frame.isFinalFragment()) {
							ws.binaryMode = false;
							ws.lastFrame = null;
							session.send(((TextWebSocketFrame) lastFrameLoc).getText());
						}
					} else if (session instanceof ClientSession2) {
						// Same reassembly for jwebsockify clients, with pendingFlag as the
						// overflow marker.
						ClientSession2 cs2 = (ClientSession2) session;
						WebSocketFrame lastFrameLoc = cs2.lastFrame;
						if (lastFrameLoc == null || !(lastFrameLoc instanceof TextWebSocketFrame)) {
							System.out.println("Previous WebSocketJW client fragment was null: " + frame);
							return;
						}
						if (cs2.pendingFlag) {
							if (frame.isFinalFragment()) {
								cs2.pendingFlag = false;
								cs2.lastFrame = null;
							}
							return;
						}
						
						ChannelBuffer data1 = lastFrameLoc.getBinaryData();
						if (cs2.chunkSize > 0) {
							if ((data1.readableBytes()) > (cs2.chunkSize - frame.getBinaryData().readableBytes())) {
								cs2.pendingFlag = true;
								return;
							}
						}
						ChannelBuffer data = ChannelBuffers.wrappedBuffer(data1,
								frame.getBinaryData());
						lastFrameLoc.setBinaryData(data);
						if (frame.isFinalFragment()) {
							cs2.pendingFlag = false;
							cs2.lastFrame = null;
							cs2.send(((TextWebSocketFrame) lastFrameLoc).getText());
						}
					}
				}
			} else {
				// Binary and other frame types are only logged.
				System.out.println("Unknown Websocket frame type: " + frame);
			}
			return;
		}
		
		if (!(msg instanceof HttpRequest)) {
			if (msg instanceof HttpChunk) {
				// With no channel attachment, the chunk goes as a raw buffer event to the first
				// ProxyFrontendHandler or ChannelKeepAlive in the pipeline; if neither exists, a
				// ChunkQueue is attached and the chunk is queued below.
				Channel ch = ctx.getChannel();
				Object attachment = ch.getAttachment();
				if (attachment == null) {
					UpstreamMessageEvent maybe = null;
					ChannelHandler chx = null;
					// Locking the channel serialises the pipeline scan and setAttachment with the
					// other blocks in this class that synchronise on the channel.
					synchronized (ch) {
						if (attachment == null) {
							if (ch.isOpen()) {
								ChannelPipeline pl = ctx.getPipeline();
								// Hand the chunk to a proxy handler in the pipeline, otherwise queue it.
								for (Map.Entry<String, ChannelHandler> s : pl.toMap().entrySet()) {
									String key = s.getKey();
									chx = s.getValue();
									if (chx instanceof ProxyFrontendHandler || chx instanceof ChannelKeepAlive) {
										HttpChunk hChunk = (HttpChunk) msg;
										ChannelBuffer buf2 = hChunk.getContent();
										System.out.println("UPLOAD ATTACHMENT on " + key + " error: " + buf2.readableBytes());
										maybe = new UpstreamMessageEvent(e.getChannel(), buf2, e.getRemoteAddress());
										break;
									}
								}
								if (maybe == null) {
									System.out.println("UPLOAD ATTACHMENT IS NULL, SOMETHING WRONG!  > " + ch.isOpen());
									attachment = new ChunkQueue(ch);
									ch.setAttachment(attachment);
								}
							} else if (ch.isConnected()) {
								try {
									ch.close();
								} catch (Exception ex) {
								}
								return;
							}
						}
					}
					// Delivery happens outside the lock, straight into the chosen handler's
					// messageReceived with the new event.
					if (maybe != null) {
						if (chx instanceof ProxyFrontendHandler) {
							ProxyFrontendHandler pfh = (ProxyFrontendHandler) chx;
							pfh.messageReceived(ctx, maybe);
						} else if (chx instanceof ChannelKeepAlive) {
							ChannelKeepAlive ckx = (ChannelKeepAlive) chx;
							ckx.messageReceived(ctx, maybe);
						}
						return;
					}
				}
				
				// A ChunkQueue attachment just receives the chunk; an HttpRequest attachment is
				// replaced by a new queue holding it, rechecked under the lock in case another
				// thread already swapped it.
				if (attachment != null) {
					if (attachment instanceof ChunkQueue) {
						ChunkQueue queue = (ChunkQueue) attachment;
						queue.enqueue(msg);
						return;
					} else if (attachment instanceof HttpRequest) {
						synchronized (ch) {
							attachment = ch.getAttachment();
							if (attachment instanceof HttpRequest) {
								ChunkQueue queue = new ChunkQueue(ch);
								queue.enqueue(msg);
								ch.setAttachment(queue);
							} else if (attachment instanceof ChunkQueue) {
								ChunkQueue queue = (ChunkQueue) attachment;
								queue.enqueue(msg);
							}
							return;
						}
					}
				}
				return;
			} else {
				// Anything that is not a frame, chunk or request is logged and the connection
				// closed.
				System.out.println("\r\nUnknown message\r\n" + msg);
				try {
					if (ctx.getChannel().isConnected()) {
						ctx.getChannel().close();
					}
				} catch (Throwable exs) {
				}
				return;
			}
		}
		
		HttpRequest request = (HttpRequest) msg;
		String requestUri = request.getUri();
		// One trailing slash is dropped before matching, so /x/ and /x route the same way.
		if (requestUri.endsWith("/")) {
			requestUri = requestUri.substring(0, requestUri.length() - 1);
		}
		
		Object myAttachment = null;
		// An AttachedRequest wrapper is unwrapped: its inner object becomes the channel attachment
		// again, and myAttachment records that a wrapper was present, which the /~~ route
		// requires.
		if (e.getChannel().getAttachment() != null) {
			if (e.getChannel().getAttachment() instanceof AttachedRequest) {
				myAttachment = e.getChannel().getAttachment();
				Channel ch = e.getChannel();
				AttachedRequest attachment = (AttachedRequest) e.getChannel().getAttachment();
				Object nx = attachment.attachment;
				attachment.attachment = null;
				ch.setAttachment(nx);
			}
		}
		
		// URIs under socketPathPrefix are dispatched only when a dot or comma followed by the
		// reset path starts at character offset 7; every other URI under that prefix goes to the
		// proxy.
		if (requestUri.startsWith("/" + NSIOServer.socketPathPrefix)) {
			if (requestUri.startsWith("." + NSIOServer.resetPath + "/", 7) || requestUri.startsWith("," + NSIOServer.resetPath + "/", 7)) {
				dispatchRequest(ctx, msg, e);
			} else {
				resetToInboundHttp(ctx, e, (HttpRequest) msg);
			}
		} else if (requestUri.startsWith("/~") && requestUri.length() > 2 && (requestUri.charAt(2) == '-' || (requestUri.charAt(2) == '~' && myAttachment != null))) {
			boolean nox = requestUri.contains("/" + NSIOServer.socketIoPath + "/");
			if (nox) {
				dispatchRequest(ctx, msg, e);
			} else {
				if (!requestUri.contains("/" + NSIOServer.socketPathPair + "/")) {
					resetToInboundHttp(ctx, e, (HttpRequest) msg);
				} else {
					dispatchRequest(ctx, msg, e);
				}
			}
		} else {
			// Every remaining URI is replayed to the proxy backend.
			resetToInboundHttp(ctx, e, (HttpRequest) msg);
		}
		
	}
	
	/**
	 * Stores the request as the channel attachment and routes by the first matching path:
	 * xhr-polling, COMPAT, CURPAT, namespaced xhr-polling, the SIL, JWN and JWG group, upload, and
	 * a default route. The polling routes prefer a session already attached to the context when
	 * its id matches the key.
	 */
	private static void dispatchRequest(ChannelHandlerContext ctx, Object msg, MessageEvent e) {
		HttpRequest request = (HttpRequest) msg;
		
		Object xAttachment = ctx.getChannel().getAttachment();
		// An identical repeated request is only logged; the new request replaces the attachment
		// either way.
		if (xAttachment != null && xAttachment instanceof HttpRequest) {
			HttpRequest xrequest = (HttpRequest) xAttachment;
			if (xrequest.equals(request)) {
				System.out.println("Attach same as in previous request, may be ok!");
			}
		}
		
		ctx.getChannel().setAttachment(request);
		
		String requestUri = request.getUri();
		int vx = requestUri.indexOf(pollingPath);
		if (vx >= 0) {
			// With polling disabled globally the connection is closed without any response.
			if (NSIOServer.pollingDisabled) {
				try {
					ctx.getChannel().close();
				} catch (Throwable ex) {
				}
				return;
			}
			
			String requestKey = "";
			// The key is the segment after the polling path: /abc/t gives abc, /abc and //x give
			// an empty key, and // or an empty remainder give ___, which matches no session.
			String keyPart = requestUri.substring(vx + pollingPath.length());
			if (keyPart.startsWith("/")) {
				if (keyPart.charAt(1) == '/' && keyPart.length() > 2) {
					requestKey = "";
				} else {
					int vxt = keyPart.indexOf("/", 1);
					if (vxt < 0) {
						if (keyPart.length() > 1) {
							requestKey = "";
						} else {
							requestKey = "___";
						}
					} else if (vxt <= 1) {
						requestKey = "___";
					} else {
						requestKey = keyPart.substring(1, vxt);
					}
				}
			} else {
				requestKey = "___";
			}
			
			SocketSession2 polling = null;
			// The context's own attachment is used when its id equals the key, which skips the
			// registry lookup.
			inner: {
				Object attachment = ctx.getAttachment();
				if (attachment != null && attachment instanceof SocketSession2) {
					if (((SocketSession2) attachment).getId().equals(requestKey)) {
						polling = (SocketSession2) attachment;
						break inner;
					}
				}
				polling = pollingSessions.get(requestKey);
			}
			
			if (polling == null) {
				// Without a session only a GET with an empty key is accepted, starting a
				// RequestDispatcher on a new thread with its flag set to true; any other key or
				// method is logged and the connection closed.
				if (requestKey.length() > 0 || request.getMethod() != HttpMethod.GET) {
					System.out.println("SOME POLLING ERROR: " + request.getUri() + " > " + request.getMethod());
					try {
						ctx.getChannel().close();
					} catch (Throwable ex) {
					}
				} else {
					try {
						Thread vst = new Thread(new RequestDispatcher(ctx, request, requestUri, true, null, e), "WebSocketServerHandler.RequestHandler thread");
						vst.start();
					} catch (Throwable ex) {
						System.out.println("Thread error: " + ex.getMessage());
					}
					return;
				}
			} else {
				// The session becomes the context attachment. Non-POST requests bind this context
				// to the session; a POST stores it as secondaryContext under the session lock
				// before the body is handled.
				ctx.setAttachment(polling);
				if (request.getMethod() != HttpMethod.POST) {
					polling.bindContext(ctx, request);
					return;
				}
				
				synchronized (polling.lock) {
					polling.secondaryContext = ctx;
				}
				
				ErrorPages.handlePollPost(ctx, request, polling);
				return;
			}
		} else if ((vx = requestUri.indexOf(compatPath)) >= 0) {
			// Key layout is /<client key>/<remote address>/...; for /k1/host/x the key is k1 and
			// remoteAddr is host. The slash ending the address is searched from offset 4 of the
			// remainder, and if none is found, or the address is empty, the key becomes ___.
			String keyPart = requestUri.substring(vx + compatPath.length());
			String remoteAddr = "";
			String clientKey = "";
			if (keyPart.startsWith("/")) {
				if (keyPart.charAt(1) == '/' && keyPart.length() > 2) {
					clientKey = "";
				} else {
					int lx = keyPart.indexOf("/", 1);
					if (lx < 0) {
						if (keyPart.length() > 1) {
							clientKey = "";
						} else {
							clientKey = "___";
						}
					} else if (lx <= 1) {
						clientKey = "___";
					} else {
						String domKey = keyPart.substring(lx + 1);
						clientKey = keyPart.substring(1, lx);
						int px = domKey.indexOf("/", 4);
						if (px < 0) {
							remoteAddr = "";
							clientKey = "___";
						} else {
							remoteAddr = domKey.substring(0, px);
							if (remoteAddr.length() <= 0) {
								clientKey = "___";
							}
						}
					}
				}
			} else {
				clientKey = "___";
			}
			ClientSession keyClient = null;
			inner: {
				Object attachment = ctx.getAttachment();
				if (attachment != null && attachment instanceof ClientSession) {
					if (((ClientSession) attachment).getId().equals(clientKey)) {
						keyClient = ((ClientSession) attachment);
						break inner;
					}
				}
				// Polling sessions are tried first and become the context attachment; a WebSocket
				// session found by key is not attached. The result may be null, and
				// handleSessionPost receives it unchanged.
				keyClient = pollingSessions.get(clientKey);
				if (keyClient == null) {
					keyClient = websocketSessions.get(clientKey);
				} else {
					ctx.setAttachment(keyClient);
				}
			}
			ErrorPages.handleSessionPost(ctx, request, keyClient, remoteAddr);
			return;
		} else if ((vx = requestUri.indexOf(curpatPath)) >= 0) {
			// Same layout as COMPAT, but the slash ending the second segment is searched from
			// offset 2; /s1/ab/z gives sid s1 and uri ab.
			String keyPart = requestUri.substring(vx + curpatPath.length());
			String sid = "";
			String uri = "";
			if (keyPart.startsWith("/")) {
				if (keyPart.charAt(1) == '/' && keyPart.length() > 2) {
					sid = "";
				} else {
					int lx = keyPart.indexOf("/", 1);
					if (lx < 0) {
						if (keyPart.length() > 1) {
							sid = "";
						} else {
							sid = "___";
						}
					} else if (lx <= 1) {
						sid = "___";
					} else {
						String dx = keyPart.substring(lx + 1);
						sid = keyPart.substring(1, lx);
						int px = dx.indexOf("/", 2);
						if (px < 0) {
							uri = "";
							sid = "___";
						} else {
							uri = dx.substring(0, px);
							if (uri.length() <= 0) {
								sid = "___";
							}
						}
					}
				}
			} else {
				sid = "___";
			}
			ClientSession cs = null;
			inner: {
				Object attachment = ctx.getAttachment();
				if (attachment != null && attachment instanceof ClientSession) {
					if (((ClientSession) attachment).getId().equals(sid)) {
						cs = ((ClientSession) attachment);
						break inner;
					}
				}
				cs = pollingSessions.get(sid);
				if (cs == null) {
					cs = websocketSessions.get(sid);
				} else {
					ctx.setAttachment(cs);
				}
			}
			// handleSessionGet receives the matched session, or null, together with the extracted
			// uri segment.
			ErrorPages.handleSessionGet(ctx, request, cs, uri);
			return;
		} else if ((vx = requestUri.indexOf(pollingPathNs)) >= 0) {
			// Mirrors the first polling route with the same key rules, but for connections kept in
			// jwPollingSessions.
			if (NSIOServer.pollingDisabled) {
				try {
					ctx.getChannel().close();
				} catch (Throwable ex) {
				}
				return;
			}
			String requestKey = "";
			String keyPart = requestUri.substring(vx + pollingPathNs.length());
			if (keyPart.startsWith("/")) {
				if (keyPart.charAt(1) == '/' && keyPart.length() > 2) {
					requestKey = "";
				} else {
					int vxt = keyPart.indexOf("/", 1);
					if (vxt < 0) {
						if (keyPart.length() > 1) {
							requestKey = "";
						} else {
							requestKey = "___";
						}
					} else if (vxt <= 1) {
						requestKey = "___";
					} else {
						requestKey = keyPart.substring(1, vxt);
					}
				}
			} else {
				requestKey = "___";
			}
			ClientConnection jwpConn = null;
			inner: {
				Object attachment = ctx.getAttachment();
				if (attachment != null && attachment instanceof ClientConnection) {
					if (((ClientConnection) attachment).getId().equals(requestKey)) {
						jwpConn = ((ClientConnection) attachment);
						break inner;
					}
				}
				jwpConn = jwPollingSessions.get(requestKey);
			}
			if (jwpConn == null) {
				// A GET with an empty key starts an HttpPollTask thread; other unmatched requests
				// are logged and the connection closed.
				if (requestKey.length() > 0 || request.getMethod() != HttpMethod.GET) {
					System.out.println("SOME POLLINGJW ERROR: " + request.getUri() + " > " + request.getMethod());
					try {
						ctx.getChannel().close();
					} catch (Throwable ex) {
					}
				} else {
					try {
						Thread vst = new Thread(new HttpPollTask(ctx, request, requestUri, true, null), "WebSocketServerHandler.RequestHandlerJW");
						vst.start();
					} catch (Throwable ex) {
						System.out.println("Thread error: " + ex.getMessage());
					}
				}
			} else {
				// For these connections a POST records its context as writeContext instead of
				// secondaryContext.
				ctx.setAttachment(jwpConn);
				if (request.getMethod() != HttpMethod.POST) {
					jwpConn.bindContext(ctx, request);
					return;
				}
				synchronized (jwpConn.lock) {
					jwpConn.writeContext = ctx;
				}
				ErrorPages.handleJwPollPost(ctx, request, jwpConn);
				return;
			}
		} else if (requestUri.contains(silPath) || requestUri.contains(jwnPath) || requestUri.contains(jwgPath)) {
			// SIL, JWN and JWG requests run the dispatcher synchronously on the calling I/O thread
			// instead of a new thread.
			RequestDispatcher rh = new RequestDispatcher(ctx, request, requestUri, false, null, e);
			rh.run();
			return;
		} else if (requestUri.contains(uploadPath)) {
			// Reads are paused for upload POSTs before the request is handed to the dispatcher
			// thread.
			if (request.getMethod() == HttpMethod.POST) {
				ChannelUtil.setReadable(ctx.getChannel(), false, ctx.getChannel());
			}
			try {
				Thread vst = new Thread(new RequestDispatcher(ctx, request, requestUri, false, null, e), "WebSocketServerHandler.RequestHandler1");
				vst.start();
			} catch (Throwable ex) {
				System.out.println("Thread error: " + ex.getMessage());
			}
		} else {
			// Every other socket path request runs a RequestDispatcher on its own thread.
			try {
				Thread vst = new Thread(new RequestDispatcher(ctx, request, requestUri, false, null, e), "WebSocketServerHandler.RequestHandler2");
				vst.start();
			} catch (Throwable ex) {
				System.out.println("Thread error: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Each of these start helpers runs one task on a new named thread and only logs a message if
	 * the thread cannot be created.
	 */
	protected static void startPollingJwThread(HttpRequest request, ChannelHandlerContext ctx, String requestUri) {
		try {
			Thread vst = new Thread(new PollThreadJwTask(request, ctx, requestUri), "PollThStJW thread");
			vst.start();
		} catch (Throwable ex) {
			System.out.println("Thread error: " + ex.getMessage());
		}
	}
	
	protected static void startPollingThread(HttpRequest request, ChannelHandlerContext ctx, String requestUri) {
		try {
			Thread vst = new Thread(new PollThreadTask(request, ctx, requestUri), "PollThSt thread");
			vst.start();
		} catch (Throwable ex) {
			System.out.println("Thread error: " + ex.getMessage());
		}
	}
	
	protected static void startWebThread(HttpRequest request, ChannelHandlerContext ctx, String requestUri, boolean e1) {
		try {
			Thread vst = new Thread(new WebThreadTask(request, ctx, requestUri, false), "WebThSt Thread");
			vst.start();
		} catch (Throwable ex) {
			System.out.println("Thread error: " + ex.getMessage());
		}
	}
	
	protected static void startWebJwThread(ChannelHandlerContext ctx, boolean e1, String postData, ClientSession2 client) {
		try {
			Thread vst = new Thread(new WebJwThreadTask(ctx, false, postData, client), "WebThStJW Thread");
			vst.start();
		} catch (Throwable ex) {
			System.out.println("Thread error: " + ex.getMessage());
		}
	}
	
	protected static void sendToSession(ClientSession session, String text) {
		session.send(text);
	}
	
	/**
	 * Closes after writing when the request is not keep-alive or the status is not 200; the status
	 * text used as the body is the code and reason, for example 404 Not Found.
	 */
	protected static void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
		
		// Use the status text as content if response status code is not OK (200).
		if (res.getStatus().getCode() != 200) {
			res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
			HttpHeaders.setContentLength(res, res.getContent().readableBytes());
		}
		
		// Send the response and close the connection if necessary.
		ChannelFuture f = ctx.getChannel().write(res);
		if (!HttpHeaders.isKeepAlive(req) || res.getStatus().getCode() != 200) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}
	
	/**
	 * Only the session timer is checked, because initialize creates all three timers together.
	 */
	public static void cancelTimers() {
		if (sessionTimer != null) {
			sessionTimer.cancel();
			jwTimer.cancel();
			pingTimer.cancel();
		}
	}
	
	/**
	 * Captures the full printed stack trace, causes included, as text that exceptionCaught
	 * searches for exception names.
	 */
	public static String stackTraceToString(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
	
	protected static String buildSocketUrl(HttpRequest req, ChannelHandlerContext ctx1, String type) {
		String pathPrefix = ((ClientPipeline) ctx1.getPipeline()).pathPrefix;
		if (pathPrefix != null && pathPrefix.length() > 2) {
			if (!pathPrefix.startsWith("/")) {
				pathPrefix = "/" + pathPrefix;
			}
			if (!type.startsWith(pathPrefix)) {
				type = pathPrefix + type;
			}
		}
		if (ctx1.getChannel().getPipeline().get(SslHandler.class) == null && !type.endsWith("_https")) {
			return "ws://" + req.headers().get("Host") + type;
		} else {
			return "wss://" + req.headers().get("Host") + type;
		}
	}
	
	/**
	 * Gives the same result as buildSocketUrl for the same arguments.
	 */
	protected static String buildSocketUrlForPipeline(HttpRequest req, ChannelHandlerContext ctx, String type) {
		String pathPrefix = ((ClientPipeline) ctx.getPipeline()).pathPrefix;
		if (pathPrefix != null && pathPrefix.length() > 2) {
			if (!pathPrefix.startsWith("/")) {
				pathPrefix = "/" + pathPrefix;
			}
			if (!type.startsWith(pathPrefix)) {
				type = pathPrefix + type;
			}
		}
		if (ctx.getChannel().getPipeline().get(SslHandler.class) == null && !type.endsWith("_https")) {
			return "ws://" + req.headers().get("Host") + type;
		} else {
			return "wss://" + req.headers().get("Host") + type;
		}
	}
	
	/**
	 * Sends a plain-text body of Failure: and the status, then closes. A channel that is not open
	 * but still connected is closed directly, and any exception during the write also falls back
	 * to closing.
	 */
	private static void sendStatusFailure(ChannelHandlerContext ctx, HttpResponseStatus status) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		response.headers().set("Content-Type", "text/plain; charset=UTF-8");
		response.setContent(ChannelBuffers.copiedBuffer("Failure: " + status.toString() + "\r\n", CharsetUtil.UTF_8));
		
		// Close the connection as soon as the error message is sent.
		try {
			if (ctx.getChannel().isOpen()) {
				ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
			} else if (ctx.getChannel().isConnected()) {
				try {
					ctx.getChannel().close();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			try {
				if (ctx.getChannel().isConnected()) {
					ctx.getChannel().close();
				}
			} catch (Exception ex2) {
			}
		}
	}
	
	/**
	 * When the channel becomes writable, the attached session is told. WebSocket sessions go
	 * through their handler with updateInterest(2), jwebsockify clients run an InterestUpdater
	 * inline, and other sessions run it on a new thread.
	 */
	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
		if (ctx.getChannel().isWritable()) {
			ClientSession cs = (ClientSession) ctx.getAttachment();
			if (cs == null) {
				return;
			}
			
			if (cs instanceof WebSocketConnection) {
				try {
					cs.getHandler().updateInterest(2);
				} catch (Exception ex) {
				}
			} else if (cs instanceof ClientSession2) {
				InterestUpdater iu = new InterestUpdater(ctx, cs, (byte) 0);
				iu.run();
			} else {
				try {
					Thread wst = new Thread(new InterestUpdater(ctx, cs, (byte) 0), "WebSocketServerHandler.InterestUpdate Thread");
					wst.start();
				} catch (Throwable ex) {
					System.out.println("Thread error: " + ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Classifies the failure by type and by text in its stack trace. IllegalStateException about
	 * more responses than requests, SSL errors and NoClassDefFoundError close quietly. Otherwise
	 * the failure may be logged, and a channel still alive gets a 400 for an oversized frame or a
	 * 500, with the connection closing after the write.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		
		boolean nullp = false;
		String estk = stackTraceToString(e.getCause());
		if (e.getCause() instanceof IllegalStateException) {
			if (estk.indexOf("more responses than requests") >= 0) {
				if (e.getChannel().isConnected()) {
					e.getChannel().close();
				}
				return;
			}
		} else if (e.getCause() instanceof SSLException) {
			if (e.getChannel().isOpen()) {
				e.getChannel().close();
			}
			return;
		} else if (e.getCause() instanceof NoClassDefFoundError) {
			if (e.getChannel().isOpen()) {
				e.getChannel().close();
			}
			return;
		}
		
		// A NullPointerException on an open channel with a session is logged with the session
		// description; nullp then suppresses both the generic log line and the 500 response.
		if (estk.indexOf("NullPointerException") >= 0) {
			Object att = ctx.getAttachment();
			if (att != null && att instanceof ClientSession && ctx.getChannel().isOpen()) {
				nullp = true;
				ClientSession cs = (ClientSession) ctx.getAttachment();
				System.out.println(
						"Error got: " + cs.getDescription() + (NSIOServer.verboseErrors ? "\r\n" + estk : ""));
			}
		}
		Channel ch = e.getChannel();
		try {
			if (ctx != null) {
				
				// A trace mentioning the 1310720 byte limit closes the channel without any
				// response.
				if (estk.indexOf("1310720 byte") >= 0) {
					if (ch != null && (ch.isConnected() || ch.isOpen())) {
						try {
							ch.close();
						} catch (Exception ex) {
						}
					}
					return;
				}
				
				// Matching is by substring of the whole trace, causes included, so any
				// closed-channel, corrupted-frame, IOException or IllegalStateException text keeps
				// the failure out of the log.
				if (!nullp && estk.indexOf("ClosedChannelException") == -1 && estk.indexOf("CorruptedFrameException") == -1 && estk.indexOf("java.io.IOException") == -1 && estk.indexOf("java.lang.IllegalStateException") == -1) {
					System.out.println(">>>>>>>>>EXCEPTION: " + e.getCause().getMessage() + (NSIOServer.verboseErrors ? "\r\n" + estk : ""));
				}
				
				boolean alive = ch.isOpen() && ch.isConnected();
				// An IOException counts as dead even when the channel is still open, so no error
				// response is attempted for it.
				if (e.getCause() instanceof IOException) {
					alive = false;
				}
				if (e.getCause() instanceof TooLongFrameException && alive) {
					sendStatusFailure(ctx, HttpResponseStatus.BAD_REQUEST);
					return;
				}
				
				if (alive && !nullp) {
					sendStatusFailure(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
					return;
				}
			}
			
			// Reached when no response was sent; the channel is closed if it is still connected or
			// open.
			if (ch != null && (ch.isConnected() || ch.isOpen())) {
				try {
					ch.close();
				} catch (Exception ex) {
				}
			}
			
		} catch (Exception eee) {
			if (ch != null && ch.isConnected()) {
				try {
					ch.close();
				} catch (Exception ex) {
				}
			}
			
		}
	}
	
	/**
	 * Under the channel lock, clears every session context slot that points at this closing
	 * context, wakes threads waiting on a WebSocket session's alive lock, and clears both
	 * attachments. A ChunkQueue found on either attachment, with the channel attachment taking
	 * precedence, is closed after the lock is released.
	 */
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		Object close = null;
		synchronized (ctx.getChannel()) {
			try {
				Object att = ctx.getAttachment();
				close = att;
				if (att != null) {
					if (att instanceof SocketSession2) {
						if (((SocketSession2) att).primaryContext != null) {
							if (((SocketSession2) att).primaryContext.equals(ctx)) {
								((SocketSession2) att).primaryContext = null;
							}
						}
						if (((SocketSession2) att).secondaryContext != null) {
							if (((SocketSession2) att).secondaryContext.equals(ctx)) {
								((SocketSession2) att).secondaryContext = null;
							}
						}
						if (((SocketSession2) att).writeContext != null) {
							if (((SocketSession2) att).writeContext.equals(ctx)) {
								((SocketSession2) att).writeContext = null;
							}
						}
					} else if (att instanceof ClientConnection) {
						ClientConnection clc = (ClientConnection) att;
						// For these connections only the first matching slot is cleared, since the
						// two checks are chained with else.
						if (clc.primaryContext != null && clc.primaryContext.equals(ctx)) {
							clc.primaryContext = null;
						} else if (clc.writeContext != null && clc.writeContext.equals(ctx)) {
							clc.writeContext = null;
						}
					} else if (att instanceof WebSocketConnection) {
						try {
							ClientSession cs = (ClientSession) att;
							// Setting the flag false and calling notifyAll under the alive lock
							// releases any thread blocked waiting for the session to answer.
							if (cs.isAwaitingAlive()) {
								synchronized (cs.getAliveLock()) {
									cs.setAwaitingAlive(false);
									cs.getAliveLock().notifyAll();
								}
							}
						} catch (Exception ex) {
						}
					}
				}
				if (ctx.getChannel().getAttachment() != null) {
					close = ctx.getChannel().getAttachment();
				}
			} catch (Exception ex) {
			}
			ctx.setAttachment(null);
			ctx.getChannel().setAttachment(null);
		}
		if (close != null) {
			if (close instanceof ChunkQueue) {
				try {
					((ChunkQueue) close).close();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Only jwebsockify clients are handled. If the client is bound to a different channel, only a
	 * message is logged. Otherwise both attachments are cleared, the client is marked
	 * disconnected, and reading on its outbound channel is paused while that channel is connected.
	 */
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		Object attachment = null;
		if ((attachment = ctx.getAttachment()) != null && attachment instanceof ClientSession2) {
			ClientSession2 session = (ClientSession2) attachment;
			if (!session.context.getChannel().equals(ctx.getChannel())) {
				ClientSession2 cs = null;
				System.out.println("Channel disconnect called, but Jwebsockify clients different\r\n " + ctx.getChannel() + "\r\n" + (cs = (ClientSession2) attachment).context.getChannel());
			} else {
				System.out.println("Channel disconnect for Jwebsockify");
				ctx.getChannel().setAttachment(null);
				ctx.setAttachment(null);
				ClientSession2 cs = (ClientSession2) attachment;
				cs.connected = false;
				if (cs.outboundHandler != null) {
					if (cs.outboundChannel.isConnected()) {
						ChannelUtil.setReadable(cs.outboundChannel, false, cs.lock);
					}
				}
				
			}
		}
	}
	
	/**
	 * Closes the session, starts a DisconnectTask thread, then removes the session from the
	 * registry for its type. The closed flag makes the removal run once per session, while close
	 * and the DisconnectTask run on every call. Synchronized on the class, so concurrent closes
	 * run one after another.
	 */
	public static synchronized void closeSession(ClientSession cs) {
		cs.close();
		new Thread(new DisconnectTask(cs), "DisconMessageTh").start();
		if (cs instanceof WebSocketConnection) {
			if (!((WebSocketConnection) cs).closed) {
				sessionsById.remove(cs.getHash());
				((WebSocketConnection) cs).closed = true;
				websocketSessions.remove(cs.getId());
			}
			// Removable WebSocket and polling sessions also leave the session manager, checked on
			// every call regardless of the closed flag.
			if (cs.isRemovable()) {
				sessionManager.removeSession(cs);
			}
		} else if (cs instanceof SocketSession2) {
			if (!((SocketSession2) cs).closed) {
				sessionsById.remove(cs.getHash());
				((SocketSession2) cs).closed = true;
				pollingSessions.remove(cs.getId());
			}
			if (cs.isRemovable()) {
				sessionManager.removeSession(cs);
			}
		} else if (cs instanceof ClientSession2) {
			if (!((ClientSession2) cs).closed) {
				((ClientSession2) cs).closed = true;
				jwebsockifyClients.remove(cs.getId());
				ClientSession2 cs2 = ((ClientSession2) cs);
				
				// Each helper is stopped only if present: the message queue is flagged and
				// stopped, the send queue is flagged and then woken, the outbound channel is
				// closed and the dispatcher stopped and dropped.
				if (cs2.messageQueue != null) {
					cs2.messageQueue.stopped = true;
					cs2.messageQueue.stop();
				}
				if (cs2.sendQueue != null) {
					cs2.sendQueue.stopRequested = true;
					cs2.sendQueue.wakeUp();
				}
				if (cs2.outboundHandler != null) {
					cs2.outboundHandler.closeChannel();
				}
				if (cs2.dispatcher != null) {
					cs2.dispatcher.stop();
					cs2.dispatcher = null;
				}
				System.out.println("Jwebsockify closed and removed from list: " + cs);
			}
		} else if (cs instanceof ClientConnection) {
			if (!((ClientConnection) cs).closed) {
				jwPollingSessionMap.remove(cs.getHash());
				((ClientConnection) cs).closed = true;
				jwPollingSessions.remove(cs.getId());
				((ClientConnection) cs).release();
				System.out.println("Jwebsockify Polling closed and removed from list: " + cs);
			}
		}
		
	}
	
	/**
	 * Writes an empty buffer and closes once that write completes, so data written earlier goes
	 * out first. If the write throws, or the channel is not open but still connected, it is closed
	 * directly.
	 */
	public static void closeChannel(Channel ctx) {
		if (ctx.isOpen()) {
			try {
				ChannelBuffer cb = ChannelBuffers.EMPTY_BUFFER;
				ChannelFuture cf = ctx.write(cb);
				cf.addListener(ChannelFutureListener.CLOSE);
			} catch (Exception ex) {
				try {
					if (ctx.isConnected()) {
						ctx.close();
					}
				} catch (Exception xxx) {
				}
			}
		} else {
			if (ctx.isConnected()) {
				try {
					ctx.close();
				} catch (Exception xxx) {
				}
			}
		}
	}
	
	/**
	 * Rebuilds the request head as text: the request line, one Name: value line per header and a
	 * blank line, each ending with StringUtil.NEWLINE. The argument must be a DefaultHttpRequest,
	 * and body bytes are not included, so callers append them.
	 */
	private static String dumpRequest(Object request) {
		DefaultHttpRequest r = (DefaultHttpRequest) request;
		StringBuilder buf = new StringBuilder();
		buf.append(r.getMethod().toString());
		buf.append(' ');
		buf.append(r.getUri());
		buf.append(' ');
		buf.append(r.getProtocolVersion().getText());
		buf.append(StringUtil.NEWLINE);
		for (Map.Entry<String, String> e : r.headers()) {
			buf.append(e.getKey());
			buf.append(": ");
			buf.append(e.getValue());
			buf.append(StringUtil.NEWLINE);
		}
		
		buf.append(StringUtil.NEWLINE);
		return buf.toString();
	}
	
	/**
	 * Turns this channel into a raw proxy connection to NSIOServer.proxyHost and proxyPort. It
	 * pauses reads, clears attachments and closes on methods other than GET, POST and HEAD. It
	 * then rebuilds the request bytes, removes the HTTP codec handlers and this handler, adds a
	 * ProxyFrontendHandler named handler and fires the bytes into it.
	 */
	private void resetToInboundHttp(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request) {
		ChannelUtil.setReadable(e.getChannel(), false, e.getChannel());
		Object attachment = ctx.getAttachment();
		ctx.setAttachment(null);
		ctx.getChannel().setAttachment(null);
		
		if (!(request.getMethod() == HttpMethod.GET || request.getMethod() == HttpMethod.POST || request.getMethod() == HttpMethod.HEAD)) {
			if (ctx.getChannel().isOpen()) {
				ctx.getChannel().close();
			}
			System.out.println("Method " + request.getMethod() + " not allowed in ResetToInboundHTTP!");
			return;
		}
		
		ChannelPipeline pl = ctx.getPipeline();
		
		ChannelBuffer buf;
		byte arr[] = null;
		boolean res = false;
		String dReq = dumpRequest(e.getMessage());
		// When a ReplayBufferHandler named httpcatch is present it is removed, and for chunked
		// requests its captured blocks are searched so the bytes actually received are replayed
		// instead of the rebuilt head.
		if (pl.get("httpcatch") != null) {
			ReplayBufferHandler rbh = (ReplayBufferHandler) pl.remove("httpcatch");
			byte[][] mds = rbh.drain();
			if (request.isChunked() && mds != null) {
				int xs[] = rbh.getSizes();
				String isos = "";
				int talen = 0;
				int len = mds.length - 1;
				int bl = 0;
				// Walk the captured blocks until their accumulated text starts with the dumped request line.
				while (true) {
					int ln = xs[bl];
					talen += ln;
					
					String part = "";
					try {
						if (ln > 0 && mds[bl].length > 0) {
							// Each block is decoded as Cp1252 and prepended, so isos holds block
							// bl first, followed by the earlier blocks.
							part = new String(mds[bl], "Cp1252");
						}
						if (part.length() > 0) {
							isos = part + isos;
						}
					} catch (Exception ex) {
					}
					
					// Blocks of five bytes or fewer are added to the text but never tested. A
					// match needs the first five characters, and then the whole first line up to
					// its CRLF, to equal the dumped head.
					if (ln > 5) {
						
						if (isos.length() > 5 && (dReq.substring(0, 5).equals(isos.substring(0, 5)))) {
							int px2 = isos.indexOf("\r\n", 5);
							if (px2 >= 0 && (!dReq.substring(0, px2 + 2).equals(isos.substring(0, px2 + 2)))) {
								px2 = -1;
							}
							if (px2 >= 0) {
								// On a match the bytes are copied in the same order as isos: block
								// bl first, then each earlier block down to 0, in an array sized
								// by the accumulated lengths. res marks the replay as exact.
								if (bl == 0) {
									arr = new byte[ln];
									for (int zz = 0; zz < ln; ++zz) {
										arr[zz] = mds[bl][zz];
									}
								} else {
									arr = new byte[talen];
									int blx = 0;
									for (int l2 = bl; l2 >= 0; --l2) {
										ln = xs[l2];
										if (ln > 0) {
											for (int zz = 0; zz < ln; ++zz) {
												arr[blx++] = mds[l2][zz];
											}
										}
									}
								}
								res = true;
								break;
							}
						}
					}
					
					if (bl < len) {
						bl++;
					} else {
						break;
					}
				}
			}
		}
		// Without an exact capture the dumped head is used, with the request content appended when
		// it has readable bytes.
		if (!res) {
			try {
				arr = dReq.getBytes("Cp1252");
			} catch (Exception ex) {
			}
			try {
				byte oct2[] = request.getContent().array();
				int xnl = request.getContent().readableBytes();
				if (xnl > 0) {
					byte oct3[] = new byte[arr.length + xnl];
					for (int zz = 0; zz < arr.length; ++zz) {
						oct3[zz] = arr[zz];
					}
					for (int zz = 0; zz < xnl; ++zz) {
						oct3[arr.length + zz] = oct2[zz];
					}
					arr = oct3;
				}
			} catch (Exception ex) {
			}
		}
		
		buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, arr);
		
		// Every polling session slot holding this context is cleared, so the session keeps no
		// reference to a context that now belongs to the proxy.
		if (attachment != null) {
			if (attachment instanceof SocketSession2) {
				SocketSession2 zs2 = (SocketSession2) attachment;
				synchronized (zs2) {
					if (zs2.primaryContext != null) {
						if (zs2.primaryContext.equals(ctx)) {
							zs2.primaryContext = null;
						}
					}
					if (zs2.tertiaryContext != null) {
						if (zs2.tertiaryContext.equals(ctx)) {
							zs2.tertiaryContext = null;
						}
					}
					if (zs2.secondaryContext != null) {
						if (zs2.secondaryContext.equals(ctx)) {
							zs2.secondaryContext = null;
						}
					}
					if (zs2.writeContext != null) {
						if (zs2.writeContext.equals(ctx)) {
							zs2.writeContext = null;
						}
					}
				}
			} else if (attachment instanceof ClientConnection) {
				ClientConnection clc = (ClientConnection) attachment;
				synchronized (clc) {
					if (clc.primaryContext != null && clc.primaryContext.equals(ctx)) {
						clc.primaryContext = null;
					}
					if (clc.tertiaryContext != null && clc.tertiaryContext.equals(ctx)) {
						clc.tertiaryContext = null;
					}
					if (clc.writeContext != null && clc.writeContext.equals(ctx)) {
						clc.writeContext = null;
					}
					if (clc.secondaryContext != null && clc.secondaryContext.equals(ctx)) {
						clc.secondaryContext = null;
					}
				}
			}
		}
		
		String requestUri = request.getUri();
		String uq = "";
		int uqstart = 0;
		if (requestUri.startsWith("/~") && requestUri.length() > 2 && (requestUri.charAt(2) == '-' || requestUri.charAt(2) == '~')) {
			int xl = buf.readableBytes();
			short ch = buf.getUnsignedByte(buf.readerIndex());
			int chz = 8;
			if (ch == 71) {
				// A request starting with 'G' (GET) has a one byte shorter method.
				chz = 7;
			}
			// Scanning starts just past the /~- or /~~ prefix; uq collects characters until the
			// next slash, whose offset becomes uqstart, or a space, whose negated offset does. For
			// GET /~-ab/x HTTP/1.1 the scan reads a and b and stops at the slash at offset 9, so
			// uqstart is 9.
			for (int zz = chz; zz < xl; ++zz) {
				ch = buf.getUnsignedByte(buf.readerIndex() + zz);
				if (ch == 47) {
					uqstart = zz;
					break;
				} else if (ch == 32) {
					uqstart = -zz;
					break;
				} else {
					uq += (char) ch;
				}
			}
		}
		// The HTTP codec handlers are removed so the new handler receives raw bytes; a
		// MessageAggregator's context is marked with a ChannelAttachment before it is removed.
		if (pl.get("handler") != null) {
			pl.remove("handler");
		}
		if (pl.get("handlerX") != null) {
			pl.remove("handlerX");
		}
		
		if (pl.get("decoder") != null) {
			pl.remove("decoder");
		}
		
		ChannelHandler handler = pl.get("aggregator");
		if (handler != null) {
			if (handler instanceof org.jboss.netty.example.http.fileserver.MessageAggregator) {
				try {
					pl.getContext(handler).setAttachment(new ChannelAttachment());
				} catch (Exception ex) {
				}
			}
			pl.remove("aggregator");
		}
		if (pl.get("encoder") != null) {
			pl.remove("encoder");
		}
		if (pl.get("deflater") != null) {
			pl.remove("deflater");
		}
		
		// The proxy handler receives the offset found by the scan above.
		ProxyFrontendHandler jpx = new ProxyFrontendHandler(ctx.getChannel(),
				NSIOServer.proxyHost, NSIOServer.proxyPort, uqstart);
		
		pl.addLast("handler", jpx);
		// After this handler leaves the pipeline, an exact replay also marks its context with a
		// ChannelAttachment, which makes messageReceived return at once if it is still called.
		pl.remove(this);
		
		if (res) {
			ctx.setAttachment(new ChannelAttachment());
		}
		
		// The rebuilt bytes are fired straight into the new handler's context, and only while the
		// channel is open.
		UpstreamMessageEvent me = new UpstreamMessageEvent(e.getChannel(), buf, e.getRemoteAddress());
		if (e.getChannel().isOpen()) {
			fireUpstream(pl, ctx, jpx, me);
		}
	}
	
	/**
	 * Delivers the event to the given handler's context when it is in the pipeline, and otherwise
	 * sends it upstream from the calling context. A handler error is wrapped as a
	 * ChannelPipelineException and reported to the pipeline sink, except for exception events,
	 * which are dropped without reporting.
	 */
	public static void fireUpstream(ChannelPipeline pl, ChannelHandlerContext context, ChannelHandler handler, UpstreamMessageEvent me) {
		ChannelHandlerContext ctx = context.getPipeline().getContext(handler);
		if (ctx != null) {
			try {
				((ChannelUpstreamHandler) ctx.getHandler()).handleUpstream(ctx, me);
			} catch (Throwable t) {
				if (me instanceof ExceptionEvent) {
					return;
				}
				ChannelPipelineException e2;
				if (t instanceof ChannelPipelineException) {
					e2 = (ChannelPipelineException) t;
				} else {
					e2 = new ChannelPipelineException(t);
				}
				try {
					pl.getSink().exceptionCaught(pl, me, e2);
				} catch (Exception ex) {
				}
			}
		} else {
			context.sendUpstream(me);
		}
		
	}
	
	/**
	 * Works like resetToInboundHttp, but it accepts any method, always rebuilds the bytes from the
	 * dumped head and content, and clears any httpcatch capture. It installs a ChannelKeepAlive
	 * named handlerX: without SSL its two flags are true and it gets the request URI, with SSL the
	 * second flag is false and the URI empty. The handler named handler5 is marked with a
	 * ChannelAttachment and removed.
	 */
	public static void switchToHttpX(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request, String requestUri, boolean p_ssl) {
		Object attachment = ctx.getAttachment();
		ctx.setAttachment(null);
		ctx.getChannel().setAttachment(null);
		ChannelPipeline pl = ctx.getPipeline();
		
		ChannelUtil.setReadable(e.getChannel(), false, e.getChannel());
		ChannelBuffer buf;
		byte arr[] = null;
		String dReq = dumpRequest(e.getMessage());
		try {
			arr = dReq.getBytes("Cp1252");
		} catch (Exception ex) {
		}
		try {
			byte oct2[] = request.getContent().array();
			int xnl = request.getContent().readableBytes();
			if (xnl > 0) {
				byte oct3[] = new byte[arr.length + xnl];
				for (int zz = 0; zz < arr.length; ++zz) {
					oct3[zz] = arr[zz];
				}
				for (int zz = 0; zz < xnl; ++zz) {
					oct3[arr.length + zz] = oct2[zz];
				}
				arr = oct3;
			}
		} catch (Exception ex) {
		}
		buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, arr);
		if (attachment != null) {
			if (attachment instanceof SocketSession2) {
				SocketSession2 zs2 = (SocketSession2) attachment;
				synchronized (zs2) {
					if (zs2.primaryContext != null) {
						if (zs2.primaryContext.equals(ctx)) {
							zs2.primaryContext = null;
						}
					}
					if (zs2.tertiaryContext != null) {
						if (zs2.tertiaryContext.equals(ctx)) {
							zs2.tertiaryContext = null;
						}
					}
					if (zs2.secondaryContext != null) {
						if (zs2.secondaryContext.equals(ctx)) {
							zs2.secondaryContext = null;
						}
					}
					if (zs2.writeContext != null) {
						if (zs2.writeContext.equals(ctx)) {
							zs2.writeContext = null;
						}
					}
				}
			} else if (attachment instanceof ClientConnection) {
				ClientConnection clc = (ClientConnection) attachment;
				synchronized (clc) {
					if (clc.primaryContext != null && clc.primaryContext.equals(ctx)) {
						clc.primaryContext = null;
					}
					if (clc.tertiaryContext != null && clc.tertiaryContext.equals(ctx)) {
						clc.tertiaryContext = null;
					}
					if (clc.writeContext != null && clc.writeContext.equals(ctx)) {
						clc.writeContext = null;
					}
					if (clc.secondaryContext != null && clc.secondaryContext.equals(ctx)) {
						clc.secondaryContext = null;
					}
				}
			}
		}
		
		String uri;
		String uq = "";
		int uqstart = 0;
		// Same prefix scan as resetToInboundHttp, for /~- and /~~ URIs.
		if ((uri = request.getUri()).startsWith("/~") && uri.length() > 2 && (uri.charAt(2) == '-' || uri.charAt(2) == '~')) {
			int xl = buf.readableBytes();
			short ch = buf.getUnsignedByte(buf.readerIndex());
			int chz = 8;
			if (ch == 71) {
				// A request starting with 'G' (GET) has a one byte shorter method.
				chz = 7;
			}
			for (int zz = chz; zz < xl; ++zz) {
				ch = buf.getUnsignedByte(buf.readerIndex() + zz);
				if (ch == 47) {
					uqstart = zz;
					break;
				} else if (ch == 32) {
					uqstart = -zz;
					break;
				} else {
					uq += (char) ch;
				}
			}
		}
		
		if (pl.get("httpcatch") != null) {
			ChannelHandler handler = pl.remove("httpcatch");
			((ReplayBufferHandler) handler).clear();
		}
		if (pl.get("handler") != null) {
			pl.remove("handler");
		}
		if (pl.get("handlerX") != null) {
			pl.remove("handlerX");
		}
		
		if (pl.get("decoder") != null) {
			pl.remove("decoder");
		}
		
		ChannelHandler handler = pl.get("aggregator");
		if (handler != null) {
			if (handler instanceof org.jboss.netty.example.http.fileserver.MessageAggregator) {
				try {
					pl.getContext(handler).setAttachment(new ChannelAttachment());
				} catch (Exception ex) {
				}
			}
			pl.remove("aggregator");
		}
		if (pl.get("encoder") != null) {
			pl.remove("encoder");
		}
		if (pl.get("deflater") != null) {
			pl.remove("deflater");
		}
		
		ChannelKeepAlive jpx = null;
		if (!p_ssl) {
			jpx = new ChannelKeepAlive(ctx.getChannel(), NSIOServer.proxyHost,
					NSIOServer.proxyPort, uqstart, true, true, requestUri);
		} else {
			jpx = new ChannelKeepAlive(ctx.getChannel(), NSIOServer.proxyHost,
					NSIOServer.proxyPort, uqstart, true, false, "");
		}
		pl.addLast("handlerX", jpx);
		
		handler = pl.get("handler5");
		if (handler != null) {
			if (handler instanceof WebSocketServerHandler) {
				try {
					pl.getContext(handler).setAttachment(new ChannelAttachment());
				} catch (Exception ex) {
				}
			}
			pl.remove("handler5");
		}
		
		UpstreamMessageEvent me = new UpstreamMessageEvent(e.getChannel(), buf, e.getRemoteAddress());
		if (e.getChannel().isOpen()) {
			fireUpstream(pl, ctx, jpx, me);
		}
	}
	
	/**
	 * Proxies the request to a host derived from rdpHostRequest through
	 * ChannelUtil.rewriteRequest. A host:port suffix sets the port, while an unparsable port
	 * leaves -1 and keeps the colon in the host. Returns true once the rebuilt bytes are fired.
	 */
	public static boolean switchToHttpBridge(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request, String rdpHostRequest, String requestUri) {
		final Object attachment = ctx.getAttachment();
		ctx.setAttachment(null);
		ctx.getChannel().setAttachment(null);
		ChannelPipeline pl = ctx.getPipeline();
		
		ChannelUtil.setReadable(e.getChannel(), false, e.getChannel());
		int xPort = -1;
		int spos = rdpHostRequest.indexOf(":");
		if (spos >= 0) {
			try {
				xPort = Integer.parseInt(rdpHostRequest.substring(spos + 1));
				rdpHostRequest = rdpHostRequest.substring(0, spos);
			} catch (Exception ex) {
				xPort = -1;
			}
		}
		
		request.setUri(requestUri);
		ChannelBuffer buf;
		byte arr[] = null;
		
		String dReq = dumpRequest(e.getMessage());
		
		String dsp = NSIOServer.toAsciiDomain(rdpHostRequest);
		
		Object vr[] = new Object[1];
		vr[0] = null;
		// rewriteRequest may place an Object[] of host string and one-element int port array in
		// vr[0]. Otherwise the fallback builds the same shape from the ASCII host and the parsed
		// port, or this channel's local port when none above 0 was given.
		dReq = ChannelUtil.rewriteRequest(dReq, dsp, vr);
		if (vr[0] == null) {
			vr[0] = new Object[] { dsp, new int[] { xPort } };
			if (xPort <= 0) {
				xPort = ((InetSocketAddress) ctx.getChannel().getLocalAddress()).getPort();
				((int[]) ((Object[]) vr[0])[1])[0] = xPort;
			}
		}
		
		vr = (Object[]) vr[0];
		
		try {
			arr = dReq.getBytes("Cp1252");
		} catch (Exception ex) {
		}
		try {
			byte oct2[] = request.getContent().array();
			int xnl = request.getContent().readableBytes();
			if (xnl > 0) {
				byte oct3[] = new byte[arr.length + xnl];
				for (int zz = 0; zz < arr.length; ++zz) {
					oct3[zz] = arr[zz];
				}
				for (int zz = 0; zz < xnl; ++zz) {
					oct3[arr.length + zz] = oct2[zz];
				}
				arr = oct3;
			}
		} catch (Exception ex) {
		}
		buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, arr);
		
		if (attachment != null) {
			if (attachment instanceof SocketSession2) {
				final SocketSession2 zs2 = (SocketSession2) attachment;
				synchronized (zs2) {
					if (zs2.primaryContext != null) {
						if (zs2.primaryContext.equals(ctx)) {
							zs2.primaryContext = null;
						}
					}
					if (zs2.tertiaryContext != null) {
						if (zs2.tertiaryContext.equals(ctx)) {
							zs2.tertiaryContext = null;
						}
					}
					if (zs2.secondaryContext != null) {
						if (zs2.secondaryContext.equals(ctx)) {
							zs2.secondaryContext = null;
						}
					}
					if (zs2.writeContext != null) {
						if (zs2.writeContext.equals(ctx)) {
							zs2.writeContext = null;
						}
					}
				}
			} else if (attachment instanceof ClientConnection) {
				final ClientConnection clc = (ClientConnection) attachment;
				synchronized (clc) {
					if (clc.primaryContext != null && clc.primaryContext.equals(ctx)) {
						clc.primaryContext = null;
					}
					if (clc.tertiaryContext != null && clc.tertiaryContext.equals(ctx)) {
						clc.tertiaryContext = null;
					}
					if (clc.writeContext != null && clc.writeContext.equals(ctx)) {
						clc.writeContext = null;
					}
					if (clc.secondaryContext != null && clc.secondaryContext.equals(ctx)) {
						clc.secondaryContext = null;
					}
				}
			}
		}
		
		String uq = "";
		int uqstart = 0;
		// Only /~- URIs are scanned here, while the other two switch methods also accept /~~.
		if ((requestUri = request.getUri()).startsWith("/~") && requestUri.length() > 2 && requestUri.charAt(2) == '-') {
			int xl = buf.readableBytes();
			short ch = buf.getUnsignedByte(buf.readerIndex());
			int chz = 8;
			if (ch == 71) {
				// A request starting with 'G' (GET) has a one byte shorter method.
				chz = 7;
			}
			for (int zz = chz; zz < xl; ++zz) {
				ch = buf.getUnsignedByte(buf.readerIndex() + zz);
				if (ch == 47) {
					uqstart = zz;
					break;
				} else if (ch == 32) {
					uqstart = -zz;
					break;
				} else {
					uq += (char) ch;
				}
			}
		}
		
		if (pl.get("httpcatch") != null) {
			ChannelHandler handler = pl.remove("httpcatch");
			((ReplayBufferHandler) handler).clear();
		}
		if (pl.get("handler") != null) {
			pl.remove("handler");
		}
		if (pl.get("handlerX") != null) {
			pl.remove("handlerX");
		}
		
		if (pl.get("decoder") != null) {
			pl.remove("decoder");
		}
		
		ChannelHandler handler = pl.get("aggregator");
		if (handler != null) {
			if (handler instanceof org.jboss.netty.example.http.fileserver.MessageAggregator) {
				try {
					pl.getContext(handler).setAttachment(new ChannelAttachment());
				} catch (Exception ex) {
				}
			}
			pl.remove("aggregator");
		}
		if (pl.get("encoder") != null) {
			pl.remove("encoder");
		}
		if (pl.get("deflater") != null) {
			pl.remove("deflater");
		}
		
		// The keep-alive handler targets the resolved host and port, with its flags true and
		// false.
		final ChannelKeepAlive jpx = new ChannelKeepAlive(ctx.getChannel(),
				(String) vr[0], ((int[]) vr[1])[0], uqstart, true, false);
		pl.addLast("handlerX", jpx);
		
		handler = pl.get("handler5");
		if (handler != null) {
			if (handler instanceof WebSocketServerHandler) {
				try {
					pl.getContext(handler).setAttachment(new ChannelAttachment());
				} catch (Exception ex) {
				}
			}
			pl.remove("handler5");
		}
		
		UpstreamMessageEvent me = new UpstreamMessageEvent(e.getChannel(), buf, e.getRemoteAddress());
		if (e.getChannel().isOpen()) {
			fireUpstream(pl, ctx, jpx, me);
		}
		return true;
	}
	
	/**
	 * Reads a flag digit and an optional : plus domain from the argument. It registers or updates
	 * a DomainConverter for this connection's bind address, pointing at the balanced target for
	 * that domain. While the channel is open the flag is echoed back as a plain-text 200 response
	 * and the connection closes; an argument too short to parse leaves the flag at 0.
	 */
	public static void handleRdpRequest(ChannelHandlerContext ctx1, String argument) {
		String arg0 = "0";
		try {
			// The first six characters are skipped, then one flag character follows; a remainder
			// of 1:host.example gives flag 1 and domain host.example.
			String arg = argument.substring(6);
			arg0 = arg.substring(0, 1);
			arg = arg.substring(1);
			if (arg.startsWith(":")) {
				String dn = arg.substring(1);
				if (dn.length() > 0) {
					int dx = dn.indexOf("/~~");
					String rdpx = "";
					// A domain containing /~~ becomes localhost followed by everything from /~~,
					// after trailing slashes and backslashes are trimmed; other domains go through
					// UnificationHandler.resolveHost.
					if (dx >= 0) {
						while (dn.endsWith("/") || dn.endsWith("\\")) {
							dn = dn.substring(0, dn.length() - 1);
						}
						rdpx = "localhost" + dn.substring(dx);
					} else {
						rdpx = UnificationHandler.resolveHost(dn);
					}
					
					ClientPipeline clp = (ClientPipeline) ctx1.getPipeline();
					Object vr[] = null;
					// With flag 1 a target stored under RDPPORT_ plus the host is preferred, with
					// the plain host key as fallback.
					if (arg0.equals("1")) {
						vr = NSIOServer.balancedTargets.get("RDPPORT_" + rdpx);
					}
					if (vr == null) {
						vr = NSIOServer.balancedTargets.get(rdpx);
					}
					if (vr != null) {
						String bindAddr = arg0 + (!NSIOServer.bindLocalhost ? clp.localAddress : "127.0.0.1") + clp.localPortText;
						DomainConverter rpc2 = NSIOServer.domainConverters.get(bindAddr);
						if (rpc2 != null) {
							rpc2.update(vr);
						} else {
							NSIOServer.domainConverters.put(bindAddr, new DomainConverter(bindAddr, vr));
						}
					} else {
						// With no target, flag 1 falls back to the default bridge when it is
						// enabled; flag 0 leaves the converters unchanged.
						if (NSIOServer.defaultBridgeEnabled && arg0.equals("1")) {
							String bindAddr = arg0 + (!NSIOServer.bindLocalhost ? clp.localAddress : "127.0.0.1") + clp.localPortText;
							DomainConverter rpc2 = NSIOServer.domainConverters.get(bindAddr);
							if (rpc2 != null) {
								rpc2.update(NSIOServer.defaultBridge);
							} else {
								NSIOServer.domainConverters.put(bindAddr, new DomainConverter(bindAddr, NSIOServer.defaultBridge));
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		
		Channel ch = ctx1.getChannel();
		try {
			if (ch.isOpen()) {
				HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				// The response allows any origin, so a page served from another origin can read
				// the flag.
				response.headers().add("Access-Control-Allow-Origin", "*");
				response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
				HttpHeaders.setKeepAlive(response, false);
				response.setContent(ChannelBuffers.copiedBuffer(arg0, CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(response, response.getContent().readableBytes());
				ChannelFuture cf = ch.write(response);
				cf.addListener(ChannelFutureListener.CLOSE);
			}
		} catch (Exception ex) {
		}
	}
}
