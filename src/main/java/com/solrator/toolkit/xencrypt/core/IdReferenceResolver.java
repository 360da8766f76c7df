package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.ixsil.util.URI;

import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class implements a ReferenceResolver that resolves local same document XML enc references pointing to EncryptedData or
 * EncryptedKey elements The elements to be resolved are those containing an Id attribute.
 */

final class IdReferenceResolver extends ReferenceResolver {
    /**
     * Maps each Id attribute value to its EncryptedKey or EncryptedData element; filled once when
     * the resolver is built.
     */
    private Hashtable elementsById = null;

    IdReferenceResolver(EncryptionHandler encHandler) {
        this.buildIndex(encHandler);
    }

    /**
     * Rebuilds the index from scratch, so elements added to the document later are only found
     * after calling this again.
     */
    void buildIndex(EncryptionHandler encHandler) {
        elementsById = new Hashtable(5, 0.75f);

        NodeList encKeyElements = encHandler.getDocument().getElementsByTagNameNS(
                "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");

        // A missing Id gives a null Attr, and the resulting exception skips that element.
        for (int i = 0; i < encKeyElements.getLength(); i++) {
            Element elem = (Element) encKeyElements.item(i);
            try {
                Attr attr = elem.getAttributeNode("Id");
                // An empty Id attribute is indexed under the empty string.
                elementsById.put(attr.getValue(), elem);
            } catch (Exception ex) {
                // elements without an Id attribute are not indexed
            }
        }

        NodeList encDataElements = encHandler.getDocument().getElementsByTagNameNS(
                "http://www.w3.org/2001/04/xmlenc#", "EncryptedData");

        // EncryptedData elements are indexed after EncryptedKey ones, so when both share an Id the
        // EncryptedData element replaces the key.
        for (int i = 0; i < encDataElements.getLength(); i++) {
            Element elem = (Element) encDataElements.item(i);
            try {
                Attr attr = elem.getAttributeNode("Id");
                elementsById.put(attr.getValue(), elem);
            } catch (Exception ex) {
                // elements without an Id attribute are not indexed
            }
        }
    }

    /**
     * Returns the XML element which is referred to by the supplied URI
     *
     */
    @Override
    Element resolve(URI uri) throws ReferenceResolverException {
        try {
            // Only same-document fragment references are accepted; any other URI is rejected with
            // ReferenceResolver.02.
            if (!uri.isReference()) {
                throw new ReferenceResolverException("ReferenceResolver.02");
            }
            // Returns null when no indexed element carries the fragment's Id.
            return (Element) elementsById.get(uri.getReference());
        } catch (Exception ex) {
            // Every failure is rethrown as ReferenceResolver.01, including the
            // ReferenceResolver.02 exception thrown above, which then appears only as the cause.
            throw new ReferenceResolverException("ReferenceResolver.01", ex);
        }
    }

    /**
     * Returns the XML element which is referred to by the supplied URI String
     *
     */
    Element resolve(String uri) throws ReferenceResolverException {
        try {
            // A string that fails to parse as a URI is also reported as ReferenceResolver.01.
            return resolve(new URI(uri));
        } catch (Exception ex) {
            throw new ReferenceResolverException("ReferenceResolver.01", ex);
        }
    }
}
