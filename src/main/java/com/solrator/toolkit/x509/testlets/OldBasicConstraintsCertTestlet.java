package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
* Basic constraints extension definition for X509.V3.
*/
public class OldBasicConstraintsCertTestlet implements CertTestlet {
  private X509Certificate[] chain = null;
  private boolean isCa = false;
  private int pathLength = -1;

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
    OldBasicConstraints basicConstraints = (OldBasicConstraints) extension;
    isCa = basicConstraints.ca();
    pathLength = basicConstraints.getPathLenConstraint();
  }

  /**
  * Validate this extension. Fails if all of the following conditions are satisfied: <br>
  * a) this certificate is not CA <br>
  * b) this certificate is not trusted CA which is the last one in the chain <br>
  * or<br>
  * the number of certificates between this certificate and the end-entity certificate greater than the value specified by pathLength attribute.
  */
  @Override
  public void validate(X509Certificate cert, TestletDataSet pool) throws ExtensionException {
    // A non-CA certificate only passes when it is the chain's last element.
    if (!isCa) {
      if (!cert.equals(chain[chain.length - 1])) {
        throw new ExtensionException("BasicConstraints is invalid.");
      }
    }

    // -1 means no path length constraint was given, so the length check is skipped.
    if (pathLength > -1) {
      int i;
      // Matches by equals; the first equal element gives the position.
      for (i = 0; i < chain.length; i++) {
        if (chain[i].equals(cert)) {
          break;
        }
      }

      if (i == chain.length) {
        throw new ExtensionException("Could not find certificate in chain.");
      }

      // Example: a chain of 5 with the certificate at index 1 allows 5 - 1 - 2 = 2, so a
      // pathLength of 0 or 1 fails.
      if (pathLength < chain.length - i - 2) {
        throw new ExtensionException("Path is too long - violates BasicConstraints.");
      }
    }
  }

  @Override
  public void reset(TestletDataSet pool) {
    // chain is not cleared here; init replaces it.
    isCa = false;
    pathLength = -1;
  }
}
