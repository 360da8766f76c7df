/*
 * Holds one string and maps it to and from a single ASN.1 UTF8String. Both constructors pass the
 * value through setStrongestRecovery, which rejects null. decode accepts only a UTF8String and
 * turns every failure into a CodingException.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;

public class EntrustStrongestRecovery implements ASN1Type {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.18", "entrustStrongestRecovery");

    private String strongestRecovery;

    /**
     * Instantiate a EntrustStrongestRecovery structure from its components
     * 
     * @param strongestRecovery the string of strongest recovery
     */
    public EntrustStrongestRecovery(final String strongestRecovery) {
        setStrongestRecovery(strongestRecovery);
    }

    public EntrustStrongestRecovery(final ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * Return the String of the Strongest Recovery type.
     */
    public String getStrongestRecovery() {
        return this.strongestRecovery;
    }

    /**
     * Building with a null string throws IllegalArgumentException. Decoding an object whose value
     * is null takes the same path but ends as CodingException.
     */
    private void setStrongestRecovery(final String strongestRecovery) {
        if (strongestRecovery == null)
            throw new IllegalArgumentException("'EntrustStrongestRecovery' cannot be null");

        this.strongestRecovery = strongestRecovery;
    }

    @Override
    public void decode(final ASN1Object obj) throws CodingException {
        // The outer catch also wraps the IllegalArgumentException thrown for a null obj. So unlike
        // the other decoders, a null argument here gives CodingException, with the original as its
        // cause.
        try {
            if (obj == null)
                throw new IllegalArgumentException("'EntrustStrongestRecoverySyntax' cannot be null");

            try {
                // Only a UTF8String passes the cast. Other ASN.1 string types, such as
                // PrintableString, fail and are reported with the UTF8String message.
                setStrongestRecovery((String) ((UTF8String) obj).getValue());
            } catch (final Exception ex) {
                throw new CodingException("'EntrustStrongestRecoverySyntax' must be a UTF8String", ex);
            }
        } catch (final Exception ex) {
            throw new CodingException("EntrustStrongestRecoverySyntax decode error", ex);
        }
    }

    @Override
    public String toString() {
        return ASN1.print(toASN1Object());
    }

    /**
     * Transform this object to an ASN.1 UTF8String object.
     * 
     * @return the ASN.1 encoded object.
     */
    @Override
    public ASN1Object toASN1Object() {
        // The value is always encoded as UTF8String, the same type decode requires, so encoding
        // and then decoding returns an equal string.
        return new UTF8String(this.strongestRecovery);
    }
}
