package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import com.solrator.toolkit.x509.extensions.IssuingDistributionPoint;

/**
* Issuing distribution points extension definition for X509.V3.
* Used here to test Distribution points in CRL.
*/
public class IssuingDistributionPointCRLTestlet implements CRLTestlet {
  private X509Certificate issuerCertificate = null;
  private IssuingDistributionPoint distributionPointExtension = null;

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void init(X509Certificate issuerCert, TestletDataSet pool) {
    this.issuerCertificate = issuerCert;
  }

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void notify(V3Extension extension, TestletDataSet pool) {
    // Kept for validate, which reads it without a null check, so notify must come first.
    distributionPointExtension = (IssuingDistributionPoint) extension;
  }

  /**
  * Validate this extension. The only allowed value of onlySomeReasons is -1, which is all reasons for revocation.
  */
  @Override
  public void validate(X509CRL crl, TestletDataSet pool) throws ExtensionException {
    int reasonFlags = distributionPointExtension.getReasons();
    // -1 stands for all revocation reasons; any other value, including a partial set of reasons,
    // rejects the CRL.
    if (reasonFlags != -1) {
      throw new ExtensionException("The Toolkit only supports the CRL that covers all reasons.");
    }
  }

  @Override
  public void reset(TestletDataSet pool) {
    // Cleared so the next CRL cannot be checked against this one's extension.
    distributionPointExtension = null;
  }
}
