package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.RetrievalMethodException;

import iaik.asn1.structures.Name;
import iaik.ixsil.init.IXSILInit;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This corresponds to the DSig "KeyInfo" element
 *
 */
class KeyInfo {
     private static final String ELEMENT_NAME = "KeyInfo";
     /**
      * appendTo drops the last character of this prefix to build the namespace declaration. For a
      * prefix "ds:" that gives "xmlns:ds", so the value is expected to end with the separator.
      */
     private static final String NAMESPACE_PREFIX = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
     private Element element;
     private EncryptedType encryptedType = null;
     /**
      * encryptedKeys starts empty so addEncryptedKeys works on every path. retrievalMethods is
      * only created by the EncryptedData constructor, and getRetrievalMethods needs it.
      */
     private Vector encryptedKeys = new Vector();
     private Vector retrievalMethods = null;
     private String keyName;
     private Name issuer = null;
     private String serialNumber = null;

     KeyInfo(EncryptedType encryptedType) {
        this.encryptedType = encryptedType;
     }


     /**
      * Issuer and serial number stay null without an error when X509Data is not unique,
      * X509IssuerSerial is missing, or either text is empty.
      */
     KeyInfo(EncryptedKey encryptedKey, Element element) throws EncryptedKeyException {
        this.element = element;
        this.encryptedType = encryptedKey;
        this.keyName = readKeyName(element);
        NodeList nodeList = element.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                           "X509Data");
        if (nodeList.getLength() != 1) {
           return; // no issuer, serial number.
        }
        Element x509DataElement = (Element)nodeList.item(0);
        nodeList = x509DataElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                           "X509IssuerSerial");
        if (nodeList.getLength() == 1) {
           x509DataElement = (Element)nodeList.item(0);
           nodeList = x509DataElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                           "X509IssuerName");
           NodeList nodeList2 = x509DataElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                           "X509SerialNumber");
           // Both the issuer name and the serial number must appear exactly once to be read.
           if (nodeList.getLength() == 1 && nodeList2.getLength() == 1) {
              String issuerText = textContent(nodeList);
              if (issuerText == null) {
                  return;
              }
              String serialText = textContent(nodeList2);
              if (serialText == null) {
                  return;
              }
              // The serial number is stored only after the issuer parses. Issuer and serial are
              // therefore both set or both null.
              try {
                 issuer = new RFC2253NameParser(issuerText).parse();
              }
              catch(RFC2253NameParserException exception) {
                 throw new EncryptedKeyException("EncryptedKey.27");
              }
              this.serialNumber = serialText;
           }
        }
     }


     /**
      * The key name is not read on this path. The searches cover all descendants, so elements
      * nested inside inline EncryptedKey children are collected too.
      */
     KeyInfo(EncryptedData encryptedData, Element element) throws RetrievalMethodException, EncryptedKeyException {
        this.element = element;
        this.encryptedType = encryptedData;

        // read zero or more RetrievalMethod elements
        try {
             NodeList nodeList = element.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                                 "RetrievalMethod");
             retrievalMethods = new Vector(nodeList.getLength());
    
             for ( int i = 0; i < nodeList.getLength(); ++i ) {
                 Element childElement = (Element)nodeList.item(i);
                 retrievalMethods.addElement(new RetrievalMethod(childElement));
             }
        }
        catch(Exception exception) {
             // The cause of the failure is dropped; only the fixed code is reported.
             throw new RetrievalMethodException("RetrievalMethod.01");
        }
    
        // read in zero or more EncryptedKey elements
        try {
             NodeList nodeList = element.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#",
                                                                "EncryptedKey");
             encryptedKeys = new Vector(nodeList.getLength());
    
             for ( int i = 0; i < nodeList.getLength(); ++i ) {
                 Element childElement = (Element)nodeList.item(i);
                 encryptedKeys.addElement(new EncryptedKey(childElement));
             }
        }
        catch(Exception exception) {
             throw new EncryptedKeyException("EncryptedKey.04");
        }
     }


    /**
     * Returns the key name for decrypting this encrypted data.
     */
    String getKeyName() {
        return keyName;
    }


    /**
     * Returns the issuer name of the certificate used to wrap the encrypted data key.
     */
    Name getIssuer() {
        return issuer;
    }


    /**
     * Returns the serial number of the certificate used to wrap the encrypted data key.
     */
    String getSerialNumber() {
        return serialNumber;
    }


    /**
     * Returns the retrieval methods.
     */
    RetrievalMethod[] getRetrievalMethods() {
        RetrievalMethod[] array = new RetrievalMethod[retrievalMethods.size()];
        retrievalMethods.copyInto(array);
        return array;
    }


    /**
     * Returns the EncryptedType in which this KeyInfo sits.
     */
    EncryptedType getEncryptedType() {
        return encryptedType;
    }


    /**
     * Returns array of EncryptedKey elements that contain keys to decrypt this data.
     */
    EncryptedKey[] getEncryptedKeys() {
        EncryptedKey[] result = new EncryptedKey[encryptedKeys.size()];
        encryptedKeys.copyInto(result);
        return result;
    }


    /**
     * Adds additional encrypted keys.
     * @param the Array of encrypted keys to be added to this element.
     */
    void addEncryptedKeys(EncryptedKey[] the) {
        if (the == null) {
            return;
        }
        for (int i=0; i<the.length; i++) {
            encryptedKeys.addElement(the[i]);
        }
    }


    /**
     * Sets the certificate information for this element.
     * @param certificate The certificate whose subject's RFC 2253 name is the key name.
     * @exception EncryptedKeyException Thrown if the subject name cannot be encoded.
     */
    void setCertificate(X509Certificate certificate) throws EncryptedKeyException {
        // A null certificate leaves the key name, issuer and serial number unchanged.
        if (certificate == null) {
            return;
        }

        try {
           // The key name becomes the subject's RFC 2253 string, and the serial number its decimal
           // string form.
           this.keyName = certificate.getSubjectDN().getRFC2253String();
        } catch (RFC2253NameParserException ex) {
            throw new EncryptedKeyException("EncryptedKey.28");
        }
        this.issuer = certificate.getIssuerDN();
        this.serialNumber = certificate.getSerialNumber().toString();
    }


    /**
     * Parses and returns the "KeyName" element, which may be a "KeyName" element,
     * or the subject of an X.509 certificate.
     * @param the The "KeyInfo" element.
     * @return The key name.
     */
    static String readKeyName(Element the){
       // A KeyName element wins. The X509SubjectName inside a single X509Data is only a fallback.
       NodeList nodeList = the.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyName");
       
       String result = textContent(nodeList);
       if (result != null) {
           return result;
       }
       
       nodeList = the.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Data");
       // result is null here, so an absent or repeated X509Data yields null.
       if (nodeList.getLength() != 1) {
           return result;
       }
       Element x509DataElement = (Element)nodeList.item(0);
       nodeList = x509DataElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");
       if (nodeList.getLength() != 1) {
           return null;
       }
       
       return textContent(nodeList);
    }


    /**
     * Private utility to get textual content from an element.
     */
    private static String textContent(NodeList list) {
        // Returns null unless the list holds exactly one element. Only its direct text-node
        // children are joined; for "ab<!--c-->cd" the result is "abcd".
        StringBuffer buffer = new StringBuffer();
        NodeList nl1;
        int i;
        Node child;

        try {
            if (list.getLength() != 1) {
                return null;
            }
            
            nl1 = ((Element)list.item(0)).getChildNodes();
           
            for (i=0; i < nl1.getLength(); i++ ) {
                child = nl1.item(i);
                try {
                   if (child.getNodeType() == Node.TEXT_NODE) {
                      buffer.append(child.getNodeValue());
                   }
                }
                catch(Exception ex) {
                   throw ex; // Error verifying child.
                }
            }
                                
            // Empty text is reported as null, the same as a missing element.
            if (buffer.length() == 0) {
                return null;
            }
            
            return (new String(buffer));
        }
        catch (Exception exception) {
            // Any DOM failure while reading is reported as null rather than thrown.
            return null;
        }
    }

     
     
    /**
     * Appends a new "KeyInfo" element to the XML document represented by
     * this EncryptedKey.
     *
     * @param parent The "KeyInfo" element is appended as a child of the specified parent.
     */
     void appendTo(Element parent) throws EncryptedKeyException {
        Document doc = parent.getOwnerDocument();

        // For an EncryptedKey, the KeyName is written if set. X509IssuerSerial is written only
        // when both issuer and serial number are set.
        if (encryptedType instanceof EncryptedKey) {
           element = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", NAMESPACE_PREFIX + ELEMENT_NAME);
           element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + NAMESPACE_PREFIX.substring(0, NAMESPACE_PREFIX.length() -1), "http://www.w3.org/2000/09/xmldsig#");
           if (keyName != null) {
              Element child = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", NAMESPACE_PREFIX + "KeyName");
              child.appendChild(doc.createTextNode(keyName));
              element.appendChild(child);
           }
           if (issuer != null && serialNumber != null) {
              Element x509data = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", NAMESPACE_PREFIX + "X509Data");
              Element issuerSerial = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", NAMESPACE_PREFIX + "X509IssuerSerial");
              Element issuerName = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", NAMESPACE_PREFIX + "X509IssuerName");
              Element sernumber = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", NAMESPACE_PREFIX + "X509SerialNumber");
              Text text;
              try {
                  // An issuer that cannot be encoded as RFC 2253 is reported as EncryptedKey.28.
                  text = doc.createTextNode(issuer.getRFC2253String());
              }
              catch(RFC2253NameParserException ex) {
                  throw new EncryptedKeyException("EncryptedKey.28");
              }
              issuerName.appendChild(text);
              issuerSerial.appendChild(issuerName);
              sernumber.appendChild(doc.createTextNode(serialNumber));
              issuerSerial.appendChild(sernumber);
              x509data.appendChild(issuerSerial);
              element.appendChild(x509data);
           }
           parent.appendChild(element);
        }
        else if (encryptedType instanceof EncryptedData) {
           Element elementToUse = null;
           EncryptedKey[] encryptedKeys = encryptedType.getEncryptedDataSet().getEncryptedKeyArray();

           for (int i = 0; i < encryptedKeys.length; i++) {
               EncryptedKey key = encryptedKeys[i];
               String keyName = key.getId();
               if (keyName == null) {
                   continue;
               }

               if (elementToUse == null) {
                  // create a KeyInfo element if we do not yet have one
                  elementToUse = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", NAMESPACE_PREFIX + ELEMENT_NAME);
                  elementToUse.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + NAMESPACE_PREFIX.substring(0, NAMESPACE_PREFIX.length() - 1), "http://www.w3.org/2000/09/xmldsig#");
               }


               // if the data set only contains a single EncryptedData, add the EncryptedKey inline.
               if (encryptedType.getEncryptedDataSet().getEncryptedDataArray().length == 1) {
                  key.appendTo(elementToUse);
               }

               // Add a RetrievalMethod referring to this key in any event
               RetrievalMethod method = new RetrievalMethod(key);
               method.appendTo(elementToUse);
           }
           
           // When nothing was written, the stored element keeps its previous value.
           if (elementToUse != null) {
              element = elementToUse;
              parent.appendChild(elementToUse);
           }
        }
    }

}
