/*
 * Builds two deliverables from the running application's own jar. rewriteJar copies a jar into an
 * in-memory zip, trimming META-INF and adding a parameter.ini entry. buildScript gathers three
 * scripts from the jar's software/html5/ folder, joins and compresses them with deflate, and
 * Base64-encodes the result inside a self-inflating JavaScript wrapper. The wrapper is kept in
 * cachedScript and, as Cp1252 bytes, in compressedBuffer. deflate shares one Deflater and one
 * output array across calls, resetting the Deflater after each use.
 */
package com;

import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketServerHandler;
import com.selranex.socketjw.codec.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class enzip {

	/**
	 * Holds the finished wrapper script as Cp1252 bytes; it stays null until buildScript succeeds.
	 */
	public static ChannelBuffer compressedBuffer = null;
	
	/**
	 * An empty value means "not built yet", so a build that produced nothing is retried on the
	 * next call.
	 */
	private static String cachedScript = "";
	
	private static Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
	private static byte[] deflateBuffer = new byte[102400];

	public static void main(String[] args) {
		buildScript();
		System.out.println(cachedScript);
	}
	
	/**
	 * Returns the rebuilt jar as bytes, or null if the file is missing or any step throws;
	 * parameterFile is written as the text of parameter.ini, not read as a path.
	 */
	public static byte[] rewriteJar(String jarFile, String parameterFile) {

		byte[] rv = null;
		try {
			// Append the .jar extension if missing
			if (!jarFile.endsWith(".jar"))
				jarFile += ".jar";
			if (!new File(jarFile).exists()) {
				System.out.println("Not found!");
				return rv;
			}
					
			int offset;
			
			ZipFile zf = new ZipFile(jarFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(baos);
			ZipEntry e;
			byte[] buf = new byte[4096];
			int len;
			String entryName;
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				e = entries.nextElement();
				InputStream is;
				entryName = e.getName();
				// Signature and other non-manifest META-INF entries are dropped.
				if (entryName.startsWith("META-INF/")) {
					// Only manifests are kept from META-INF, cut after their main section
					if (!entryName.endsWith(".MF"))
						continue;
					try {
						is = zf.getInputStream(e);
						ByteArrayOutputStream baosMF = new ByteArrayOutputStream();						
						len = is.read(buf);
						while (len >= 0) {
							baosMF.write(buf, 0, len);
					        len = is.read(buf);
						}
						baosMF.flush();
						baosMF.close();
						byte[] dataManifest = baosMF.toByteArray();
						String entryNameMF = new String(dataManifest, "UTF-8");
						// Only the main section up to the first blank line is kept, e.g.
						// "Manifest-Version: 1.0\r\n\r\nName: a\r\n..." becomes "Manifest-Version:
						// 1.0\r\n\r\n".
						offset = entryNameMF.indexOf("\r\n\r\n");
						if (offset >= 0) {
							entryNameMF = entryNameMF.substring(0, offset) + "\r\n\r\n";
							dataManifest = entryNameMF.getBytes("UTF-8");
						}
						// A fresh entry built from the name alone lets ZipOutputStream compute
						// size and CRC for the shortened content.
						e = new ZipEntry(e.getName());
						out.putNextEntry(e);
						out.write(dataManifest, 0, dataManifest.length);
			        	out.closeEntry();
						continue;
					}
					catch (Exception ex) {
						// fall back to copying the entry unchanged
					}
				}

				is = zf.getInputStream(e);
				out.putNextEntry(new ZipEntry(e.getName()));
				len = is.read(buf);
				while (len >= 0) {
			        out.write(buf, 0, len);
			        len = is.read(buf);
				}
				out.closeEntry();
			}
			// Write parameter
			e = new ZipEntry("parameter.ini");
			out.putNextEntry(e);
			byte[] parameterData = parameterFile.getBytes("UTF-8");
			out.write(parameterData, 0, parameterData.length);
        	out.closeEntry();
			out.flush();
			out.close();
			zf.close();
			baos.flush();
			baos.close();
			rv = baos.toByteArray();
		}
		catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		return rv;
	}
	
	/**
	 * Compresses the whole buffer in one pass; on any exception it returns the input unchanged.
	 */
	private static byte[] deflate(byte[] buffer) {
		try {
			deflater.setInput(buffer);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
			deflater.finish();
			byte[] b = deflateBuffer;
			while (!deflater.finished()) {
				int count = deflater.deflate(b);
				baos.write(b, 0, count);
			}
			baos.close();
			// Resetting is required so the shared deflater accepts new input on the next call.
			deflater.reset();
			buffer = baos.toByteArray();
			return buffer;
		}
		catch (Exception ex) {
			deflater.reset();
			return buffer;
		}
	}
	
	public static String buildScript() {
		// A non-empty cached result is returned without rescanning the jar.
		if (cachedScript.length() > 0)
			return cachedScript;
		
		enzip pb = new enzip();
		Class<? extends enzip> cls = pb.getClass();
		String name  = cls.getName();
		String classPath = name.replace(".", "/")+".class";
	    ClassLoader loader = cls.getClassLoader();
	    URL url = loader.getResource(classPath);		
	    
	    String htmlfile = "software/html5/";
	    int len = htmlfile.length();
	    String fs = System.getProperty("file.separator");
		
		String userPath = NSIOServer.getUserDir() + fs + NSIOServer.libraryName + fs;
		userPath = ChannelUtil.replace(userPath, "//", fs);
		userPath = ChannelUtil.replace(userPath, "\\\\", fs);
		
		String rv = "";
		// When the class is not loaded from a jar, rv stays empty and nothing is cached.
		if (url.getProtocol().equals("jar")) {
			// Strips the five-character "file:" prefix and everything from "!", e.g.
			// "file:/app/x.jar!/com/enzip.class" gives "/app/x.jar".
			String noProtoPath = url.getPath().substring(5, url.getPath().indexOf("!"));
			JarFile jarFile = null;
			try {
				jarFile = new JarFile(URLDecoder.decode(noProtoPath, "UTF-8"));
			}
			catch (Exception ex) {
			}
			if (jarFile != null) {				
				Enumeration entries = jarFile.entries();
				Set<String> files = new HashSet<String>();
				while (entries.hasMoreElements())
				{
					JarEntry entry = (JarEntry) entries.nextElement();
					if (entry.getName().startsWith(htmlfile))
					{
						// Directory entries end in "/" and are skipped; the rest are stored
						// relative to software/html5/.
						if (!entry.getName().endsWith("/"))
						{
							try {
								String s = entry.getName().substring(len);
								if (s.length() > 0)
									files.add(s);
							}
							catch (Exception ex) {
							}
						}
					}
				}
				
				String[] arr = files.toArray(new String[files.size()]);
				// Sorting fixes the scan order, so when several names share a prefix the last one
				// in sort order wins.
				Arrays.sort(arr);
				
				String bundledScriptPrefix = "";
				String mainJqContent = "";
				String socketioContent = "";
				String courseware = "";
				String line;
				ByteArrayOutputStream ba;
				for (int i = 0; i < arr.length; i++) {
					ba = WebSocketServerHandler.readResource(htmlfile + arr[i]);
					if (ba != null) {
						try {
    						if (arr[i].startsWith("jquery.js")) {
    							line = new String(ba.toByteArray(), "Cp1252");
    							// A file starting with the main function is compressed whole;
    							// otherwise the text before "  W.mainJquery = function" is kept as
    							// an uncompressed prefix.
    							if (line.startsWith("W.mainJquery")) {
    								mainJqContent = new String(ba.toByteArray(), "Cp1252");
    							}
    							else {
    								int pos = line.indexOf("  W.mainJquery = function");
    								if (pos >= 0) {
    									bundledScriptPrefix = line.substring(0, pos);
    									mainJqContent = line.substring(pos);
    								}
    							}
    						}
    						else
    							if (arr[i].startsWith("socket.io.js")) {
    								socketioContent = new String(ba.toByteArray(), "Cp1252");
    							}
    							else
    	    						if (arr[i].startsWith("jwweb.core.js")) {
    	    							courseware = new String(ba.toByteArray(), "Cp1252");
    	    						}
						}
						catch (Exception ex) {
						}
					}
				}
				
				try {
					// Bundle the scripts, deflate them and wrap them in a self-inflating loader
					byte[] buffer = deflate((mainJqContent + socketioContent + courseware).getBytes("Cp1252"));
					String s = mainJqContent + socketioContent + courseware;
					rv = Base64Codec.encode(buffer);
					// The wrapper returns early when W.cf is set; otherwise it Base64-decodes,
					// inflates with W.ZipPako and runs the text through window.Function with W as
					// its argument.
					rv = bundledScriptPrefix + "(function(){if(W.cf){return;}if((undo=function(k){new window.Function(\"W\", k)(W);return true})&&undo((W.ZipPako()).inflate(W.base64_decode_dec('" + rv + "',true)[0],{to:'string'}))){}})();";
					
					// Both figures are character counts: the raw joined scripts against the full
					// wrapper.
					System.out.println("Uncompressed: " + s.length() + " compressed: " + rv.length());
					compressedBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, rv.getBytes("Cp1252"));
				}
				catch (Exception ex) {
				}
			}
		}
		cachedScript = rv;
		return rv;
	}
}
