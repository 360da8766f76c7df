package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.x509.extensions.InhibitAnyPolicy;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
* Inhibit any-policy extension definition for X509.V3.
*/
public class InhibitAnyPolicyCertTestlet implements CertTestlet {
  private X509Certificate[] chain = null;
  private InhibitAnyPolicy inhibitAnyPolicyExtension = null;
  /**
   * -1 marks no notify since the last reset, so a validate without a notify fails as negative.
   */
  private int inhibitAnyPolicyValue = -1;

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void init(X509Certificate[] chain, TestletDataSet pool) {
    this.chain = chain;
  }

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void notify(V3Extension extension, TestletDataSet pool) {
    inhibitAnyPolicyExtension = (InhibitAnyPolicy) extension;
    // Reads the value at notify time; validate only checks the cached number.
    inhibitAnyPolicyValue = inhibitAnyPolicyExtension.getInhibitAnyPolicy();
  }

  /**
  * Validate this extension. Fails if the value of this extension is negative.
  */
  @Override
  public void validate(X509Certificate cert, TestletDataSet pool) throws ExtensionException {
    if (inhibitAnyPolicyValue < 0) {
      throw new ExtensionException("The value of Inhibit Any-Policy extension is negative.");
    }
  }

  @Override
  public void reset(TestletDataSet pool) {
    inhibitAnyPolicyExtension = null;
    // Restores the -1 marker so a value cannot leak into the next certificate.
    inhibitAnyPolicyValue = -1;
  }
}
