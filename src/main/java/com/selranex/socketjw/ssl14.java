package com.selranex.socketjw;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ssl14 {
    private TrustManager[] trustManagers;
    private HostnameVerifier hostnameVerifier;

    public ssl14()   {
        //Installs process-wide defaults for HttpsURLConnection
        this.trustManagers = null;
        this.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            //https setup
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(org.jboss.netty.example.keystore.KeyStoreData.asInputStream(), org.jboss.netty.example.keystore.KeyStoreData.getKeyStorePassword());

            // Set up key manager factory to use our key store
            String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
            if (algorithm == null) {
                algorithm = "SunX509";
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
            kmf.init(keyStore, org.jboss.netty.example.keystore.KeyStoreData.getKeyManagerPassword());

            SSLContext context = SSLContext.getInstance("SSL");

            context.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        } catch (Exception ex) {
            System.out.println("SSL accepting handler failed " + ex.getMessage());
        }
    }

    /*
     * Entry method
     */
    public static void main(String[] args) {
        new ssl14();
    }
}
