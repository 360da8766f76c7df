package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * Tags an EntrustEventReason with its own identifier. The encoding is exactly that of the reason,
 * with no enclosing SEQUENCE.
 */
public class EntrustReqReason implements ASN1Type {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.11", "entrustReqReason");

    private EntrustEventReason reqReason;

    public EntrustReqReason(final EntrustEventReason reqReason) {
        setReqReason(reqReason);
    }

    public EntrustReqReason(final ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public EntrustEventReason getReqReason() {
        return this.reqReason;
    }

    /**
     * Rejecting null here keeps toASN1Object from failing later on an object built by this
     * constructor.
     */
    private void setReqReason(final EntrustEventReason reqReason) {
        if (reqReason == null)
            throw new IllegalArgumentException("'reqReason' cannot be null");

        this.reqReason = reqReason;
    }

    /**
     * Transforms the ASN.1 EntrustReqReason structure into this java class.
     * 
     * @param obj The ASN.1 to be decoded.
     * @exception CodingException if 'obj' cannot be decoded.
     */
    public void decode(final ASN1Object obj) throws CodingException {

        if (obj == null)
            throw new IllegalArgumentException("'obj' cannot be null");

        try {
            // Decoding is delegated wholly to EntrustEventReason. Any failure there becomes a
            // CodingException with this prefix.
            this.reqReason = new EntrustEventReason(obj);
        } catch (Exception ex) {
            throw new CodingException("EntrustReqReason decode error - " + ex.getMessage());
        }
    }

    /**
     * Transforms this java class into the ASN.1 EntrustReqReason structure.
     * 
     * @return the ASN.1 encoded object.
     */
    public ASN1Object toASN1Object() {
        return this.reqReason.toASN1Object();
    }

    /**
     * Returns a human readable version of the ASN.1 structure underlying this java class.
     * 
     * @return the printed ASN.1 structure.
     */
    public String toString() {
        return ASN1.print(toASN1Object());
    }

}
