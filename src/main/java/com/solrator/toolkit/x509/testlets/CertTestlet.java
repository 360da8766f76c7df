package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.X509Certificate;

/**
 * Checks each certificate of a chain. init receives the whole chain so that position-dependent
 * rules can be applied.
 */
public interface CertTestlet extends ExtensionTestlet
{
    // allows the testlet to do any special setup based on the certificate chain
    public void init(X509Certificate[] certificates,TestletDataSet dataSet);

    // the testlet should verify the certificate and
    // throw an ExtensionException if it cannot be verified
    public void validate(X509Certificate certificate, TestletDataSet dataSet) throws ExtensionException;


}
