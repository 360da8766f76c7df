package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

/**
* Key usage extension definition for X509.V3.
*/
public class KeyUsageCertTestlet implements CertTestlet {
  private X509Certificate caCertificate = null;
  private KeyUsage keyUsageExtension = null;

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void init(X509Certificate[] chain, TestletDataSet pool) {
    // The last chain element is taken as the CA; the chain must not be empty.
    caCertificate = chain[chain.length - 1];
  }

  /**
  * @no.doc No documentation required.
  */
  @Override
  public void notify(V3Extension extension, TestletDataSet pool) {
    keyUsageExtension = (KeyUsage) extension;
  }

  /**
  * Validate this extension. Fails if the CA does not have certificate signing privileges.
  */
  @Override
  public void validate(X509Certificate cert, TestletDataSet pool) throws ExtensionException {
    // The chain's last certificate skips the keyCertSign check.
    if (cert.equals(caCertificate)) {
      return;
    }

    // Taken from the most recent notify; reset keeps it, so it persists until the next notify.
    boolean[] booleanArray = keyUsageExtension.getBooleanArray();

    // Bit 5 is keyCertSign
    if (!booleanArray[5]) {
      throw new ExtensionException("The specified CA does not have certificate signing privileges.");
    }
  }

  @Override
  public void reset(TestletDataSet pool) {
  }
}
