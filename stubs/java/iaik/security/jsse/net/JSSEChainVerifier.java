// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; this provider layer passes its settings on.
package iaik.security.jsse.net;

import iaik.security.ssl.ChainVerifier;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A chain verifier that asks a trust manager of the old JSSE API (com.sun.net.ssl).
 */
public class JSSEChainVerifier extends ChainVerifier {

  private final com.sun.net.ssl.X509TrustManager trustManager;

  public JSSEChainVerifier(com.sun.net.ssl.X509TrustManager trustManager) {
    this.trustManager = trustManager;
  }

  public void verifyChain(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
    boolean trusted = client ? trustManager.isClientTrusted(chain) : trustManager.isServerTrusted(chain);
    if (!trusted) {
      throw new CertificateException("The trust manager does not trust the "
        + (client ? "client's" : "server's") + " certificate chain");
    }
  }
}
