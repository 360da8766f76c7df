/*
 * Interface through which a V3 extension and the shared pool reach a testlet, then reset.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.x509.V3Extension;

public interface ExtensionTestlet {
  public void notify(V3Extension certExtension, TestletDataSet pool);
  public void reset(TestletDataSet pool);
}
