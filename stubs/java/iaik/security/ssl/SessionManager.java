// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

/**
 * Keeps the sessions of a context: every completed handshake hands its session to the manager
 * of the context the socket was made with. (Resuming sessions is JSSE's own work.)
 */
public abstract class SessionManager {

  /**
   * Takes the session a handshake has just established.
   */
  public abstract void cacheSession(Session session);
}
