// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate chain (end entity first) with the private key of its end-entity certificate.
 */
public class KeyAndCert {

  private final X509Certificate[] certificateChain;

  private final PrivateKey privateKey;

  public KeyAndCert(X509Certificate[] certificateChain, PrivateKey privateKey) {
    this.certificateChain = certificateChain;
    this.privateKey = privateKey;
  }

  public X509Certificate[] getCertificateChain() {
    return certificateChain;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }
}
