// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Decides whether a peer's certificate chain (end entity first) is trusted: each certificate
 * must be valid now and signed by the next one, up to a trusted certificate or to one issued by
 * a trusted certificate. A null entry among the trusted certificates lets a client connect
 * without a certificate when the server requests one.
 */
public class ChainVerifier {

  private final Vector<X509Certificate> trusted = new Vector<X509Certificate>();

  public void addTrustedCertificate(X509Certificate certificate) {
    if (!trusted.contains(certificate)) {
      trusted.addElement(certificate);
    }
  }

  public void removeTrustedCertificate(X509Certificate certificate) {
    trusted.removeElement(certificate);
  }

  /** Whether a client may leave out its certificate (a null trusted certificate was added). */
  public boolean acceptsNoClientCertificate() {
    return trusted.contains(null);
  }

  /** The trusted certificates, whose subjects are the issuers the server asks clients for. */
  public X509Certificate[] getTrustedCertificates() {
    Vector<X509Certificate> result = new Vector<X509Certificate>(trusted);
    result.removeElement(null);
    return result.toArray(new X509Certificate[result.size()]);
  }

  /**
   * Checks the chain of the peer.
   *
   * @param authType the key exchange or key algorithm the chain authenticates
   * @param client whether the chain is a client's
   * @exception CertificateException if the chain is not trusted
   */
  public void verifyChain(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
    if (chain == null || chain.length == 0) {
      throw new CertificateException("The peer sent no certificate");
    }
    X509Certificate[] trustedCerts = getTrustedCertificates();
    for (int i = 0; i < chain.length; i++) {
      chain[i].checkValidity();
      for (int j = 0; j < trustedCerts.length; j++) {
        if (chain[i].equals(trustedCerts[j])) {
          return;
        }
        if (chain[i].getIssuerX500Principal().equals(trustedCerts[j].getSubjectX500Principal())) {
          try {
            chain[i].verify(trustedCerts[j].getPublicKey());
            return;
          } catch (GeneralSecurityException e) {
            // another trusted certificate of the same name may have signed it
          }
        }
      }
      if (i + 1 < chain.length) {
        try {
          chain[i].verify(chain[i + 1].getPublicKey());
        } catch (GeneralSecurityException e) {
          throw new CertificateException("The certificate '" + chain[i].getSubjectX500Principal()
            + "' is not signed by the next one of the chain", e);
        }
      }
    }
    throw new CertificateException("The chain leads to no trusted certificate");
  }
}
