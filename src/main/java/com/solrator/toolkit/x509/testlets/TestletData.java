package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/**
 * State that a testlet keeps in the TestletDataSet while one chain is tested, found again by the
 * OID of the extension it belongs to; it also holds the extension last seen for that OID.
 */
public class TestletData {
  private ObjectID objectID;
  private V3Extension extension;

  /**
   * Only this package creates entries, and the OID never changes afterwards, so it stays a valid
   * key for finding the entry.
   */
  TestletData(ObjectID objectID) {
    this.objectID = objectID;
  }

  public ObjectID getObjectID() {
    return objectID;
  }

  /**
   * Stores the extension of the certificate being tested; the notify for the next certificate
   * that carries the extension replaces it.
   */
  void setExtension(V3Extension extension) {
    this.extension = extension;
  }

  V3Extension getExtension() {
    return extension;
  }
}
