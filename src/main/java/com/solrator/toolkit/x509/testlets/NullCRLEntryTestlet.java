package com.solrator.toolkit.x509.testlets;

import iaik.x509.RevokedCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;

/**
* Null CRL Entry Testlet implementation.
*
*/
public class NullCRLEntryTestlet implements CRLEntryTestlet {
  /**
  * @no.doc No documentation required.
  */
  @Override
  public void init(X509CRL crl, TestletDataSet pool) {
  }

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void notify(V3Extension extension, TestletDataSet pool) {
  }

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void validate(RevokedCertificate entry, TestletDataSet pool) {
  }

  /**
   * Accepts every entry; nothing to clear.
   */
  @Override
  public void reset(TestletDataSet pool) {
  }
}
