package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.CipherDataException;

import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.URI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Cipher data source that refers to the encrypted data by an URI.
 */
final class CipherReference 
  extends CipherDataSource
{
  protected static final boolean DEBUG = false;

  private String uri = null;

  private static final String elementName = "CipherReference";

  /**
   * constructor to construct a CipherReference object using the given URI
   * @param toUri an URI pointing to the data to be fetched
   */
  CipherReference (URI toUri) {
    // Only the string form is kept. It is parsed again on every getData call.
    this.uri = toUri.toString();
    type = TYPE_CIPHERREFERENCE;
  }
    
  /**
   * Constructor that parses the given DOM element to build a CipherReference object from it.
   * @param data the CipherReference element
   * @throws CipherDataException if the parsing of the given Element fails
   */
  CipherReference (Element data) 
    throws CipherDataException
  {
    try {
      // A missing URI attribute yields a null node, so getValue throws. That is reported as
      // CipherData.02.
      Attr attr = data.getAttributeNode ("URI");
      uri = attr.getValue ();
      type = TYPE_CIPHERREFERENCE;
    } catch (Exception e) {
      throw new CipherDataException ("CipherData.02");
    }
  }

  /**
   * get data from the URI
   */
  @Override
  byte[] getData ()
    throws CipherDataException
  {
    byte[] buf;

    try {
      // resolve external reference
      URI uriObj = new URI (uri);
      InputStream is = new ExternalReferenceResolverImpl (uriObj).resolve (uriObj);
      ByteArrayOutputStream bos = new ByteArrayOutputStream ();
      // Copies at most 4096 bytes per read until end of stream. A 10000-byte resource needs at
      // least three reads.
      byte[] chunk = new byte[4096];
      int n;
      while ((n = is.read (chunk)) != -1) {
        bos.write (chunk, 0, n);
      }
      buf = bos.toByteArray ();
      
    } catch (Exception e) {
      // Any failure here, from a malformed URI through resolution to I/O, becomes CipherData.03.
      // The URI string is the message argument.
      Object[] args = new Object[1];
      args[0] = uri;
      throw new CipherDataException ("CipherData.03", args);
    }

    return buf;
  }

  /**
   * append a CipherReference element to the given element
   *
   * @param parent the element to apply the data to
   */
  @Override
  void appendTo (Element parent) {
    Element cipherRef = parent.getOwnerDocument().createElementNS ("http://www.w3.org/2001/04/xmlenc#", 
                                                                   "xenc:" + elementName);
    // The attribute has no namespace, matching the unqualified "URI" lookup in the parsing
    // constructor.
    cipherRef.setAttributeNS (null, "URI", uri);
    parent.appendChild (cipherRef);
  }


}
