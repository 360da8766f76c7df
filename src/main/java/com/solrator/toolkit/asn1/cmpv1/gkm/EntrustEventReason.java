package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import java.math.BigInteger;

/**
 * The reason for a key management event or request (an ENUMERATED value), carried in an
 * EntrustEventInfo, an EntrustReqReason and a card management request.
 */
public class EntrustEventReason implements ASN1Type {

    /**
     * Any int is accepted. No value is checked against a list of reasons.
     */
    private int value;

    public EntrustEventReason(int value) {
        this.value = value;
    }

    public EntrustEventReason(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public int intValue() {
        return value;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // The null check turns a missing component into a CodingException rather than a
        // NullPointerException.
        if (obj == null || !obj.isA(ASN.ENUMERATED)) {
            throw new CodingException("EntrustEventReason must be an ENUMERATED");
        }
        // BigInteger.intValue keeps only the low-order 32 bits.
        value = ((BigInteger) obj.getValue()).intValue();
    }

    public ASN1Object toASN1Object() {
        return new ENUMERATED(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntrustEventReason && ((EntrustEventReason) o).value == value;
    }

    @Override
    public int hashCode() {
        // The hash is the value itself, consistent with equals.
        return value;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
