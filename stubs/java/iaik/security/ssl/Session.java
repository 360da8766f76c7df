// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

import javax.net.ssl.SSLSession;

/**
 * An SSL session that a handshake established, as JSSE reports it.
 */
public class Session {

  private final SSLSession session;

  public Session(SSLSession session) {
    this.session = session;
  }

  /** The session identifier. */
  public byte[] getID() {
    return session.getId();
  }

  /** Whether the session may still be resumed or joined. */
  public boolean isValid() {
    return session.isValid();
  }

  /** The time the session was created, in milliseconds since 1970. */
  public long getCreationTime() {
    return session.getCreationTime();
  }

  /** The JSSE session. */
  public SSLSession getSSLSession() {
    return session;
  }
}
