// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.io.IOException;

/**
 * Signals malformed Base64 data. An IOException, as the decoding streams report it through
 * read().
 */
public class Base64Exception extends IOException {

  private static final long serialVersionUID = 1L;

  public Base64Exception(String message) {
    super(message);
  }
}
