package com.solrator.toolkit.x509.directory;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificate chains of LDAPS servers (and clients) that lead to one of the given
 * certificates, by the PKIX rules of the platform's trust manager. With no certificates, nothing
 * is trusted.
 */
public class LDAPSTrustManager implements X509TrustManager {

    private final X509Certificate[] trustCerts;

    private final X509TrustManager delegate;

    public LDAPSTrustManager(X509Certificate[] trustCerts) {
        // The array is cloned, so later changes by the caller do not alter the anchors. Null
        // becomes empty, which trusts nothing.
        this.trustCerts = (trustCerts == null) ? new X509Certificate[0] : trustCerts.clone();
        X509TrustManager pkix = null;
        if (this.trustCerts.length > 0) {
            try {
                KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null input creates an empty key store; setCertificateEntry fails on
                // a store that was never loaded.
                anchors.load(null, null);
                for (int i = 0; i < this.trustCerts.length; i++) {
                    // The index makes each alias unique, so no certificate overwrites another.
                    anchors.setCertificateEntry("trust" + i, this.trustCerts[i]);
                }
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(anchors);
                TrustManager[] managers = factory.getTrustManagers();
                for (int i = 0; i < managers.length && pkix == null; i++) {
                    if (managers[i] instanceof X509TrustManager) {
                        pkix = (X509TrustManager) managers[i];
                    }
                }
            } catch (Exception e) {
                // On any failure the delegate stays null, so every chain is rejected from then on,
                // never accepted.
                LDAPSTrustStoreSingleton.log.trace("The LDAPS trust certificates cannot be used: " + e.getMessage());
            }
        }
        this.delegate = pkix;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (delegate == null) {
            throw new CertificateException("No certificates are trusted for LDAPS");
        }
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (delegate == null) {
            throw new CertificateException("No certificates are trusted for LDAPS");
        }
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A copy, so callers cannot change the array that getAcceptedIssuers returns to others.
        return trustCerts.clone();
    }
}
