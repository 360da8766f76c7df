/*
 * Keeps file entries as one indefinite-length SEQUENCE of already-encoded EntrustFileDesc
 * SEQUENCEs; decode and addFile append to it, toASN1Object and encode hand it out, and getFile
 * searches it by file type.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 *This class represents a sequence of file objects, or file structures.
 *
 *<pre>
 *EntrustFileDesc ::= SEQUENCE {
 * fileType OBJECT IDENTIFIER,
 * fileOperation EntrustFileOperation,
 * content OCTET STRING
 * }
 *EntrustFiles ::= SEQUENCE SIZE (0..MAX) OF EntrustFileDesc
 * </pre>
 */
public class EntrustFiles implements ASN1Type {
    private SEQUENCE fileSequence;

    public EntrustFiles() {
        fileSequence = new SEQUENCE();
        fileSequence.setIndefiniteLength(true);
    }

    public void decode(ASN1Object object) throws CodingException {
        if (object.getAsnType() != ASN.SEQUENCE)
            throw new CodingException("Invalid ASN type. SEQUENCE is expected.");

        SEQUENCE sequence = (SEQUENCE) object;
        // Each component is validated by EntrustFileDesc.decode and then appended, so decoding
        // into a non-empty instance keeps the earlier entries.
        for (int i = 0; i < sequence.countComponents(); i++) {
            EntrustFileDesc entrustFile = new EntrustFileDesc();

            entrustFile.decode(sequence.getComponentAt(i));
            addFile(entrustFile);
        }
    }

    /**
     * The entry is converted to ASN.1 at once, so later setter calls on the passed EntrustFileDesc
     * do not change this list.
     */
    public void addFile(EntrustFileDesc entrustFile) {
        fileSequence.addComponent(entrustFile.toASN1Object());
    }

    public ASN1Object toASN1Object() {
        return fileSequence;
    }

    public byte[] encode() {
        byte[] out = null;

        out = DerCoder.encode(fileSequence);
        return out;
    }

    /**
     * Returns the content of the first entry whose OID equals the given one, reading component 0
     * as the type and component 2 as the content; returns null when none matches.
     */
    public OCTET_STRING getFile(ObjectID oid) {
        int count = fileSequence.countComponents();
        SEQUENCE file = null;

        for (int i = 0; i < count; i++) {
            file = (SEQUENCE) fileSequence.getComponentAt(i);
            if (((ObjectID) file.getComponentAt(0)).equals(oid)) {
                return (OCTET_STRING) file.getComponentAt(2);
            }
        }

        return null;
    }
}
