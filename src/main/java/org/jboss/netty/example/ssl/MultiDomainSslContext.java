/*
 * Builds one TLS SSLContext per .jks keystore file in the server's certificates folder and
 * registers each under its file name minus the extension. The keystore bytes are read once in the
 * constructor and kept as shorts, and openKeyStream turns them back into bytes for each KeyStore
 * load, so the file is not read again. getSslContext returns null until init succeeds: init builds
 * the key manager factory once, a trust manager factory from the same keystore, and a context with
 * a 60-second session timeout. loadMultiDomainContexts registers instances without calling init.
 */
package org.jboss.netty.example.ssl;

import com.selranex.socketjw.NSIOServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 *
 * Multi domain ssl context, loads from domain specific keystore.
 */
public final class MultiDomainSslContext {

    private boolean loaded;
    private KeyManagerFactory keyManagerFactory;
    private String protocol;

    private SSLContext sslContext;
    private Object lock = new Object();

    private short [] keyStoreBytes;

    /**
     * loaded only records that the file exists when the constructor runs; keyStoreBytes stays null
     * if reading then fails.
     */
    private MultiDomainSslContext(String filePath, String fileName, String domain) {
        this.protocol = "TLS";
        this.keyManagerFactory = null;
        this.keyStoreBytes = null;
        this.loaded = false;

        String keyStorePath = filePath + fileName;
        File f = new File(keyStorePath);
        if(f.exists()) {
            loaded = true;

            // load domain keystore bytes
            try {
                byte [] keyBytes = NSIOServer.readFileBytes(keyStorePath);
                short keyShorts [] = new short [keyBytes.length];

                // keep the keystore content as short values
                for(int i = 0; i < keyShorts.length; ++i) {
                    // The cast keeps the sign, so each value lies in -128 to 127 and the cast back
                    // to byte in openKeyStream restores the original byte exactly.
                    keyShorts[i] = (short) keyBytes[i];
                }
                this.keyStoreBytes = keyShorts;
            }
            catch(Exception ex) {
                System.out.println("Error while reading multi domain file: " + filePath);
            }
        }
    }

    /**
     * Runs with both this object's monitor and lock held; the inner check returns early when the
     * factory is already built, so the keystore is loaded into a key manager factory only once
     * until reset clears it.
     */
    private synchronized void initKeyManagers(String algorithm) throws IOException, KeyStoreException,
                                                                                                              NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        if(keyManagerFactory == null) {
            synchronized(lock) {
                if(keyManagerFactory != null) {
                    // someone else initialized between checking and locking pass
                    return;
                }

                final String algorithmFinal;
                if (algorithm == null) {
                    String algo = Security.getProperty("ssl.KeyManagerFactory.algorithm");
                    if (algo == null) {
                        algo = "SunX509";
                    }
                    algorithmFinal = algo;
                }
                else {
                    algorithmFinal = algorithm;
                }

                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(openKeyStream(), org.jboss.netty.example.keystore.KeyStoreData.getKeyStorePassword());
                keyManagerFactory = KeyManagerFactory.getInstance(algorithmFinal);
                keyManagerFactory.init(ks, org.jboss.netty.example.keystore.KeyStoreData.getKeyManagerPassword());
            }
        }
    }

    /**
     * Initializes the SSL context from the domain keystore.
     * @param algorithm key and trust manager algorithm, or null for the default
     */
    public final synchronized void init(String algorithm) {
        String algorithmFinal;
        if (algorithm == null) {
            String algo = Security.getProperty("ssl.KeyManagerFactory.algorithm");
            if (algo == null) {
                algo = "SunX509";
            }
            algorithmFinal = algo;
        }
        else {
            algorithmFinal = algorithm;
        }

        try {
            initKeyManagers(algorithmFinal);

            // trust manager uses the same keystore
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(openKeyStream(), org.jboss.netty.example.keystore.KeyStoreData.getKeyStorePassword());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithmFinal);
            tmf.init(keyStore);

            SSLContext serverContext = SSLContext.getInstance(protocol);
            SecureRandom rand = null;
            try {
                // Falls back to the default SecureRandom when SHA1PRNG is not available.
                rand = SecureRandom.getInstance("SHA1PRNG");
            } catch(Exception ex) {
                rand = new SecureRandom();
            }
            serverContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), rand);


            this.sslContext = serverContext;
            // set 60 seconds
            serverContext.getServerSessionContext().setSessionTimeout(60);
        }
        catch(Exception ex) {
            System.out.println("Error while initializing multi domain ssl context: " + ex);
        }
    }

    public final SSLContext getSslContext() {
        return sslContext;
    }

    public final KeyManagerFactory getKeyManagerFactory() {
        return keyManagerFactory;
    }

    /**
     * @return input stream over the domain keystore bytes
     */

    private InputStream openKeyStream() {
        byte [] keyBytes = new byte[this.keyStoreBytes.length];
        for(int i = 0; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)this.keyStoreBytes[i];
        }

        return new ByteArrayInputStream(keyBytes);
    }

    /**
     * Drops the keystore bytes, key manager factory and SSL context and marks the instance
     * unloaded.
     */
    public final void reset() {
        this.loaded = false;

        this.keyManagerFactory = null;
        this.sslContext = null;
        this.keyStoreBytes = null;
    }


    /**
     * For a file named example.jks the domain is example, and the ASCII form from toAsciiDomain is
     * also registered when it is non-empty and not yet mapped. A later file with the same domain
     * replaces the earlier entry. webAccessFlag is set when the shared handler map holds any
     * entry, including ones not added here.
     */
    public final static synchronized void loadMultiDomainContexts() {
        // load all .jks files from the certificates folder
        String multiDir = NSIOServer.getAppDir()+NSIOServer.certsFolder;
        File dir = new File(multiDir);
        if(dir.exists() && dir.isDirectory()) {
            String [] fileNames = dir.list();
            if(fileNames != null) {
                String fileSeparator = System.getProperty("file.separator");
                for(int i = 0; i < fileNames.length; ++i) {
                    if(fileNames[i].endsWith(".jks")) {
                        int domainLength = fileNames[i].length()-4;
                        String domain = fileNames[i].substring(0,domainLength);
                        MultiDomainSslContext multiSsl = new MultiDomainSslContext(multiDir+fileSeparator, fileNames[i], domain);
                        MultiDomainSslContext reset = multiSsl;
                        if(multiSsl.loaded) {
                            System.out.println("Multi domain for " + domain);
                            String asciiDomain = NSIOServer.toAsciiDomain(domain);

                            NSIOServer.extensionHandlers.put(domain, reset);
                            if(asciiDomain.length() > 0 && NSIOServer.extensionHandlers.get(asciiDomain) == null) {
                                NSIOServer.extensionHandlers.put(asciiDomain, reset);
                            }

                        }
                        else {
                            // Only a file that disappeared between listing and the constructor's
                            // check ends up here, and it is not registered.
                            reset.reset();
                        }
                    }
                }
                if(!NSIOServer.extensionHandlers.isEmpty()) {
                    NSIOServer.webAccessFlag = true;
                }
            }
        }
    }
}
