package com.solrator.toolkit.x509.testlets;

import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

/**
* Null CRL Testlet implementation.
*/
public class NullCRLTestlet implements CRLTestlet {
  /**
  * @no.doc No documentation required.
  */
  @Override
  public void init(X509Certificate cert, TestletDataSet pool) {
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
  public void validate(X509CRL crl, TestletDataSet pool) {
  }

  /**
   * Accepts every CRL; nothing to clear.
   */
  @Override
  public void reset(TestletDataSet pool) {
  }
}
