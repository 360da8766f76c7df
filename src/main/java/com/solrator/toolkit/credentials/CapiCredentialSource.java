package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Digital Identity read from the Windows certificate store: each certificate with the key of the
 * key container it names (the key stays in CryptoAPI), and the CA certificates of its chain. The
 * keys are protected by Windows, so the password is not checked.
 */
final class CapiCredentialSource extends CredentialBase {

    private final CapiIdentity identity;

    private final CertContext[] contexts;

    CapiCredentialSource(CapiIdentity identity) {
        if (identity == null) {
            throw new IllegalArgumentException("A CryptoAPI identity is required (cannot be null)");
        }
        this.identity = identity;
        // Exactly one of identity and contexts is set, and certificateAndKeyInfos relies on that.
        this.contexts = null;
    }

    CapiCredentialSource(CertContext[] contexts) {
        if (contexts == null) {
            throw new IllegalArgumentException("The certificate contexts are required (cannot be null)");
        }
        this.identity = null;
        this.contexts = contexts;
    }

    @Override
    void prepareCredential(User user, SecureStringBuffer password) {
        // the keys are protected by Windows, not by the password
    }

    @Override
    void writeCredential(User user, SecureStringBuffer password) throws UserFatalException {
        this.user = user;
        CredentialStore loaded = new CredentialStore(password);
        try {
            // Only the first chain found is used. The chains of later certificates are ignored.
            X509Certificate[] chain = null;
            for (CapiCertificateAndKeyInfo info : certificateAndKeyInfos()) {
                CryptKeyProvInfo keyProvInfo = info.getKeyProvInfo();
                // Flag 0 only opens an existing container and never makes one.
                CryptProvider provider = CryptProvider.getInstance(keyProvInfo.getContainerName(),
                        keyProvInfo.getProviderName(), keyProvInfo.getProviderType(), 0);
                CryptKey key = CryptKey.getInstance(provider, keyProvInfo.getKeySpec());
                loaded.addEntry(new CredentialEntry(CapiPrivateKey.getInstance(key), info.getCertificate()));
                if (chain == null) {
                    chain = info.getChainToRoot();
                }
            }
            // chain[0] is the certificate itself. For [certificate, CA, X, root], the CA
            // certificate is chain[1], the only intermediate is X, and the root is chain[3]. For a
            // chain of two, the CA and root are the same certificate. For a chain of one, no CA
            // certificates are set.
            if (chain != null && chain.length > 1) {
                loaded.setCaCertificate(chain[1]);
                loaded.setRootCertificate(chain[chain.length - 1]);
                List<X509Certificate> intermediates = new ArrayList<X509Certificate>();
                for (int i = 2; i < chain.length - 1; i++) {
                    intermediates.add(chain[i]);
                }
                loaded.setIntermediateCertificates(intermediates);
            }
        } catch (CapiException e) {
            // The partly filled store is closed, and this.store is never assigned on failure.
            loaded.close();
            throw new UserFatalException("An error occured while reading a Digital Identity from the Windows certificate store", e);
        }
        // Assigned only after every key and certificate has been read.
        this.store = loaded;
        storePassword(password);
    }

    @Override
    void finish() throws UserKeyManagementException {
        // the keys of a CryptoAPI identity may be managed
    }

    @Override
    CredentialReaderType getKind() {
        return CredentialReaderType.CAPI_READER;
    }

    private Collection<CapiCertificateAndKeyInfo> certificateAndKeyInfos() throws CapiException {
        if (this.identity != null) {
            return this.identity.getCertificateAndKeyInfo();
        }
        List<CapiCertificateAndKeyInfo> infos = new ArrayList<CapiCertificateAndKeyInfo>();
        for (CertContext cc : this.contexts) {
            CapiCertificateAndKeyInfo info = CapiIdentities.getCertificateAndKeyInfo(cc);
            if (info == null) {
                // getCertificateAndKeyInfo gives null for a certificate without key provider
                // information. Such a certificate cannot be used, so the whole read fails.
                throw new CapiException("The certificate names no key container");
            }
            infos.add(info);
        }
        return infos;
    }
}
