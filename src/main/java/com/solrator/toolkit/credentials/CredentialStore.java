package com.solrator.toolkit.credentials;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

/**
 * The keys and certificates of a logged-in user, as a credential reader loaded them: the key
 * entries (current and history keys), the CA certificate that issued the user's certificates,
 * the root CA certificate, intermediate CA certificates, the password history and the options.
 */
final class CredentialStore {

    private final List<CredentialEntry> entries = new ArrayList<CredentialEntry>();

    private X509Certificate caCertificate;

    private X509Certificate rootCertificate;

    private List<X509Certificate> intermediateCertificates;

    private PasswordHistory passwordHistory;

    private final Options options = new Options();

    CredentialStore() {
    }

    /**
     * A store whose password history starts with the given password.
     */
    CredentialStore(SecureStringBuffer password) {
        this.passwordHistory = new PasswordHistory(password);
    }

    /**
     * A store of the keys and certificates a key management transaction with the CA received:
     * one entry per certificate that came with its private key (the signing key pair, and the
     * encryption key pairs, of which all but the newest are history keys), the CA certificates,
     * and a password history that starts with the given password.
     *
     * @exception KeyException if a private key cannot be kept
     */
    CredentialStore(CmpTransaction data, SecureStringBuffer password) throws KeyException {
        this(password);
        CredentialEntry newestEncryption = null;
        // Record order matters: of the "Encryption" entries only the last stays current and every
        // earlier one is marked historic. For example, encryption records A, B, C leave A and B
        // historic and C current.
        for (CertificateRecord record : data.certificateRecords) {
            X509Certificate certificate = record.getCertificate();
            PrivateKey key = record.getPrivateKey();
            // Records lacking a certificate or a private key are skipped without error.
            if (certificate == null || key == null) {
                continue;
            }
            CredentialEntry entry = newEntry(key, certificate);
            // A certificate that allows signing, or has no key usage, yields "Verification" here,
            // so signing and dual-use entries are never marked historic.
            if (CredentialEntry.ENCRYPTION.equals(entry.getAttributes().getUsage())) {
                if (newestEncryption != null) {
                    newestEncryption.getAttributes().setHistoric(Boolean.TRUE);
                }
                newestEncryption = entry;
            }
            addEntry(entry);
        }
        // These are set after the entries. setCaCertificate replaces any issuing CA certificate,
        // unlike addCaCertificate.
        setCaCertificate(data.getCACertificate());
        setRootCertificate(data.getRootCACertificate());
        setIntermediateCertificates(data.getIntermediateCACertificates());
    }

    /**
     * An entry for a private key and its certificate; a key that is not a toolkit key is taken in
     * as one, and a key kept in CryptoAPI or on a token stays where it is.
     */
    static CredentialEntry newEntry(PrivateKey key, X509Certificate certificate) throws KeyException {
        // The instanceof tests bind before ?:. Any other key is rebuilt from its encoding with the
        // certificate's key usage, which may be null.
        EntrustPrivateKey kept = key instanceof ConfinedPrivateKey.Exportable || key instanceof CapiPrivateKey
            || key instanceof TokenPrivateKey ? (EntrustPrivateKey) key
            : ConfinedPrivateKey.getExportableInstance(key.getEncoded(), certificate.getKeyUsageExtension());
        return new CredentialEntry(kept, certificate);
    }

    void addEntry(CredentialEntry entry) {
        entries.add(entry);
    }

    /**
     * The key entries, the list itself: readers add the keys they load to it.
     */
    List<CredentialEntry> getPrivateKeys() {
        // This is the same list as getCredentialEntries, so changes by callers show in the store,
        // and close empties it.
        return entries;
    }

    /**
     * The key entries, the list itself, in the order they were added.
     */
    List<CredentialEntry> getCredentialEntries() {
        return entries;
    }

    /**
     * The entries of the current (not historic) keys.
     */
    List<CredentialEntry> getCurrentKeys() {
        // A new list is built on each call, so changing it does not change the store.
        List<CredentialEntry> list = new ArrayList<CredentialEntry>();
        for (CredentialEntry e : entries) {
            if (e.isCurrent()) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * The entry whose certificate has the given issuer and serial number, or null.
     */
    CredentialEntry findEntry(Name issuer, BigInteger serialNumber) {
        for (CredentialEntry e : entries) {
            X509Certificate c = e.getCertificate();
            // Entries known only by identifier never match; the first match is returned.
            if (c != null && c.getSerialNumber().equals(serialNumber) && c.getIssuerDN().equals(issuer)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The current signing entry: the last current entry whose usage is "Verification", or null.
     */
    CredentialEntry getSigningEntry() {
        CredentialEntry found = null;
        for (CredentialEntry e : entries) {
            // Later entries replace earlier ones. Requiring a certificate lets getX500Name read
            // the subject without a null check.
            if (e.isCurrent() && CredentialEntry.VERIFICATION.equals(e.getAttributes().getUsage()) && e.getCertificate() != null) {
                found = e;
            }
        }
        return found;
    }

    /**
     * The current decryption entry: the last current entry with a certificate that decrypts,
     * an encryption key pair before a dual-use one; or null.
     */
    CredentialEntry getEncryptionEntry() {
        CredentialEntry found = null;
        for (CredentialEntry e : entries) {
            // Once an "Encryption"-usage entry is found it is kept, so the first such entry wins;
            // until then each later decrypting entry replaces the previous one. For example, dual
            // D1, encryption E1, encryption E2, dual D2 gives E1.
            if (e.isCurrent() && e.isDecryptionKey() && e.getCertificate() != null
                    && (found == null || !CredentialEntry.ENCRYPTION.equals(found.getAttributes().getUsage()))) {
                found = e;
            }
        }
        return found;
    }

    /**
     * Adds a CA certificate; the first one added becomes the issuing CA certificate.
     */
    void addCaCertificate(X509Certificate certificate) {
        // Later CA certificates are ignored here.
        if (caCertificate == null) {
            caCertificate = certificate;
        }
    }

    void setCaCertificate(X509Certificate certificate) {
        this.caCertificate = certificate;
    }

    X509Certificate getCaCertificate() {
        return caCertificate;
    }

    void setRootCertificate(X509Certificate certificate) {
        this.rootCertificate = certificate;
    }

    X509Certificate getRootCertificate() {
        return rootCertificate;
    }

    void setIntermediateCertificates(List<X509Certificate> certificates) {
        // Keeps the caller's list itself; null is allowed.
        this.intermediateCertificates = certificates;
    }

    /**
     * The intermediate CA certificates between the issuing CA and the root, or null.
     */
    List<X509Certificate> getIntermediateCertificates() {
        return intermediateCertificates;
    }

    void setPasswordHistory(PasswordHistory history) {
        this.passwordHistory = history;
    }

    PasswordHistory getPasswordHistory() {
        return passwordHistory;
    }

    Options getOptions() {
        return options;
    }

    /**
     * The user's name: the subject of the current signing certificate, else of the current
     * decryption certificate; null when the store has neither.
     */
    Name getX500Name() {
        CredentialEntry e = getSigningEntry();
        if (e == null) {
            e = getEncryptionEntry();
        }
        // Both finders return only entries with a certificate. The cast needs the subject to be an
        // IAIK Name.
        return e == null ? null : (Name) e.getCertificate().getSubjectDN();
    }

    /**
     * Whether the store must be written in the version 3 profile layout; no store here needs it,
     * so profiles are written as version 4, which keeps the version 3 sections as well.
     */
    boolean isLegacyProfile() {
        return false;
    }

    /**
     * Destroys the private keys and forgets the entries.
     */
    void close() {
        // Keys are destroyed before the entries are forgotten. Entries already handed out keep
        // their attributes but no longer hold a private key.
        for (CredentialEntry e : entries) {
            e.dispose();
        }
        entries.clear();
    }
}
