package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * The SignerRecipientIdentifier class encapsulates the content defined as CHOICE
 * within <b>SignerIdentifier</b> and <b>RecipientIdentifier</b> - <b>KeyTransRecipientInfo</b>
 * used within <i>CMS</i> / <i>S/MIME</i> data structures:
 * <BLOCKQUOTE><PRE>
 * SignerIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] SubjectKeyIdentifier }
 *
 * RecipientIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] SubjectKeyIdentifier }
 *
 * KeyTransRecipientInfo ::= SEQUENCE {
 *   version CMSVersion,  -- always set to 0 or 2
 *   rid RecipientIdentifier,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey EncryptedKey }
 *
 * </PRE></BLOCKQUOTE>
 */
public class SignerRecipientIdentifier implements CertificateIdentifier {

  /**
   * The certificate identifier.
   */
  CertificateIdentifier certificateIdentifier;


  /**
   * Constructs an instance of <code>SignerRecipientIdentifier</code> from the
   * 	   given components. Mainly for internal use only.
   * @param certIdentifier one of the supported certificate identifiers.
   * 	 Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed. 
   * @exception IllegalArgumentException if one of the specified
   * 	     certificate identifiers is not supported by this implementation.
   */
  public SignerRecipientIdentifier(CertificateIdentifier certIdentifier) {
    // A null argument fails here with a NullPointerException from getKeyIdType, not with an
    // IllegalArgumentException.
    try {
      // 0: IssuerAndSerialNumber, 1: SubjectKeyIdentifier
      if ((certIdentifier.getKeyIdType() == 0) ||
        (certIdentifier.getKeyIdType() == 1)) {
        // The identifier is stored as given, not copied, so later changes to it show through this
        // wrapper.
        certificateIdentifier = certIdentifier;
      } else {
        throw new IllegalArgumentException("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
      }
    } catch(IllegalArgumentException ex) {
      //rethrow any IllegalArgumentException
      throw ex;
    }
  }

  /**
   * Construct an instance of <code>SignerRecipientIdentifier</code> from the
   * given <i>DER-encoded</i>. Mainly for internal use only.
   *
   * @param asn1Object the <code>ASN1Object</code> which already holds the profiled sub
   * tree structures.
   * @exception CodingException if the given <code>ASN1Object</code> could not
   * be decoded properly.
   */
  public SignerRecipientIdentifier(ASN1Object asn1Object) throws CodingException {
    // All parsing is delegated to decode, so both constructors leave the same field set.
    decode(asn1Object);
  }

  /**
   * Gets the included certificate identifier.
   * @return the certificate identifier.
   */
  public CertificateIdentifier getCertificateIdentifier() {
    return certificateIdentifier;
  }

  // implementation of CertificateIdentifier
  /**
   * Tests if the given certificate is identified
   * by this certificate identifier.
   * @param cert the certificate to test.
   * @return true if this certificate identifier identifies the given
   * 	certificate, false otherwise.
   * 
   */
  public boolean identifiesCert(X509Certificate cert) {
    // Matching is delegated entirely to the wrapped identifier, so the rules of
    // IssuerAndSerialNumber or SubjectKeyID apply unchanged.
    return certificateIdentifier.identifiesCert(cert);
  }


  /**
   * Decode an ASN1Object from an ASN1Object tree structure. Mainly for
   * internal use only.<br>
   * <br>
   * <i>Concrete syntax:</i>
   * <br>
   * <b><code>
   * SignerIdentifier ::= CHOICE {<br>
   *   issuerAndSerialNumber IssuerAndSerialNumber,<br>
   *   subjectKeyIdentifier [0] SubjectKeyIdentifier }<br>
   * <br>
   * RecipientIdentifier ::= CHOICE {<br>
   *   issuerAndSerialNumber IssuerAndSerialNumber,<br>
   *   subjectKeyIdentifier [0] SubjectKeyIdentifier }
   * </code></b>
   *
   * @param asn1Object the decoded sub tree structure containing all
   * necessary information.
   * @exception CodingException if the given <code>ASN1Object</code> could not
   * be decoded properly.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {
    CON_SPEC contextSpecific;
    
    try {
      // A context-specific tag can only be the [0] subjectKeyIdentifier alternative; anything else
      // is parsed as IssuerAndSerialNumber.
      if (asn1Object.isA(ASN.CON_SPEC)) {
        contextSpecific = (CON_SPEC)asn1Object;

        // The [0] tag is implicit, so the content must be read as an OCTET STRING before its value
        // can be taken.
        contextSpecific.forceImplicitlyTagged(ASN.OCTET_STRING);
        certificateIdentifier = new SubjectKeyID((ASN1Object)contextSpecific.getValue());
        // The result of a constructor is never null, so this branch cannot fire; decoding failures
        // surface as exceptions from the constructor instead.
        if (certificateIdentifier == null) {
          throw new CodingException("Missing SubjectKeyIdentifier!");
        }
      } else {
        certificateIdentifier = new IssuerAndSerialNumber(asn1Object);
        if (certificateIdentifier == null) {
          throw new CodingException("Missing IssuerAndSerialNumber!");
        }
      }
    } catch(CodingException ex)
    {
      //rethrow any CodingException
      throw ex;
    }
  }

  /**
   * Creates the identifier in manual encoded form.
   *
   * @return the ASN1Object sub tree structure.
   */
  public ASN1Object toASN1Object() {
    ASN1Object asn1Object = null;
    CON_SPEC contextSpecific;
    
    boolean implicit = true;
    
    try {
      // The wrapped identifier is encoded first; a CodingException here is turned into an
      // unchecked error because this method declares no checked exception.
      asn1Object = certificateIdentifier.toASN1Object();
    } catch(CodingException ex) {
      throw new InternalErrorException(
        "Error encoding certificate identifier: " + ex.getMessage(), ex);
    }
    // IssuerAndSerialNumber (type 0) stays untagged, any other type is tagged [0]
    switch(certificateIdentifier.getKeyIdType()) {
      // IssuerAndSerialNumber is encoded bare because it is the untagged CHOICE alternative.
      case 0:
        contextSpecific = null;
        break;
        default:
          // The implicit [0] tag replaces the OCTET STRING tag of the SubjectKeyIdentifier,
          // mirroring forceImplicitlyTagged in decode.
          contextSpecific = new CON_SPEC(0, asn1Object, implicit);
          break;
    }
      
    return contextSpecific != null ? contextSpecific : asn1Object;
  }



  /**
   * Indicates whether some other object is "equal to" this one. The result
   * is <code>true</code> exactly if the argument refers to an instance of
   * this class holding the same key identifier type and key identifier.
   *
   * @param obj  the reference object with which to compare.
   * @return     <code>true</code> if this object is the same as the object
   *             argument; <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof SignerRecipientIdentifier)) {
      return false;
    }

    SignerRecipientIdentifier keyID = (SignerRecipientIdentifier)obj;
    // Identifiers of different types are never equal, even if both would identify the same
    // certificate.
    if (getKeyIdType() != keyID.getKeyIdType()) {
      return false;
    }

    // Only the wrapped identifiers are compared, so hashCode must use the same wrapped identifier
    // to stay consistent.
    return certificateIdentifier.equals(keyID.getCertificateIdentifier());
  }

  /**
   * Returns a hash code value for the object. The result
   * is the hash code of the included certificate identifier.
   *
   * @return     a hash code value for this object.
   * @see        java.lang.Object#equals(java.lang.Object)
   */
  public int hashCode() {
    return certificateIdentifier.hashCode();
  }

  /**
   * Gets the certificate identifier type defined in
   * <a href="http://www.ietf.org/rfc/rfc3852.txt">RFC 3852 Cryptographic Message Syntax (CMS)</a>.
   * 
   * @return <i>either</i> IssuerAndSerialNumber, <i>or</i> 
   * 	   SubjectKeyIdentifier.
   */
  public int getKeyIdType() {
    return certificateIdentifier.getKeyIdType();
  }

  /**
   * Gets the name of this certificate identifier type's definition
   * (if defined in RFC 3852 Cryptographic Message Syntax (CMS)).
   * 
   * @return e.g. <i>SubjectKeyIdentifier</i>.
   */
  public String getKeyIdTypeName() {
    return certificateIdentifier.getKeyIdTypeName();
  }

  /**
   * Creates a string representation of the certificate identifier.
   *
   * @return a string representation of the certificate identifier.
   */
  public String toString() {
    // The output is the type name followed by the identifier text, e.g. "SubjectKeyIdentifier: "
    // plus the key bytes.
    return getKeyIdTypeName() + ": " + certificateIdentifier.toString();
  }

}
