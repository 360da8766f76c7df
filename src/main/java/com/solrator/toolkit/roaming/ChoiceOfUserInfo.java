/*
 * Holds one of two user identifiers, a BMPString name or an OCTET_STRING, chosen while decoding;
 * the recorded type then decides which field is returned as an ASN.1 object or as text.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

/**
 * This class implements the following ASN.1 type
 *
 * <pre>
 * ChoiceOfUserInfo ::= CHOICE {
 * userName      BMPString,
 * distinguished NameOctetString
 * }
 * </pre>
 */
public class ChoiceOfUserInfo implements ASN1Type {
    private ASN type = null;

    private BMPString bmpString = null;
    private OCTET_STRING octetString = null;

    public ChoiceOfUserInfo() throws RoamingException {
    }

    /**
     * Picks the branch by the object's runtime class and clears the other field, so exactly one of
     * the two is set afterwards; any other type is rejected with a CodingException.
     */
    public void decode(ASN1Object object) throws CodingException {
        if (object instanceof BMPString) {
            type = ASN.BMPString;
            bmpString = (BMPString) object;
            octetString = null;
        } else if (object instanceof OCTET_STRING) {
            type = ASN.OCTET_STRING;
            bmpString = null;
            octetString = (OCTET_STRING) object;
        } else {
            throw new CodingException("Invalid ASN1 type");
        }
    }

    public ASN getType() {
        return type;
    }

    public ASN1Object toASN1Object() {
        if (type == ASN.BMPString)
            return bmpString;
        else
            return octetString;
    }

    public String getString() {
        if (type == ASN.BMPString)
            return bmpString.toString();
        else
            return octetString.toString();
    }
}
