package org.jboss.netty.example.keystore;

import com.selranex.socketjw.NSIOServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The gateway's certificate store: cert.jks in the app folder, with its two passwords, the
 * settings certStorePassword and certKeyPassword.
 */
public final class KeyStoreData {

	private static byte[] storeBytes = null;

	private KeyStoreData() {
	}

	/** Reads cert.jks again. */
	public static synchronized void reload() {
		storeBytes = NSIOServer.readFileBytes(NSIOServer.getAppDir() + "cert.jks");
	}

	/** The store's bytes, read at the first call, or null when there is no cert.jks. */
	public static synchronized InputStream asInputStream() {
		if (storeBytes == null) {
			reload();
		}
		return (storeBytes == null) ? null : new ByteArrayInputStream(storeBytes);
	}

	public static char[] getKeyStorePassword() {
		return NSIOServer.certStorePassword.toCharArray();
	}

	public static char[] getKeyManagerPassword() {
		return NSIOServer.certKeyPassword.toCharArray();
	}
}
