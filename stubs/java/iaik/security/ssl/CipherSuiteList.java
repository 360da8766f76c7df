// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; a cipher suite here is the name JSSE knows it by.
package iaik.security.ssl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * An ordered list of cipher suites.
 */
public class CipherSuiteList {

  /**
   * The type of list that holds every suite the SSL engine implements; the engine is the JDK's
   * JSSE, so these are the suites it supports (its disabled algorithms left out).
   */
  public static final int L_IMPLEMENTED = 3;

  private final Vector<CipherSuite> suites = new Vector<CipherSuite>();

  /** An empty list. */
  public CipherSuiteList() {
  }

  /**
   * A predefined list; {@link #L_IMPLEMENTED} is the only type.
   */
  public CipherSuiteList(int type) {
    if (type != L_IMPLEMENTED) {
      throw new IllegalArgumentException("Unknown cipher suite list type " + type);
    }
    String[] names = supportedNames();
    for (int i = 0; i < names.length; i++) {
      suites.addElement(CipherSuite.getInstance(names[i]));
    }
  }

  private static String[] supportedNames;

  /** The names of the suites the JDK's JSSE supports (read once: the JDK's rules are fixed). */
  static synchronized String[] supportedNames() {
    if (supportedNames == null) {
      try {
        javax.net.ssl.SSLContext jsse = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
        jsse.init(null, null, null);
        supportedNames = jsse.getSupportedSSLParameters().getCipherSuites();
      } catch (Exception e) {
        supportedNames = new String[0];
      }
    }
    return supportedNames;
  }

  /** The given suites that the JDK's JSSE supports, in their order. */
  static CipherSuite[] implemented(CipherSuite[] suites) {
    List<String> supported = Arrays.asList(supportedNames());
    List<CipherSuite> result = new ArrayList<CipherSuite>();
    for (int i = 0; i < suites.length; i++) {
      if (supported.contains(suites[i].getName())) {
        result.add(suites[i]);
      }
    }
    return result.toArray(new CipherSuite[result.size()]);
  }

  public void add(CipherSuite suite) {
    suites.addElement(suite);
  }

  public int size() {
    return suites.size();
  }

  public CipherSuite elementAt(int index) {
    return suites.elementAt(index);
  }

  public CipherSuite[] toArray() {
    return suites.toArray(new CipherSuite[suites.size()]);
  }
}
