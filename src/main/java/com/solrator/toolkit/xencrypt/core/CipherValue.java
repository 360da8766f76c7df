package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.CipherDataException;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Cipher data source that holds the encrypted data inline, as Base64 text.
 */
final class CipherValue
  extends CipherDataSource
{
  private String value = null;

  private static final String elementName = "CipherValue";

  /**
   * constructor to construct a CipherValue object holding the given data
   * @param data the encrypted data, Base64 encoded
   */
  CipherValue (String data) {
    // This constructor does no check; the data is taken as given.
    value = data;
    type = TYPE_CIPHERVALUE;
  }

  /**
   * Constructor that parses the given DOM element to build a CipherValue object from it.
   * @param data the CipherValue element
   * @throws CipherDataException if the element holds no text
   */
  CipherValue (Element data)
    throws CipherDataException
  {
    StringBuffer text = new StringBuffer ();
    for (Node n = data.getFirstChild (); n != null; n = n.getNextSibling ()) {
      // Text and CDATA sections are joined, so Base64 split across several nodes is read whole.
      if (n.getNodeType () == Node.TEXT_NODE || n.getNodeType () == Node.CDATA_SECTION_NODE) {
        text.append (n.getNodeValue ());
      }
    }
    // Whitespace-only text is rejected, but a non-empty value is kept untrimmed.
    if (text.toString ().trim ().length () == 0) {
      throw new CipherDataException ("CipherData.01");
    }
    value = text.toString ();
    type = TYPE_CIPHERVALUE;
  }

  /**
   * get the Base64 decoded data
   */
  @Override
  byte[] getData ()
    throws CipherDataException
  {
    try {
      // ISO-8859-1 maps each char of the Base64 text to one byte. Any encoding or decoding failure
      // is reported under the same key as an empty element.
      return Utils.base64Decode (value.getBytes (IXSILConstants.JAVA_ENCODING_ISO88591_));
    } catch (Exception e) {
      throw new CipherDataException ("CipherData.01", e);
    }
  }

  /**
   * append a CipherValue element holding the Base64 text to the given element
   *
   * @param parent the element to apply the data to
   */
  @Override
  void appendTo (Element parent) {
    Element cipherValue = parent.getOwnerDocument().createElementNS ("http://www.w3.org/2001/04/xmlenc#",
                                                                     "xenc:" + elementName);
    cipherValue.appendChild (parent.getOwnerDocument ().createTextNode (value));
    parent.appendChild (cipherValue);
  }

}
