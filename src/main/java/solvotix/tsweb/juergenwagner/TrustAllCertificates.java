/*
 * X509 trust manager whose checks return without throwing, so the TLS handshake in RdpConnection
 * proceeds whatever certificate the server sends.
 */
package solvotix.tsweb.juergenwagner;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Accepts every certificate chain without validation.
public final class TrustAllCertificates implements X509TrustManager
{
    @Override
    public final X509Certificate[] getAcceptedIssuers()
    {
        // Returns null rather than an empty array.
        return null;
    }
    
    @Override
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType)
    {
        return;
    }
    
    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType)
    {
        return;
    }
}
