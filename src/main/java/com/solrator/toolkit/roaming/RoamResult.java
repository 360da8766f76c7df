package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * The result the Roaming Server puts at the start of a reply body:
 *
 * <pre>
 * RoamResult ::= SEQUENCE {
 *   resultCode     INTEGER,        -- 0 on success
 *   errorCode      INTEGER,
 *   resultMessage  BMPString,
 *   resultString   BMPString OPTIONAL
 * }
 * </pre>
 *
 * Only this element is read from the stream, so the rest of the body can follow it.
 */
class RoamResult {

    private int resultCode;
    private int errorCode;
    private String resultMessage = "";
    private String resultString = "";

    /**
     * Reads exactly one DER element from the stream and leaves anything after it unread for the
     * caller.
     */
    RoamResult(DerInputStream in) throws CodingException {
        ASN1Object object = DerCoder.decode(in);
        if (!object.isA(ASN.SEQUENCE)) {
            throw new CodingException("Invalid ASN type. SEQUENCE is expected.");
        }
        SEQUENCE sequence = (SEQUENCE) object;
        // Three components without resultString and four with it; any other count is rejected
        // before a field is read.
        if (sequence.countComponents() < 3 || sequence.countComponents() > 4) {
            throw new CodingException("Invalid number of components.");
        }
        resultCode = readInt(sequence.getComponentAt(0));
        errorCode = readInt(sequence.getComponentAt(1));
        resultMessage = String.valueOf(sequence.getComponentAt(2).getValue());
        // Without the optional fourth component, resultString keeps its empty default.
        if (sequence.countComponents() == 4) {
            resultString = String.valueOf(sequence.getComponentAt(3).getValue());
        }
    }

    private static int readInt(ASN1Object object) throws CodingException {
        if (!object.isA(ASN.INTEGER)) {
            throw new CodingException("Invalid component. INTEGER is expected.");
        }
        // Values outside the int range keep only their low 32 bits, because BigInteger.intValue
        // truncates.
        return ((BigInteger) ((INTEGER) object).getValue()).intValue();
    }

    int getResultCode() {
        return resultCode;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getResultMessage() {
        return resultMessage;
    }

    String getResultString() {
        return resultString;
    }
}
