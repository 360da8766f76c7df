// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The certificate factory "X.509": reads certificates and CRLs (DER or PEM, one after the other,
 * or a PKCS #7 certificate bag) with the JDK's X.509 factory and gives them as
 * {@link X509Certificate} and {@link X509CRL}.
 */
public class CertificateFactory extends CertificateFactorySpi {

  private final java.security.cert.CertificateFactory jdk;

  public CertificateFactory() throws CertificateException {
    jdk = java.security.cert.CertificateFactory.getInstance("X.509", java.security.Security.getProvider("SUN"));
  }

  @Override
  public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
    return new X509Certificate(jdk.generateCertificate(inStream).getEncoded());
  }

  @Override
  public Collection<? extends Certificate> engineGenerateCertificates(InputStream inStream)
      throws CertificateException {
    List<Certificate> certs = new ArrayList<>();
    for (Certificate cert : jdk.generateCertificates(inStream)) {
      certs.add(new X509Certificate(cert.getEncoded()));
    }
    return certs;
  }

  @Override
  public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
    return new X509CRL(((java.security.cert.X509CRL) jdk.generateCRL(inStream)).getEncoded());
  }

  @Override
  public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream) throws CRLException {
    List<CRL> crls = new ArrayList<>();
    for (CRL crl : jdk.generateCRLs(inStream)) {
      crls.add(new X509CRL(((java.security.cert.X509CRL) crl).getEncoded()));
    }
    return crls;
  }
}
