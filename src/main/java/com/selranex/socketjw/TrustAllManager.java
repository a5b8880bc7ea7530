/*
 * Checks certificate chains by delegating to the platform's default X509 trust manager. That
 * manager comes from the default TrustManagerFactory initialised with a null KeyStore, which
 * selects the JVM's default trust store. When no such manager can be obtained, every check throws
 * CertificateException and no issuers are accepted; the ssl14 argument is ignored.
 */
package com.selranex.socketjw;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager
	implements X509TrustManager
		{
	private final X509TrustManager delegate;

	TrustAllManager(ssl14 ssl)
	{
		this.delegate = defaultTrustManager();
	}

	private static X509TrustManager defaultTrustManager()
	{
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException ex) { }
		// Reached on a GeneralSecurityException or when the factory offers no X509TrustManager;
		// the check methods turn this null into rejection.
		return null;
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		if (this.delegate == null) {
			throw new CertificateException("No default trust manager available");
		}
		this.delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		if (this.delegate == null) {
			throw new CertificateException("No default trust manager available");
		}
		this.delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		if (this.delegate == null) {
			return new X509Certificate[0];
		}
		return this.delegate.getAcceptedIssuers();
	}
}
