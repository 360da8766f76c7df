/*
 * Returns the live system Properties object, for callers that pass it to
 * AccessController.doPrivileged.
 */
package com.solrator.toolkit.security.crypto.random;

import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * Retrieves all System Properties.
 */
final class SystemPropertiesAction implements PrivilegedAction<Properties> {

  @Override
  public Properties run() {
    return System.getProperties();
  }
}
