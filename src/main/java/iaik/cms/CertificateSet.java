package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the certificates in a CMS Message.
 * <p>
 *
 * @see  ContentInfo
 * @see  SignedData
 */
public class CertificateSet {

  /**
   * A Vector holding all certificates in this CertificateSet.
   */
  private Vector certificates;


  /**
   * Constructor for CertificateSet.
   */
  public CertificateSet() {
    certificates = new Vector();
  }


  /**
   * Constructor for CertificateSet.
   * @param inStream the input stream to read the CertificateSet
   * from (e.g. a DerInputStream).
   * @exception IOException if something goes wrong.
   * @exception CMSParsingException if the data does not match the
   * required structure.
   */
  public CertificateSet(InputStream inStream)
    throws IOException, CMSParsingException
  {
    this();
    decode(inStream);
  }


  /**
   * Sets the certificates for this CertificateSet.
   *
   * @param certs the Certificate objects to add.
   */
  public void setCertificates(Certificate[] certs) {
    // Clears first, so a rejected element in certs leaves the set holding only those added before
    // it.
    certificates.removeAllElements();
    addCertificates(certs);
  }

  /**
   * Adds the given Certificate objects to this set.
   *
   * @param certs the Certificate objects to add.
   * <b>These MUST be iaik.x509.X509Certificates or iaik.x509.attr.AttributeCertificates.</b>
   * @exception IllegalArgumentException if any of the given Certificate objects
   * is not an iaik.x509.X509Certificate or iaik.x509.attr.AttributeCertificate.
   */
  public void addCertificates(Certificate[] certs) {
    
    // Throws NullPointerException on a null array; elements are checked one by one and earlier
    // ones stay added if a later one is rejected.
    for (int i=0; i < certs.length; i++)
      addCertificate(certs[i]);
  }

  /**
   * Adds the given Certificate object to this set.
   *
   * @param cert the Certificate object to add.
   * <b>It MUST be an iaik.x509.X509Certificate or iaik.x509.attr.AttributeCertificate.</b>
   * @exception IllegalArgumentException if the given Certificate object
   * is not an iaik.x509.X509Certificate or iaik.x509.attr.AttributeCertificate.
   */
  public void addCertificate(Certificate cert) {
       
    // Only these two types can be encoded by toASN1Object, which casts every non-X.509 entry to
    // AttributeCertificate.
    if (!((cert instanceof X509Certificate) || (cert instanceof AttributeCertificate)))
      throw new IllegalArgumentException(
	"Only iaik.x509.X509Certificates or iaik.x509.attr.AttributeCertificates are allowed!");
    
    certificates.addElement(cert);
  }


  /**
   * Returns the certificates of this CertificateSet.
   * Do not modify the elements of the returned array, changes have
   * no effect.
   * @return an array containing
   * {@link iaik.x509.X509Certificate iaik.x509.X509Certificates} or
   * {@link iaik.x509.attr.AttributeCertificate iaik.x509.attr.AttributeCertificates},
   * or <code>null</code> if the set is empty.
   *
   */
  public Certificate[] getCertificates() {

    int vSize = certificates.size();

    // An empty set gives null, never a zero-length array.
    if (vSize <= 0) {
      return null;
    }

    Certificate[] cArray = new Certificate[vSize];
    certificates.copyInto(cArray);
    return cArray;
  }

  /**
   * Returns the X.509 certificate identified by <code>certId</code>.
   *
   * @param certId The identifier for the X.509 certificate.
   * @return The X.509 certificate or null if not present.
   */
  public X509Certificate getX509Certificate(CertificateIdentifier certId) {

    Enumeration certsEnum = certificates.elements();
    while (certsEnum.hasMoreElements()) {
      Certificate cert = (Certificate)certsEnum.nextElement();
      // Matches by the type string, not by class, then casts; a Certificate reporting "X.509" must
      // therefore be an X509Certificate.
      if ( cert.getType().equalsIgnoreCase("X.509") ) {
        X509Certificate x509cert = (X509Certificate)cert;
        if ( certId.identifiesCert(x509cert) ) {
          return x509cert;
        }
      }
    }

    return null;
  }

  /**
   * Returns the X.509 certificates of this CertificateSet.
   * Do not modify the elements of the returned array, changes have
   * no effect.
   *
   * @return an array containing
   * {@link iaik.x509.X509Certificate iaik.x509.X509Certificates} or
   * <code>null</code> if there are none contained.
   *
   */
  public X509Certificate[] getX509Certificates() {

    Vector x509Certificates = new Vector();

    for (Enumeration crtEnum = certificates.elements(); crtEnum.hasMoreElements();) {
      Object crt = crtEnum.nextElement();
      if (crt instanceof X509Certificate) {
        x509Certificates.addElement(crt);
      }
    }

    if (x509Certificates.isEmpty()) {
     return null;
    }

    X509Certificate[] x509cArray = new X509Certificate[x509Certificates.size()];
    x509Certificates.copyInto(x509cArray);
    return x509cArray;
  }

  /**
   * Returns the attribute certificates of this CertificateSet.
   * Do not modify the elements of the returned array, changes have
   * no effect.
   *
   * @return an array containing
   * {@link iaik.x509.attr.AttributeCertificate iaik.x509.attr.AttributeCertificates} or
   * <code>null</code> if there are none contained.
   *
   */
  public AttributeCertificate[] getAttributeCertificates() {

    Vector attributeCertificates = new Vector();

    for (Enumeration crtEnum = certificates.elements(); crtEnum.hasMoreElements();) {
      Object crt = crtEnum.nextElement();
      if (crt instanceof AttributeCertificate) {
        attributeCertificates.addElement(crt);
      }
    }

    if (attributeCertificates.isEmpty()) {
      return null;
    }

    AttributeCertificate[] attributeCArray = new AttributeCertificate[attributeCertificates.size()];
    attributeCertificates.copyInto(attributeCArray);
    return attributeCArray;
  }

  private int countX509Certificates() {

    int result = 0;

    for (Enumeration crtEnum = certificates.elements(); crtEnum.hasMoreElements();) {
      Object crt = crtEnum.nextElement();
      if (crt instanceof X509Certificate) {
	result++;
      }
    }

    return result;
  }

  private int countAttributeCertificates() {

    int result = 0;
    for (Enumeration crtEnum = certificates.elements(); crtEnum.hasMoreElements();) {
      Object crt = crtEnum.nextElement();
      if (crt instanceof AttributeCertificate) {
        result++;
      }
    }
    return result;
  }

  /**
   * Checks if the certificate set is empty.
   * @return <code>true</code>, if the set is empty.
   */
  public boolean isEmpty() {
    return certificates.isEmpty();
  }
	  
  /**
   * Check if this CertificateSet contains AttributeCertificates.
   *
   * @return <code>true</code> if this set contains <b>at least
   * one <i>iaik.x509.attr.AttributeCertificate</i></b>
   * <code>false</code> otherwise.
   */
  public boolean containsAttributeCertificates() {

    for (Enumeration crtEnum = certificates.elements(); crtEnum.hasMoreElements();) {
      Object crt = crtEnum.nextElement();
      if (crt instanceof AttributeCertificate) {
        return true;
      }
    }

    return false;
  }

  /**
   * Check if this CertificateSet contains X509Certificates.
   *
   * @return <code>true</code> if this set contains <b>at least
   * one <i>iaik.x509.X509Certificate</i></b>
   * <code>false</code> otherwise.
   */
  public boolean containsX509Certificates() {

    for (Enumeration crtEnum = certificates.elements(); crtEnum.hasMoreElements();) {
      Object crt = crtEnum.nextElement();
      if (crt instanceof X509Certificate) {
        return true;
      }
    }

    return false;
  }


  /**
   * Removes all certificates of this set.
   */
  public void removeAllCertificates() {
    certificates.removeAllElements();
  }


  /**
   * Reads the ASN.1 encoded certificate set from the given input stream.
   *
   * @param inStream the input stream to read the ASN.1 encoded data
   * from (e.g. a DerInputStream).
   * @exception IOException if something goes wrong.
   * @exception CMSParsingException if the data does not match the
   * required structure.
   */
  public void decode(InputStream inStream)
    throws IOException, CMSParsingException
  {
    if (!(inStream instanceof DerInputStream)) {
      inStream = new DerInputStream(inStream);
    }
    
    // Certificates are read from a SET; untagged elements are X.509 certificates and tagged ones
    // are chosen by tag number.
    DerInputStream der = ((DerInputStream)inStream).readSet();

    // Loops until no tag remains inside the set; entries are appended, never replacing earlier
    // ones.
    while ( der.nextTag() > -1 ) {
      try {
        if ( !der.nextIsContextSpecific() ) {
          // X.509 Certificate
          certificates.addElement(new X509Certificate(der));
        }
        else {
          // context specific tag field
          int implicitTagId = der.readContextSpecific(16);
          switch (implicitTagId ) {
            // Tag 0 is always rejected rather than skipped, so a set containing one fails to parse
            // entirely.
            case 0:
              throw new CMSParsingException(
                "PKCS#6 extended certificates are obsolete and therefore not supported!");
            // Tag 1 carries an attribute certificate under an implicit tag, the same tag
            // toASN1Object writes.
            case 1:
              // AttributeCertificate
              certificates.addElement(new AttributeCertificate(der));
              break;
            default:
              throw new CMSParsingException(
                "Invalid implicit tag "+implicitTagId+" for CertificateChoices!");
          }
        }
      }
      catch (CertificateException ce) {
        throw new CMSParsingException(ce.getMessage());
      }
    }
  }


  /**
   * Returns an ASN.1 object holding this CertificateSet.
   *
   * @return an ASN.1 object holding this CertificateSet.
   *
   * @throws CodingException if an encoding error occurs.
   */
  public ASN1Object toASN1Object()
    throws CodingException
  {
    
    SET certSet = new SET();
    
    for (Enumeration e = certificates.elements(); e.hasMoreElements();) {
      Certificate crt = (Certificate)e.nextElement();
      // Dispatch uses the type string as in getX509Certificate, so the decode and encode sides
      // stay symmetric.
      if (crt.getType().equalsIgnoreCase("X.509")) {
        certSet.addComponent(((X509Certificate)crt).toASN1Object());
      }
      else {
        // attribute certificates are encoded with implicit tag [1]
        certSet.addComponent(
          new CON_SPEC(1, 
                       ((AttributeCertificate)crt).toASN1Object(), 
                       true));
      }
    }


    return certSet;
  }


  /**
   * Writes the ASN.1 encoded certificate set to the given output stream.
   *
   * @param outStream the output stream to write the ASN.1 encoded data
   * to.
   * @exception IOException if something goes wrong.
   */
  public void writeTo(OutputStream outStream)
    throws IOException
  {
    try {
      DerCoder.encodeTo(toASN1Object(), outStream);
    } catch (CodingException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Returns a string description of this CertificateSet.
   * 
   * @return The string representation of this CertificateSet.
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Certificates: " + certificates.size());
    // Only the attribute count is shown; the X.509 count is the total minus that number.
    buffer.append(" -- " + countAttributeCertificates() + " attribute certificate(s)\n");
    return buffer.toString();
  }
}
