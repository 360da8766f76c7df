package com.solrator.toolkit.xencrypt.core;

import iaik.ixsil.util.URI;

import org.w3c.dom.Element;

/**
 * Defines references to the elements or element contents that were produced by the XML encryption process.
 * 
 */
final class KeyReference extends EncryptedReference
{
    private EncryptedKey encryptedKey = null;
    private String uri;
    private Element element;


    /**
     * Returns the referenced EncryptedKey, or null.
     */
    EncryptedKey getEncryptedKey()
    {
        return encryptedKey;
    }

    /**
     * Returns the URI for this key reference.
     */
    @Override
    String getUri()
    {
       return uri;
    }


    @Override
    void setUri(URI uriObject)
    {
       // Unlike DataReference, a null URI is not accepted here; toString on null throws.
       uri = uriObject.toString();
    }
     

    /**
     * Does nothing; no "KeyReference" element is written.
     *
     * @param referenceListElement The "ReferenceList" element.
     */
    @Override
    void appendTo(Element referenceListElement)
    {
    }
     
}
