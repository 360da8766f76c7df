package com.solrator.toolkit.x509;

import iaik.x509.X509CRL;

import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;

import javax.naming.NamingException;

/**
 * The LDAPDirectory interface defines the operations that are used to get information from an
 * LDAP directory.
 */
public interface LdapDirectory{
    /**
     * @param dn the entry that holds the CertificateRevocationList to be fetched.
     * @param authorityRevocationList whether to fetch the authorityRevocationList instead of the
     *        certificateRevocationList
     * @return the array of crls
     * @throws NamingException
     * @throws CRLException
     */
    public X509CRL[] getCRLs(String dn, boolean authorityRevocationList) throws NamingException, CRLException;

    /**
     * @param dn the entry to get the attribute from
     * @param attr the attribute to get
     * @return the ldap data corresponding to the provided dn and attribute
     * @throws NamingException if an error occurs while fetching the data 
     */
    public byte[][] getAttr(String dn, String attr) throws NamingException;

    /**
     * Determines if the directory is available.
     * 
     * @return true if the directory is available, false otherwise.
     */
    public boolean isAvailable();

    /**
     * Sets the client credentials used to connect to the directory.
     * 
     * @param clientCert the client certificate
     * @param parentCaCert the CA certificate that issued the client certificate
     * @param clientKey the client's private key
     */
    public void setClientCredentials(X509Certificate clientCert, X509Certificate parentCaCert, PrivateKey clientKey);


}
