package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.RetrievalMethodException;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the DSig "RetrievalMethod" element, which refers to where a key
 * can be retrieved.
 *
 */
final class RetrievalMethod extends EncryptedReference {
     private static final boolean verbose = false;
     private static final String NAMESPACE_PREFIX = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
     private String uri;
     private String type;
     private Element element;


    /**
     * Creates a RetrievalMethod whose URI refers to the Id of the supplied EncryptedKey.
     */
     RetrievalMethod(EncryptedKey encryptedKey)
     {
        // The URI is a fragment built from the key's Id. Type stays null unless setType is called
        // before appendTo.
        uri = (new URI(null, null, null, null, encryptedKey.getId())).toString();
     }


     RetrievalMethod(Element the) throws RetrievalMethodException
     {
        element = the;
        try {
           // Both Type and URI are required. Unlike most readers here, the cause is kept in the
           // exception.
           type = the.getAttributeNode("Type").getValue();
           uri = the.getAttributeNode("URI").getValue();
        }
        catch(Exception exception) {
          throw new RetrievalMethodException("RetrievalMethod.01", exception);
        }
     }


    /**
     * Returns the URI.
     */
    @Override
    String getUri()
    {
       return uri;
    }


    /**
     * The type for this element.
     */
    String getType()
    {
       return type;
    }


    /**
     * Sets the uri.
     */
    @Override
    void setUri(URI the)
    {
       // A null URI is not accepted; toString on null throws.
       uri = the.toString();
    }


    void setType(String the)
    {
       type = the;
    }


    /**
     * Appends a new "RetrievalMethod" element to the XML document represented by
     * this EncryptedKey.
     *
     * @param parent The "RetrievalMethod" element is appended as a new child of the specified parent.
     */
    @Override
    void appendTo(Element parent)
    {
        Document doc = parent.getOwnerDocument();
        element = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", NAMESPACE_PREFIX + "RetrievalMethod");
        // Type and URI are written in no namespace. When built from an EncryptedKey without
        // setType, type is null here.
        element.setAttributeNS(null, "Type", type);
        element.setAttributeNS(null, "URI", uri);

        parent.appendChild(element);
    }

}
