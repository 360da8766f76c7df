package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptorException;

import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.exceptions.X509TrustManagerException;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Groups the encrypted data objects that share one symmetric algorithm and one set of encrypted
 * keys. The marshalling constructor sets only the encryptor; the unmarshalling one sets only the
 * decryptor.
 */
final class EncryptedDataSet {


  private Encryptor      encryptor;      
  private Decryptor      decryptor;
  private EncryptionAlgorithm    algorithm;
  private Vector         encryptedData        = new Vector();
  private Vector         encryptedKeys        = new Vector();
  private boolean        finalized            = false;               // indicates whether processing has finished



  /**
   * this constructor is used for marshalling only
   */
  EncryptedDataSet (Encryptor encr) 
    throws EncryptedDataException
  {
    encryptor   = encr;
    // The algorithm is created and initialised for encryption at once. Any failure, including a
    // malformed algorithm URI, is reported as EncryptedDataSet.01.
    String algoUri = encryptor.getSymmetricAlgorithm ();
    try {
      URI uri = new URI (algoUri);
      algorithm = EncryptionAlgorithmFactory.createFactory ().createEncryptionAlgorithm (uri);
      algorithm.initEncrypt ();
    } catch (Exception e) {
      throw new EncryptedDataException ("EncryptedDataSet.01", e);
    }

    // store dataset within the encryptor
    encryptor.getEncryptedDataSets ().addElement (this);
  }



  /**
   * this constructor is used for unmarshalling only
   */
  EncryptedDataSet (EncryptedData data) 
    throws EncryptedDataException
  {
    // Here the encryptor stays null. addObject, addRecipient and finish dereference it, so they
    // need a set built by the other constructor.
    String algoUri = data.getEncryptionMethod ().getAlgorithmUri ();
    try {
      URI uri = new URI (algoUri);
      algorithm = EncryptionAlgorithmFactory.createFactory ().createEncryptionAlgorithm (uri);
    } catch (Exception e) {
      throw new EncryptedDataException ("EncryptedDataSet.01", e);
    }
    
    decryptor = data.getDecryptor ();  // can be obtained from the encrypted data
    decryptor.getDataSets ().addElement (this);

    // add encrypted data to set
    encryptedData.addElement (data);
  }
  

  //----------------------------------------------------------------------------------------------------
  // accessors
  //----------------------------------------------------------------------------------------------------

  /**
   * get a reference to the encryptor object holding this data set
   * @return the enclosing Encryptor object
   */
  Encryptor getEncryptor () {
    return encryptor;
  }

  /**
   * get the encoded form of the used encryption algorithm
   */
  byte[] getEncodedAlgorithm () {
    return algorithm.getEncoded ();
  }

  /**
   * get the encryption algorithm used for encrypting the data set
   */
  EncryptionAlgorithm getAlgorithm () {
    return algorithm;
  }


  /**
   * retrieve whether the encrypted data set is finalized
   */
  boolean isFinalized () {
    return finalized;
  }

  /**
   * get a reference to the vector of the collected encrypted keys
   */
  Vector getEncryptedKeys () {
    // This is the live vector, so changes through it affect this set directly.
    return encryptedKeys;
  }

  /**
   * get an array holding all encrypted keys
   */
  EncryptedKey[] getEncryptedKeyArray () {
    // A snapshot: keys added later are not in the returned array.
    EncryptedKey keys[] = new EncryptedKey[encryptedKeys.size ()];
    for (int i = 0; i < encryptedKeys.size (); i++) {
      keys[i] = (EncryptedKey) encryptedKeys.elementAt (i);
    }
    return keys;
  }

  /**
   * find an encrypted data structure within the internal collection of encrypted data objects,
   * comparing its id with the reference part of the given URI.
   * @param lookup the id of the data set to look for
   * @return the EncryptedData object carrying the given id, or null, if the id could not be resolved
   */
  EncryptedData findEncryptedData (String lookup) {
    // An empty set, or a lookup that cannot be parsed as a URI, gives null.
    EncryptedData[] data = getEncryptedDataArray ();
    EncryptedData result = null;
    
    for (int i = 0; i < data.length; i++) {
      try {
        // The id is compared with the reference part of the parsed URI, not with the whole lookup
        // string.
        URI uri = new URI (lookup);
        if (data[i].getId ().equals (uri.getReference ())) {
          result = data[i];
          break;
        }
      } catch (URIException e) {
        continue;
      }
    }
    return result;
  }

  /**
   * get an array holding all known encrypted data structures
   */
  EncryptedData[] getEncryptedDataArray () {
    EncryptedData data[] = new EncryptedData[encryptedData.size ()];
    for (int i = 0; i < encryptedData.size (); i++) {
      data[i] = (EncryptedData) encryptedData.elementAt (i);
    }
    return data;
  }


  //----------------------------------------------------------------------------------------------------
  // manipulation
  //----------------------------------------------------------------------------------------------------


  /**
   * Add an object to encrypt to the data set.
   * The following types are allowed:
   * <UL>
   * <LI>org.w3c.dom.Element</LI>
   * <LI>java.lang.String</LI>
   * <LI>java.io.InputStream (i.e. by converting a file into a Stream)</LI>
   * </UL>
   *
   * @param data the data to add to the data set
   */
  void addObject (Object data) 
    throws EncryptedDataException,
           EncryptorException

  {
    // if data set is finalized, then obtaining new encrypted sets will fail
    if (finalized) {
      throw new EncryptedDataException ("EncryptedDataSet.05");
    }

    // check if we have this object somewhere in the encryptor or not
    EncryptedData ed = (EncryptedData) encryptor.getEncryptedDataMap ().get (data);
    if ((ed != null) && (ed.getEncryptedDataSet () != null)) {
      if (ed.getEncryptedDataSet ().equals (this)) {
        return;    // already added
      } else {
        // in this case the object is already contained in another data set. As it is impossible to add the same
        // object to multiple datasets, we throw an exception, because the operation is not possible
        throw new EncryptedDataException ("EncryptedDataSet.04");
      }
    }

    // Only Element, String and InputStream are accepted. String and stream failures share code
    // .12, Element failures use .02, and any other type gives .11.
    if (data instanceof Element) {
      try {
        ed = new EncryptedData (this, (Element) data);         // new data object for processing
      } catch (Exception e) {
        throw new EncryptedDataException ("EncryptedDataSet.02", e);
      }

    } else if (data instanceof String) {
      try {
        ed = new EncryptedData (this, (String) data);
      } catch (Exception e) {
        throw new EncryptedDataException ("EncryptedDataSet.12", e);
      }

    } else if (data instanceof InputStream) {
      try {
        ed = new EncryptedData (this, (InputStream) data);
      } catch (Exception e) {
        throw new EncryptedDataException ("EncryptedDataSet.12", e);
      }

    } else {
      throw new EncryptedDataException ("EncryptedDataSet.11");
    }

    encryptedData.addElement (ed);
  }

  /**
   * include the given encrypted data object in this data set, unless it is already contained
   */
  void addEncryptedData (EncryptedData data) {
    // Membership uses equals, so an equal object is not added a second time.
    if (encryptedData.contains (data)) {
      return;
    }
    encryptedData.addElement (data);
  }

  /**
   * include the given encrypted key in this data set, unless it is already contained,
   * and attach the key to this data set
   */
  void addEncryptedKey (EncryptedKey key) {
    if (encryptedKeys.contains (key)) {
      return;
    }
    encryptedKeys.addElement (key);
    // Only a newly added key is attached to this set.
    key.setEncryptedDataSet (this);
  }

  /**
   * add a recipient. This will only be successful if the certificate holding the recipients public key is
   * trusted.
   * @param cert the certificate holding the recipients key
   * @exception EncryptedDataException is thrown if the certificate could not be added as a recipient
   */
  void addRecipient (X509Certificate cert) 
    throws EncryptedDataException
  {
    if (finalized) {
      throw new EncryptedDataException ("EncryptedDataSet.06");
    }

    // a certificate is required
    if (cert == null) {
      throw new EncryptedDataException ("EncryptedDataSet.07");
    }

    // do not add certificates multiple times
    for (int i = 0; i < encryptedKeys.size (); i++) {
      EncryptedKey key = (EncryptedKey) encryptedKeys.elementAt (i);
      // A certificate already present returns before the trust check, so it is never checked
      // twice.
      if (key.getCertificate ().equals (cert)) {
        return;
      }
    }


    // check if certificate is trusted
    if (encryptor.getTrustmanager () == null) {
      throw new EncryptedDataException ("EncryptedDataSet.08");
    }

    // The .03 thrown inside this try is caught below. An untrusted certificate therefore reaches
    // the caller as .10, with .03 as its cause.
    try {
      if (!isTrusted2 (cert)) {
        throw new EncryptedDataException ("EncryptedDataSet.03");
      }
    } catch (Exception e) {
      throw new EncryptedDataException ("EncryptedDataSet.10", e);
    }


    try {
      EncryptedKey key = new EncryptedKey (this);
      key.setCertificate (cert);
      encryptedKeys.addElement (key);
    } catch (Exception e) {
      throw new EncryptedDataException ("EncryptedDataSet.03", e);
    }
  }
  
  /**
   * add a key to the data set. This may be a decryption key or a secret key. This method
   * should be used if a data set is encrypted by a shared secret that is transmitted
   * by an out-of-band channel.
   * @param key the clear key, or the containing key of the encrypted data object to obtain
   * @exception EncryptedDataException is thrown if the key could not be added
   */
  void addKey (byte[] key) 
    throws EncryptedDataException
  {
    if (finalized) {
      throw new EncryptedDataException ("EncryptedDataSet.06");
    }

    // a key is required
    if (key == null) {
      throw new EncryptedDataException ("EncryptedDataSet.13");
    }

    // first see if this key is already present using this data set
    for (int i = 0; i < encryptedKeys.size (); i++) {
      EncryptedKey ek = (EncryptedKey) encryptedKeys.elementAt (i);
      // Byte contents are compared, so the same secret given twice adds only one key.
      if (Arrays.equals (ek.getSecretKey (), key)) {
        return;   
      }
    }


    try {
      EncryptedKey ek = new EncryptedKey (this);
      ek.setSecretKey (key);
      encryptedKeys.addElement (ek);
    } catch (Exception e) {
      throw new EncryptedDataException ("EncryptedDataSet.14", e);
    }
  }



  /**
   * finish the encrypted data set, by encrypting all inner object.
   */
  void finish () 
    throws EncryptedDataException
  {
    if (finalized) {
      return;   // do not reenter
    }

    // do not marshall if no recipient is given, or no data
    if (encryptedKeys.isEmpty ()) {
      return;
    }
    if (encryptedData.isEmpty ()) {
      return;
    }

    try {
      // at this point we should do perfom the add operation for each EncryptedData
      for (Enumeration e = encryptedData.elements (); e.hasMoreElements ();) {
        EncryptedData ed = (EncryptedData) e.nextElement ();
        if (ed.isProcessed ()) {
          // Objects processed in a failed earlier run are skipped on retry.
          continue;                    // do not process twice
        }
        
        // pumpup encryption process
        ed.readCipherData ();

        // The type strings are compared by reference with these constants. Any other value goes to
        // the external-data branch.
        if ((ed.getType () == "http://www.w3.org/2001/04/xmlenc#Content") ||
            (ed.getType () == "http://www.w3.org/2001/04/xmlenc#Element")) {
          
          // The source element is captured before buildElement. The map entry is then re-keyed
          // under what getElement returns afterwards.
          Element replaceElem       = ed.getElement ();
          Element encryptedElem     = ed.buildElement ();   
          
          encryptor.getEncryptedDataMap ().remove (replaceElem);
          encryptor.getEncryptedDataMap ().put (ed.getElement (), ed);
          
          if (ed.getType () == "http://www.w3.org/2001/04/xmlenc#Content") {
            // Content mode keeps the element itself and makes the encrypted element its only
            // child.
            while (replaceElem.hasChildNodes ()) {
              replaceElem.removeChild (replaceElem.getChildNodes ().item (0));
            }
            replaceElem.appendChild (encryptedElem);
          } else {
            // Element mode replaces the whole element in its parent.
            replaceElem.getParentNode ().replaceChild (encryptedElem, replaceElem);
          }
          
        } else {
          // external reference. Need checkin document

          String lookup = ed.getLookupString ();
          InputStream stream = ed.getStream ();
          Element encryptedElem = ed.buildElement ();

          // store method dependent on entry in the map
          
          if (lookup != null) {
            // The lookup string takes precedence over the stream. If both are null, the built
            // element is not attached anywhere.
            encryptor.getEncryptedDataMap ().remove (lookup);
            encryptor.getEncryptedDataMap ().put (lookup, ed);
            encryptor.getDocument ().appendChild (encryptedElem);
                         
          } else if (stream != null) {
            encryptor.getEncryptedDataMap ().remove (stream);
            encryptor.getEncryptedDataMap ().put (stream, ed);
            encryptor.getDocument ().appendChild (encryptedElem);
          }

          // resources of external data are not released here
          continue;
        }
      
        // free resources (drop input data)
        ed.releaseResources ();

      }

      // add encrypted keys to the document element, unless the set holds exactly one encrypted data object
      if (encryptedData.size () != 1) {
        appendKeysTo (encryptor.getDocument ().getDocumentElement ());
      }

    } catch (Exception e) {
      // On failure, finalized stays false, so finish can be called again.
      throw new EncryptedDataException ("EncryptedDataSet.09",  e);
    }

    finalized = true;
  }


  //----------------------------------------------------------------------------------------------------
  // helper methods
  //----------------------------------------------------------------------------------------------------

  /**
   * create the key elements from the encrypted keys and append them to the given element.
   * 
   * @param parent the element to append the key elements to
   */
  void appendKeysTo (Element parent) 
    throws EncryptedKeyException 
  {
    for (Enumeration en = encryptedKeys.elements ();en.hasMoreElements ();) {
      EncryptedKey key = (EncryptedKey) en.nextElement ();
      key.appendTo (parent);
    }
  }

  /**
   * create the key elements from the encrypted keys. These Elements are completely built, and can be
   * appended to the output data stream.
   * 
   * @return an array of Elements, ready to be appended to some parent element
   */
  private Element[] getKeyElements () throws EncryptedKeyException {
    Element keys[] = new Element[encryptedKeys.size ()];
    for (int i = 0; i < keys.length; i++) {
      EncryptedKey key = (EncryptedKey) encryptedKeys.elementAt (i);
      // The elements are built but not attached; the caller decides where they go.
      keys[i] = key.buildElement ();
    }
    return keys;
  }


  /**
   * checks whether the certificate is trusted by the encryptor's trust manager
   */
  private boolean isTrusted2 (X509Certificate cert) 
    throws UserNotLoggedInException,
           X509TrustManagerException
  {
    // Callers must ensure the trust manager is set; addRecipient checks this first.
    return encryptor.getTrustmanager ().isTrusted (cert);
  }

  
}
