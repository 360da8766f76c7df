package com.solrator.toolkit.credentials;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Groups the certificate and key entries that share one subject, keeping one entry per key
 * container.
 */
public class CapiIdentity {

    public static enum Format {
        NON_ENTRUST,
        ENTRUST_LEGACY,
        ENTRUST_V1,
        ENTRUST_V2
    }

    private List<CapiCertificateAndKeyInfo> certificateAndKeyInfos;
    private Name distinguishedName;
    private boolean unverified = false;
    private X509Certificate[] chainToRoot = null;
    private Name distinguishedIssuerName;

    /**
     * The first entry fixes the container name, format, issuer name and the unverified flag; later
     * additions never change them.
     */
    CapiIdentity(CapiCertificateAndKeyInfo certificateAndKeyInfo) {
        this.certificateAndKeyInfos = new LinkedList<CapiCertificateAndKeyInfo>();
        this.certificateAndKeyInfos.add(certificateAndKeyInfo);
        this.distinguishedName = (Name) certificateAndKeyInfo.getCertificate().getSubjectDN();
        this.distinguishedIssuerName = (Name) certificateAndKeyInfo.getCertificate().getIssuerDN();

        // Only the first certificate's chain decides this flag.
        if (certificateAndKeyInfo.getChainToRoot() == null)
            this.unverified = true;
    }

    /**
     * Return the name of the newest certificate in the given identity.
     */
    public String getName() {
        return getDistinguishedName().toString();
    }

    /**
     * Return the issuer name of the given identity.
     */
    public String getIssuerName() {
        return getDistinguishedIssuerName().toString();
    }

    public Name getDistinguishedName() {
        return this.distinguishedName;
    }

    public Name getDistinguishedIssuerName() {
        return this.distinguishedIssuerName;
    }

    public CapiContainerName getContainerName() {
        // Always the first entry added, not the newest.
        return this.certificateAndKeyInfos.get(0).getContainerName();
    }

    /**
     * Adds the certificate and key info unless one with the same key container
     * is already present. The subject name follows the newest certificate.
     */
    void addCertificateAndKeyInfo(CapiCertificateAndKeyInfo certificateAndKeyInfo) {
        // check if we already have this certificate
        boolean addSubjectDN = true;
        Date certNotBefore = certificateAndKeyInfo.getCertificate().getNotBefore();
        Iterator<CapiCertificateAndKeyInfo> it = this.certificateAndKeyInfos.iterator();
        while (it.hasNext()) {
            CapiCertificateAndKeyInfo entry = it.next();
            // Container names are compared with equals, so a duplicate container is silently
            // ignored and the subject name is left unchanged.
            if (entry.getKeyProvInfo().getContainerName().equals(
                    certificateAndKeyInfo.getKeyProvInfo().getContainerName())) {
                return;
            }
            // is the incoming certificate the latest? - set to false if we
            // discover a later cert
            if (addSubjectDN && entry.getCertificate().getNotBefore().after(certNotBefore))
                addSubjectDN = false;
        }

        this.certificateAndKeyInfos.add(certificateAndKeyInfo);

        if (addSubjectDN)
            this.distinguishedName = (Name) certificateAndKeyInfo.getCertificate().getSubjectDN();
    }

    /**
     * Get the collection of keys and associated certificates for this
     * identity.
     * 
     * @return A collection of {@link CapiCertificateAndKeyInfo}s.
     */
    public Collection<CapiCertificateAndKeyInfo> getCertificateAndKeyInfo() {
        return Collections.unmodifiableList(this.certificateAndKeyInfos);
    }

    /**
     * True if the first certificate of this identity had no chain to a root.
     */
    public boolean isUnverifiedIdentity() {
        return this.unverified;
    }

    public void setChainToRoot(X509Certificate[] chainToRoot) {
        this.chainToRoot = chainToRoot;
    }

    public X509Certificate[] getChainToRoot() {
        return this.chainToRoot;
    }

    /**
     * The format is taken from the container name of the first entry.
     */
    public Format getFormat() {
        return this.certificateAndKeyInfos.get(0).getContainerName().getFormat();
    }

}
