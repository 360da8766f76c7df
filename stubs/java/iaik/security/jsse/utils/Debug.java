// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; this provider layer passes its settings on.
package iaik.security.jsse.utils;

/**
 * Debug output of the JSSE provider layer: printed to System.err while the JDK's JSSE debug
 * switch (the system property javax.net.debug) is set.
 */
public class Debug {

  private static final Debug instance = new Debug();

  public static Debug getInstance() {
    return instance;
  }

  public void println(String message) {
    if (System.getProperty("javax.net.debug") != null) {
      System.err.println("IAIK_JSSE: " + message);
    }
  }
}
