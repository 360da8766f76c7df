// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; this provider layer passes its settings on.
package iaik.security.jsse.net;

import iaik.security.ssl.Session;
import iaik.security.ssl.SessionManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The sessions of the sockets made with a context, as the JSSE session context of that context:
 * the valid sessions younger than the timeout, at most the cache size of them (the oldest go
 * first).
 */
public class JSSESessionManager extends SessionManager implements SSLSessionContext {

  /** The sessions by identifier. */
  final SessionTable sessionTable = new SessionTable();

  /** Seconds a session is usable; 0 means no limit. */
  private int timeout = 86400;

  /** The most sessions kept; 0 means no limit. */
  private int cacheSize = 0;

  public synchronized void cacheSession(Session session) {
    sessionTable.put(new SessionKey(session.getID()), new SessionEntry(session));
    while (cacheSize > 0 && sessionTable.size() > cacheSize) {
      SessionKey oldest = null;
      long created = Long.MAX_VALUE;
      for (Iterator<SessionKey> i = sessionTable.keySet().iterator(); i.hasNext();) {
        SessionKey key = i.next();
        long time = sessionTable.get(key).getSession().getCreationTime();
        if (time < created) {
          created = time;
          oldest = key;
        }
      }
      sessionTable.remove(oldest);
    }
  }

  /** Whether the session is within the manager's timeout. */
  static boolean isSessionUsable(JSSESessionManager manager, Session session) {
    return manager.timeout == 0
      || System.currentTimeMillis() - session.getCreationTime() < manager.timeout * 1000L;
  }

  public synchronized SSLSession getSession(byte[] sessionId) {
    SessionEntry entry = sessionTable.getWithKey2(new SessionKey(sessionId));
    if (entry == null || !entry.getSession().isValid() || !isSessionUsable(this, entry.getSession())) {
      return null;
    }
    return entry.getSession().getSSLSession();
  }

  @SuppressWarnings("unchecked")
  public synchronized Enumeration<byte[]> getIds() {
    return new ValidSessionIdEnumeration(this, sessionTable.keys());
  }

  public void setSessionTimeout(int seconds) {
    if (seconds < 0) {
      throw new IllegalArgumentException("The session timeout cannot be negative");
    }
    timeout = seconds;
  }

  public int getSessionTimeout() {
    return timeout;
  }

  public synchronized void setSessionCacheSize(int size) {
    if (size < 0) {
      throw new IllegalArgumentException("The session cache size cannot be negative");
    }
    cacheSize = size;
  }

  public int getSessionCacheSize() {
    return cacheSize;
  }

  /** A session in the table. */
  static final class SessionEntry {

    private final Session session;

    SessionEntry(Session session) {
      this.session = session;
    }

    Session getSession() {
      return session;
    }
  }

  /** The table of the sessions. */
  static final class SessionTable extends Hashtable<SessionKey, SessionEntry> {

    private static final long serialVersionUID = 1L;

    SessionEntry getWithKey2(SessionKey key) {
      return get(key);
    }
  }
}
