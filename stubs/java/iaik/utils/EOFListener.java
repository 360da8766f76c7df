// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.utils;

import java.io.IOException;

/**
 * Told by a {@link NotifyEOFInputStream} that its stream reached its end.
 */
public interface EOFListener {

  void notifyEOF() throws IOException;
}
