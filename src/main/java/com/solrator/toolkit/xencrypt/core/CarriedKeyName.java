package com.solrator.toolkit.xencrypt.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the "CarriedKeyName" element of an EncryptedKey; for a wrapped key it carries the
 * Base64 encoded identifier of the key encryption key.
 */
final class CarriedKeyName {
    private static final String ELEMENT_NAME = "CarriedKeyName";
    private String value = null;

    /**
     * Creates an empty CarriedKeyName, for use when encrypting.
     */
    CarriedKeyName() {
    }

    /**
     * Reads the value of a "CarriedKeyName" element: its text, or null if it has none.
     */
    CarriedKeyName(Element the) {
        // Only plain text children count. CDATA sections and the text inside child elements are
        // not read.
        StringBuffer text = new StringBuffer();
        for (Node n = the.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE) {
                text.append(n.getNodeValue());
            }
        }
        // The length is checked before trimming, so whitespace-only text gives an empty string,
        // not null.
        if (text.length() > 0) {
            value = text.toString().trim();
        }
    }

    String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    /**
     * Appends a new "CarriedKeyName" element holding the value to the given EncryptedKey element.
     */
    void appendTo(Element parent) {
        // Each call appends a new element, so calling twice gives two CarriedKeyName children.
        Document doc = parent.getOwnerDocument();
        Element element = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", "xenc:" + ELEMENT_NAME);
        element.appendChild(doc.createTextNode(value));
        parent.appendChild(element);
    }
}
