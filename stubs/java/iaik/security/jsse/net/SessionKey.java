// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; this provider layer passes its settings on.
package iaik.security.jsse.net;

import java.util.Arrays;

/**
 * A session identifier as a key of the session table.
 */
final class SessionKey {

  private final byte[] id;

  SessionKey(byte[] id) {
    this.id = id.clone();
  }

  byte[] getID() {
    return id.clone();
  }

  public boolean equals(Object other) {
    return other instanceof SessionKey && Arrays.equals(id, ((SessionKey) other).id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }
}
