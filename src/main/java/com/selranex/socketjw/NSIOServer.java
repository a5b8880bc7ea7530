package com.selranex.socketjw;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.example.http.fileserver.StaticFileHandler;
import org.jboss.netty.example.ssl.MultiDomainSslContext;

/**
 * Starts the gateway, and holds as static members the settings and the shared state that the
 * whole program reads.
 *
 * Settings come from settings.bin in getAppDir(): one "name=value" line each, where name is the
 * name of a setting field below. A name that is absent keeps its default.
 */
public final class NSIOServer {

	// Web file server
	public static String webHost = "127.0.0.1";
	public static int webPort = 8081;
	public static boolean hstsEnabled = false;
	public static boolean localWebserverFlag = false;
	public static boolean oldFileThreadReading = false;

	// CGI
	public static String cgiPath = "/cgi-bin/";
	public static String cgiRoot = "/cgi/";
	public static String cgiFilter = "";
	public static String cgiLauncher = "";
	public static boolean cgiDisabled = false;
	public static boolean cgiKeepAlive = false;

	// The gateway's socket paths, which the web file server leaves to the gateway
	public static String socketPathPrefix = "socket";
	public static String socketIoPath = "socket.io";
	public static String socketPathPair = "socketjw";

	// Info endpoints and the gateway list
	public static int httpPort = 8080;
	public static int balanceWebPort = 0;
	public static String boundNic = "";
	public static int[] portPair = new int[] { 0, 0 };
	public static String[] boundIpAddresses = new String[0];
	public static String rdpHost = "127.0.0.1";
	public static int rdpPort = 3389;
	public static String bindMapping = "";
	public static String sessionUuid = "";
	public static String forcedSubfolderRootSlash = "";
	public static String libraryName = "";

	// RDP client: sockets to the RDP server, protocol negotiation and what the client asks for
	public static boolean tcpKeepAlive = true;
	public static boolean tcpNoDelayClient = true;
	public static boolean tcpNoDelayLocalhost = true;
	public static int localReceiveBufferSize = 0;
	public static boolean randomLocalRdp = false;
	public static boolean hybridExFirst = true;
	public static boolean rdpCredSspEnabled = false;
	public static boolean rdpCompressionDisabled = false;
	public static boolean browserCompressionDisabled = false;
	public static boolean frameMarkersDisabled = false;
	public static boolean channelEvalDisabled = false;
	public static boolean offscreenCacheDisabled = false;
	/** Screen sessions: no bitmap caching by the browser (per session, and for all sessions). */
	public static boolean bitmapsDisabled = false;
	public static boolean bitmapsDisabledGlobal = false;
	/** Cursors are cropped to their visible box before they are sent. */
	public static boolean cropCursors = false;
	/** The cursor shown for the server's default pointer; none when null. */
	public static java.awt.image.BufferedImage defaultCursorImage = null;
	/** The folder (with trailing separator) of the screen sessions' cached files, e.g. maxspeed.bin. */
	public static String baseDirCache = "";
	/** The security protocol each RDP server ("address:port:") last accepted, as int[1]. */
	public static final Map<String, Object> extraSettings = new HashMap<String, Object>();

	// Public gateway port (WebSocketServerHandler): browser sessions over WebSocket and XHR polling
	public static String gatewayHost = "127.0.0.1";
	public static int gatewayPort = 8090;
	/** The part of socketIoPath after socketPathPrefix and its '.' or ',' ("socket" + "." + "io"). */
	public static String resetPath = "io";
	/** The folder under getUserDir() that the browser client (jar resources software/) is extracted to. */
	public static String webFolder = "webroot";
	public static String localHostAddress = "";
	public static String forcedSubfolderRoot = "";
	public static int rdpVmPort = 2179;
	public static int maxWebsocketFrameSize = 1310720;
	/** A browser session whose channels are gone this long is closed. */
	public static int sessionTimeoutSeconds = 60;
	/** A parked JW poll is answered after this long, so the browser sends the next one. */
	public static int longPollSeconds = 25;
	public static boolean pollingDisabled = false;
	public static boolean vncDisabled = false;
	public static boolean hyperVDisabled = false;
	public static boolean fileAccessDisabled = false;
	public static boolean fileAccessForcedOff = false;
	public static boolean printPollingDisabled = false;
	public static boolean freeMemoryCheckDisabled = false;
	public static boolean bindLocalhost = false;
	public static boolean defaultBridgeEnabled = false;
	public static boolean verboseErrors = false;
	public static final boolean is64BitJava = System.getProperty("os.arch", "").contains("64");
	public static final boolean isWindows64 = System.getProperty("os.name", "").startsWith("Windows")
			&& (System.getenv("ProgramFiles(x86)") != null);
	/** Print links of the browsers' machines by port ("&lt;port&gt;" to URL). */
	public static final Map<String, String> clientParams = new ConcurrentHashMap<String, String>();
	/** Login to {folder, time in ms} for a direct logon. */
	public static final Map<String, Object[]> directTargets = new ConcurrentHashMap<String, Object[]>();
	/** The RDP routes of the local bind addresses (see WebSocketServerHandler.handleRdpRequest). */
	public static final Map<String, DomainConverter> domainConverters = new ConcurrentHashMap<String, DomainConverter>();
	/** The route {host, int[]{port}} used when defaultBridgeEnabled and no route matches. */
	public static Object[] defaultBridge = null;
	/** The mouse cursor images (normal, edit) of the browser client. */
	public static final java.awt.image.BufferedImage[] cursorImages = new java.awt.image.BufferedImage[2];
	/** The credentials file's last change and text (RequestHandler's cache; not settings). */
	static long lastSeenTime = 0L;
	static String spareDirPath = "";

	// Front proxy: what the public port does not serve itself goes to the inner web server
	public static String proxyHost = "127.0.0.1";
	public static int proxyPort = 8081;
	public static int webHstsPort = 8081;
	public static boolean subserverSlashDisabled = false;
	public static boolean thirdPartRemoveDisabled = false;
	public static boolean xForwardHeaderDisabled = false;
	public static boolean ipBalanceHeaderDisabled = false;
	/** Config files (e.g. "balance.bin;cert.jks") that ConfigReloadTask must not reread. */
	public static String lockConfigFile = "";
	// Relay flow control: reads pause at socketBufferSize bytes queued and resume at readBufferSize
	public static int socketBufferSize = 262144;
	public static int readBufferSize = 65536;

	// Balancing state, built from balance.bin (not settings)
	static boolean balancedDirect = false;
	static boolean balanceEnabled = false;
	/** The CONNECT allow-list: "host:port[ (user:pass)];" entries, port "*" for any. */
	static String lastServerList = "";
	public static final Map<String, Object[]> balancedTargets = new ConcurrentHashMap<String, Object[]>();
	public static final Map<String, RouteEntry> connectionHandlers = new ConcurrentHashMap<String, RouteEntry>();
	public static final Object ioLock = new Object();

	/** The front proxy sessions waiting for a response header, for the 120 s header timeout. */
	public static final Map<ProxyFrontendHandler, ProxyFrontendHandler> sessionMap = new ConcurrentHashMap<ProxyFrontendHandler, ProxyFrontendHandler>();

	/** The bytes of interceptPath + '.' + resetPath (6 + 1 + 2), by which the front proxy hands a request back. */
	public static int[] socketPathBytes = new int[9];
	/** The one WebSocketServerHandler of the public port ("handler5"). */
	public static ChannelHandler serverState = null;
	public static final ExecutorService workerExecutor = Executors.newCachedThreadPool();
	private static final Map<String, ClientSocketChannelFactory> channelFactories = new ConcurrentHashMap<String, ClientSocketChannelFactory>();

	// TLS: cert.jks in the app folder, and <certsFolder>/<domain>.jks for other host names
	public static String certStorePassword = "";
	public static String certKeyPassword = "";
	public static String certsFolder = "certs";
	public static boolean webAccessFlag = false;
	public static final Map<String, MultiDomainSslContext> extensionHandlers = new ConcurrentHashMap<String, MultiDomainSslContext>();
	public static final Object certLock = new Object();

	public static final Object configLock = new Object();

	// Printing (solvotix disk.files): printer settings blobs in <appDir>printer/, print formats
	public static boolean printerBlobStore = true;
	public static boolean printerCacheEnabled = true;
	/** 0: each printer reads its own settings blob; 1: its own, else the shared one; 2: the shared one. */
	public static int printerCacheMode = 0;
	/** A print job in no known format is still handed on, as a .prn file. */
	public static boolean allowRawPrint = true;
	/** The target the browser prints an unconverted job to (W.downloadprintUNKNOWN), "" for none. */
	public static String defaultPrintTarget = "";
	public static boolean openOnClientEnabled = true;
	/** A written file is announced to the browser when no further write came for this many ms. */
	public static long fileEventTimeout = 2000L;
	public static final Object webLock = new Object();
	public static final Object settingsResetLock = new Object();

	// The converters to PDF, from printer.bin (PrinterConfigLoader); names kept from the callers:
	// PCL6 converter path, length, lastModified, byte count and bytes; the same for PS and XPS
	public static final Object pipelineLock = new Object();
	public static String settingsText = "";
	public static long bytesReceived = 0L;
	public static long bytesQueued = 0L;
	public static long bytesSent = 0L;
	public static byte[] pclTemplateBytes = null;
	public static String psPrinterPath = "";
	public static long psLastModified = 0L;
	public static long psCheckTime = 0L;
	public static long psFileSize = 0L;
	public static byte[] psTemplateBytes = null;
	public static String xpsPrinterPath = "";
	public static long xpsLastModified = 0L;
	public static long xpsCheckTime = 0L;
	public static long xpsFileSize = 0L;
	public static byte[] xpsTemplateBytes = null;
	/** The converters' arguments (OPT_PCL6, OPT_PS, OPT_XPS). */
	public static String printCommandTemplate = "%source% %target%";
	public static String pclTemplate = "%source% %target%";
	public static String xpsTemplate = "%source% %target%";
	/** Conversion runs through cmd.exe /C (USE_CMD.EXE=yes). */
	public static boolean httpsRequired = false;
	/** The printers offered to every server (PRINTERS), {name, format} each; null for none. */
	public static Object[] settingsOverride = null;
	/** The printers offered to one server (SERVER_PRINTERS@host), by host. */
	public static final Map<String, Object[]> rdpTargets = new ConcurrentHashMap<String, Object[]>();

	private static Map<String, Object> defaults = null;
	/** The setting fields, found once. */
	private static final Field[] SETTINGS = settingFields();

	public static void main(String[] args) {
		resetAndLoadSettings(false);
		System.out.println("Settings loaded from " + getAppDir() + "settings.bin");
		runPrinterCheckNow();
		new WebServerStarter(new String[] { getUserDir() + File.separator + webFolder, webHost + ":" + webPort }).run();
		new GatewayStarter().run();
	}

	/** The folder of the program's files, ending with a separator. */
	public static String getAppDir() {
		return getUserDir() + File.separator;
	}

	/** Creates the folder and its parents; false when it does not exist afterwards. */
	public static boolean makeDirs(String path) {
		File f = new File(path);
		return f.isDirectory() || f.mkdirs();
	}

	/** Whether host:port accepts a TCP connection within 3 seconds. */
	public static boolean isPortOpen(String host, int port) {
		try (java.net.Socket s = new java.net.Socket()) {
			s.connect(new InetSocketAddress(host, port), 3000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the cursor image folder/name (a strip of square cursors); with writeParts each square is
	 * also written as folder/partsName/&lt;index&gt;.png. Null when the image can't be read.
	 */
	public static java.awt.image.BufferedImage splitCursorImage(String name, String folder, String partsName, boolean writeParts) {
		try {
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new File(folder, name));
			if (img != null && writeParts && img.getHeight() > 0) {
				int size = img.getHeight();
				File dir = new File(folder, partsName);
				dir.mkdirs();
				for (int i = 0; (i + 1) * size <= img.getWidth(); i++) {
					javax.imageio.ImageIO.write(img.getSubimage(i * size, 0, size, size), "png", new File(dir, i + ".png"));
				}
			}
			return img;
		} catch (Exception e) {
			return null;
		}
	}

	/** The folder the program runs in. */
	public static String getUserDir() {
		return System.getProperty("user.dir");
	}

	/** The file's bytes, or null when it can't be read. */
	public static byte[] readFileBytes(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/** The domain in its ASCII (punycode) form, or "" when it has none. */
	public static String toAsciiDomain(String domain) {
		try {
			return IDN.toASCII(domain);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The factory for outbound relay connections, one per key "[SSL:]localPort:host:port", so the
	 * connections of one listening port and target share theirs.
	 */
	public static ClientSocketChannelFactory getChannelFactory(String key) {
		return channelFactories.computeIfAbsent(key, k -> new NioClientSocketChannelFactory(workerExecutor, workerExecutor));
	}

	/** Rebuilds balancedTargets and the CONNECT allow-list from balance.bin. */
	public static void runBalanceNow() {
		synchronized (ioLock) {
			lastServerList = "";
			new BalanceConfigLoader().run();
		}
	}

	/**
	 * Reads printer.bin again (at the start and when it changes): the converters of the last
	 * reading are dropped first, so the file's present lines decide.
	 */
	public static void runPrinterCheckNow() {
		synchronized (pipelineLock) {
			settingsText = "";
			bytesReceived = bytesQueued = bytesSent = 0L;
			pclTemplateBytes = null;
			psPrinterPath = "";
			psLastModified = psCheckTime = psFileSize = 0L;
			psTemplateBytes = null;
			xpsPrinterPath = "";
			xpsLastModified = xpsCheckTime = xpsFileSize = 0L;
			xpsTemplateBytes = null;
			printCommandTemplate = pclTemplate = xpsTemplate = "%source% %target%";
			new PrinterConfigLoader().run();
		}
	}

	/** Gives the web file server the extra response headers of headers.bin ("name=value" lines). */
	public static void loadHeaders() {
		StaticFileHandler.setExtraHeaders(ChannelUtil.readFile(getAppDir() + "headers.bin"));
	}

	/** rdgp.bin: nothing in the program reads its content yet, so a reload only reports it. */
	public static void loadRdgFile() {
		reportUnusedConfig("rdgp.bin");
	}

	/** rdplist.bin: nothing in the program reads its content yet, so a reload only reports it. */
	public static void loadRdpList() {
		reportUnusedConfig("rdplist.bin");
	}

	/** third.bin: nothing in the program reads its content yet, so a reload only reports it. */
	public static void startBalancer() {
		reportUnusedConfig("third.bin");
	}

	private static void reportUnusedConfig(String name) {
		System.out.println(name + ": " + ChannelUtil.readFile(getAppDir() + name).length() + " characters, not used by this build.");
	}

	/** The address for host:port, or null when the host can't be resolved. */
	public static InetSocketAddress resolveAddress(String host, int port) {
		try {
			return new InetSocketAddress(InetAddress.getByName(host), port);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads settings.bin. With reset, every setting first goes back to its default, so a name
	 * taken out of the file loses its earlier value, and printer.bin's converters are read again.
	 */
	public static void resetAndLoadSettings(boolean reset) {
		synchronized (configLock) {
			try {
				if (defaults == null) {
					defaults = new HashMap<String, Object>();
					for (Field f : SETTINGS) {
						defaults.put(f.getName(), f.get(null));
					}
				} else if (reset) {
					for (Field f : SETTINGS) {
						f.set(null, defaults.get(f.getName()));
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			String[] lines = ChannelUtil.split(ChannelUtil.readFile(getAppDir() + "settings.bin"), '\n');
			for (int i = 0; i < lines.length; ++i) {
				applySetting(lines[i]);
			}
		}
		if (reset) {
			runPrinterCheckNow();
		}
	}

	private static Field[] settingFields() {
		java.util.List<Field> list = new java.util.ArrayList<Field>();
		for (Field f : NSIOServer.class.getDeclaredFields()) {
			int m = f.getModifiers();
			Class<?> t = f.getType();
			if (Modifier.isPublic(m) && Modifier.isStatic(m) && !Modifier.isFinal(m)
					&& (t == String.class || t == int.class || t == long.class || t == boolean.class)) {
				list.add(f);
			}
		}
		return list.toArray(new Field[list.size()]);
	}

	/** Sets one "name=value" line; blank lines, '#' comments and unknown names are skipped. */
	static void applySetting(String line) {
		line = line.trim();
		int eq = line.indexOf('=');
		if (line.startsWith("#") || eq <= 0) {
			return;
		}
		String name = line.substring(0, eq).trim();
		String value = line.substring(eq + 1).trim();
		for (Field f : SETTINGS) {
			if (!f.getName().equals(name)) {
				continue;
			}
			try {
				Class<?> t = f.getType();
				if (t == String.class) {
					f.set(null, value);
				} else if (t == int.class) {
					f.setInt(null, Integer.parseInt(value));
				} else if (t == long.class) {
					f.setLong(null, Long.parseLong(value));
				} else {
					f.setBoolean(null, value.equals("1") || value.equalsIgnoreCase("true"));
				}
			} catch (Exception e) {
				System.out.println("Bad setting ignored: " + line);
			}
			return;
		}
	}
}
