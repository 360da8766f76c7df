package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import java.math.BigInteger;

/**
 * The state of a user at the CA, carried in an EntrustEventInfo.
 *
 * <pre>
 * EntrustState ::= ENUMERATED { added (0), active (1), keyrecover (2) }
 * </pre>
 * A user in the 'added' state may have a digital identity created with its reference number and
 * authorization code; one in the 'keyrecover' state may have it recovered.
 */
public class EntrustState implements ASN1Type {

    /** Added at the CA; no keys have been issued yet. */
    public static final EntrustState added = new EntrustState(0);

    /** Has current keys. */
    public static final EntrustState active = new EntrustState(1);

    /** Set up for key recovery. */
    public static final EntrustState keyrecover = new EntrustState(2);

    /**
     * Any int is accepted, including values outside 0..2.
     */
    private int value;

    public EntrustState(int value) {
        this.value = value;
    }

    public EntrustState(ASN1Object obj) throws CodingException {
        // Decoding makes a new instance, so compare states with equals, not ==. A decoded 1 equals
        // EntrustState.active but is a different object.
        decode(obj);
    }

    public int intValue() {
        return value;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || !obj.isA(ASN.ENUMERATED)) {
            throw new CodingException("EntrustState must be an ENUMERATED");
        }
        // The value is not checked against 0..2. BigInteger.intValue keeps only the low-order 32
        // bits.
        value = ((BigInteger) obj.getValue()).intValue();
    }

    public ASN1Object toASN1Object() {
        return new ENUMERATED(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntrustState && ((EntrustState) o).value == value;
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
