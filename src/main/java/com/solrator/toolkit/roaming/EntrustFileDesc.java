/*
 * Models one file entry made of a type OID, a replace or delete operation and the file bytes.
 * Either the constructors and setters fill the three fields and toASN1Object builds a SEQUENCE
 * from them, or decode fills them from a SEQUENCE after checking its shape. EntrustFiles uses this
 * class both to decode each entry and to encode the entries it stores.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** 
*This class represents a single fileType/fileOperation/content entry in EntrustFiles.
*<pre>
*EntrustFileDesc ::= SEQUENCE {
* fileType OBJECT IDENTIFIER,
* fileOperation EntrustFileOperation,
* content OCTET STRING
*}
*</pre>
*
**/

public class EntrustFileDesc implements ASN1Type {
    private ObjectID fileType;
    private ENUMERATED fileOperation;
    private OCTET_STRING content;

    public EntrustFileDesc() {
        fileType = null;
        fileOperation = null;
        content = null;
    }

    /**
     * The operation is compared by reference, so it must be one of the EntrustFileOperation
     * constants themselves; any other ENUMERATED, even one with the same value, raises a
     * CodingException.
     */
    public EntrustFileDesc(ObjectID type, ENUMERATED operation, OCTET_STRING data) throws CodingException {
        fileType = type;
        if (operation == EntrustFileOperation.REPLACE || operation == EntrustFileOperation.DELETE)
            fileOperation = operation;
        else
            throw new CodingException("Invalid EntrustFileOperation.");
        content = data;
    }

    public void setFileType(ObjectID type) {
        fileType = type;
    }

    public void setFileOperation(ENUMERATED operation) {
        fileOperation = operation;
    }

    public void setContent(OCTET_STRING data) {
        content = data;
    }

    /**
     * Null fields are left out rather than encoded, so an entry built with the no-argument
     * constructor and never filled yields an empty SEQUENCE.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE object = new SEQUENCE();

        if (fileType != null)
            object.addComponent(fileType);
        if (fileOperation != null)
            object.addComponent(fileOperation);
        if (content != null)
            object.addComponent(content);
        object.setIndefiniteLength(true);
        return object;
    }

    public void decode(ASN1Object object) throws CodingException {
        if (object.getAsnType() != ASN.SEQUENCE)
            throw new CodingException("Invalid ASN type. SEQUENCE is expected");
        SEQUENCE sequence = (SEQUENCE) object;

        // Exactly three components are required, and each is type-checked in order: ObjectID, then
        // ENUMERATED, then OCTET_STRING.
        if (sequence.countComponents() != 3)
            throw new CodingException("Invalid number of components. 3 components are expected");
        object = sequence.getComponentAt(0);
        if (object.getAsnType() != ASN.ObjectID)
            throw new CodingException("Invalid component. ObjectID is expected.");
        setFileType((ObjectID) object);
        object = sequence.getComponentAt(1);
        if (object.getAsnType() != ASN.ENUMERATED)
            throw new CodingException("Invalid component. ENUMERATED is expected.");
        setFileOperation((ENUMERATED) object);
        object = sequence.getComponentAt(2);
        if (object.getAsnType() != ASN.OCTET_STRING)
            throw new CodingException("Invalid component. OCTET_STRING is expected.");
        setContent((OCTET_STRING) object);
    }

}
