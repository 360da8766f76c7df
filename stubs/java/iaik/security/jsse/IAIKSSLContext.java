// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; this provider layer passes its settings on.
package iaik.security.jsse;

import iaik.security.jsse.net.IAIKSSLServerSocketFactory;
import iaik.security.jsse.net.IAIKSSLSocketFactory;

import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SSL context of the old JSSE API (com.sun.net.ssl key and trust managers), as
 * IAIKSSLContextJSSE is for the javax.net.ssl ones; the subclasses give the protocol type.
 */
public abstract class IAIKSSLContext implements IAIKSSLContextProtocols {

  private SecureRandom random = null;

  private com.sun.net.ssl.X509KeyManager keyManager = null;

  private com.sun.net.ssl.X509TrustManager trustManager = null;

  /**
   * Initializes this context with the first X509KeyManager of the key managers and the first
   * trust manager (either may be missing or null).
   */
  public void engineInit(com.sun.net.ssl.KeyManager[] keyManagers,
      com.sun.net.ssl.X509TrustManager[] trustManagers, SecureRandom random) {
    this.keyManager = null;
    for (int i = 0; keyManagers != null && i < keyManagers.length && keyManager == null; i++) {
      if (keyManagers[i] instanceof com.sun.net.ssl.X509KeyManager) {
        keyManager = (com.sun.net.ssl.X509KeyManager) keyManagers[i];
      }
    }
    this.trustManager = (trustManagers != null && trustManagers.length > 0) ? trustManagers[0] : null;
    this.random = random;
  }

  public SSLSocketFactory engineGetSocketFactory() {
    IAIKSSLSocketFactory socketFactory = new IAIKSSLSocketFactory(trustManager, keyManager, random);
    socketFactory.setVersion(getSSLVersion());
    return socketFactory;
  }

  public SSLServerSocketFactory engineGetServerSocketFactory() {
    IAIKSSLServerSocketFactory serverSocketFactory =
        new IAIKSSLServerSocketFactory(trustManager, keyManager, random);
    serverSocketFactory.setVersion(getSSLVersion());
    return serverSocketFactory;
  }

  /**
   * @return The supported ssl version.
   */
  public abstract int getSSLVersion();
}
