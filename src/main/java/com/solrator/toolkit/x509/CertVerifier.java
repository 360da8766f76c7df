package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.certstore.ValidationConfig;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.revocation.RevocationChecker;
import com.solrator.toolkit.x509.revocation.RevocationManager;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

public class CertVerifier implements ValidationInfo {

    // the stores and checkers used during certificate validation
    private CollectionCS certificateStore = null;
    private ExtensionTester extensionTester = null;
    private CollectionRS revocationStore = null;
    private UserRevocationInfo revocationInfo = null;
    private RevocationManager revocationManager = null;

    private X509Certificate rootOfTrust; //the current root of trust being used, not necessarily the first of the provided trust roots


    // the directory access information.
    private LdapDirectory directory = null;
    private ClientSettings clientSettings = null;
    private boolean forceV1CertAsCA = false;

    /**
     * Constructs a CertVerifier that may go to the directory of LDAP SSL server
     * one of several times when verifying certificates.
     * 
     * @param rootOfTrustCert
     *            an X509Certificate that serves as the trusted root of the
     *            certificate chain
     * @param directory
     *            an LDAP directory that may be used to access verification
     *            information.
     */
    public CertVerifier(X509Certificate rootOfTrustCert, LdapDirectory directory,
            ClientSettings clientSettings) {
        super();

        if (rootOfTrustCert == null)
            throw new IllegalArgumentException("A root of trust is required");
        this.rootOfTrust = rootOfTrustCert;
        this.directory = directory;

        // make sure the root of trust certificate is valid according to its own
        // dates. An expired root fails; a not yet valid root is accepted
        try {
            rootOfTrust.checkValidity();
        } catch (CertificateExpiredException cee) {
            throw new RuntimeException(
                    "The Certificate has expired and cannot be used to verify certificates: " + cee, cee);
        } catch (CertificateNotYetValidException cnyve) {
        }
        // The system property overrides any earlier setForceV1CertAsCA value each time an instance
        // is constructed.
        updateForceV1CertAsCA();

        if (clientSettings == null)
            this.clientSettings = new ClientSettings();
        else
            this.clientSettings = clientSettings;

        // The stores get this object while it is still under construction, so they must not depend
        // on fields assigned after their creation.
        certificateStore = new CollectionCS(this);
        extensionTester = new ExtensionTester(this);
        revocationStore = new CollectionRS(this);
        this.revocationManager = new RevocationManager(this);
        this.revocationManager.addRevocationChecker(revocationStore);

        // automatic searches for CRLs only when an LDAP directory is provided
        revocationStore.requireCRL(directory != null);

        // verify the signature of a self-signed root of trust
        try{
            if (rootOfTrust.isSelfSigned())
                rootOfTrust.verify();
        }catch (Exception e){
            throw new RuntimeException("Failed to verify the signature on the provided root of trust certificate: " + e); 
        }

        // The root is added to a process-wide certificate graph, not to this instance alone.
        CertificateGraph.Graph().addCertificate(rootOfTrust);

    }

    /*
     * This is a CertVerifier that uses a set of 'trusted
     * roots' for a trust point instead of just one
     */
    public CertVerifier(X509Certificate[] trustRootCerts, LdapDirectory directory,
            ClientSettings clientSettings) throws CertificationRootException {
        super();

        if ((trustRootCerts == null) || (trustRootCerts.length == 0))
            throw new CertificationRootException("No root-of-trust certificates were provided.");

        this.directory = directory;

        if (clientSettings == null)
            this.clientSettings = new ClientSettings();
        else
            this.clientSettings = clientSettings;

        extensionTester = new ExtensionTester(this);
        revocationStore = new CollectionRS(this);
        this.revocationManager = new RevocationManager(this);
        this.revocationManager.addRevocationChecker(revocationStore);
        // automatic searches for CRLs only when an LDAP directory is provided
        revocationStore.requireCRL(directory != null);

        updateForceV1CertAsCA();

        // use the first CA certificate among the trust roots as the root of trust
        for (int i = 0; i < trustRootCerts.length; i++) {
            X509Certificate x509Cert = trustRootCerts[i];
            if (iaik.x509.X509Certificate.isCertIssuingCaCert(x509Cert, getForceV1CertAsCA())) {
                rootOfTrust = x509Cert;
                break;
            }
        }

        // When no root is an issuing CA, the first array entry becomes the root of trust.
        if (rootOfTrust == null)
            rootOfTrust = trustRootCerts[0];

        try {
            if (rootOfTrust.isSelfSigned())
                rootOfTrust.verify();
        } catch (Exception e) {
            throw new CertificationRootException(
                    "Failed to verify the signature on the provided root of trust certificate: " + e); 
        }

        // Unlike the single-root constructor, the signature is checked before the dates, and
        // failures throw a checked CertificationRootException instead of RuntimeException.
        try {
            rootOfTrust.checkValidity();
        } catch (CertificateExpiredException cee) {
            throw new CertificationRootException(
                    "The Certificate has expired and cannot be used to verify certificates: " + cee, cee);
        } catch (CertificateNotYetValidException cnyve) {
        }

        certificateStore = new CollectionCS(this);

        // make the trust roots a part of the cert store
        certificateStore.addTrustedCertificates(trustRootCerts);

    }

    /**
     * Constructs a CertVerifier that may go to the directory of LDAP SSL server
     * one of several times when verifying certificates.
     * 
     * @param rootOfTrustCert
     *            an X509Certificate that serves as the trusted root of the
     *            certificate chain
     * @param directory
     *            an LDAP directory that may be used to access verification
     *            information.
     * @param clientSettings
     *            describe the end-user's configuration, such as used library
     *            configuration.
     * @param revocationInfo
     *            describes the end-user's support for certificate revocation.
     */
    public CertVerifier(X509Certificate rootOfTrustCert, LdapDirectory directory,
            ClientSettings clientSettings, UserRevocationInfo revocationInfo) {
        this(rootOfTrustCert, directory, clientSettings);
        if (revocationInfo != null){
            this.revocationInfo = revocationInfo;
            // The revocation manager built in the delegated constructor, holding revocationStore,
            // is replaced by the one from revocationInfo.
            this.revocationManager = revocationInfo.createRevocationManager(this);
        }
    }

    /**
     * Constructs a CertVerifier that may go to the directory of LDAP SSL server
     * one of several times when verifying certificates.
     * 
     * @param trustRootCerts
     *            an X509Certificate array that serves as the trusted root of the
     *            certificate chain
     * @param directory
     *            an LDAP directory that may be used to access verification
     *            information.
     * @param clientSettings
     *            describe the end-user's configuration, such as used library
     *            configuration.
     * @param revocationInfo
     *            describes the end-user's support for certificate revocation.
     */
    public CertVerifier(X509Certificate[] trustRootCerts, LdapDirectory directory,
            ClientSettings clientSettings, UserRevocationInfo revocationInfo)
            throws CertificationRootException {
        this(trustRootCerts, directory, clientSettings);
        if (revocationInfo != null) {
            this.revocationInfo = revocationInfo;
            this.revocationManager = revocationInfo.createRevocationManager(this);
        }

    }

    // supporting methods
    /**
     * Returns the CollectionCS
     */
    public CollectionCS getCertificateStore() {
        return this.certificateStore;
    }

    /**
     * Returns the ExtensionTester
     */
    public ExtensionTester getExtensionTester() {
        return this.extensionTester;
    }

    public CollectionRS getRevocationStore() {
        return this.revocationStore;
    }

    public RevocationChecker getRevocationChecker() {
        return this.revocationManager;
    }

    /**
     * @return Returns the directory.
     */
    public LdapDirectory getDirectory() {
        return directory;
    }

    /**
     * @param directory
     *            The directory to set.
     */
    public void setDirectory(LdapDirectory directory) {
        this.directory = directory;
    }

    public void setRevocationInfo(UserRevocationInfo ri){
        revocationInfo = ri;
        // A null argument throws NullPointerException here.
        revocationManager = revocationInfo.createRevocationManager(this);
    }

    public void setForceV1CertAsCA(boolean b){
        forceV1CertAsCA = b;
    }

    public void setValidationConfig(ValidationConfig config){
        if (config != null) {
            CollectionCS cst = getCertificateStore();
            if(cst != null){
                cst.setValidationConfig(config);
            }
        }
    }

    /**
     * @return ValidationConfig
     */
    public ValidationConfig getValidationConfig(){
        CollectionCS cst = getCertificateStore();
        if(cst != null){
            return cst.getValidationConfig();
        }
        return null;
    }

    private void updateForceV1CertAsCA(){
        forceV1CertAsCA = readForceV1CertsAsCAUsage();
    }

    public static boolean readForceV1CertsAsCAUsage(){
        String userValue =
            System.getProperty(
                    "com.solrator.toolkit.x509.CertVerifier.ForceV1CertAsCA",
                    "false");
        // Any value other than "true", ignoring case, means false, and so does a missing property.
        if (userValue.equalsIgnoreCase("true")){
            return true;
        }else{
            return false;
        }
    }

    public boolean getForceV1CertAsCA(){
        return forceV1CertAsCA;
    }

    public RevocationManager getRevocationManager(){
        return this.revocationManager;
    }

    /**
     * @return the RootOfTrust, this is one of the trusted root certs
     */
    public X509Certificate getRootOfTrust(){
        return rootOfTrust;
    }

    public X509Certificate[] getRootsOfTrust(){
        return certificateStore.getRootsOfTrust();
    }

    /**
     * @return Returns the clientSettings.
     */
    public ClientSettings getClientSettings() {
        return clientSettings;
    }

    /**
     * Main validation method
     */
    public X509Certificate[] validate(X509Certificate cert) throws CertificationException {
        // The availability check is done only here; the date-based validate below skips it.
        if (directory != null && !(directory.isAvailable()))  {
            String msg = "The Directory is not available.";
            if(directory instanceof JNDIDirectory){
                String url = ((JNDIDirectory)directory).getURL();
                msg = "The Directory at \"" + url + "\" is not available.";
            }
            throw new CertificationException(msg);
        }
        return certificateStore.validate(cert);
    }

    /**
     * Method to validate certs at a given date
     * 
     * @param cert cert to validate
     * @param validationDate date to perform validation against.
     * @return the validated certificates
     * @throws CertificationException if certificate fails validation
     * @throws RevocationWarningException if a revocation warning applies to the certificate
     */
    public X509Certificate[] validate(X509Certificate cert, Date validationDate)
            throws CertificationException, RevocationWarningException {
        return certificateStore.validate(cert, validationDate);
    }

    public UserRevocationInfo getRevocationInfo(){
        return revocationInfo;
    }

}
