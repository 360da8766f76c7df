package iaik.security.jsse.net;

import iaik.security.ssl.Session;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Enumerates the IDs of sessions that were both valid and usable by the manager at construction
 * time.
 */
class ValidSessionIdEnumeration implements Enumeration {

  /**
   * Contains all valid session ids
   */
  private Enumeration sessionIds;

  public ValidSessionIdEnumeration(JSSESessionManager manager,
    Enumeration enumeration) {

    /**
     * For collecting the valid session keys
     */
    Vector vector;

    // Store the Manager as outerInstance
    sessionManager = manager;

    vector = new Vector();
    while (enumeration.hasMoreElements()) {
      // Store current instance
      SessionKey sessionKey = (SessionKey)enumeration.nextElement();

      // Get session from current key
      Session session =
        manager.sessionTable.getWithKey2(sessionKey).getSession();

      // Add the id if it's valid
      if (session.isValid() && JSSESessionManager.isSessionUsable(manager,
        session)) {
        vector.addElement(sessionKey);
      }
    }

    // The valid keys are captured once here, so sessions added, removed or invalidated afterwards
    // do not change what this enumeration returns.
    sessionIds = vector.elements();
  }

  @Override
  public boolean hasMoreElements() {
    return sessionIds.hasMoreElements();
  }

  @Override
  public Object nextElement() {
    // Get next element as SessionKey
    SessionKey sessionKey = (SessionKey)sessionIds.nextElement();

    // Only a null key stored in the table reaches this branch; an exhausted enumeration throws
    // instead.
    if (sessionKey != null) {
      // Return the session id
      return sessionKey.getID();
    }
    else {
      return null;
    }
  }

  /**
   * Instance of JSSESessionManager
   */
  final JSSESessionManager sessionManager;
}
