/*
 * Read-only view of the state that validation helpers share: stores, checkers, directory, root of
 * trust and settings. CertVerifier implements it, and HttpConnection reads getClientSettings from
 * it for its timeouts.
 */
package com.solrator.toolkit.x509;

import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.revocation.RevocationChecker;
import com.solrator.toolkit.x509.revocation.RevocationManager;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509Certificate;

public interface ValidationInfo {
    public CollectionCS getCertificateStore();

    public ExtensionTester getExtensionTester();

    public CollectionRS getRevocationStore();

    public RevocationChecker getRevocationChecker();

    public LdapDirectory getDirectory();

    public void setDirectory(LdapDirectory directory);

    public X509Certificate getRootOfTrust();

    public boolean getForceV1CertAsCA();

    public ClientSettings getClientSettings();

    public RevocationManager getRevocationManager();

    /**
     * In CertVerifier this also rebuilds the revocation manager through createRevocationManager,
     * so getRevocationManager then returns the new one.
     */
    public void setRevocationInfo(UserRevocationInfo ri);

    public UserRevocationInfo getRevocationInfo();
}
