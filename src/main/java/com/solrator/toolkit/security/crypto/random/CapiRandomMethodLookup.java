package com.solrator.toolkit.security.crypto.random;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

/**
 * Retrieves the method which gets random data from Microsofts CAPI.
 */
final class CapiRandomMethodLookup
  implements PrivilegedExceptionAction<Method> {
  @Override
  public Method run() throws Exception {
    // Looked up by reflection so the class loads even when the CAPI class is absent; a
    // ClassNotFoundException then surfaces from run.
    return Class.forName("com.solrator.toolkit.capi.CryptProvider")
      .getMethod("getRandomDataFromDefaultProvider", int.class);
  }
}
