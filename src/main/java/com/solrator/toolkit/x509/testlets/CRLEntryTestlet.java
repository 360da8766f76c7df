package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;

/**
 * Checks the extensions of each revoked-certificate entry. init runs once per CRL, and validate
 * runs once per entry.
 */
public interface CRLEntryTestlet extends ExtensionTestlet
{
    /**
     * CRLEntryTestlets are able to verify the extensions of the RevokedCertificates in a CRL.
     * This method initializes data that is crl instance specific (i.e. not per revoked certificate).
     */
    public void init(X509CRL crl, TestletDataSet _dataSet);

    /**
     * Validates a revoked certificate with respect to the extension handled by this testlet.
     * @param revokedCertificate the Revoked Certificate in which the extension should exist
	 * @param _dataSet the TestletDataSet
     * @exception ExtensionException if a problem occurs while validating the extension
     */
    public void validate(RevokedCertificate revokedCertificate,TestletDataSet _dataSet) throws ExtensionException;
}
