/*
 * Holds TestletData elements in a typed Set and carries the certificate under test and its chain
 * position, which only code in this package can set but any caller can read.
 */
package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.Set;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.util.Enumeration;

/**
* TestletDataSet.
*/
public class TestletDataSet extends Set {
  private X509Certificate targetCertificate;
  private int chainPosition;

  public TestletDataSet() throws ClassNotFoundException {
    // Class.forName ties the set's element type to TestletData; its ClassNotFoundException passes
    // out of the constructor.
    super(Class.forName("com.solrator.toolkit.x509.testlets.TestletData"));
  }

  public TestletData getTestletData(ObjectID oid) {
    // Linear scan returning the first element with an equal ObjectID, or null if none matches.
    for (Enumeration e = this.elements(); e.hasMoreElements();) {
      TestletData testletData = (TestletData) e.nextElement();
      if (testletData.getObjectID().equals(oid)) {
        return testletData;
      }
    }
    return null;
  }

  void setTargetCertificate(X509Certificate cert) {
    targetCertificate = cert;
  }

  /**
  * Returns the TargetCertificate.
  *
  * @return X509Certificate
  */
  public X509Certificate getTargetCertificate() {
    return targetCertificate;
  }


  void setChainPosition(int pos) {
    chainPosition = pos;
  }
  /**
  * Returns the chain position.
  *
  * @return int
  */
  public int getChainPosition() {
    return chainPosition;
  }

}
