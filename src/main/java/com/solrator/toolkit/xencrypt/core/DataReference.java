package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.DataReferenceException;

import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Defines references to the elements or element contents that were produced by the XML encryption process.
 * 
 */
class DataReference extends EncryptedReference
{
     private static final boolean verbose = false;
     private String uri;
     private Element element;

     /**
      * Creates a new DataReference instance from a specified EncryptedData object.
      * @param encryptedData The EncryptedData whose Id is used as the fragment of
      * the URI in this DataReference.
      * @exception DataReferenceException If the URI cannot be built.
      */
     DataReference(EncryptedData encryptedData) throws DataReferenceException
     {
        try {
           // The URI has only its fragment set, taken from the data's Id, so it refers within the
           // same document. Failure is reported as DataReference.01, and ReferenceList skips such
           // data.
           uri = (new URI(null, null, null, null, encryptedData.getId())).toString();
        }
        catch(Exception exception) {
           throw new DataReferenceException("DataReference.01");
        }
     }


     /**
      * Creates a new DataReference instance by reading an "DataReference" element.
      * @param the The "DataReference" element.
      */
     DataReference(Element the) throws DataReferenceException
     {
        element = the;
        try {
           // A missing URI attribute gives a null node, whose getValue throws and is reported as
           // DataReference.02.
           uri = the.getAttributeNode("URI").getValue();
        }
        catch(Exception exception) {
           throw new DataReferenceException("DataReference.02");
        }
     }


    /**
     * Returns the URI for this data reference.
     */
     @Override
     String getUri()
     {
        return uri;
     }


    /**
     * Sets the URI for this data reference, or null.
     */
     @Override
     void setUri(URI uriObject)
     {
        // A null URI clears the reference rather than being rejected.
        if (uriObject == null) {
           uri = null;
        }
        else {
           uri = uriObject.toString();
        }
     }
     

     boolean isReference() throws DataReferenceException
     {
        URI parsedURI = null;

        try {
           // A URI that cannot be parsed is reported as DataReference.03, with the offending
           // string as the message argument.
           parsedURI = new URI(uri);
        }
        catch(Exception exception) {
          // invalid URI
          Object[] args = {uri};
          throw new DataReferenceException("DataReference.03", args);
        }

        return parsedURI.isReference();
     }


     /**
      * Appends a new "DataReference" element to the XML document represented by
      * the specified EncryptedKey.
      *
      * @param referenceListElement The "DataReference" element is appended as a child of
      * the specified "ReferenceList" element.
      */
     @Override
     void appendTo(Element referenceListElement)
     {
        Document doc = referenceListElement.getOwnerDocument();
        element = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", "xenc:DataReference");
        // The URI attribute is unqualified, in no namespace.
        element.setAttributeNS(null, "URI", uri);

        referenceListElement.appendChild(element);
     }
     
}
