// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE; this provider layer passes its settings on.
package iaik.security.jsse.net;

import iaik.security.ssl.ChainVerifier;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A chain verifier that asks a JSSE trust manager; the issuers asked of clients are the ones it
 * accepts.
 */
public class JSSEChainVerifierJSSE extends ChainVerifier {

  private final X509TrustManager trustManager;

  public JSSEChainVerifierJSSE(X509TrustManager trustManager) {
    this.trustManager = trustManager;
  }

  public void verifyChain(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
    if (client) {
      trustManager.checkClientTrusted(chain, authType);
    } else {
      trustManager.checkServerTrusted(chain, authType);
    }
  }

  public X509Certificate[] getTrustedCertificates() {
    return trustManager.getAcceptedIssuers();
  }
}
