package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;

import iaik.x509.X509Certificate;

/**
 * A certificate of the Windows certificate store together with the key it certifies: the key
 * container named by the certificate's key provider information, and the certificate's chain up to
 * a root when the store could build one.
 */
public final class CapiCertificateAndKeyInfo {

    private final X509Certificate certificate;

    private final CryptKeyProvInfo keyProvInfo;

    private final CapiContainerName containerName;

    private final X509Certificate[] chainToRoot;

    CapiCertificateAndKeyInfo(X509Certificate certificate, CryptKeyProvInfo keyProvInfo, X509Certificate[] chainToRoot) {
        this.certificate = certificate;
        this.keyProvInfo = keyProvInfo;
        // keyProvInfo must not be null. The container name is parsed once, here.
        this.containerName = CapiContainerName.getContainerName(keyProvInfo.getContainerName());
        // The chain is kept as given and may be null.
        this.chainToRoot = chainToRoot;
    }

    public X509Certificate getCertificate() {
        return this.certificate;
    }

    public CryptKeyProvInfo getKeyProvInfo() {
        return this.keyProvInfo;
    }

    public CapiContainerName getContainerName() {
        return this.containerName;
    }

    /**
     * The chain from this certificate up to a self-signed root, this certificate first; null when
     * no such chain was found.
     */
    public X509Certificate[] getChainToRoot() {
        // This is the stored array itself, so changing it changes this object.
        return this.chainToRoot;
    }
}
