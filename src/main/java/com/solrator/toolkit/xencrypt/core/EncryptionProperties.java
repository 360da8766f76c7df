package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionPropertyException;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents an "EncryptionProperties" element in what will become an "EncryptedKey" or "EncryptedData" element.
 *
 */
class EncryptionProperties { 

    private static final String ELEMENT_NAME = "EncryptionProperties";
    private EncryptedType encryptedType;
    private String id;
    private Vector properties;
    private Element element;

    /**
     * This constructor leaves properties null. getProperties and appendTo dereference it, so they
     * need the Element constructor path.
     */
    EncryptionProperties(EncryptedType encryptedType) throws EncryptionPropertyException {
       this.encryptedType = encryptedType;
    }

    EncryptionProperties(EncryptedType encryptedType, Element the) throws EncryptionPropertyException {
       this.encryptedType = encryptedType;
        element = the;

        try {
            // Matches descendants in the xenc namespace at any depth, not only direct children.
            NodeList nodeList = the.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptionProperty");
            // A missing Id attribute makes getAttributeNode return null, so getValue throws. Every
            // failure here, including an unreadable child, becomes EncryptionProperty.01 and the
            // cause is dropped.
            id = the.getAttributeNode("Id").getValue();
            properties = new Vector(nodeList.getLength());

            for ( int i = 0; i < nodeList.getLength(); ++i ) {
                Element childElement = (Element)nodeList.item(i);
                properties.addElement(new EncryptionProperty(childElement));
            }
        }
        catch(Exception exception) {
            throw new EncryptionPropertyException("EncryptionProperty.01");
        }

    }


    /**
     * Returns the array of present properties.
     */
     EncryptionProperty[] getProperties() {
        EncryptionProperty[] array = new EncryptionProperty[properties.size()];
        properties.copyInto(array);
        return array;
     }
     

    /**
     * Appends new "EncryptionProperties" elements to the XML document represented by
     * this EncryptedType.
     *
     * @param parent The "EncryptionProperties" element is appended as a child of the specified parent.
     */
    void appendTo(Element parent) {
       Document doc = parent.getOwnerDocument();
       EncryptionProperty[] result;
       int i;

       // With no properties, no element is written and the stored element is left unchanged.
       if ( properties.isEmpty() ) {
          return; // nothing to do
       }
       result = getProperties();
       element = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", "xenc:" + ELEMENT_NAME);
       element.setAttributeNS(null, "Id", id);
       for ( i = 0; i < result.length; ++i ) {
           result[i].appendTo(element);
       }

       parent.appendChild(element);
    }

}
