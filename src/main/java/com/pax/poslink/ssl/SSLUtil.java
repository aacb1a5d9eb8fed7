/*
 * Builds TLS trust either from the certificates in a PEM stream alone or from those combined with
 * the system's default trust store. The combined context wraps both sets of X509 trust managers in
 * one manager. That manager accepts a chain as soon as any of them accepts it, asking the PEM
 * managers first.
 */
package com.pax.poslink.ssl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtil {

    /**
     * Trust managers that trust the certificates of a PEM stream.
     */
    public static TrustManager[] getSpecificTrustManagersFromPem(InputStream pem) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty key store; it must be loaded before entries can be
        // set.
        keyStore.load(null, null);
        int index = 0;
        for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(pem)) {
            // The running index gives each certificate its own alias (ca0, ca1 and so on), so no
            // entry overwrites another.
            keyStore.setCertificateEntry("ca" + index++, certificate);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return factory.getTrustManagers();
    }

    /**
     * TLS context that accepts a chain trusted by one of the given managers or by the system's
     * default trust store.
     */
    public static SSLContext createSSLContextSpecificCertAndDefaultCert(TrustManager[] specificTrustManagers) throws Exception {
        final List<X509TrustManager> managers = new ArrayList<>();
        // Added first, so the given managers are asked before the default ones; addX509 drops any
        // manager that is not an X509TrustManager.
        addX509(managers, specificTrustManagers);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trusted certificates.
        factory.init((KeyStore) null);
        addX509(managers, factory.getTrustManagers());

        X509TrustManager any = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // This exception is thrown only when the list is empty; otherwise the last
                // manager's failure is rethrown after all of them have refused.
                CertificateException last = new CertificateException("no trust manager");
                for (X509TrustManager manager : managers) {
                    try {
                        manager.checkClientTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                        last = e;
                    }
                }
                throw last;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                CertificateException last = new CertificateException("no trust manager");
                for (X509TrustManager manager : managers) {
                    try {
                        manager.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                        last = e;
                    }
                }
                throw last;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Union of all managers' issuers; a certificate known to both sources appears
                // twice.
                List<X509Certificate> issuers = new ArrayList<>();
                for (X509TrustManager manager : managers) {
                    for (X509Certificate issuer : manager.getAcceptedIssuers()) {
                        issuers.add(issuer);
                    }
                }
                return issuers.toArray(new X509Certificate[0]);
            }
        };

        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // No key managers are given, so the context presents no client certificate; only the
        // combined manager judges peers.
        context.init(null, new TrustManager[]{any}, new SecureRandom());
        return context;
    }

    private static void addX509(List<X509TrustManager> managers, TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                managers.add((X509TrustManager) trustManager);
            }
        }
    }
}
