package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertChainContext;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.exceptions.CapiException;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The digital identities of the Windows personal certificate store ("MY"): every certificate there
 * that names a key container (its key provider information) belongs to one identity. Certificates
 * whose container names were made by the toolkit (V1 and V2 names) belong to the same identity
 * when their names say so; other certificates when they have the same subject and the same kind of
 * container name.
 */
public final class CapiIdentities implements Iterable<CapiIdentity> {

    private final List<CapiIdentity> identities = new ArrayList<CapiIdentity>();

    /**
     * The identities of all the personal certificates with a key.
     */
    public CapiIdentities() throws CapiException {
        this(null);
    }

    /**
     * The identities of the personal certificates with a key that the filter accepts (null for
     * all).
     */
    public CapiIdentities(CapiCertFilter filter) throws CapiException {
        // Only the personal store's certificates are read, whatever the filter.
        CertStore store = getIdentityCertStore(CertStore.PERSONAL);
        CertContext cc = null;
        try {
            // Each call continues from the previous context. A finished loop leaves cc null, so
            // the finally block closes a context only when the loop ends early by an exception.
            while ((cc = store.enumCertificatesInStore(cc)) != null) {
                // Rejected certificates are passed over before their key information or chain is
                // read.
                if (filter != null && !filter.acceptCertificate(cc, store)) {
                    continue;
                }
                CapiCertificateAndKeyInfo info = getCertificateAndKeyInfo(cc);
                if (info != null) {
                    add(info);
                }
            }
        } finally {
            if (cc != null) {
                cc.close();
            }
            store.close();
        }
    }

    @Override
    public Iterator<CapiIdentity> iterator() {
        return new CapiIdentityIterator(this.identities);
    }

    public int size() {
        return this.identities.size();
    }

    /**
     * Opens the system certificate store with the given name ("MY", "CA", "ROOT", ...).
     */
    public static CertStore getIdentityCertStore(String storeName) throws CapiException {
        return CertStore.openSystemStore(null, storeName);
    }

    /**
     * The key provider information of a certificate, or null if it names no key container.
     */
    static CryptKeyProvInfo getKeyProvInfo(CertContext cc) {
        try {
            return (CryptKeyProvInfo) cc.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
        } catch (CapiException e) {
            // A certificate without the key provider property raises CapiException here; it counts
            // as having no key, not as a failure.
            return null;
        }
    }

    /**
     * The certificate with its key and its chain to a root, or null if the certificate names no
     * key container.
     */
    static CapiCertificateAndKeyInfo getCertificateAndKeyInfo(CertContext cc) throws CapiException {
        CryptKeyProvInfo keyProvInfo = getKeyProvInfo(cc);
        if (keyProvInfo == null) {
            return null;
        }
        try {
            // A certificate that cannot be decoded fails the whole listing (see below), while a
            // chain that cannot be decoded only leaves the identity without a chain.
            return new CapiCertificateAndKeyInfo(new X509Certificate(cc.getCertBytes()), keyProvInfo, chainToRoot(cc));
        } catch (CertificateException e) {
            throw new CapiException("A certificate of the Windows certificate store cannot be decoded", e);
        }
    }

    /**
     * The chain the store builds for the certificate, or null when it does not end in a
     * self-signed root.
     */
    private static X509Certificate[] chainToRoot(CertContext cc) throws CapiException {
        CertChainContext chain = cc.getCertificateChain(null, null, 0);
        try {
            List<CertContext> certs = chain.getCertChain();
            X509Certificate[] result = new X509Certificate[certs.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new X509Certificate(certs.get(i).getCertBytes());
            }
            // An empty chain, or one whose last certificate is not self-signed, gives no chain at
            // all rather than a partial one.
            if (result.length == 0 || !result[result.length - 1].isSelfSigned()) {
                return null;
            }
            return result;
        } catch (CertificateException e) {
            return null;
        } finally {
            // The chain context is closed on every path, including decoding failures.
            chain.close();
        }
    }

    private void add(CapiCertificateAndKeyInfo info) {
        // The first matching identity takes the certificate, so identities keep the order in which
        // the store lists their first certificate.
        for (CapiIdentity identity : this.identities) {
            if (sameIdentity(identity, info)) {
                identity.addCertificateAndKeyInfo(info);
                return;
            }
        }
        CapiIdentity identity = new CapiIdentity(info);
        // A new identity takes the chain of its first certificate; later certificates do not
        // change it.
        identity.setChainToRoot(info.getChainToRoot());
        this.identities.add(identity);
    }

    private static boolean sameIdentity(CapiIdentity identity, CapiCertificateAndKeyInfo info) {
        // Formats must match before anything else is compared, so equal subjects with different
        // container name formats stay separate identities.
        if (identity.getFormat() != info.getContainerName().getFormat()) {
            return false;
        }
        // Formats indexed 1 or 2 compare container names. Every other format compares the
        // identity's name with the certificate's subject.
        switch (CapiIdentityFormatIndexMap.formatIndexes[identity.getFormat().ordinal()]) {
            case 1:
            case 2:
                return identity.getContainerName().belongsToSameIdentity(info.getContainerName());
            default:
                return identity.getDistinguishedName().equals(info.getCertificate().getSubjectDN());
        }
    }
}
