package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.CipherDataException;

import org.w3c.dom.Element;

/**
 * Base for the two ways cipher data is carried: inline, or by URI.
 */
abstract class CipherDataSource {
  protected static final int TYPE_CIPHERVALUE     = 1;
  protected static final int TYPE_CIPHERREFERENCE = 2;
  
  /**
   * Each subclass constructor must assign this. If it doesn't, getType returns 0, which matches
   * neither type constant.
   */
  int type;

  
  /**
   * get the raw data the encrypted data holds
   * @throws CipherDataException if the data cannot be obtained
   * @return the raw data
   */
  abstract byte[] getData ()
    throws CipherDataException;

  /**
   * append a CipherValue/Reference element to the given element
   * @param element the element to apply the data to
   */
  abstract void appendTo (Element element);

  /**
   * get the type of the CipherDataSource
   * @return either TYPE_CIPHERVALUE, or TYPE_CIPHERREFERENCE
   */
  int getType () {
    return type;
  }
}
