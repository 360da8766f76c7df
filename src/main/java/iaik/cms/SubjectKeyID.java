package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * The <code>SubjectKeyID</code> class encapsulates the subjectKeyIdentifier
 * certificate identifier as defined in RFC 3852 Cryptographic Message Syntax (CMS)
 * (http://www.ietf.org/rfc/rfc3852.txt).
 * <br><br>
 * RFC 3852 defines a certificate identifier CHOICE: either issuerAndSerialNumber, 
 * or subjectKeyIdentifier.
 * <p>
 * This class encodes the identifier as plain OCTET STRING:
 * <pre>SubjectKeyIdentifier ::= OCTET STRING</pre>
 * @see SignerRecipientIdentifier
 */
public class SubjectKeyID implements CertificateIdentifier
{

  /**
   * The identifying value.
   */
  private byte[] keyIdentifier;


  /**
   * Creates an empty instance of this SubjectKeyID class.
   */
  public SubjectKeyID()
  {
  }

  /**
   * Creates an instance of this SubjectKeyID class from the given
   * keyIdentifier:
   * @param keyIdentifier the unique but not necessarily globally unique
   * 	key identifier.
   */
  public SubjectKeyID(byte[] keyIdentifier)
  {
    // The array is kept by reference, not copied; a later change by the caller alters this
    // identifier and its hash code.
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Creates an instance of this SubjectKeyID class from the given certificate.
   * <em> Note that the provided X.509 certificate must contain the
   * SubjectKeyIdentifier extension, otherwise an
   * X509ExtensionException will be thrown.
   * </em>
   * @param cert the certificate containing the SubjectKeyIdentifier extension.
   * @see SubjectKeyIdentifier
   */
  public SubjectKeyID(X509Certificate cert) throws X509ExtensionException
  {
    loadFromCertificate(cert);
  }

  /**
   * Creates an instance of this SubjectKeyID class from the given
   * <a href="http://www.ietf.org/rfc/rfc3852.txt">RFC 3852</a>
   * encoded SubjectKeyIdentifier OCTET STRING. Mainly for
   * internal use only.
   * 
   * @param asn1Object the input ASN.1 OCTET STRING representation of the 
   * 	SubjectKeyID.
   * @throws CodingException if decoding the SubjectKeyID failed.
   */
  public SubjectKeyID(ASN1Object asn1Object) throws CodingException
  {
    decode(asn1Object);
  }

  private void loadFromCertificate(X509Certificate cert)
   throws X509ExtensionException, IllegalArgumentException
  {
      keyIdentifier = getKeyIdFromCertificate(cert);
  }

   /**
    * Extracts the subjectKeyIdentifier from the given certificate.
    * @param cert the certificate containing the SubjectKeyIdentifier extension.
    * @return the subjectKeyIdentifier octet buffer of the extension.
    * @throws X509ExtensionException if the given certificate did not 
    * 	include the SubjectKeyIdentifier extension.
    * @see SubjectKeyIdentifier
    */
  private byte[] getKeyIdFromCertificate(X509Certificate cert)
    throws X509ExtensionException
  {
    // getExtension returns null when the certificate has no SubjectKeyIdentifier extension, which
    // is turned into an exception below.
    SubjectKeyIdentifier keyIdentifier = 
      (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);

    try
    {
      if (keyIdentifier == null)
      {
        throw new X509ExtensionException(
          "No SubjectKeyIdentifier extension included in given cert!");
      }
    } catch(X509ExtensionException ex)
    {
      throw ex;
    }
    
    // This returns the raw key identifier bytes of the extension, without any OCTET STRING
    // wrapping.
    return keyIdentifier.get();
  }

  
  /**
   * Gets this SubjectKeyID's unique key identifier.
   * @return the key identifier octet buffer or null if none was set.
   */
  public byte[] getKeyIdentifier()
  {
    return keyIdentifier;
  }
  
  /**
   * Decode an ASN1Object from an ASN1Object tree structure. Mainly for
   * internal use only.<br>
   * <br>
   * <i>Concrete syntax:</i>
   * <br>
   * <b><code>
   * SubjectKeyIdentifier ::= OCTET STRING<br>
   * </code></b>
   * @param asn1Object the decoded sub tree structure containing all
   *     necessary information.
   * @exception CodingException if the given ASN1Object could not
   *     be decoded properly.
   */
  public void decode(ASN1Object asn1Object) throws CodingException
  {
    // The value is taken as is, so the object must already be an OCTET STRING; another type fails
    // with a ClassCastException, not a CodingException.
    this.keyIdentifier = (byte[])asn1Object.getValue();
  }

  /**
   * Creates the SubjectKeyID in manual encoded form.
   * @return the ASN1Object sub tree structure.
   */
  public ASN1Object toASN1Object()
  {
    ASN1Object asn1Object = null;
    try
    {
      // A null keyIdentifier is passed on unchanged to the OCTET STRING factory.
      asn1Object = ASN.create(ASN.OCTET_STRING, keyIdentifier);
    }
    catch(CodingException ex)
    {
      // ignored, null is returned
    }
    // This returns null if the OCTET STRING could not be created, so callers must allow for a null
    // result.
    return asn1Object;
  }

  /**
   * Gets this certificate identifier's type defined in
   * RFC 3852 Cryptographic Message Syntax (CMS)
   * (http://www.ietf.org/rfc/rfc3852.txt).
   * 
   * @return 1 (subjectKeyIdentifier).
   */
  public int getKeyIdType()
  {
    // Type 1 makes SignerRecipientIdentifier tag this identifier as [0] when encoding.
    return 1;
  }

  /**
   * Gets the textual identifier by which this identifier type is
   * defined in RFC 3852 Cryptographic Message Syntax (CMS)
   * (http://www.ietf.org/rfc/rfc3852.txt).
   *
   * @return the string "SubjectKeyIdentifier".
   */
  public String getKeyIdTypeName()
  {
    return "SubjectKeyIdentifier";
  }
  
  /**
   * Tests if the given certificate is identified
   * by this certificate identifier.
   * <p>
   * Compares this key identifier with the value of the SubjectKeyIdentifier
   * extension of the given certificate. If the certificate does not hold this
   * extension or the values differ, the comparison fails.
   * @param cert the certificate to test.
   * @return true if this key identifier identifies the given
   * 	certificate, false otherwise.
   * @see SubjectKeyIdentifier
   */
  public boolean identifiesCert(X509Certificate cert)
  {
    try
    {
      // A certificate without the extension throws here and is reported as not identified.
      byte[] subjectKeyId = getKeyIdFromCertificate(cert);
      // A missing value on either side never matches, so two null identifiers never identify each
      // other.
      if ((keyIdentifier == null) || (subjectKeyId == null))
      {
        return false;
      }
      
      return
       CryptoUtils.equalsBlock(keyIdentifier, subjectKeyId);
    } catch (X509ExtensionException ex)
    {
      return false;
    }
  }

  /**
   * Indicates whether some other object is "equal to" this one. The result
   * is <code>true</code> exactly if the argument refers to an instance of
   * this class holding the same subjectKeyIdentifier value as this instance,
   * or a SubjectKeyIdentifier extension
   * that contains the same subjectKeyIdentifier value as this instance.
   *
   * @param obj  the reference object with which to compare.
   * @return     <code>true</code> if the given object holds the same key
   *             identifier value, <code>false</code> otherwise.
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    byte[] keyIdentifier;

    // first check if the given object is a SubjectKeyID
    if (obj instanceof SubjectKeyID)
    {
      keyIdentifier = ((SubjectKeyID)obj).getKeyIdentifier();
    }
    // then check if the given object is a SubjectKeyIdentifier extension
    else if (obj instanceof SubjectKeyIdentifier)
    {
      // Comparing against the certificate extension class lets a SubjectKeyID match an extension
      // directly; the reverse comparison is not guaranteed to be symmetric.
      keyIdentifier = ((SubjectKeyIdentifier)obj).get();
    } else
    {
      return false;
    }

    if ((this.keyIdentifier != null) && (keyIdentifier != null))
    {
      return
       CryptoUtils.equalsBlock(this.keyIdentifier, keyIdentifier);
    }
    // check if both values are null
    // (which is the only valid alternative here...)
    return (this.keyIdentifier == null) && (keyIdentifier == null);
  }

  /**
   * Returns a hash code value for this object. The result
   * is computed from the included keyIdentifier.
   *
   * @return     a hash code value for this object.
   * @see        java.lang.Object#equals(java.lang.Object)
   */
  public int hashCode()
  {
    // The hash comes from the byte contents, so equal arrays give equal hashes as equals requires.
    return Util.calculateHashCode(keyIdentifier);
  }

  /**
   * Returns a textual representation of this <code>SubjectKeyID</code> object.
   * @return the string representation of the key identifier.
   */
  public String toString()
  {
    return Util.toString(keyIdentifier);
  }
}
