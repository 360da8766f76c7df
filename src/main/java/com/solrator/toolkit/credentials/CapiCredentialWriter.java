package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

/**
 * Writes credentials (certificate, key pair, certificate chain) to the Windows native security API
 * (CAPI).
 */
public class CapiCredentialWriter extends CredentialWriter {
    /** Trace log instance. */
    static final TraceLog traceLog = TraceLogFactory.getInstance()
                .getTraceLogInstance("com.solrator.toolkit.credentials.CapiCredentials",
                "CapiCredentials");

    /**
     * Create a <code>CapiCredentialWriter</code> that writes to the system credential store
     * with no CAPI CSP configuration.
     */
    public CapiCredentialWriter() {
        // Writes to the certificate store, with no CSP config, and passes true as the third flag.
        handler = new CapiCertStoreWriter(true, null, true);
    }

    /**
     * Create a <code>CapiCredentialWriter</code> with no CAPI CSP configuration.
     * @param writeToCertStore If {@code false}, does not write the certificate to the system credential store.
     */
    public CapiCredentialWriter(boolean writeToCertStore) {
        this(writeToCertStore, null);
    }

    /**
     * Create a <code>CapiCredentialWriter</code> using the specified CAPI CSP configuration.
     * @param writeToCertStore If {@code false}, does not write the certificate to the system credential store.
     * @param cspConfig Object that can be used to query for CSP configuration information
     * such as the name of the default non-SC CSP to use when
     * creating a non-SC certificate. Can be <code>null</code>.
     */
    public CapiCredentialWriter(boolean writeToCertStore, CapiCSPConfig cspConfig) {
         // Passes the same third flag as the default constructor; a null cspConfig is allowed.
         handler = new CapiCertStoreWriter(writeToCertStore, cspConfig, true);
    }

    /**
     * Gets the type of this credential writer.
     */
    @Override
    public String getType() {
        return "CapiCredentialWriter";
    }

    /**
     * Deletes a CAPI credential corresponding to the specified {@code CapiIdentity}.
     * @param capiIdentityToDelete The CAPI identity whose credential is deleted.
     */
    public static void eraseIdentity(CapiIdentity capiIdentityToDelete) throws CapiException {
        // Static, so it needs no writer instance.
        CapiCertStoreWriter.eraseIdentity(capiIdentityToDelete);
    }

    /**
     * Gets the write-CA-certs flag.
     */
    public boolean getWriteCACertificates() {
        // Every accessor casts the handler; every constructor here sets a CapiCertStoreWriter, so
        // the cast holds.
        return ((CapiCertStoreWriter) handler).getWriteCACertificates();
    }

    /**
     * Returns {@code true} if newly registered credentials get added to the system
     * credential store.
     * @return {@code true} if newly registered credentials are added to the system
     * credential store.
     */
    public boolean isWriteToCertStoreEnabled() {
        return ((CapiCertStoreWriter) handler).isWriteToCertStoreEnabled();
    }

    /**
     * Determines if the credential writer should add certificates to the system credential store.
     * @param writeToCertStoreEnabled Set to {@code true} to enable applications to add certificates
     * to the system credential store.
     */
    public void setWriteToCertStoreEnabled(boolean writeToCertStoreEnabled) {
        ((CapiCertStoreWriter)handler).setWriteToCertStoreEnabled(writeToCertStoreEnabled);
    }
    /**
     * Determines if keys should be imported as secure keys.
     * @param forceSecureKeyImport Set to {@code true} to force keys to be imported as secure keys.
     */
    public void setForceSecureKeyImport(boolean forceSecureKeyImport) {
        ((CapiCertStoreWriter)handler).setForceSecureKeyImport(forceSecureKeyImport);
    }

    /**
     * Determines if keys should be imported as secure keys.
     * @return {@code true} if keys are forced to be imported as secure keys.
     */
    public boolean getForceSecureKeyImport() {
        return ((CapiCertStoreWriter)handler).getForceSecureKeyImport();
    }

    /**
     * Sets whether to delete keys silently when replacing a certificate.
     * @param silentDeleteEnabled Set to {@code true} to delete keys silently.
     */
    public void setSilentDeleteEnabled(boolean silentDeleteEnabled) {
        ((CapiCertStoreWriter)handler).setSilentDeleteEnabled(silentDeleteEnabled);
    }

    /**
     * Determines whether keys are deleted silently when replacing a certificate.
     * @return {@code true} if keys are silently deleted when replacing a certificate.
     */
    public boolean isSilentDeleteEnabled() {
        return ((CapiCertStoreWriter) handler).isSilentDeleteEnabled();
    }

    /**
     * Determines whether unused keys and certificates are deleted.
     * @param deleteUnusedKeysAndCerts Set to {@code true} to delete unused keys and certificates.
     */
    public void setDeleteUnusedKeysAndCerts(boolean deleteUnusedKeysAndCerts) {
        ((CapiCertStoreWriter) handler).setDeleteUnusedKeysAndCerts(deleteUnusedKeysAndCerts);
    }

    /**
     * Gets the flag that determines whether unused keys and certificates are deleted.
     * @return The flag that determines whether unused keys and certificates are deleted.
     */
    public boolean isDeleteUnusedKeysAndCertsEnabled() {
        return ((CapiCertStoreWriter) handler).isDeleteUnusedKeysAndCertsEnabled();
    }
}
