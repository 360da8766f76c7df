package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertFindType;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CertStoreAddDisposition;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.Error;
import com.solrator.toolkit.capi.ProviderInfo;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;

/**
 * Writes a Digital Identity to Windows CryptoAPI: each current key goes into a key container of
 * its own (named in the V1 form "2|usage|sequence|reference", where the reference is the same for
 * all the keys of the identity), and its certificate into the personal certificate store ("MY")
 * with the key provider information that names the container; the CA certificates go into the
 * "CA" and "ROOT" stores. Keys that are already in CryptoAPI are left where they are.
 */
final class CapiCertStoreWriter extends CredentialWriterBase {

    /** CryptAcquireContext flags. */
    private static final int CRYPT_NEWKEYSET = 0x8;
    private static final int CRYPT_DELETEKEYSET = 0x10;

    /** CryptGetDefaultProvider flag: the machine's default. */
    private static final int CRYPT_MACHINE_DEFAULT = 0x1;

    private boolean writeToCertStore;

    private final CapiCSPConfig cspConfig;

    private final boolean writeCACertificates;

    private boolean forceSecureKeyImport;

    private boolean silentDeleteEnabled;

    private boolean deleteUnusedKeysAndCerts;

    /** The reference that names the key containers of the identity. */
    private String reference;

    private CredentialBase credential;

    CapiCertStoreWriter(boolean writeToCertStore, CapiCSPConfig cspConfig, boolean writeCACertificates) {
        this.writeToCertStore = writeToCertStore;
        this.cspConfig = cspConfig;
        this.writeCACertificates = writeCACertificates;
    }

    @Override
    CredentialWriterType getWriterType() {
        return CredentialWriterType.CAPI_WRITER;
    }

    /**
     * The keys in CryptoAPI are protected by Windows, not by the user's password, so there is
     * nothing to change.
     */
    @Override
    void setPasswords(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) {
    }

    @Override
    boolean isWritable() {
        return true;
    }

    @Override
    void prepareWrite(CredentialBase read) throws UserFatalException {
        this.credential = read.asBase();
        // The reference is made once per writer. Every later write by this writer therefore uses
        // the same container names, and openProvider reopens those containers instead of failing.
        if (this.reference == null) {
            // twelve random bytes in hex, as the key generator names containers
            byte[] random = new byte[12];
            Entrust.getDefaultSecureRandomInstance().nextBytes(random);
            // Twelve random bytes give a reference of 24 hex characters, with no separator.
            this.reference = Util.toString(random, "");
        }
    }

    /**
     * The reference that names the key containers of the identity being written.
     */
    @Override
    String describe(boolean detail) {
        return this.reference;
    }

    @Override
    void writeCredential(CredentialEntry newSigner, EntrustCertTypeSettings settings, boolean confirmSigner) throws UserFatalException {
        CredentialStore store = this.credential.getSession();
        try {
            // The provider is chosen once for all keys of the identity. No definition or store is
            // passed here.
            String providerName = selectProvider(null, store, this.cspConfig, "RSA");
            // The sequence only grows for names in the V1 form, so two keys with the same usage
            // get distinct container names. Names in the V2 form always take 0.
            int sequence = 0;
            for (CredentialEntry entry : store.getCredentialEntries()) {
                // Only current entries that have a certificate are written. A store entry needs
                // the certificate to carry the link to the key.
                if (!entry.isCurrent() || entry.getCertificate() == null) {
                    continue;
                }
                if (entry.getPrivateKey() instanceof CapiPrivateKey) {
                    // a key made in CryptoAPI (by CapiKeyGenerator): only its certificate goes to the store
                    if (this.writeToCertStore) {
                        CryptKey made = ((CapiPrivateKey) entry.getPrivateKey()).getCryptKey();
                        ProviderInfo info = made.getCryptProvider().getProviderInfo();
                        // The key provider information comes from the key's own provider and
                        // container. The certificate in the store then points at the existing key.
                        addCertificate(CertStore.PERSONAL, entry.getCertificate(), new CryptKeyProvInfo(
                                made.getCryptProvider().getContainerName(), info.getProviderName(), info.getProviderType(), 0,
                                made.getKeySpec()));
                    }
                    continue;
                }
                // Any usage other than verification is named as encryption.
                String usage = CredentialEntry.VERIFICATION.equals(entry.getAttributes().getUsage()) ? "verification" : "encryption";
                // keys from the CA are named as CapiKeyGenerator names the keys it makes: by certificate
                // type and definition when the settings are known, so that they form one identity
                EntrustCertDefnSettings defn = definition(settings, usage);
                String container = defn != null
                        ? EntrustV2ContainerName.buildId(settings.getCerttype().getId().intValue(),
                                defn.getCertdefn().getId().intValue(), 0, this.reference)
                        : EntrustV1ContainerName.buildId(null, usage, sequence++, this.reference);
                // This makes the container, or opens it if it already exists. The password is not
                // used.
                CryptProvider provider = openProvider(container, providerName, this.credential.getPassword());
                CapiPrivateKey key;
                try {
                    key = CryptKey.importPrivateKey(provider, plainKey(entry), entry.getCertificate().getKeyUsageExtension(), 0,
                            this.forceSecureKeyImport);
                } catch (CapiException | RuntimeException e) {
                    // No key was made from the provider, so it is closed here before the failure
                    // is passed on.
                    provider.close();
                    throw e;
                }
                try {
                    if (this.writeToCertStore) {
                        ProviderInfo info = provider.getProviderInfo();
                        addCertificate(CertStore.PERSONAL, entry.getCertificate(), new CryptKeyProvInfo(container,
                                info.getProviderName(), info.getProviderType(), 0, key.getCryptKey().getKeySpec()));
                    }
                } finally {
                    // Runs even if adding the certificate fails.
                    key.destroyCriticalData();
                }
            }
            if (this.writeCACertificates) {
                if (store.getCaCertificate() != null) {
                    // A self-signed CA certificate goes to the root store, and any other to the
                    // intermediate store.
                    addCertificate(store.getCaCertificate().isSelfSigned() ? CertStore.TRUSTED_ROOT : CertStore.INTERMEDIATE,
                            store.getCaCertificate(), null);
                }
                if (store.getIntermediateCertificates() != null) {
                    for (X509Certificate intermediate : store.getIntermediateCertificates()) {
                        addCertificate(CertStore.INTERMEDIATE, intermediate, null);
                    }
                }
                if (store.getRootCertificate() != null) {
                    addCertificate(CertStore.TRUSTED_ROOT, store.getRootCertificate(), null);
                }
            }
        } catch (CapiException e) {
            // Certificates and keys written before the failure stay in place. Nothing is rolled
            // back.
            throw new UserFatalException("An error occured while writing a Digital Identity to the Windows certificate store", e);
        }
    }

    /**
     * The definition of the certificate type whose key has the usage ("verification" or
     * "encryption"), or null.
     */
    private static EntrustCertDefnSettings definition(EntrustCertTypeSettings settings, String usage) {
        // Without a certificate type there is no V2 name, so the caller falls back to the V1 form.
        if (settings == null || settings.getCerttype() == null) {
            return null;
        }
        for (Iterator<?> it = settings.getCertdefns(); it.hasNext();) {
            EntrustCertDefnSettings defn = (EntrustCertDefnSettings) it.next();
            // The first definition whose key usage matches, ignoring case, wins. Definitions
            // without a certificate definition are skipped.
            if (defn.getCertdefn() != null && usage.equalsIgnoreCase(defn.getKeyUsage())) {
                return defn;
            }
        }
        return null;
    }

    CapiCSPConfig getCspConfig() {
        return this.cspConfig;
    }

    boolean getWriteCACertificates() {
        return this.writeCACertificates;
    }

    boolean isWriteToCertStoreEnabled() {
        return this.writeToCertStore;
    }

    void setWriteToCertStoreEnabled(boolean writeToCertStoreEnabled) {
        this.writeToCertStore = writeToCertStoreEnabled;
    }

    void setForceSecureKeyImport(boolean forceSecureKeyImport) {
        this.forceSecureKeyImport = forceSecureKeyImport;
    }

    boolean getForceSecureKeyImport() {
        return this.forceSecureKeyImport;
    }

    void setSilentDeleteEnabled(boolean silentDeleteEnabled) {
        this.silentDeleteEnabled = silentDeleteEnabled;
    }

    boolean isSilentDeleteEnabled() {
        return this.silentDeleteEnabled;
    }

    void setDeleteUnusedKeysAndCerts(boolean deleteUnusedKeysAndCerts) {
        this.deleteUnusedKeysAndCerts = deleteUnusedKeysAndCerts;
    }

    boolean isDeleteUnusedKeysAndCertsEnabled() {
        return this.deleteUnusedKeysAndCerts;
    }

    /**
     * Removes an identity from CryptoAPI: its certificates from the personal store and its key
     * containers.
     */
    static void eraseIdentity(CapiIdentity identity) throws CapiException {
        CertStore store = CapiIdentities.getIdentityCertStore(CertStore.PERSONAL);
        try {
            for (CapiCertificateAndKeyInfo info : identity.getCertificateAndKeyInfo()) {
                // The certificate is looked up by the SHA-1 hash of its encoding. If it is not in
                // the store, only its container is removed.
                CertContext cc = store.findCertificateInStore(0, CertFindType.CERT_FIND_SHA1_HASH, sha1(info.getCertificate()), null);
                if (cc != null) {
                    try {
                        cc.deleteCertificateFromStore();
                    } finally {
                        cc.close();
                    }
                }
                CryptKeyProvInfo keyProvInfo = info.getKeyProvInfo();
                try {
                    // With CRYPT_DELETEKEYSET this call deletes the container. The returned value
                    // is not used.
                    CryptProvider.getInstance(keyProvInfo.getContainerName(), keyProvInfo.getProviderName(),
                            keyProvInfo.getProviderType(), CRYPT_DELETEKEYSET);
                } catch (CapiException e) {
                    // a container already gone is what was asked for
                    if (e.getSystemError() != Error.NTE_BAD_KEYSET) {
                        throw e;
                    }
                }
            }
        } finally {
            // The store is closed even when a deletion fails part way through the identity.
            store.close();
        }
    }

    /**
     * The name of the CSP a new key of the algorithm goes into: the configuration's default CSP,
     * else the machine's default CSP for the algorithm (RSA and AES for RSA keys, DSS and
     * Diffie-Hellman for DSA keys).
     */
    static String selectProvider(EntrustCertDefnSettings defnSettings, CredentialStore handler, CapiCSPConfig cspConfig,
            String keyAlgorithm) throws CapiException {
        String name = cspConfig == null ? null : cspConfig.getDefaultCSP();
        if (name != null) {
            return name;
        }
        // Any algorithm other than DSA, matched ignoring case, maps to the RSA and AES provider
        // type.
        ProviderType type = "DSA".equalsIgnoreCase(keyAlgorithm) ? ProviderType.PROV_DSS_DH : ProviderType.PROV_RSA_AES;
        return CryptProvider.getDefaultProviderInfo(type, CRYPT_MACHINE_DEFAULT).getProviderName();
    }

    /**
     * Opens the key container of the CSP, making it if it does not exist. The keys of the
     * software CSPs take no PIN, so the password is not used.
     */
    static CryptProvider openProvider(String containerName, String providerName, SecureStringBuffer password) throws CapiException {
        ProviderType type = CryptProvider.getProviderInfo(providerName).getProviderType();
        try {
            // The first attempt creates the container. NTE_EXISTS means it is already there, and
            // then it is opened with no flags. Any other error is passed on.
            return CryptProvider.getInstance(containerName, providerName, type, CRYPT_NEWKEYSET);
        } catch (CapiException e) {
            if (e.getSystemError() != Error.NTE_EXISTS) {
                throw e;
            }
            return CryptProvider.getInstance(containerName, providerName, type, 0);
        }
    }

    private static void addCertificate(String storeName, X509Certificate certificate, CryptKeyProvInfo keyProvInfo) throws CapiException {
        CertStore store = CapiIdentities.getIdentityCertStore(storeName);
        try {
            CertContext cc = CertContext.createCertificateContext(certificate);
            try {
                if (keyProvInfo != null) {
                    // The key provider information is set before the add, so the copy in the store
                    // carries the link to the container.
                    cc.setCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID, keyProvInfo);
                }
                // Writing the same certificate again replaces it instead of failing.
                store.addCertificateContextToStore(cc, CertStoreAddDisposition.CERT_STORE_ADD_REPLACE_EXISTING);
            } finally {
                cc.close();
            }
        } finally {
            store.close();
        }
    }

    /** The software key of an entry as a JCA key, for the import. */
    private static PrivateKey plainKey(CredentialEntry entry) throws CapiException {
        byte[] pkcs8 = null;
        try {
            pkcs8 = unmaskKey(entry.getPrivateKey());
            String algorithm = entry.getCertificate().getPublicKey().getAlgorithm();
            // The JCA provider follows the certificate's key algorithm: SunRsaSign for RSA, SunEC
            // for EC, and SUN for anything else.
            String provider = "RSA".equals(algorithm) ? "SunRsaSign" : "EC".equals(algorithm) ? "SunEC" : "SUN";
            return KeyFactory.getInstance(algorithm, provider).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (java.security.GeneralSecurityException e) {
            throw new CapiException("The private key cannot be read for the import into CryptoAPI", e);
        } finally {
            // Runs on every path, including when unmasking throws and pkcs8 is still null.
            SecureUtils.wipe(pkcs8);
        }
    }

    private static byte[] sha1(X509Certificate certificate) throws CapiException {
        try {
            // The hash is taken over the encoded certificate, which is the hash that
            // CERT_FIND_SHA1_HASH matches.
            return MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        } catch (java.security.GeneralSecurityException e) {
            throw new CapiException("Cannot compute the certificate's SHA-1 hash", e);
        }
    }
}
