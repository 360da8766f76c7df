// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * The settings of the server side: its credentials (chains added here, or a JSSE key manager),
 * and whether clients are asked for a certificate.
 */
public class SSLServerContext extends SSLContext {

  private X509KeyManager keyManager;

  private boolean requestClientCertificate = false;

  public SSLServerContext() {
  }

  public SSLServerContext(SecureRandom random) {
    super(random);
  }

  /** Adds a certificate chain (end entity first) and its private key to offer to clients. */
  public void addServerCredentials(X509Certificate[] certificateChain, PrivateKey privateKey) {
    credentials.addElement(new KeyAndCert(certificateChain, privateKey));
  }

  /** Sets a key manager that picks the server's credentials instead of the ones added. */
  public void setKeyManager(X509KeyManager keyManager) {
    this.keyManager = keyManager;
  }

  /**
   * Sets whether clients are asked for a certificate. A client without one is refused unless
   * the chain verifier accepts that (see {@link ChainVerifier#acceptsNoClientCertificate()}).
   */
  public void setRequestClientCertificate(boolean request) {
    requestClientCertificate = request;
  }

  public boolean getRequestClientCertificate() {
    return requestClientCertificate;
  }

  KeyManager getJSSEKeyManager() {
    return keyManager != null ? keyManager : super.getJSSEKeyManager();
  }

  void configureServer(javax.net.ssl.SSLSocket socket) {
    if (!requestClientCertificate) {
      return;
    }
    if (getChainVerifier() != null && getChainVerifier().acceptsNoClientCertificate()) {
      socket.setWantClientAuth(true);
    } else {
      socket.setNeedClientAuth(true);
    }
  }
}
