package org.jboss.netty.example.ssl;

import com.selranex.socketjw.NSIOServer;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import org.jboss.netty.example.keystore.KeyStoreData;

/**
 * The key manager of the gateway's public port: the key of cert.jks, or, when the client names a
 * host (SNI) that has its own &lt;domain&gt;.jks in the certs folder, that domain's key. A domain's
 * alias is kept as "domain\0alias".
 */
public final class SniKeyManager extends X509ExtendedKeyManager {

	private final X509KeyManager main;

	private SniKeyManager(X509KeyManager main) {
		this.main = main;
	}

	/** The server context of cert.jks and the settings' passwords, or null when there is no cert.jks. */
	public static SSLContext serverContext() {
		InputStream in = KeyStoreData.asInputStream();
		if (in == null) {
			return null;
		}
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(in, KeyStoreData.getKeyStorePassword());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KeyStoreData.getKeyManagerPassword());
			MultiDomainSslContext.loadMultiDomainContexts();
			for (MultiDomainSslContext d : NSIOServer.extensionHandlers.values()) {
				d.init(null);
			}
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(new KeyManager[] { new SniKeyManager((X509KeyManager) kmf.getKeyManagers()[0]) }, null, null);
			return context;
		} catch (Exception e) {
			System.out.println("SSL accepting handler failed " + e.getMessage());
			return null;
		}
	}

	private static X509KeyManager managerOf(MultiDomainSslContext d) {
		KeyManagerFactory kmf = (d == null) ? null : d.getKeyManagerFactory();
		return (kmf == null) ? null : (X509KeyManager) kmf.getKeyManagers()[0];
	}

	private X509KeyManager managerOf(String alias) {
		int i = alias.indexOf('\0');
		return (i < 0) ? main : managerOf(NSIOServer.extensionHandlers.get(alias.substring(0, i)));
	}

	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		SSLSession s = (engine == null) ? null : engine.getHandshakeSession();
		if (s instanceof ExtendedSSLSession) {
			for (SNIServerName n : ((ExtendedSSLSession) s).getRequestedServerNames()) {
				String host = (n instanceof SNIHostName) ? ((SNIHostName) n).getAsciiName() : "";
				X509KeyManager km = managerOf(NSIOServer.extensionHandlers.get(host));
				String alias = (km == null) ? null : km.chooseServerAlias(keyType, issuers, null);
				if (alias != null) {
					return host + "\0" + alias;
				}
			}
		}
		return main.chooseServerAlias(keyType, issuers, null);
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return managerOf(alias).getCertificateChain(alias.substring(alias.indexOf('\0') + 1));
	}

	public PrivateKey getPrivateKey(String alias) {
		return managerOf(alias).getPrivateKey(alias.substring(alias.indexOf('\0') + 1));
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return main.chooseServerAlias(keyType, issuers, socket);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return main.getServerAliases(keyType, issuers);
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return main.chooseClientAlias(keyType, issuers, socket);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return main.getClientAliases(keyType, issuers);
	}
}
