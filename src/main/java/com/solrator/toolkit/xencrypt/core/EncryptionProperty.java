package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionPropertyException;

import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents an "EncryptionProperty" element in what will become an "EncryptedKey" or "EncryptedData" element.
 *
 */
class EncryptionProperty {
     private static final boolean verbose = false;
     private static final String ELEMENT_NAME = "EncryptionProperty";
     private String target;
     private String id;
     private Element element;

     EncryptionProperty(Element the) throws EncryptionPropertyException {
        this.element = the;

        try {
           // Both Target and Id are required. A missing one gives a null node, whose getValue
           // throws and is reported as EncryptionProperty.02.
           target = the.getAttributeNode("Target").getValue();
           id = the.getAttributeNode("Id").getValue();
        }
        catch(Exception exception) {
           throw new EncryptionPropertyException("EncryptionProperty.02");
        }

     }


    /**
     * Returns the target URI.
     */
     String getTarget() {
        return target;
     }


    /**
     * Returns the "Id" attribute.
     */
     String getId() {
        return id;
     }


    /**
     * Sets the target uri to the specified uri, or null.
     */
     void setTarget(URI uri) {
        // A null URI clears the target rather than being rejected.
        if (uri == null) {
            target = null;
        }
        else {
            target = uri.toString();
        }
     }


    /**
     * Sets the "Id" attribute.
     */
     void setId(String id) {
        this.id = id;
     }


    /**
     * Appends a new "EncryptionProperty" element to the XML document represented by
     * this EncryptedKey.
     *
     * @param parent The "EncryptionProperty" element is appended as a child of the specified parent.
     */
     void appendTo(Element parent) {
        Document doc = parent.getOwnerDocument();
        // A new element is built on each call. Target and Id are set as unqualified attributes.
        element = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", "xenc:" + ELEMENT_NAME);
        element.setAttributeNS(null, "Target", target);
        element.setAttributeNS(null, "Id", id);

        parent.appendChild(element);
     }

}
