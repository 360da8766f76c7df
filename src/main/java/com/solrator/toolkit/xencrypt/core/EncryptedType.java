/*
 * Abstract base for encrypted structures that keeps their shared state: the DOM element, the
 * encryptor or decryptor, the owning data set, the Id and type, and the EncryptionMethod, KeyInfo,
 * CipherData and EncryptionProperties parts. Subclasses supply setType and buildElement, and
 * applyId lets them stamp the stored Id onto an element they build.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedTypeException;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.util.DOMUtils;

import org.w3c.dom.Element;

abstract class EncryptedType {

  protected static final boolean DEBUG = false;

  protected Element                  m_element;
  protected Encryptor                m_encryptor;
  protected Decryptor                m_decryptor;
  protected EncryptedDataSet         m_encryptedDataSet     = null;
  /**
   * A null Id means no Id, and applyId then leaves elements untouched.
   */
  protected String                   m_id                   = null;
  protected String                   m_type                 = null;

  protected EncryptionMethod         m_encryptionMethod;
  protected KeyInfo                  m_keyInfo              = null;
  protected CipherData               m_cipherData           = null;
  protected EncryptionProperties     m_encryptionProperties = null;



  Element getElement () {
    return m_element;
  }

  EncryptedDataSet getEncryptedDataSet () {
    return m_encryptedDataSet;
  }

  String getType () {
    return m_type;
  }

  String getId () {
    return m_id;
  }

  EncryptionMethod getEncryptionMethod () {
    return m_encryptionMethod;
  }

EncryptionProperties getEncryptionProperties () {
    return m_encryptionProperties;
  }
  
  void setEncryptionProperties(EncryptionProperties encryptionProperties) {
	  m_encryptionProperties = encryptionProperties;
  }
  
  /**
   * Does nothing while m_id is null. Otherwise m_encryptor must be set, because the Id is
   * registered with the encryptor's document before the Id attribute is written.
   */
  void applyId (Element e) {
    if (m_id == null) {
      return; 
    }
    try {
      DOMUtils.registerID (m_encryptor.getDocument (), e, m_id);
    } catch (DOMUtilsException ex) {
      // a failed registration is ignored; the Id attribute is set anyway
    }
    e.setAttribute ("Id", m_id);
  }  





  abstract void setType (String type) throws EncryptedTypeException;
  /**
   * Subclasses build the complete DOM element here, and building may fail with an
   * EncryptedKeyException.
   */
  abstract Element buildElement () throws EncryptedKeyException;
 
}
