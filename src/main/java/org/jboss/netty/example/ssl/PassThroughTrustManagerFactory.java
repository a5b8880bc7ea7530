/*
 * Trust manager factory SPI whose trust manager is always the one shared instance created in the
 * static initializer. engineGetTrustManagers returns a new one-element array around it on each
 * call, and both engineInit variants ignore their arguments, so keystores and parameters have no
 * effect on the result.
 */
package org.jboss.netty.example.ssl;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

public final class PassThroughTrustManagerFactory extends TrustManagerFactorySpi {
    
    private static TrustManager  trustManager = null;
    static {
        trustManager = new solvotix.tsweb.juergenwagner.TrustAllCertificates();
    }
    public static TrustManager [] getTrustManagers() {
        return new TrustManager[] {trustManager};
    }

    protected final TrustManager [] engineGetTrustManagers() {
        return getTrustManagers();
    }

    protected final void engineInit(final KeyStore keystore) {
    }

    protected final void engineInit(final ManagerFactoryParameters managerFactoryParameters) {
    }
}
