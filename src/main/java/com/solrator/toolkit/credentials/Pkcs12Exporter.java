package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.x509.X509Certificate;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Writes a user's keys and certificates as PKCS #12, protected with the user's password: the
 * keys the export mode of {@link PKCS12Writer} selects, each with its certificate (paired through
 * the localKeyId attribute, the SHA-1 hash of the certificate) and, unless turned off, the CA
 * certificates above them. The key-generation mode does not change the output: the PBE keys
 * are always derived as {@link PKCS12} writes them.
 */
final class Pkcs12Exporter extends CredentialWriterBase {

    private final OutputStream outputStream;

    /**
     * One of the PKCS12Writer export modes; any value select does not list exports every
     * credential entry.
     */
    private final int keyExportMode;

    private X509Certificate[] certificates;

    private boolean exportCaCertificates = true;

    private String friendlyName;

    private boolean forceFriendlyName;

    private boolean useLegacyEcKeyFormat;

    /**
     * Cleared only once the stream is written and closed; prepareWrite then refuses a second
     * write.
     */
    private boolean writable = true;

    private CredentialBase writeSource;

    Pkcs12Exporter(OutputStream outputStream, int keyExportMode, int keyGenMode) {
        if (outputStream == null) {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        }
        this.outputStream = outputStream;
        this.keyExportMode = keyExportMode;
    }

    /**
     * Exports only the keys whose certificates are among these (null: no restriction).
     */
    void setCertificates(X509Certificate[] certificates) {
        // A copy, so later changes to the caller's array do not change which keys are exported.
        this.certificates = certificates == null ? null : certificates.clone();
    }

    /**
     * Whether the CA certificates go with the keys (the default).
     */
    void setExportCaCertificates(boolean exportCaCertificates) {
        this.exportCaCertificates = exportCaCertificates;
    }

    /**
     * The friendly name of the first key exported (all keys, when forced); keys without one are
     * named "signing" or "encryption" after their use, or by their identifier.
     */
    void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    void setForceFriendlyName(boolean force) {
        this.forceFriendlyName = force;
    }

    /**
     * Whether EC private keys carry their curve parameters also inside the ECPrivateKey structure
     * (RFC 5915 'parameters'), as older readers expect; otherwise they are written as stored.
     */
    void setUseLegacyEcKeyFormat(boolean useLegacyFormat) {
        this.useLegacyEcKeyFormat = useLegacyFormat;
    }

    @Override
    CredentialWriterType getWriterType() {
        return CredentialWriterType.PKCS12_WRITER;
    }

    @Override
    void setPasswords(SecureStringBuffer oldpass, SecureStringBuffer newpass) throws UserFatalException, UserBadPasswordException {
        // the password is read from the credential when writing
    }

    @Override
    boolean isWritable() {
        return writable;
    }

    @Override
    void prepareWrite(CredentialBase read) throws UserFatalException {
        if (!isWritable()) {
            throw new UserFatalException("The PKCS12 writer has already written its stream");
        }
        // writeCredential reads the session and password from this source, so prepareWrite must
        // run first.
        writeSource = read.asBase();
    }

    @Override
    void writeCredential(CredentialEntry newsigner, EntrustCertTypeSettings settings, boolean confirmSigner) throws UserFatalException {
        CredentialStore store = writeSource.getSession();
        List<CredentialEntry> entries = select(store);
        // Nothing is written to the stream when no key is selected.
        if (entries.isEmpty()) {
            throw new UserFatalException("The digital identity has no keys to export in the selected key export mode");
        }
        List<KeyBag> keyBags = new ArrayList<KeyBag>();
        List<CertificateBag> certBags = new ArrayList<CertificateBag>();
        List<String> names = new ArrayList<String>();
        char[] password = null;
        try {
            for (int i = 0; i < entries.size(); i++) {
                CredentialEntry e = entries.get(i);
                // The given name goes to the first key only, or to every key when forced; forcing
                // with no name leaves every key unnamed.
                String name = (forceFriendlyName || (i == 0 && friendlyName != null)) ? friendlyName : defaultName(e);
                if (name != null) {
                    // Repeated names get a counter; a forced name "work" on three keys gives
                    // "work", "work (2)" and "work (3)".
                    name = unique(name, names);
                    names.add(name);
                }
                // The key bag and its certificate bag carry the same localKeyId (SHA-1 of the DER
                // certificate) so readers pair them; a key without a certificate uses its
                // identifier's UTF-8 bytes.
                byte[] keyId = e.getCertificate() != null ? MessageDigest.getInstance("SHA-1").digest(e.getCertificate().toByteArray())
                        : e.getIdentifier().getBytes("UTF-8");
                keyBags.add(new KeyBag(exportableKey(e), name, keyId));
                if (e.getCertificate() != null) {
                    certBags.add(new CertificateBag(e.getCertificate(), name, keyId));
                }
            }
            // CA certificates go in the order CA, intermediates, root, each only once, and without
            // name or key id, so none is paired with a key.
            if (exportCaCertificates) {
                List<X509Certificate> cas = new ArrayList<X509Certificate>();
                add(cas, store.getCaCertificate());
                if (store.getIntermediateCertificates() != null) {
                    for (X509Certificate c : store.getIntermediateCertificates()) {
                        add(cas, c);
                    }
                }
                add(cas, store.getRootCertificate());
                for (X509Certificate c : cas) {
                    certBags.add(new CertificateBag(c, null, null));
                }
            }
            PKCS12 pkcs12 = new PKCS12(keyBags.toArray(new KeyBag[keyBags.size()]), certBags.toArray(new CertificateBag[certBags.size()]));
            // Read only after all bags are built and wiped in finally, so the plain password lives
            // only for encryption.
            password = writeSource.getPassword().toCharArray();
            pkcs12.encrypt(password);
            pkcs12.writeTo(outputStream);
            // writable turns false only after a successful close; a failure before that leaves the
            // writer writable.
            outputStream.close();
            writable = false;
        } catch (UserFatalException e) {
            throw e;
        } catch (Exception e) {
            throw new UserFatalException("An error occured while writing the Digital Identity as PKCS12", e);
        } finally {
            SecureUtils.wipe(password);
        }
    }

    private List<CredentialEntry> select(CredentialStore store) {
        List<CredentialEntry> list = new ArrayList<CredentialEntry>();
        switch (keyExportMode) {
            case PKCS12Writer.SIGNING_KEY:
                add(list, store.getSigningEntry());
                break;
            case PKCS12Writer.DECRYPTION_KEY:
                add(list, store.getEncryptionEntry());
                break;
            case PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS:
                add(list, store.getSigningEntry());
                add(list, store.getEncryptionEntry());
                break;
            case PKCS12Writer.ALL_LATEST_KEYS:
                for (CredentialEntry e : store.getCurrentKeys()) {
                    add(list, e);
                }
                break;
            default:
                for (CredentialEntry e : store.getCredentialEntries()) {
                    add(list, e);
                }
                break;
        }
        // With a certificate filter, entries without a certificate are always dropped; matching
        // uses equals.
        if (certificates != null) {
            List<X509Certificate> wanted = Arrays.asList(certificates);
            list.removeIf(e -> e.getCertificate() == null || !wanted.contains(e.getCertificate()));
        }
        return list;
    }

    private static <T> void add(List<T> list, T item) {
        // Skips nulls and repeats; one entry that is both signing and encryption entry is exported
        // once.
        if (item != null && !list.contains(item)) {
            list.add(item);
        }
    }

    private static String defaultName(CredentialEntry e) {
        // Checked before decryption, so a current key that is both a verification key and a
        // decryption key is named "signing".
        if (e.isCurrent() && CredentialEntry.VERIFICATION.equals(e.getAttributes().getUsage())) {
            return "signing";
        }
        if (e.isCurrent() && e.isDecryptionKey()) {
            return "encryption";
        }
        // Superseded keys are named by their identifier.
        return e.getIdentifier();
    }

    private static String unique(String name, List<String> taken) {
        String candidate = name;
        // The first repeat gets "(2)"; the unnumbered name counts as the first.
        for (int n = 2; taken.contains(candidate); n++) {
            candidate = name + " (" + n + ")";
        }
        return candidate;
    }

    /**
     * The entry's key as a key that gives its PKCS #8 encoding.
     */
    private PrivateKey exportableKey(CredentialEntry e) throws Exception {
        // The unmasked PKCS #8 bytes are plaintext key material and are wiped in finally whatever
        // happens.
        byte[] pkcs8 = unmaskKey(e.getPrivateKey());
        try {
            if (useLegacyEcKeyFormat) {
                // After reassignment finally wipes the new encoding; withEcParameters wipes the
                // old array itself.
                pkcs8 = withEcParameters(pkcs8);
            }
            return PrivateKeyInfo.getPrivateKey(pkcs8);
        } finally {
            SecureUtils.wipe(pkcs8);
        }
    }

    /**
     * Copies the curve parameters of an EC key's algorithm identifier into its ECPrivateKey when
     * they are not there; other keys are returned as they are.
     */
    private static byte[] withEcParameters(byte[] pkcs8) throws Exception {
        org.bouncycastle.asn1.pkcs.PrivateKeyInfo info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(pkcs8));
        // Only id-ecPublicKey keys are changed; RSA, DSA and others pass through unchanged.
        if (!info.getPrivateKeyAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)) {
            return pkcs8;
        }
        org.bouncycastle.asn1.sec.ECPrivateKey ec = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(info.parsePrivateKey());
        // A key that already carries its curve parameters is returned unchanged.
        if (ec.getParametersObject() != null) {
            return pkcs8;
        }
        // the private key keeps its octet length (that of the curve order)
        int orderBits = org.bouncycastle.asn1.ASN1OctetString.getInstance(
                org.bouncycastle.asn1.ASN1Sequence.getInstance(info.parsePrivateKey()).getObjectAt(1)).getOctets().length * 8;
        // The octet length sets orderBits, so a 32-byte key gives 256 and the key is re-encoded
        // with the same 32 bytes.
        org.bouncycastle.asn1.sec.ECPrivateKey withParams = new org.bouncycastle.asn1.sec.ECPrivateKey(
                orderBits, ec.getKey(), ec.getPublicKey(), info.getPrivateKeyAlgorithm().getParameters());
        byte[] out = new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(info.getPrivateKeyAlgorithm(), withParams).getEncoded(ASN1Encoding.DER);
        // The caller keeps only the returned array, so the input is wiped here or it would never
        // be.
        SecureUtils.wipe(pkcs8);
        return out;
    }
}
