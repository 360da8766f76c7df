// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * Identifies a certificate in OCSP (RFC 6960, 4.1.1):
 * <pre>
 * CertID ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, issuerNameHash OCTET STRING,
 *                       issuerKeyHash OCTET STRING, serialNumber CertificateSerialNumber }
 * </pre>
 */
public class CertID {

  private AlgorithmID hashAlgorithm;
  private byte[] issuerNameHash;
  private byte[] issuerKeyHash;
  private BigInteger serialNumber;

  /**
   * Makes the CertID of cert, issued by issuerCert, with the given hash algorithm.
   */
  public CertID(AlgorithmID hashAlgorithm, X509Certificate issuerCert, X509Certificate cert)
      throws NoSuchAlgorithmException {
    this(hashAlgorithm, cert.getIssuerDN(), issuerCert.getPublicKey(), cert.getSerialNumber());
  }

  public CertID(AlgorithmID hashAlgorithm, Name issuer, PublicKey issuerKey, BigInteger serialNumber)
      throws NoSuchAlgorithmException {
    this.hashAlgorithm = hashAlgorithm;
    this.issuerNameHash = hash(hashAlgorithm, DerCoder.encode(issuer.toASN1Object()));
    this.issuerKeyHash = hash(hashAlgorithm, keyBits(issuerKey));
    this.serialNumber = serialNumber;
  }

  /** Parses a CertID. */
  public CertID(ASN1Object obj) throws CodingException {
    hashAlgorithm = new AlgorithmID(obj.getComponentAt(0));
    issuerNameHash = (byte[]) obj.getComponentAt(1).getValue();
    issuerKeyHash = (byte[]) obj.getComponentAt(2).getValue();
    serialNumber = (BigInteger) obj.getComponentAt(3).getValue();
  }

  private static byte[] hash(AlgorithmID alg, byte[] data) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance(alg.getAlgorithm().getID());
    return md.digest(data);
  }

  /** Returns the value of the subjectPublicKey BIT STRING of the key. */
  private static byte[] keyBits(PublicKey key) {
    try {
      return (byte[]) DerCoder.decode(key.getEncoded()).getComponentAt(1).getValue();
    } catch (CodingException e) {
      throw new IllegalArgumentException("Cannot read the issuer key: " + e.getMessage());
    }
  }

  /** Whether this CertID names the certificate with the given issuer, issuer key and serial. */
  public boolean isCertIDFor(Name issuer, PublicKey issuerKey, BigInteger serialNumber)
      throws NoSuchAlgorithmException {
    return this.serialNumber.equals(serialNumber)
        && Arrays.equals(issuerNameHash, hash(hashAlgorithm, DerCoder.encode(issuer.toASN1Object())))
        && Arrays.equals(issuerKeyHash, hash(hashAlgorithm, keyBits(issuerKey)));
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(hashAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(issuerNameHash));
    seq.addComponent(new OCTET_STRING(issuerKeyHash));
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  public byte[] getIssuerNameHash() {
    return issuerNameHash.clone();
  }

  public byte[] getIssuerKeyHash() {
    return issuerKeyHash.clone();
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof CertID)) {
      return false;
    }
    CertID o = (CertID) obj;
    return hashAlgorithm.getAlgorithm().equals(o.hashAlgorithm.getAlgorithm())
        && Arrays.equals(issuerNameHash, o.issuerNameHash)
        && Arrays.equals(issuerKeyHash, o.issuerKeyHash) && serialNumber.equals(o.serialNumber);
  }

  public int hashCode() {
    return serialNumber.hashCode() ^ Arrays.hashCode(issuerKeyHash);
  }

  public String toString() {
    return "CertID for serial number " + serialNumber;
  }
}
