package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
* Null certificate testlet implementation.
*
*/
public class NullCertTestlet implements CertTestlet {
  /**
  * @no.doc No documentation required.
  */
  @Override
  public void init(X509Certificate[] chain, TestletDataSet pool) {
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
  public void validate(X509Certificate cert, TestletDataSet pool) throws ExtensionException {
  }

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void reset(TestletDataSet pool) {
  }
}
