// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * IssuerAndSerialNumber (PKCS#7 6.7): names a certificate by its issuer and serial number.
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *   issuer Name,
 *   serialNumber CertificateSerialNumber }
 * </pre>
 */
public class IssuerAndSerialNumber implements ASN1Type {

  private Name issuer;
  private BigInteger serialNumber;

  public IssuerAndSerialNumber() {
  }

  public IssuerAndSerialNumber(X509Certificate cert) {
    issuer = cert.getIssuerDN();
    serialNumber = cert.getSerialNumber();
  }

  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    issuer = new Name(obj.getComponentAt(0));
    ASN1Object serial = obj.getComponentAt(1);
    if (!(serial instanceof INTEGER)) {
      throw new CodingException("IssuerAndSerialNumber: serialNumber must be an INTEGER");
    }
    serialNumber = (BigInteger) serial.getValue();
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer.toASN1Object());
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  public Name getIssuer() {
    return issuer;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /** @return whether this names the certificate */
  public boolean isIssuerOf(X509Certificate cert) {
    return issuer.equals(cert.getIssuerDN()) && serialNumber.equals(cert.getSerialNumber());
  }

  public boolean equals(Object obj) {
    return obj instanceof IssuerAndSerialNumber && issuer.equals(((IssuerAndSerialNumber) obj).issuer)
        && serialNumber.equals(((IssuerAndSerialNumber) obj).serialNumber);
  }

  public int hashCode() {
    return issuer.hashCode() ^ serialNumber.hashCode();
  }

  public String toString() {
    return "serialNumber: " + serialNumber + ", issuer: " + issuer;
  }
}
