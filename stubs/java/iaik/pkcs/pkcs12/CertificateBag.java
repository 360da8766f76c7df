// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * A certificate bag holding an X.509 certificate (RFC 7292, 4.2.3).
 */
public class CertificateBag extends SafeBag {

  private X509Certificate certificate;

  public CertificateBag(X509Certificate certificate, String friendlyName, byte[] localKeyID) {
    super(friendlyName, localKeyID);
    if (certificate == null) {
      throw new IllegalArgumentException("'certificate' cannot be null");
    }
    this.certificate = certificate;
  }

  @Override
  public ObjectID getBagType() {
    return ObjectID.pkcs12_certBag;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Reads a certBag; certificates of types other than X.509 (SDSI) give null.
   */
  static CertificateBag parse(ASN1Encodable value, String name, byte[] keyId) throws IOException {
    CertBag bag = CertBag.getInstance(value);
    if (!bag.getCertId().equals(PKCSObjectIdentifiers.x509Certificate)) {
      return null;
    }
    try {
      return new CertificateBag(new X509Certificate(ASN1OctetString.getInstance(bag.getCertValue()).getOctets()), name, keyId);
    } catch (CertificateException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  org.bouncycastle.asn1.pkcs.SafeBag toBag(char[] password, PKCS12.Protection protection) throws PKCSException {
    return new org.bouncycastle.asn1.pkcs.SafeBag(PKCSObjectIdentifiers.certBag,
        new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(certificate.toByteArray())), attributes());
  }
}
