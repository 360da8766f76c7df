// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.security.Provider;

/**
 * A JCA provider that registers its services through {@link #puta} (always) and {@link #putc}
 * (only when a condition holds, so one of two implementations can be chosen for a name).
 */
public abstract class ExtendedProvider extends Provider {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("deprecation")
  protected ExtendedProvider(String name, double version, String info) {
    super(name, version, info);
  }

  /** Registers the entry (a service class name or an alias target) under the key. */
  protected void puta(String key, String value) {
    put(key, value);
  }

  /** Registers the entry only if condition is true. */
  protected void putc(String key, String value, boolean condition) {
    if (condition) {
      put(key, value);
    }
  }
}
