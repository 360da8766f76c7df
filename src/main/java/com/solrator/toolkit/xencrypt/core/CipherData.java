package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.CipherDataException;

import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the cipher data of an encrypted structure, either inline as a CipherValue
 * or as a CipherReference.
 */
final class CipherData {

  /**
   * keep the owner document
   */
  protected Document m_document  = null;

  /**
   * the inner data source
   */
  CipherDataSource source = null;

  private static final String elementName = "CipherData";

  /**
   * create an encrypted data structure holding the encrypted data inline
   * @param data the encrypted data as String
   */
  CipherData (String data) {
    source = new CipherValue(data);
  }
  
  /**
   * create an encrypted data structure where the data is stored using a cipherReference
   * @param uri URI containing the URI where the encrypted data can be requested
   */
  CipherData (URI uri) {
    source = new CipherReference(uri);
  }

    
  /**
   * Constructor that parses the given DOM element to build a CipherData object from it.
   * @param data the CipherData element
   * @throws CipherDataException if the parsing of the given Element fails
   */
  CipherData (Element data) 
    throws CipherDataException 
  {
    // Only this constructor sets the owner document; the String and URI constructors leave it
    // null.
    m_document = data.getOwnerDocument ();
    try {
      // parse the CipherData
      NodeList nl;
      
      // CipherValue is looked for first, so it wins if both kinds are present. The search covers
      // all descendants, and only the first match in document order is used.
      nl = data.getElementsByTagNameNS ("http://www.w3.org/2001/04/xmlenc#", "CipherValue");
      try {
        if (nl.getLength () > 0) {
          source = new CipherValue ((Element) nl.item(0));
          return;
        }
      } catch (CipherDataException e) {
        throw e;
      }
      
      nl = data.getElementsByTagNameNS ("http://www.w3.org/2001/04/xmlenc#", "CipherReference");
      try {
        if (nl.getLength () > 0) {
          source = new CipherReference ((Element) nl.item(0));
          return;          
        }
      } catch (CipherDataException e) {
        throw e;
      }

      // neither cipherValue nor cipherReference
      throw new CipherDataException ("CipherData.04");
    } catch (CipherDataException e) {
      // Every CipherDataException raised above is replaced by this one, so callers always see
      // CipherData.05, never the inner code.
      throw new CipherDataException ("CipherData.05");
    }
  }

  /**
   * Method that returns the data, this CipherData object holds. The data
   * is either directly contained, or in case of a
   * cipherReference, the given URI will be resolved and the resolved data
   * is returned.
   * @return the raw data, or null if no data source is set
   * @throws CipherDataException
   */
  byte[] getData ()
    throws CipherDataException
  {
    try {
      return (source != null) ? source.getData () : null;
    } catch (CipherDataException e) {
      throw e;
    }
  }

  /**
   * get the type of the CipherData
   * @return -1 if no data source is set, else either CipherDataSource.TYPE_CIPHERVALUE,
   * or CipherDataSource.TYPE_CIPHERREFERENCE
   */
  int getType () {
    // -1 cannot clash with the source types, which are 1 and 2.
    return (source != null) ? source.getType() : -1;
  }
  
  /** 
   * build a CipherData element, including all childs, and append it to the given element
   * @param parent the element to where the CipherData element should be appended
   */
  void appendTo (Element parent) {
    // The element always gets the fixed "xenc" prefix in the xmlenc namespace. No namespace
    // declaration is added here.
    Element cipherData = parent.getOwnerDocument().createElementNS ("http://www.w3.org/2001/04/xmlenc#", 
                                                                    "xenc:" + elementName);
    // Without a source, the built element is dropped and the parent is left unchanged.
    if(source != null) { 
      source.appendTo (cipherData);
      parent.appendChild (cipherData);
    }
  }



}
