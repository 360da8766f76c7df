package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

/**
 * Checks a whole CRL against the extension this testlet handles, using the certificate of the
 * CRL's signer.
 */
public interface CRLTestlet extends ExtensionTestlet
{
    // allows the testlet to do any special setup based on the issuer certificate
    public void init(X509Certificate issuerCertificate, TestletDataSet dataSet);

    // the testlet should verify the CRL and
    // throw an ExtensionException if it cannot be verified
    public void validate(X509CRL crl, TestletDataSet dataSet) throws ExtensionException;
}
