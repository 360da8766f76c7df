/*
 * Holds the DOM document that encryption and decryption work on, along with lookup tables and a
 * registry of key encryption keys indexed by identifier bytes. Each constructor first sets every
 * table to empty, then gets the document in one of three ways: by parsing a stream, by taking a
 * given Document, or by creating an empty one. The stream constructor tries a first parse; if that
 * throws, it parses again in a second mode and records in validated whether the first attempt
 * succeeded. toInputStream and toOutputStream serialize the current document, so changes made to
 * the object returned by getDocument show up in their output.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.w3c.dom.Document;

public abstract class EncryptionHandler
{
  private Hashtable idTable;
  private Hashtable uriTable;
  private boolean validated;
  private Vector pendingElements;
  /**
   * Maps the Base64 text of a key identifier to its SecretKey; putKeyEncryptionKey fills it and
   * getKeyEncryptionKey reads it.
   */
  private Hashtable keyEncryptionKeys;
  protected XMLEInit m_XMLEInit;
  protected Document m_DOMdocument;
  static final boolean ALWAYS_TRUE = true;
  static final boolean ALWAYS_FALSE = false;

    EncryptionHandler(XMLEInit m_XMLEInit, InputStream in_Stream) throws EncryptionHandlerException {

        idTable = new Hashtable(5, 0.75F);
        uriTable = new Hashtable(5, 0.75F);

        this.m_DOMdocument = null;
        this.validated = false;
        this.pendingElements = new Vector();
        this.keyEncryptionKeys = new Hashtable(5, 0.75F);

        this.m_XMLEInit = null;

        this.m_XMLEInit = m_XMLEInit;

        // Parsing is synchronized on the initializer, so handlers that share one XMLEInit parse
        // their streams one at a time.
        synchronized (m_XMLEInit) {
            try {
                byte[] DOM_bytes = Utils.readFromInputStream(in_Stream);
                // Trailing bytes after the last '>' are cut off before parsing; for example,
                // "<a/>\n\n" has length 6 and is trimmed to 4. Input with no '>' at all ends up
                // with length 0.
                int length = DOM_bytes.length;

                // Ignore anything after the last '>'
                while ((length > 0) && (DOM_bytes[(length - 1)] != '>'))
                    length--;
                try {
                    // If this first parse throws, validated stays false and the second attempt
                    // below runs instead.
                    this.m_DOMdocument = DOMUtils.createDocumentFromXMLInstance(
                            new ByteArrayInputStream(DOM_bytes, 0, length), null, 0, null, null);

                    this.validated = true;

                } catch (Exception valEx) {
                    this.validated = false;
                }
                try {
                    // The second parse runs only when the first one failed; if it also fails, its
                    // exception goes to the outer catch and is wrapped as EncryptionHandler.02.
                    if (!this.validated)
                        this.m_DOMdocument = DOMUtils.createDocumentFromXMLInstance(
                                new ByteArrayInputStream(DOM_bytes, 0, length), null, 1, null, null);
                } catch (Exception parseEx) {
                    throw parseEx;
                }
            } catch (Exception ex) {
                throw new EncryptionHandlerException("EncryptionHandler.02", ex);
            }
        }
    }

    /**
     * Uses the given document as it is, without parsing, so validated stays false.
     */
    EncryptionHandler(XMLEInit m_XMLEInit, Document document)
    {
        this.idTable = new Hashtable(5, 0.75F);
        this.uriTable = new Hashtable(5, 0.75F);

        this.m_DOMdocument = null;
        this.validated = false;
        this.pendingElements = new Vector();
        this.keyEncryptionKeys = new Hashtable(5, 0.75F);

        this.m_XMLEInit = null;

        this.m_XMLEInit = m_XMLEInit;
        this.m_DOMdocument = document;
    }

  EncryptionHandler(XMLEInit m_XMLEInit)
    throws EncryptionHandlerException
  {
    idTable = new Hashtable(5, 0.75F);
    uriTable = new Hashtable(5, 0.75F);
    m_DOMdocument = null;
    validated = false;
    pendingElements = new Vector();
    keyEncryptionKeys = new Hashtable(5, 0.75F);

    this.m_XMLEInit = null;

    this.m_XMLEInit = m_XMLEInit;
    try
    {
      // Starts from an empty document; a failure while creating it is wrapped as
      // EncryptionHandler.01.
      this.m_DOMdocument = DOMUtils.createDocumentFromScratch();
    } catch (Exception ex) {
      throw new EncryptionHandlerException("EncryptionHandler.01", ex);
    }
  }

  public boolean isValidated()
  {
    return this.validated;
  }

  Vector getPendingElements()
  {
    return this.pendingElements;
  }

  Hashtable getIdTable()
  {
    return this.idTable;
  }

  Hashtable getUriTable()
  {
    return this.uriTable;
  }

  SecretKey getKeyEncryptionKey(byte[] in_KeyID)
    throws EncryptionHandlerException
  {
    try
    {
      // A Hashtable compares byte arrays by identity, so the identifier is turned into its Base64
      // text; two arrays holding the same bytes then find the same key. Returns null when no key
      // was registered under that identifier.
      String s = new String(Util.Base64Encode(in_KeyID),
        IXSILConstants.JAVA_ENCODING_ISO88591_);

      return ((SecretKey)this.keyEncryptionKeys.get(s));
    } catch (Exception ex) {
      throw new EncryptionHandlerException("EncryptedKey.24", ex);
    }
  }

  void putKeyEncryptionKey(byte[] in_KeyID, SecretKey in_Key)
    throws EncryptionHandlerException
  {
    try
    {
      // Uses the same Base64 key form as getKeyEncryptionKey; putting an identifier a second time
      // replaces the earlier key.
      String s = new String(Util.Base64Encode(in_KeyID),
        IXSILConstants.JAVA_ENCODING_ISO88591_);

      this.keyEncryptionKeys.put(s, in_Key);
    } catch (Exception ex) {
      throw new EncryptionHandlerException("EncryptedKey.24", ex);
    }
  }

  public Document getDocument()
  {
    return this.m_DOMdocument;
  }

  XMLEInit getInitializer()
  {
    return this.m_XMLEInit;
  }

  public InputStream toInputStream()
    throws EncryptionHandlerException
  {
    try
    {
      // The whole serialized document is held in memory before the stream is returned.
      ByteArrayOutputStream b_out = new ByteArrayOutputStream();
      toOutputStream(b_out);

      return new ByteArrayInputStream(b_out.toByteArray());
    } catch (Exception ex) {
      throw new EncryptionHandlerException("EncryptionHandler.03", ex);
    }
  }

  public void toOutputStream(OutputStream in_Stream)
    throws EncryptionHandlerException
  {
    try
    {
      DOMUtils.serializeDocument(this.m_DOMdocument, in_Stream);
    } catch (Exception ex) {
      throw new EncryptionHandlerException("EncryptionHandler.04", ex);
    }
  }

}
