package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;

import java.math.BigInteger;

/**
*
* used to prove that the Subject possesses the private key for which the public key is 
* being requested in a certification request.
*
* <p>
*
* <pre>
* [0] thisMessage        BIT STRING,
* [1] subsequentMessage  INTEGER    --
* then the CA places --
* 0 -- encrCert,
* 1 -- challengeResp
* [2] dhMAC              BIT STRING
*   </pre>
* <p>
*/

public class POPOPrivKey implements ASN1Type {

    /**
     * type is the context tag number, 0 to 2. It fixes the runtime class of value: byte[] for
     * thisMessage and dhMAC, Integer for subsequentMessage.
     */
    private int type;
    private Object value;

 /**
 * Indicates that the proof of possession is carried in this message as a BIT STRING.
 * <p>
 */
    public static final byte thisMessage = 0;
 
 /**
 * This indicates that the CA should issue a challenge to establish the POP at a later time. 
 * The subsequentMessage value indicates whether the CA should send an encrypted certificate 
 * (an integer of 0) or a challenge value (an integer of 1).
 * <p>
 */
    public static final byte subsequentMessage = 1;

 /**
 * Indicates that the proof of possession is a dhMAC value carried as a BIT STRING.
 * <p>
 */
    public static final byte dhMAC = 2;

    /**
     * The two subsequentMessage values given in the ASN.1 comment: 0 for encrCert, 1 for
     * challengeResp.
     */
    public static final Integer subsequentMessage_encrCert     = new Integer(0);
    public static final Integer subsequentMessage_challengeResp = new Integer(1);

    /**
     * Indexed by type, so it is valid only for 0 to 2. It is used in messages only after type has
     * matched a case.
     */
    public static final String[] typeName = { "thisMessage", "subsequentMessage", "dhMac" };

/**
* Constructs an instance of this object.
* <p>
*
* An instance with the specified type and value will be constructed.
* <p>
*
* @param  type
*          The type of key popo. For details on possible values check the static definitions
*          at the top of this file.
*
* @param  value
*          The value used to identify the key popo type. For details on possible values, check
*          above.
*
* @exception  IllegalArgumentException
*             if the value is null, the type is invalid, or the value does not match the type.
*/

    public POPOPrivKey(int type, Object value) {

        if (value == null) {
            throw new IllegalArgumentException("POPOPrivKey - 'value' cannot be null");
        }

        this.type = type;
        switch (type) {
            case thisMessage:
            case dhMAC:

                try {
                    // A value of the wrong class fails the cast and is reported as an
                    // IllegalArgumentException. The array is stored without copying.
                    this.value = (byte[])value;
                } catch (Exception e) {
                    throw new IllegalArgumentException("POPOPrivKey - for '"+typeName[type]+"', value must be a byte []");
                }
                break;

            case subsequentMessage:

                try {
                    // Any Integer is accepted here, not only 0 or 1.
                    this.value = (Integer)value;
                } catch (Exception e) {
                    throw new IllegalArgumentException("POPOPrivKey - for '"+typeName[type]+"', value must be an Integer");
                }
                break;

            default:
                throw new IllegalArgumentException("POPOPrivKey - invalid type: "+type);
        }

    }

/**
* Constructs an instance from the specified object containing bytes to be decoded. 
* <p>
*
* @param  object
*         The object containing the POPOPrivKey ASN.1 encoding.
*
* @exception  iaik.asn1.CodingException
*             if the object does not contain a valid ASN.1 encoding of a POPOPrivKey.
*/

    public POPOPrivKey(ASN1Object object) throws CodingException {

        decode(object);
    }

/**
* Gets the pop type of this POPOPrivKey.
* <p>
*
* @return The pop type.
*/

    public int getType() {

        return (type);
    }

/**
* Gets the value of this POPOPrivKey.
* <p>
*
* @return A byte[] if the type is either thisMessage or dhMAC; if type is subsequentMessage
*         an Integer indicates whether this is a challenge-response request (integer: 1)
*         or an encrypted certificate request (Integer:0).
*/

    public Object getValue() {

        return (value);
    }

/**
* Decodes an object containing an ASN.1 DER encoding of a POPOPrivKey
* and assigns the values to this object's attribute variables.
* <p>
*
* @param  object
*         The object containing the decoding bytes.
*
* @exception  iaik.asn1.CodingException
*             if the object does not contain a valid ASN.1 encoding of a POPOPrivKey.
*/

    public void  decode (ASN1Object object) throws CodingException {

        try {
            CON_SPEC con  = null;
            try {
                // This CHOICE is encoded directly as one tagged value, with no enclosing SEQUENCE.
                con = ((CON_SPEC)object);
            } catch (Exception e) {
                throw new CodingException("must ba a CON_SPEC");
            }

            // The tag number becomes the type. Tags other than 0 to 2 are rejected by the default
            // case.
            type = con.getAsnType().getTag();

            switch (type) {

                case thisMessage:
                case dhMAC:
                    try {
                        // Implicit tagging: the tagged content is reinterpreted as a BIT STRING,
                        // mirroring the implicit flag used in toASN1Object.
                        con.forceImplicitlyTagged(ASN.BIT_STRING);
                        byte[] bytes = (byte[])((BIT_STRING)con.getValue()).getValue();
                        value = bytes;
                    } catch (Exception e) {
                        throw new CodingException("'"+typeName[type]+"' must be a BIT_STRING");
                    }
                    break;

                case subsequentMessage:
                    try {
                        con.forceImplicitlyTagged(ASN.INTEGER);
                        // intValue keeps only the low 32 bits, so an out-of-range INTEGER wraps
                        // instead of failing. For example, 2^32 + 1 becomes 1.
                        Integer val = new Integer(((BigInteger)(((INTEGER)con.getValue()).getValue())).intValue());
                        value = val;
                    } catch (Exception e) {
                        throw new CodingException("'"+typeName[type]+"' must be an INTEGER");
                    }
                    break;

                default:
                    throw new CodingException("invalid type: "+type);
            }
        } catch (Exception ne) {
            throw new CodingException("POPOPrivKey not coded properly - "+ne.getMessage());
        }
    }



/**
* Gets an ASN1Object containing the binary DER encoding of this object.
* <p>
*
* @return An ASN1Object containing the binary DER encoding; null if the type is unknown.
*/

    public ASN1Object  toASN1Object() {

        CON_SPEC con  = null;
        try {
            switch (type) {
                
                case thisMessage:
                case dhMAC:
                    BIT_STRING bitstr = new BIT_STRING((byte[])value);
                    // The third argument marks the tag as implicit, the counterpart of
                    // forceImplicitlyTagged in decode.
                    con = new CON_SPEC(type,bitstr,true);
                    break;

                case subsequentMessage:

                    INTEGER intval = new INTEGER(((Integer)(value)).intValue());
                    con = new CON_SPEC(type,intval,true);
                    break;

                // Neither constructor nor decode leaves another type in place, so a null result
                // only follows from a type outside 0 to 2.
                default:
                    break;
            }

        } catch (IllegalArgumentException e) {
            throw e;
        }

        return (con);
    }


/**
* Gets a string representation of this object.
* <p>
*
* @return A String containing the ASN.1 type; possibly over multiple lines.
*/

    public  String  toString() {
        return (ASN1.print(this.toASN1Object()));
    }

}
