// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.X509TrustManagerException;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Decides whether a certificate found in an X509Data is trusted, and finds certificates that
 * an X509Data names but does not carry.
 */
public interface X509TrustManagerInterface {

  /** Hands over the certificates carried in a signature (e.g. the signer's chain). */
  public void putCertificates(X509Certificate[] certs);

  /** Hands over a CRL carried in a signature. */
  public void putCRL(X509CRL crl);

  public boolean isTrusted(X509Certificate cert) throws X509TrustManagerException;

  /** @return the certificate of the issuer and serial number, or null */
  public X509Certificate getCertificate(Principal issuer, BigInteger serialNumber)
      throws X509TrustManagerException;

  /** @return the certificate with the subject key identifier, or null */
  public X509Certificate getCertificate(byte[] subjectKeyIdentifier)
      throws X509TrustManagerException;

  /** @return the certificates of the subject, or null */
  public X509Certificate[] getCertificates(Principal subject) throws X509TrustManagerException;
}
