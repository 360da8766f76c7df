package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.DataReferenceException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceException;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a "ReferenceList" element inside an "EncryptedKey" or "EncryptedData" element.
 *
 */
class ReferenceList {
     private static final String ELEMENT_NAME = "ReferenceList";
     private Element element;
     private EncryptedKey encryptedKey;
     private Vector references;


     /**
      * references stays null on this path. getReferences dereferences it, so it needs the Element
      * constructor.
      */
     ReferenceList(EncryptedKey encryptedKey) throws ReferenceException {
       this.encryptedKey = encryptedKey;
     }

     ReferenceList(EncryptedKey encryptedKey, Element the) throws ReferenceException {
        this.encryptedKey = encryptedKey;
        this.element = the;
        try {
            // Only DataReference descendants are read. Any failure, including an unreadable child,
            // becomes Reference.01 and the cause is dropped.
            NodeList nodeList = the.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "DataReference");
            references = new Vector(nodeList.getLength());

            for ( int i = 0; i < nodeList.getLength(); ++i ) {
                Element childElement = (Element)nodeList.item(i);
                references.addElement(new DataReference(childElement));
            }
        }
        catch(Exception exception) {
            throw new ReferenceException("Reference.01");
        }

     }


    /**
     * Returns the reference list as an array.
     */
     EncryptedReference[] getReferences() {
        EncryptedReference[] array = new EncryptedReference[references.size()];
        references.copyInto(array);
        return array;
     }


    /**
     * Appends a new "ReferenceList" element, with references to each of the
     * EncryptedData sections of the EncryptedKey.
     * @param parent The "ReferenceList" element is appended as a child of the specified parent.
     */
    void appendTo(Element parent)
    {
        // This local list shadows the field. It is rebuilt from the key on each call, so
        // getReferences does not reflect what was written.
        Vector references = new Vector();
        Document doc = parent.getOwnerDocument();
        EncryptedData[] list;
        int i;

        list = encryptedKey.getDataReferences();
        for ( i = 0; i < list.length; ++i ) {
           // Data whose reference cannot be built is silently left out. If none can be built, no
           // ReferenceList element is written at all.
           try {
              references.addElement(new DataReference(list[i]));
           }
           catch(DataReferenceException exception) {
              // skip data that cannot be referenced
           }
        }

        if ( references.isEmpty() ) {
           return; // nothing to do
        }

        element = doc.createElementNS("http://www.w3.org/2001/04/xmlenc#", "xenc:" + ELEMENT_NAME);

        for ( i = 0; i < references.size(); ++i ) {
            ((DataReference)references.elementAt(i)).appendTo(element);
        }

        parent.appendChild(element);
    }

}
