package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptorException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * <p><font size=2>Encrypts parts of an XML document. The elements to encrypt, and the recipients
 *  or key encryption keys they are encrypted for, are collected in EncryptedElementSet objects
 *  created for this Encryptor; encrypting a set replaces its elements in the document by
 *  EncryptedData elements. The result is read with toOutputStream or getDocument.
 * </font></p>
 * <p><font size=2>Each set encrypts its data with a new key of the symmetric algorithm (by default
 *  AES-128 in CBC mode), and that key for each recipient or key encryption key with the encrypted
 *  key algorithm: by default RSA PKCS#1 v1.5, for recipients, whose certificates the trust
 *  manager must trust; a key wrap algorithm is set for key encryption keys.
 * </font></p>
 */
public class Encryptor extends EncryptionHandler
{
  /**
   * These are prefixes of generated Ids. EncryptedData appends a counter to ED, giving ED0, ED1,
   * and so on.
   */
  private static final String ENCRYPTED_KEY_BASE_ID = "EK";
  private static final String ENCRYPTED_DATA_BASE_ID = "ED";

  /**
   * These defaults apply until the setters below are called. The setters store any value, null
   * included.
   */
  private String symmetricAlgorithm = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
  private String encryptedKeyAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
  private X509TrustManagerInterface trustmanager = null;

  /** maps the built EncryptedKey and EncryptedData elements to their objects */
  private Hashtable elementMap = new Hashtable(5, 0.75F);
  /** maps the data added to a set (element, URI string or stream) to its EncryptedData */
  private Hashtable encryptedDataMap = new Hashtable(5, 0.75F);
  private Vector encryptedDataSets = new Vector();
  private IdReferenceResolver referenceResolver;

  /**
   * <p><font size=2>Creates an Encryptor for the XML document read from the stream.</font></p>
   * @param m_XMLEInit the initializer of the XML encryption library.
   * @param in_Stream the XML document.
   * @exception EncryptionHandlerException if the document cannot be parsed, or the Encryptor
   *  cannot be initialized.
   */
  public Encryptor(XMLEInit m_XMLEInit, InputStream in_Stream)
    throws EncryptionHandlerException
  {
    super(m_XMLEInit, in_Stream);
    try {
      // Created after the superclass constructor has read the document. A failure is reported as
      // Encryptor.14.
      referenceResolver = new IdReferenceResolver(this);
    } catch (Exception e) {
      throw new EncryptorException("Encryptor.14", e);
    }
  }

  /**
   * <p><font size=2>Sets the URI of the symmetric algorithm that the EncryptedElementSets created
   *  afterwards encrypt their data with.</font></p>
   */
  public void setSymmetricAlgorithm(String algorithmURI)
  {
    symmetricAlgorithm = algorithmURI;
  }

  String getSymmetricAlgorithm()
  {
    return symmetricAlgorithm;
  }

  /**
   * <p><font size=2>Sets the URI of the algorithm that encrypts the symmetric key for recipients
   *  added afterwards (rsa-1_5, rsa-oaep-mgf1p) or wraps it with key encryption keys added
   *  afterwards (kw-aes128, kw-aes192, kw-aes256, kw-tripledes).</font></p>
   */
  public void setEncryptedKeyAlgorithm(String algorithmURI)
  {
    encryptedKeyAlgorithm = algorithmURI;
  }

  String getEncryptedKeyAlgorithm()
  {
    return encryptedKeyAlgorithm;
  }

  /**
   * <p><font size=2>Sets the trust manager that validates recipients' certificates.</font></p>
   */
  public void setTrustmanager(X509TrustManagerInterface trustmanager)
  {
    this.trustmanager = trustmanager;
  }

  X509TrustManagerInterface getTrustmanager()
  {
    return trustmanager;
  }

  String getEncryptedKeyBaseID()
  {
    return ENCRYPTED_KEY_BASE_ID;
  }

  String getEncryptedDataBaseID()
  {
    return ENCRYPTED_DATA_BASE_ID;
  }

  Hashtable getElementMap()
  {
    // The live table is returned, and EncryptedData objects put themselves into it and into the
    // encrypted data map.
    return elementMap;
  }

  Hashtable getEncryptedDataMap()
  {
    return encryptedDataMap;
  }

  Vector getEncryptedDataSets()
  {
    return encryptedDataSets;
  }

  ReferenceResolver getReferenceResolver()
  {
    return referenceResolver;
  }

  /**
   * Returns the key encryption key registered under the given identifier, or null.
   */
  SecretKey createSecretKey(byte[] keyID)
    throws EncryptionHandlerException
  {
    // Same as getKeyEncryptionKey: null when no key is registered under the identifier.
    return getKeyEncryptionKey(keyID);
  }
}
