// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; this provider layer passes its settings on.
package iaik.security.jsse.net;

import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLClientContext;

import java.security.SecureRandom;

import javax.net.SocketFactory;

/**
 * Creates client SSL sockets whose certificate comes from a key manager of the old JSSE API
 * (com.sun.net.ssl) and whose server certificates a trust manager of that API decides about.
 */
public class IAIKSSLSocketFactory extends IAIKSSLSocketFactoryJSSE {

  /** The supported cipher suites set for all factories of this class, or null. */
  private static String[] supportedCipherSuites = null;

  /**
   * @param trustManager the trust manager, or null to accept every server certificate
   * @param keyManager the key manager, or null to offer no client certificate
   * @param random a random number generator, or null
   */
  public IAIKSSLSocketFactory(com.sun.net.ssl.X509TrustManager trustManager,
      com.sun.net.ssl.X509KeyManager keyManager, SecureRandom random) {
    super(keyManager != null ? new JSSEClientContext(keyManager) : new SSLClientContext(),
        trustManager != null ? new JSSEChainVerifier(trustManager) : null, random);
  }

  public static SocketFactory getDefault() {
    return new IAIKSSLSocketFactory(null, null, null);
  }

  /** Sets the names getSupportedCipherSuites returns for all factories of this class. */
  public static void setSupportedCipherSuites(String[] ciphersuites) {
    if (ciphersuites != null) {
      supportedCipherSuites = ciphersuites;
    }
  }

  public static void setSupportedCipherSuites(CipherSuiteList list) {
    if (list != null) {
      supportedCipherSuites = names(list);
    }
  }

  public String[] getSupportedCipherSuites() {
    return supportedCipherSuites != null ? supportedCipherSuites
        : names(new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED));
  }
}
