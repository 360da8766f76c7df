package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptedElementSetException;

import iaik.x509.X509Certificate;

import java.io.InputStream;

import javax.crypto.SecretKey;

import org.w3c.dom.Element;

/**
 * <p><font size=2>The object 
 *  represents a standalone XML Enc document. It is used for constructing  
 *  XML Enc documents, and for manipulating them to some degree.
 * </font></p>
 */
public class EncryptedElementSet
{
  private EncryptedDataSet impl;
  private Encryptor encryptor;

  /**
   * <p><font size=2>Creates a new EncryptedElementSet object. </font></p>
   * @param m_encryptor an Encryptor object used to process keys and data.
   * @exception EncryptedElementSetException. If an internal error occurs. The
   *  <i>cause</i> field is set to the internal exception that was raised.
   */
  public EncryptedElementSet(Encryptor m_encryptor)
    throws EncryptedElementSetException
  {
    // The constructor keeps the encryptor so addKeyEncryptionKey can register keys with it; the
    // same object is also passed to the data set.
    encryptor = m_encryptor;
    try {
      impl = new EncryptedDataSet(encryptor);

    } catch (Exception e) {
      // Any failure while building the data set is wrapped, with the original exception kept as
      // the cause.
      throw new EncryptedElementSetException("EncryptedElementSet.01", e);
    }
  }

  /**
   * Package-level constructor that wraps an existing data set without creating a new one, so it
   * cannot fail.
   */
  EncryptedElementSet(Encryptor m_encryptor, EncryptedDataSet dataSet) {

    encryptor = m_encryptor;
    impl = dataSet;
  }

  /**
   * <p><font size=2>Indicates whether the EncryptedElementSet contains
   *  any encrypted data. </font></p>
   */
  public boolean isEncrypted() {
    // The package constructor may be given a null data set; this guard covers only this method,
    // and the others would throw NullPointerException.
    if (impl == null)
      return false;

    // The set counts as encrypted only after encrypt() has finalized it; adding elements or
    // recipients alone does not count.
    return impl.isFinalized();
  }

  /**
   * <p><font size=2>Returns the encrypted keys contained
   *  in this EncryptedElementSet as DOM Element objects.
   * </font></p>
   * @exception EncryptedElementSetException. If the EncryptedElementSet does not yet contain
   *  any encrypted data.
   */
  public Element[] getEncryptedKeys()
    throws EncryptedElementSetException
  {
    // Keys are available only after encrypt(); calling earlier raises an exception rather than
    // returning an empty array.
    if (!impl.isFinalized())
      throw new EncryptedElementSetException("EncryptedElementSet.02");

    EncryptedKey[] eKeys;
    Element[] elements;

    eKeys = impl.getEncryptedKeyArray();
    // The result has one Element per encrypted key, in the same order as the data set's key array.
    elements = new Element[eKeys.length];

    for (int i = 0; i < eKeys.length; i++)
      elements[i] = eKeys[i].getElement();

    return elements;
  }

  /**
   * <p><font size=2>Returns the encrypted data contained
   *  in this EncryptedElementSet as DOM Element objects.
   * </font></p>
   * @exception EncryptedElementSetException. If the EncryptedElementSet does not yet contain
   *  any encrypted data.
   */
  public Element[] getEncryptedDatas()
    throws EncryptedElementSetException
  {
    // As with the keys, data elements exist only after finalization.
    if (!impl.isFinalized())
      throw new EncryptedElementSetException("EncryptedElementSet.03");

    EncryptedData[] eData;
    Element[] elements;

    eData = impl.getEncryptedDataArray();
    elements = new Element[eData.length];

    for (int i = 0; i < eData.length; i++)
      elements[i] = eData[i].getElement();

    return elements;
  }

  /**
   * <p><font size=2>Returns the certificates for the recipients
   *  of the encrypted data contained in this EncryptedElementSet,
   *  or null if there are none.
   * </font></p>
   */
  public X509Certificate[] getRecipients() {
    X509Certificate[] m_certificates = null;
    // Unlike the getters above, this does not check for finalization, so recipients added before
    // encrypt() may already be returned.
    EncryptedKey[] eKeys = impl.getEncryptedKeyArray();

    if (eKeys == null)
      return null;

    // An empty key array is reported as null, the same as no array, so callers need only test for
    // null.
    if (eKeys.length == 0)
      return null;

    m_certificates = new X509Certificate[eKeys.length];

    for (int i = 0; i < eKeys.length; i++)
      m_certificates[i] = eKeys[i].getCertificate();

    return m_certificates;
  }

  /**
   * <p><font size=2>Adds elements to this XML Enc document.
   *  The addElement calls accept data as DOM elements, as strings that 
   *  contain XML, and as data in input streams.
   * </font></p>
   * @param m_element An XML element to add to the EncryptedElementSet.
   * @exception EncryptedElementSetException if an internal error occurs. The
   *  <i>cause</i> field is set to the internal exception that was raised.
   */
  public void addElement(Element m_element)
    throws EncryptedElementSetException
  {
    try {
      // The three addElement overloads share the message code EncryptedElementSet.04, so the cause
      // is the only way to tell which input kind failed.
      impl.addObject(m_element);

    } catch (Exception e) {
      throw new EncryptedElementSetException("EncryptedElementSet.04", e);
    }
  }

  /**
   * <p><font size=2>Adds elements to this XML Enc document.
   *  The addElement calls accept data as DOM elements, as strings that 
   *  contain XML, and as data in input streams.
   * </font></p>
   * @param xmlString An XML document to add to the EncryptedElementSet.
   * @exception EncryptedElementSetException if an internal error occurs. The
   *  <i>cause</i> field is set to the internal exception that was raised.
   */
  public void addElement(String xmlString)
    throws EncryptedElementSetException
  {
    try {
      impl.addObject(xmlString);

    } catch (Exception e) {
      throw new EncryptedElementSetException("EncryptedElementSet.04", e);
    }
  }

  /**
   * <p><font size=2>Adds elements to this XML Enc document.
   *  The addElement calls accept data as DOM elements, as strings that contain 
   *  XML, and as data in input streams.
   * </font></p>
   * @param in_Stream A stream with the data to add to the EncryptedElementSet.
   * @exception EncryptedElementSetException if an internal error occurs. The
   *  <i>cause</i> field is set to the internal exception that was raised.
   */
  public void addElement(InputStream in_Stream)
    throws EncryptedElementSetException
  {
    try {
      impl.addObject(in_Stream);

    } catch (Exception e) {
      throw new EncryptedElementSetException("EncryptedElementSet.04", e);
    }
  }

  /**
   * <p><font size=2>Adds a recipient of the encrypted data.
   * </font></p>
   * @param m_certificate an X509 certificate for the recipient.
   * @exception EncryptedElementSetException if an internal error occurs. The
   *  <i>cause</i> field is set to the internal exception that was raised.
   */
  public void addRecipient(X509Certificate m_certificate)
    throws EncryptedElementSetException
  {
    try {
      impl.addRecipient(m_certificate);

    } catch (Exception e) {
      throw new EncryptedElementSetException("EncryptedElementSet.05", e);
    }
  }

  /**
   * <p><font size=2>Encrypts the data in the EncryptedElementSet.
   * </font></p>
   * @exception EncryptedElementSetException if an internal error occurs. The
   * <i>cause</i> field is set to the internal exception that was raised.
   */
  public void encrypt()
    throws EncryptedElementSetException
  {
    try {
      // Encryption happens here, and finishing is what makes isEncrypted and the element getters
      // usable.
      impl.finish();

    } catch (Exception e) {
      throw new EncryptedElementSetException("EncryptedElementSet.06", e);
    }
  }

  /**
   * <p><font size=2>Adds a key encryption key, registered under the given key identifier.
   * </font></p>
   * @param keyEncryptionKey a secret key to wrap keys.
   * @param in_key the key identifier for the key encryption key.
   * @exception EncryptedElementSetException if an internal error occurs. The
   *  <i>cause</i> field is set to the internal exception that was raised.
   */
  public void addKeyEncryptionKey(SecretKey keyEncryptionKey, byte[] in_key)
    throws EncryptedElementSetException
  {
    try {
      // The key is registered with the encryptor before its identifier is added to the data set.
      // If registration fails, the identifier is never added.
      encryptor.putKeyEncryptionKey(in_key, keyEncryptionKey);

      impl.addKey(in_key);

    } catch (Exception e) {
      throw new EncryptedElementSetException("EncryptedElementSet.07", e);
    }
  }
}
