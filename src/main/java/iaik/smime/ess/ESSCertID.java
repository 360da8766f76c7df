package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class realizes the ESSCertID type used by the ESS Signing Certificate attribute:
 *
 * <pre>
 *    ESSCertID ::= SEQUENCE {
 *        certHash                 Hash,
 *        issuerSerial             IssuerSerial OPTIONAL }
 * </pre>
 *
 * </p>
 *
 * <b>NOTE:</b> Currently, only the SHA-1 algorithm is supported to calculate the certificate's
 * hash value. The SHA-1 <code>MessageDigest</code> object is obtained from the currently
 * installed <code>iaik.cms.SecurityProvider</code>.
 * </p>
 *
 */
public class ESSCertID implements ASN1Type {

  /**
   * The certificate's hash value (= a 160 Bit SHA-1 hash of the whole DER encoding of the
   * certificate).
   */
  private byte[] certHash;

  /** The issuer and serial number (can be null). */
  private ESSIssuerSerial issuerSerial;

  /**
   * Creates a ESSCertID object from the given certificate. The hash value of the certificate is
   * calculated from its DER encoding. The issuerSerial attribute is only used if wissuerserial is
   * true.
   *
   * @param cert the certificate identified by this <code>ESSCertID</code> object.
   * @param wissuerserial if true, the issuerSerial attribute is created (= certificate issuer and
   *     serial number); otherwise, it will be set to null.
   */
  public ESSCertID(Certificate cert, boolean wissuerserial)
      throws NoSuchAlgorithmException, CertificateException {

    // The whole DER encoding is hashed, so two certificates that differ in any byte give different
    // cert hashes.
    byte[] bytecert = cert.getEncoded();

    calculateCertHash(bytecert);

    // When wissuerserial is false, issuerSerial stays null and toASN1Object then leaves the
    // optional field out.
    if (wissuerserial) {
      // Throws IllegalArgumentException for certificate types other than the IAIK X.509 and
      // attribute certificate classes.
      issuerSerial = new ESSIssuerSerial(cert);
    }
  }

  /**
   * Decode a ESSCertID from the given ASN1 structure.
   *
   * @param asn1 the ASN1 representation of the ESSCertID
   * @exception CodingException if the given ASN1 structure cannot be decoded.
   */
  public ESSCertID(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }

  /** Creates a empty ESSCertID. */
  public ESSCertID() {}

  /**
   * Set the given issuerSerial as issuerSerial. Note: too allow setting this attribute to null, no
   * check is done whether this object contains a legal issuerSerial structure.
   *
   * @param issuerSerial The issuerSerial to set.
   */
  public void setIssuerSerial(ESSIssuerSerial issuerSerial) {
    this.issuerSerial = issuerSerial;
  }

  /**
   * Sets the cert hash value
   *
   * @param value a 160 Bit SHA-1 hash of the whole DER encoding of the certificate
   * @exception IllegalArgumentException if value is <code>null</code> or has not 20 bytes.
   */
  public void setCertHash(byte[] value) {
    // The null and length checks keep certHash encodable by toASN1Object and comparable in equals.
    if (value == null) {
      throw new IllegalArgumentException("Cert hash is not allowed to be null!");
    }
    // 20 bytes is the SHA-1 digest length, the only hash this class produces.
    if (value.length != 20) {
      throw new IllegalArgumentException("Cert hash has to be 20 bytes long!");
    }

    // The array is stored as given, so later changes by the caller show up in this object.
    certHash = value;
  }

  /** calculates and sets the cert hash value using the given bytecert. */
  public void calculateCertHash(byte[] bytecert) throws NoSuchAlgorithmException {
    // SHA-1 is always used here. A provider without SHA-1 raises NoSuchAlgorithmException to the
    // caller.
    MessageDigest mdSHA1 = SecurityProvider.getSecurityProvider().getMessageDigest(AlgorithmID.sha1);
    mdSHA1.update(bytecert);
    // This replaces any hash set earlier and does not touch issuerSerial.
    certHash = mdSHA1.digest();
  }

  /**
   * Checks whether this ESSCertID identifies the given certificate.
   *
   * @param cert the certificate to check
   * @return true, if this ESSCertID identifies the given certificate.
   */
  public boolean identifiesCert(Certificate cert) throws NoSuchAlgorithmException {
    try {
      // The comparison ID includes issuerSerial only if this ID has one, so the equals check that
      // follows matches on the same set of fields.
      return equals(new ESSCertID(cert, issuerSerial != null));
    } catch (CertificateException ex) {
      // A certificate that cannot be encoded or described is treated as not identified instead of
      // raising an error.
      return false;
    }
  }

  //////////////////////////////////////////////////////////////
  // methods for interface ASN1Type                           //
  //////////////////////////////////////////////////////////////

  /**
   * Decodes this ESSCertID from the given ASN1 structure.
   *
   * @param asn1 the object containing the ASN1 representation of the ESSCertID
   * @exception CodingException if the given ASN1 structure cannot be decoded.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // decode cert hash
    certHash = (byte[]) asn1.getComponentAt(0).getValue();
    // A value that is not an OCTET STRING makes the cast fail with ClassCastException, not
    // CodingException.
    if (certHash == null) {
      throw new CodingException("Invalid ESSCertID encoding: Missing cert hash!");
    }
    if (certHash.length != 20) {
      throw new CodingException("Invalid ESSCertID encoding: cert hash has to be 20 bytes long!");
    }

    // decode issuer and serial number (if there)
    if (asn1.countComponents() == 2) {
      issuerSerial = new ESSIssuerSerial(asn1.getComponentAt(1));
    }
  }

  /**
   * Returns the ASN1 structure representing this ESSCertID.
   *
   * @return the ASN1 representation of this ESSCertID
   */
  public ASN1Object toASN1Object() {
    // An empty ESSCertID cannot be encoded until a hash is set or calculated.
    if (certHash == null) {
      throw new RuntimeException("Cannot encode this ESSCertID: Missing cert hash!");
    }

    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new OCTET_STRING(certHash));
    if (issuerSerial != null) {
      sequence.addComponent(issuerSerial.toASN1Object());
    }
    return sequence;
  }

  /** Checks the idendity of two ESSCertID objects. */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof ESSCertID)) {
      return false;
    }

    ESSCertID otherESSCertID = (ESSCertID) obj;

    // The hashes are compared byte by byte. Two objects that both have a null hash are handled by
    // equalsBlock.
    if (!CryptoUtils.equalsBlock(certHash, otherESSCertID.certHash)) {
      return false;
    }

    // An ID that has issuerSerial never equals one without it, even if the hashes match.
    if (issuerSerial != null) {
      return otherESSCertID.issuerSerial != null && issuerSerial.equals(otherESSCertID.issuerSerial);
    }
    return otherESSCertID.issuerSerial == null;
  }

  /** Calculates the hash code of this ESSCertID object. */
  public int hashCode() {
    // This sums the same fields that equals compares, so equal objects give equal hash codes.
    int hashCode = Util.calculateHashCode(certHash);

    if (issuerSerial != null) {
      hashCode += issuerSerial.hashCode();
    }

    return hashCode;
  }

  // Accessor Methods
  public ESSIssuerSerial getIssuerSerial() {
    return issuerSerial;
  }

  public byte[] getCertHash() {
    // The internal array is returned as is, so changes to it alter this object.
    return certHash;
  }

  /**
   * Get a string representation of this ESSCertID.
   *
   * @return a string representation of this ESSCertID
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("CertHash: " + Util.toString(certHash) + "\n");
    if (issuerSerial != null) {
      sb.append("IssuerSerial: " + issuerSerial + "\n");
    }

    return sb.toString();
  }
}
