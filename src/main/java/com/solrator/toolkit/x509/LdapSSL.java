package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * 
 * This interface defines the API that may be used on LDAP SSL servers. It is
 * entended to be used as well on SSL socket factories that work with LDAP SSL
 * servers.
 */
public interface LdapSSL {

    /**
     * Sets the client credentials that are to be used for authentication to LDAP
     * servers. This method is to be used only if Client Certificate
     * Authentication is performed at the SSL layers.
     */
    public void setClientCredentials(X509Certificate[] clientCertChain, PrivateKey clientKey)
            throws CertificationRootException, CertificateException;

    /**
     * Sets the trust roots used to verify the LDAP server's certificate.
     * 
     * @param trustRoots the trust root certificates
     * @param clientSettings the client settings
     * @throws CertificateException
     *             if the trust roots cannot be accepted
     */
    public void setTrustRoots(X509Certificate[] trustRoots, ClientSettings clientSettings)
            throws CertificateException, CertificationRootException;

    /**
     * @return client certificate chain
     */
    public X509Certificate[] getClientCredentials();

    /**
     * @return trust roots
     */
    public X509Certificate[] getTrustRoots();

}
