/*
 * Holds a path-length limit for the basic-constraints extension that starts one above the number
 * of certificates in the path and can only be lowered.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;

final class BasicConstraintsTestlet extends TestletData {
  private int pathLength;
  
  private BasicConstraintsTestlet(X509Certificate[] certPath) {
    super(BasicConstraints.oid);
    this.pathLength = certPath.length + 1;
  }
  
  int getPathLength() {
    return this.pathLength;
  }
  
  /**
   * Example: a path of 3 certificates starts at 4, and setting 2 gives 2; after that, setting 3 or
   * -1 is ignored.
   */
  void setPathLength(int length) {
    if (length >= 0 && length < this.pathLength)
      this.pathLength = length; 
  }
  
  BasicConstraintsTestlet(X509Certificate[] certPath, EmptyTestletStub stub) {
    this(certPath);
  }
}
