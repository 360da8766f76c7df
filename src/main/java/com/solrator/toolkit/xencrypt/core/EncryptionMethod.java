package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionMethodException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EncryptionMethod represents the XML Encryption "EncryptionMethod" element.
 *
 */
class EncryptionMethod {
     private static final boolean verbose = false;
     private static final String ELEMENT_NAME = "EncryptionMethod";
     private String algorithmUri = null;
     private String iv = null;
     private Element element;

     // The EncryptionAlgorithm object that corresponds to the algorithmUri
     private EncryptionAlgorithm algorithm = null;


    /**
     * Initializes this EncryptionMethod to the supplied, specified EncryptedKey.
     * @param encryptedKey The containing EncryptedKey.
     */
    EncryptionMethod(EncryptedKey encryptedKey) throws EncryptionMethodException {
        // Algorithm and URI come from the key. The element stays null until appendTo runs, so
        // setAlgorithmUri cannot be called first on this path.
        algorithm = encryptedKey.getEncryptionAlgorithm();
        algorithmUri = algorithm.getURI().toString();
    }


     /**
      * Algorithm and URI come from the data set the EncryptedData belongs to. As with the key
      * constructor, no element exists until appendTo.
      */
     EncryptionMethod(EncryptedData encryptedData) throws EncryptionMethodException {
        algorithm = encryptedData.getEncryptedDataSet().getAlgorithm();
        algorithmUri = algorithm.getURI().toString();
     }


    /**
     * Reads and initializes this EncryptionMethod from the supplied "EncryptionMethod"
     * element.
     *
     * @param the The "EncryptionMethod" element being represented by this
     *             EncryptionMethod object.
     * @exception EncryptionMethodException If the supplied element cannot be read.
     */
     EncryptionMethod(Element the) throws EncryptionMethodException {
        // On this path algorithm is never set, so getAlgorithm returns null. Any failure below,
        // including a missing Algorithm attribute, is reported as EncryptionMethod.02.
        try {
            element = the;

            // read the algorithm URI
            Attr algorithmAttr = the.getAttributeNode("Algorithm"); // read unprefixed case first
            // The unprefixed attribute takes priority. The namespace-qualified form is only
            // consulted when it is absent.
            if (algorithmAttr == null) {
                // might be fully qualified with the namespace URI
                algorithmAttr = the.getAttributeNodeNS("http://www.w3.org/2001/04/xmlenc#", "Algorithm");
            }
            // If neither form is present, algorithmAttr is null and getValue throws. That is
            // reported as XMLERuntime.03 and then wrapped by the outer catch.
            try {
                algorithmUri = algorithmAttr.getValue();
            }
            catch(Exception exception) {
                throw new XMLERuntimeException("XMLERuntime.03");
            }

            // read the initialization vector (IV), if there is one.
            NodeList ivElements = the.getElementsByTagName("IV");
            // The IV is read only when exactly one element has the tag name "IV" as written. With
            // none or several, iv stays null.
            if (ivElements.getLength() == 1) {
                Element ivElement = (Element)ivElements.item(0);
                Node ivNode = null;
                try {
                    ivNode = ivElement.getFirstChild();
                    // The IV must be the first child and be a text node. Otherwise
                    // EncryptionMethod.01 is thrown, which the outer catch wraps.
                    if (ivNode == null || ivNode.getNodeType() != ivNode.TEXT_NODE) {
                        throw new EncryptionMethodException("EncryptionMethod.01");
                    }
                }
                catch(Exception exception) {
                    throw exception; // something wrong with the IV node.
                }
               iv = ivNode.getNodeValue();
            }
        }
        catch(Exception exception) {
            throw new EncryptionMethodException("EncryptionMethod.02", exception);
        }
     }


    /**
     * Returns the algorithm that corresponds to the algorithm URI element.
     * @return The algorithm, or null if this EncryptionMethod was read from an element.
     */
    EncryptionAlgorithm getAlgorithm() {
        return algorithm;
    }


    /**
     * Sets the algorithm URI for this "EncryptionMethod" from the supplied algorithm.
     * @param algorithm The algorithm whose URI is used.
     * @param algorithmUri Unused; the URI is taken from algorithm.
     */
   void setAlgorithm(EncryptionAlgorithm algorithm, String algorithmUri) {
        // The second argument is ignored. Only the algorithm's own URI is written.
        setAlgorithmUri(algorithm.getURI().toString());
     }

     
    /**
     * Returns the algorithm URI.
     */
     String getAlgorithmUri() {
        return algorithmUri;
     }


    /**
     * Sets the algorithm for this "EncryptionMethod".
     * @param algorithmUri The algorithm URI.
     */
     void setAlgorithmUri(String algorithmUri) {
    	// Requires element to exist, so appendTo or the Element constructor must have run first.
    	element.setAttributeNS(null, "Algorithm", algorithmUri);
        this.algorithmUri = algorithmUri;
     }

    
     /**
      * Returns the BASE64 decoded initialization vector (IV).
      * @return The binary IV, or null if there is none or it cannot be decoded.
      */
      byte[] getIv() {
    	byte[] decodedIv;
    	try {
			// The IV text is turned into ISO-8859-1 bytes before base64 decoding. A null iv or a
			// decode failure yields null rather than an exception.
			decodedIv = Utils.base64Decode(iv.getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
			return decodedIv;
		} catch (Exception e) {
			return null;
		}
    }


    /**
     * Appends a new "EncryptionMethod" element to the XML document represented by
     * this EncryptedKey.
     *
     * @param parent The "EncryptionMethod" is appended as a new child of the specified parent.
     */
     void appendTo(Element parent) {
        Document doc = parent.getOwnerDocument();
        // Each call creates a fresh element and replaces the stored one. Only Algorithm is
        // written; the IV is not emitted.
        element = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", "xenc:" + ELEMENT_NAME);
        element.setAttributeNS(null, "Algorithm", algorithmUri);

        parent.appendChild(element);
     }

}
