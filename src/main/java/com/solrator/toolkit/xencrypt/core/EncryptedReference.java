package com.solrator.toolkit.xencrypt.core;

import iaik.ixsil.util.URI;

import org.w3c.dom.Element;

/**
 * Base class for the URI references used by encrypted types.
 * 
 */
abstract class EncryptedReference {


    /**
     * Returns the URI. Derivative classes must define this.
     */
    abstract String getUri();


    /**
     * Sets the URI. Derivative classes must define this.
     */
    abstract void setUri(URI the);


    /**
     * Appends a new reference element to the XML document. Derivative classes must define this.
     *
     * @param the The reference element is appended as a child of the specified element.
     */
    abstract void appendTo(Element the);

}
