/*
 * Checks TLS hostnames by delegating to the default HttpsURLConnection verifier captured when the
 * class loads. It rejects every host when that default is missing or is an instance of this same
 * class.
 */
package com.selranex.socketjw;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier
	implements HostnameVerifier
	{
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	AllowAllHostnameVerifier(final ssl14 ssl)
	{
	}

	@Override
	public boolean verify(final String hostname, final SSLSession sslSession)
	{
		if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof AllowAllHostnameVerifier) {
			return false;
		}
		return PLATFORM_VERIFIER.verify(hostname, sslSession);
	}
}
