package com.solrator.toolkit.x509.directory;

import java.security.cert.X509Certificate;

/**
 * The LDAPS settings of a directory: whether the connection uses SSL, and the certificates
 * trusted to identify LDAPS servers. The trusted certificates go to the LDAPSTrustStoreSingleton,
 * because JNDI creates the SSL socket factory itself and so all LDAPS connections share them.
 */
public class LDAPSConfig {

    /**
     * SSL stays off until setSSLEnabled(true) is called.
     */
    private boolean sslEnabled = false;

    public LDAPSConfig() {
    }

    public void setSSLEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isSSLEnabled() {
        return sslEnabled;
    }

    /**
     * Adds certificates trusted to identify LDAPS servers; null is ignored.
     */
    public void addTrustCerts(X509Certificate[] certs) {
        // The certificates are not kept here; every LDAPSConfig adds to the same shared store, so
        // they apply to all LDAPS connections.
        LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton().addCertificates(certs);
    }
}
