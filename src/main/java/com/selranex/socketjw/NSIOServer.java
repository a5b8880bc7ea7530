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

	// TLS: cert.jks in the app folder, and <certsFolder>/<domain>.jks for other host names
	public static String certStorePassword = "";
	public static String certKeyPassword = "";
	public static String certsFolder = "certs";
	public static boolean webAccessFlag = false;
	public static final Map<String, MultiDomainSslContext> extensionHandlers = new ConcurrentHashMap<String, MultiDomainSslContext>();
	public static final Object certLock = new Object();

	public static final Object configLock = new Object();

	private static Map<String, Object> defaults = null;

	public static void main(String[] args) {
		resetAndLoadSettings(false);
		System.out.println("Settings loaded from " + getAppDir() + "settings.bin");
	}

	/** The folder of the program's files, ending with a separator. */
	public static String getAppDir() {
		return getUserDir() + File.separator;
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
	 * taken out of the file loses its earlier value.
	 */
	public static void resetAndLoadSettings(boolean reset) {
		synchronized (configLock) {
			try {
				if (defaults == null) {
					defaults = new HashMap<String, Object>();
					for (Field f : settingFields()) {
						defaults.put(f.getName(), f.get(null));
					}
				} else if (reset) {
					for (Field f : settingFields()) {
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
		for (Field f : settingFields()) {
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
