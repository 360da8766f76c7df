/*
 * Every callback is empty, so validate never throws for any revoked certificate and no state is
 * kept between CRL entries.
 */
package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.RevokedCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;

/**
 * Certificate Issuer CRLEntry Testlet. Performs no checks on the CRLEntry CertificateIssuer extension.
 */
public class CertificateIssuerCRLEntryTestlet implements CRLEntryTestlet
{
	@Override
	public void init(X509CRL crl, TestletDataSet _dataSet) { }

	@Override
	public void validate(RevokedCertificate revokedCertificate,TestletDataSet _dataSet) throws ExtensionException
	{
	}

    @Override
    public void reset(TestletDataSet _dataSet)
	{
	}

    /**
     * The extension passed in is ignored, which is why reset has nothing to clear.
     */
    @Override
    public void notify(V3Extension extension,TestletDataSet _dataSet)
	{
	}
}
