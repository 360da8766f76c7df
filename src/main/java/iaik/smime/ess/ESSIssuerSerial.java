package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.IssuerAndSerialNumber;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttCertIssuer;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V1Form;
import iaik.x509.attr.V2Form;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class realizes the construct used by the ESS Signing Certificate attribute:
 *
 * <pre>
 *      IssuerSerial ::= SEQUENCE {
 *           issuer                   GeneralNames,
 *           serialNumber             CertificateSerialNumber }
 * </pre>
 *
 * </p>
 *
 */
public class ESSIssuerSerial {

  /** The issuers GeneralNames. */
  private GeneralNames issuer;

  /** The issuers serial number. */
  private BigInteger serialNumber;

  /**
   * Creates a ESSIssuerSerial object using the given issuer's GeneralNames and serialNumber.
   *
   * @param issuer the issuer name.
   * @param serialNumber the serial number of the certificate issued by this CA.
   */
  public ESSIssuerSerial(GeneralNames issuer, BigInteger serialNumber) {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }

  /** Creates a ESSIssuerSerial object fromm the given IssuerAndSerialNumber */
  public ESSIssuerSerial(IssuerAndSerialNumber issuerAndSerialNumber) {
    // The IssuerAndSerialNumber issuer is passed to the Name constructor, which wraps it as a
    // single directoryName.
    this(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber());
  }

  /**
   * Creates a ESSIssuerSerial object using the given issuer's name and serialNumber.
   *
   * @param issuer the issuer name.
   * @param serialNumber the serial number of the certificate issued by this CA.
   */
  public ESSIssuerSerial(Name issuer, BigInteger serialNumber) {
    // For an X.509 certificate, GeneralNames holds exactly one directoryName entry. For an
    // attribute certificate, all the issuer names are copied.
    GeneralName issuersDirectoryName = new GeneralName(GeneralName.directoryName, issuer);
    this.issuer = new GeneralNames(issuersDirectoryName);
    this.serialNumber = serialNumber;
  }

  /**
   * Creates a ESSIssuerSerial object for the given certificate.
   *
   * @param cert the certificate to create the IssuerSerial for.
   * @exception CertificateException if the given attribute certificate does not provide sufficient
   *     issuer information.
   * @exception IllegalArgumentException if the given certificate is neither an
   *     iaik.x509.X509Certificate nor an iaik.x509.attr.AttributeCertificate.
   */
  public ESSIssuerSerial(Certificate cert) throws CertificateException {
    // Only the IAIK certificate classes are accepted. A plain java.security X.509 certificate is
    // rejected here.
    if (cert instanceof X509Certificate) {
      setFromX509Certificate((X509Certificate) cert);
    } else {
      if (cert instanceof AttributeCertificate) {
        setFromAttributeCertificate((AttributeCertificate) cert);
      } else {
        throw new IllegalArgumentException(
            "Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
      }
    }
  }

  /**
   * Decode a ESSIssuerSerial from the given ASN1 structure.
   *
   * @param asn1 the ASN1 representation of the ESSIssuerSerial
   * @exception CodingException if the given ASN1 structure cannot be decoded.
   */
  public ESSIssuerSerial(ASN1Object asn1) throws CodingException {
    decode(asn1);
  }

  /**
   * Set attributes for the given X509 pubkey certificate.
   *
   * @param cert the certificate to set attributes for.
   */
  private void setFromX509Certificate(X509Certificate cert) {
    // encode issuer
    GeneralName issuersDirectoryName = new GeneralName(GeneralName.directoryName, cert.getIssuerDN());
    // This shape must match setFromAttributeCertificate and decode, or equals will not match
    // otherwise equal IDs.
    issuer = new GeneralNames(issuersDirectoryName);

    // get serial number
    serialNumber = cert.getSerialNumber();
  }

  /**
   * Set attributes for the given X509 attribute certificate.
   *
   * @param cert the certificate to set attributes for.
   */
  private void setFromAttributeCertificate(AttributeCertificate cert) throws CertificateException {
    AttCertIssuer attCertIssuer = cert.getIssuer();

    // 1 = V1Form
    if (attCertIssuer.getVForm() == 1) {
      issuer = ((V1Form) attCertIssuer).getGeneralNames();
    } else {
      // V2_FORM
      GeneralNames issuerNames = ((V2Form) attCertIssuer).getIssuerName();
      // A V2Form may carry no issuerName. Without it this ID has no issuer to compare.
      if (issuerNames != null) {
        issuer = issuerNames;
      } else {
        // This is a CertificateException, so identifiesCert reports false for such certificates.
        throw new CertificateException(
            "Cannot create IssuerSerial from given attribute certificate: insufficient issuer information!");
      }
    }

    // get serial number
    serialNumber = cert.getSerialNumber();
  }

  /**
   * Checks whether this IssuerSerial identifies the given certificate.
   *
   * @param cert the certificate to check
   * @return true, if this IssuerSerial identifies the given certificate.
   */
  public boolean identifiesCert(Certificate cert) {
    try {
      // A new ID is built from the certificate and compared field by field. An unsupported
      // certificate class throws IllegalArgumentException instead of returning false.
      return equals(new ESSIssuerSerial(cert));
    } catch (CertificateException ex) {
      return false;
    }
  }

  /**
   * Decodes this object from the given ASN1 structure.
   *
   * @param asn1 the object containing the ASN1 representation of the ESSIssuerSerial
   * @exception CodingException if the given ASN1 structure cannot be decoded.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // The component order is fixed: issuer at index 0, then serialNumber at index 1.
    issuer = new GeneralNames(asn1.getComponentAt(0));
    // Getting the INTEGER value as a BigInteger is what lets compareTo work in equals.
    serialNumber = (BigInteger) asn1.getComponentAt(1).getValue();
  }

  /**
   * Returns the ASN1 structure representing this ESSIssuerSerial.
   *
   * @return the ASN1 representation of this ESSIssuerSerial
   */
  public ASN1Object toASN1Object() {
    SEQUENCE sequence = new SEQUENCE();
    try {
      sequence.addComponent(issuer.toASN1Object());
      sequence.addComponent(new INTEGER(serialNumber));
    } catch (CodingException ex) {
      // CodingException from encoding the issuer is wrapped unchecked, so the method signature
      // does not declare it.
      throw new InternalErrorException(ex);
    }
    return sequence;
  }

  // Accessor Methods
  public GeneralNames getIssuer() {
    return issuer;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /** Checks the idendity of two ESSIssuerSerial objects. */
  public boolean equals(Object obj) {
    if (obj instanceof ESSIssuerSerial) {
      ESSIssuerSerial otherESSIssuerSerial = (ESSIssuerSerial) obj;
      // A null issuer or serialNumber here causes NullPointerException rather than returning
      // false.
      if (!issuer.equals(otherESSIssuerSerial.issuer)) {
        return false;
      }
      // compareTo checks numeric value, so representation details such as scale do not matter.
      return serialNumber.compareTo(otherESSIssuerSerial.serialNumber) == 0;
    }

    return false;
  }

  /** Calculates the hash code of this ESSIssuerSerial object. */
  public int hashCode() {
    // This adds the same two fields that equals uses.
    return issuer.hashCode() + serialNumber.hashCode();
  }

  /**
   * Get a string representation of this ESSIssuerSerial.
   *
   * @return a string representation of this ESSIssuerSerial
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("SerialNumber: " + serialNumber + "\n");
    sb.append("Issuer: " + issuer + "\n");

    return sb.toString();
  }
}
