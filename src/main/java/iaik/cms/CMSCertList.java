package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * This class represents a certificate list of a SignedData 
 * that can be written to an OutputStream.
 * Use this class for example, to store a list of certificates
 * that can also be read by other security products.
 *
 * <p> 
 * @see  iaik.x509.X509Certificate
 */
public class CMSCertList implements Serializable {

  /**
   * A signed data containing no content but only
   * a certificate list and/or a CRL list.
   */
  private SignedData signedData;


  /**
   * Constructor for CMSCertList.
   */
  public CMSCertList() {
    // An empty list is a SignedData of the plain data type with no content, holding only
    // certificates and CRLs.
    signedData = new SignedData(ObjectID.cms_data);
  }


  /**
   * Constructs a CMSCertList from an InputStream.
   *
   * @param inStream  the InputStream to read the certificates and CRLs from.
   *
   * @exception IOException  if some I/O error occurs.
   * @exception CMSParsingException 	if an error during the parsing occurs.
   */
  public CMSCertList(InputStream inStream)
    throws IOException, CMSParsingException
  {
    ContentInfo ci = new ContentInfo(inStream);
    // Throws ClassCastException if the stream holds a ContentInfo of any type other than
    // SignedData.
    signedData = (SignedData)ci.getContent();
  }


  /**
   * Returns a list of certificates stored in this CMSCertList.
   *
   * @return  a list of certificates stored in this CMSCertList or <code>null</code>
   * if this list is empty.
   */
  public Certificate[] getCertificateList() {
    return signedData.getCertificates();
  }

  /**
   * Returns the current CertificateSet instance of this CMSCertList.
   *
   * @return	the current CertificateSet instance.
   * @see iaik.cms.CertificateSet
   */
  public CertificateSet getCertificateSet() {
    return signedData.getCertificateSet();
  }

  /**
   * Returns a list of attributecertificates stored in this CMSCertList.
   * All certificates in this list are of type iaik.x509.attr.AttributeCertificate.
   *
   * @return  a list of attributecertificates stored in this CMSCertList or <code>null</code>
   * if this list is empty.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return signedData.getAttributeCertificates();
  }

  /**
   * Returns a list of X509 certificates stored in this CMSCertList.
   * All certificates in this list are of type iaik.x509.X509Certificate.
   *
   * @return  a list of X509 certificates stored in this CMSCertList or <code>null</code>
   * if this list is empty.
   */
  public X509Certificate[] getX509Certificates() {
    return signedData.getX509Certificates();
  }
  
  /**
   * Returns a list of CRLs stored in this CMSCertList.
   * 
   * @return  a list of CRLs stored in this CMSCertList or <code>null</code>
   * if this list is empty.
   */
  public X509CRL[] getCRLList() {
    return signedData.getCRLs();
  }


  /**
   * Sets a list of certificates for the CMSCertList.
   * Any previous certificates of the CMSCertList are overwritten.
   *
   * @param certificates  list of certificates in a CMSCertList
   * or <code>null</code> to clear the list.
   */
  public void setCertificateList(Certificate[] certificates) {
    signedData.setCertificates(certificates);
  }

  /**
   * Sets a list of certificates for the CMSCertList.
   * The given CertificateSet is set as this list's certificates.
   *
   * @param set the CertificateSet to set.
   */
  public void setCertificateList(CertificateSet set) {
    signedData.setCertificateSet(set);
  }

  /**
   * Sets a (CRL-) list for the CMSCertList.
   * Any previous CRLs of the message are overwritten.
   *
   * @param crls	list of X509CRLs
   * or <code>null</code> to clear the list.
   */
  public void setCRLList(X509CRL[] crls) {
    signedData.setCRLs(crls);
  }


  /**
   * Writes this CMSCertList to an OutputStream.
   *
   * @param outStream  the OutputStream to write to.
   *
   * @exception IOException  if some I/O error occurs.	
   */
  public void writeTo(OutputStream outStream)
    throws IOException
  {	
    try {
      ContentInfo ci = new ContentInfo(signedData);
      DerCoder.encodeTo(ci.toASN1Object(), outStream);
    } catch (CMSException e) {
      // CMS failures are rewrapped so writeTo only declares IOException; only the exception text
      // is kept.
      throw new IOException(e.toString());
    }
  }

  /**
   * Returns this CMSCertList as a DER-encoded byte array.
   */
  public byte[] toByteArray()
    throws CMSException
  {
    return (new ContentInfo(signedData)).toByteArray();
  }


  /**
   * Writes this object to a given ObjectOutputStream.
   *
   * @param oos  the ObjectOutputStream to write to.
   *
   * @exception IOException  if some I/O error occurs.
   */
  private void writeObject(ObjectOutputStream oos)
    throws IOException
  {
    try {
      // Serialized form is the raw DER ContentInfo bytes, not Java default field serialization;
      // readObject must parse exactly this.
      oos.write(toByteArray());
    } catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Reads this object from a given ObjectInputStream.
   *
   * @param is  the ObjectInputStream to read from.
   *
   * @exception IOException  if some I/O error occurs.
   * @throws ClassNotFoundException 
   */
  private void readObject(ObjectInputStream is)
    throws IOException, ClassNotFoundException {
    try {
      // Reads the DER ContentInfo written by writeObject directly from the object stream.
      ContentInfo ci = new ContentInfo(is);
      signedData = (SignedData)ci.getContent();
    } catch (CMSParsingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Returns a string description of the underlying SignedData.
   * 
   * @return The string representation of the underlying SignedData.
   */
  @Override
  public String toString() {
    return (signedData.toString());
  }

}
