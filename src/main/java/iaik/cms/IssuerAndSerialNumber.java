package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
  * This class implements the SEQUENCE type IssuerAndSerialNumber.
  * <p>
  * It identifies a certificate by the distinguished name of its
  * issuer and its serial number.
  * 
  * @see iaik.asn1.ASN1Type
  */

public class IssuerAndSerialNumber implements CertificateIdentifier {
    
  /**
   * Both fields stay null for the no-argument constructor; equals, hashCode and toASN1Object then
   * throw NullPointerException until decode fills them.
   */
  private Name issuer;
  private BigInteger serialNumber;
  
  /**
    * Creates an empty IssuerAndSerialNumber object.
    */
  public IssuerAndSerialNumber() {
  }

  /**
    * Creates an IssuerAndSerialNumber from the specified issuerDN and serial-number.
    * @param issuerDN the distinguished name of the issuer.
    * @param serialNumber the serial number.
    */
  public IssuerAndSerialNumber(Name issuerDN, BigInteger serialNumber) {
    this.issuer = issuerDN;
    this.serialNumber = serialNumber;
  }

  /**
    * Creates an IssuerAndSerialNumber from the specified certificate.
    * @param cert the certificate used to create the IssuerAndSerialNumber.
    */
  public IssuerAndSerialNumber(X509Certificate cert) {
    initFromCertificate(cert);
  }
  
  /**
    * Creates an IssuerAndSerialNumber object from a given ASN.1 object.
    *
    * @param asn1Object the ASN.1 object to create the IssuerAndSerialNumber
    * from.
    * @exception CodingException if asn1Object cannot be decoded.
    */
  public IssuerAndSerialNumber(ASN1Object asn1Object) throws CodingException {
    decode(asn1Object);
  }
  
  private void initFromCertificate(X509Certificate cert) {
    issuer = cert.getIssuerDN();
    serialNumber = cert.getSerialNumber();
  }
  
  /**
    * Decodes an ASN.1 object.
    *
    * @param asn1Object the ASN.1 object containing the IssuerAndSerialNumber
    * to be decoded.
    * @exception CodingException if the ASN.1 object is not valid.
    */
  @Override
  public void decode(ASN1Object asn1Object) throws CodingException {
    issuer = new Name(asn1Object.getComponentAt(0));
    // The second component is assumed to be an INTEGER whose value is a BigInteger; any other type
    // throws ClassCastException, not CodingException.
    serialNumber = (BigInteger) asn1Object.getComponentAt(1).getValue();
  }

  /**
    * Generates an ASN.1 object from this object.
    *
    * @return ASN1Object the corresponding ASN1Object to this object.
    */
  @Override
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer.toASN1Object());
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  /**
    * Returns the KeyIdentifier type.
   *
   * @return the KeyIdentifier type.
   */
  @Override
  public int getKeyIdType() {
    return KeyIdentifier.ISSUER_AND_SERIALNUMBER;
  }

  /**
    * Returns the KeyIdentifier type as a String. For example, for KeyIdentifier.ISSUER_AND_SERIALNUMBER
    * the type name is "IssuerAndSerialNumber". 
    *
   * @return the KeyIdentifier type as a String.
   */
  @Override
  public String getKeyIdTypeName() {
    return "IssuerAndSerialNumber";
  }

  /**
    * Returns the distinguished name of the issuer.
    *
    * @return the issuer name.
    */
  public Name getIssuer() {
    return issuer;
  }

  /**
    * Returns the serial number.
    *
   * @return the serial number.
   */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  @Override
  public boolean equals(Object o){
    if(o instanceof IssuerAndSerialNumber){
      IssuerAndSerialNumber issNumber=(IssuerAndSerialNumber)o;
      // Serial numbers are compared by numeric value with compareTo, so representation differences
      // such as leading zeros do not matter.
      if(issuer.equals(issNumber.issuer) && 
         serialNumber.compareTo(issNumber.serialNumber)==0)
        return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The sum matches equals: equal issuer and serial give equal hashes.
    return issuer.hashCode() + serialNumber.hashCode();
  }

  /**
    * Checks whether this object is the IssuerAndSerialNumber of the given
    * certificate.
    *
    * @param cert the certificate for which to be checked,
    * if this object is the IssuerAndSerialNumber.
    * @return true, if this object is the IssuerAndSerialNumber of the
    * passed certificate; false otherwise.
    */
  public boolean isIssuerOf(X509Certificate cert) {
    return identifiesCert(cert);
  }

  /**
    * Checks whether this <code>CertificateIdentifier</code> identifies
    * the given certificate.
    *
    * @param cert the Certificate to be checked.
    * @return true, if this object identifies the given certificate
    * false otherwise.
    */
  @Override
  public boolean identifiesCert(X509Certificate cert){
    // The issuer DN is compared with the equals of the name types involved, so matching depends on
    // how cert.getIssuerDN() compares to a Name.
    if(issuer.equals(cert.getIssuerDN()) && 
       serialNumber.compareTo(cert.getSerialNumber())==0)
      return true;
    return false;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("SerialNumber: " + serialNumber + "\n");
    buf.append("Issuer: " + issuer);
    return buf.toString();
  }

}
