package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/**
*
* Contains the encrypted value as well as information on how to decrypt it. 
* <p>
*
* <pre>
* EncryptedValue ::= SEQUENCE {
*     intendedAlg   [0] AlgorithmID  OPTIONAL,
*     symmAlg       [1] AlgorithmID  OPTIONAL,
*     encSymmKey    [2] BIT STRING   OPTIONAL,
*     keyAlg        [3] AlgorithmID  OPTIONAL,
*     valueHint     [4] OCTET STRING OPTIONAL,
*     encValue       BIT STRING }
*   </pre>
* <p>
*/

public class EncryptedValue implements ASN1Type {

    /**
     * Context-specific tag numbers matching [0] to [4] in the ASN.1 definition. Decode switches on
     * them and encode writes them.
     */
    private static final byte intendedAlgTag = 0;
    private static final byte symmAlgTag     = 1;
    private static final byte encSymmKeyTag  = 2;
    private static final byte keyAlgTag      = 3;
    private static final byte valueHintTag   = 4;
    
    /**
     * A null optional field means the field is absent and is not encoded.
     */
    private AlgorithmID intendedAlg, symmAlg, keyAlg;
    private byte[] encSymmKey, valueHint, encValue;

/**
* Constructs an instance of this object.
* <p>
*
* An instance with the specified encrypted value will be constructed.
* By default, the other fields are not present.
* <p>
*
* @param  encValue
*         A byte array containing the encrypted value. 
*         Cannot be null.
*
* @exception  IllegalArgumentException
*             if the encValue is null.
*/

    public EncryptedValue(byte[] encValue) {
        
        if (encValue == null) {
            throw new IllegalArgumentException("EncryptedValue - 'encValue' cannot be null");
        }
        // The array is stored as given, so later changes by the caller show up in this object.
        this.encValue = encValue;
    }


/**
* Constructs an instance from the specified object containing bytes to be decoded. 
* <p>
*
* @param  obj
*         The object containing the EncryptedValue ASN.1 encoding.
*
* @exception  iaik.asn1.CodingException
*             if the object does not contain a valid ASN.1 encoding of a EncryptedValue.
*/

    public EncryptedValue(ASN1Object obj) throws CodingException {

        decode(obj);
    }

/**
* Sets the intended algorithm field of this object.
* <p>
*
* If this is null, the intended algorithm field is not present.
* <p>
*
* @param  intendedAlg
*         The algorithm to be set.
*/

    public void setIntendedAlg(AlgorithmID intendedAlg) {

        this.intendedAlg = intendedAlg;
    }

/**
* Sets the symm alg field of this object.
* <p>
*
* If this is null, the symm alg field is not present.
* <p>
*
* @param  symmAlg
*         The symmAlg AlgorithmID to be set
*/

    public void setSymmAlg(AlgorithmID symmAlg) {

        this.symmAlg = symmAlg;
    }

/**
* Sets the encSymKey field of this object.
* <p>
*
* If this is null, the encSymKey field is not present.
* <p>
*
* @param  encSymmKey
*         The encSymmKey encoded byte array to be set
*/

    public void setEncSymmKey(byte[] encSymmKey) {

        this.encSymmKey = encSymmKey;
    }

/**
* Sets the key alg field of this object.
* <p>
*
* If this is null, the key alg field is not present.
* <p>
*
* @param  keyAlg
*         The keyAlg AlgorithmID to be set
*/

    public void setKeyAlg(AlgorithmID keyAlg) {

        this.keyAlg = keyAlg;
    }

/**
* Sets the value hint field of this object.
* <p>
*
* If this is null, the value hint field is not present.
* <p>
*
* @param  valueHint
*         The valueHint encoded byte array to be set
*/

    public void setValueHint(byte[] valueHint) {

        this.valueHint = valueHint;
    }

/**
* Gets the intendedAlg field of this object.
* <p>
*
* @return The intendedAlg field; null if it is not present.
*/

    public AlgorithmID getIntendedAlg() {

        return (intendedAlg);
    }


/**
* Gets the symmAlg field of this object.
* <p>
*
* @return The symmAlg field; null if it is not present.
*/

    public AlgorithmID getSymmAlg() {

        return (symmAlg);
    }

/**
* Gets the encSymmKey field of this object.
* <p>
*
* @return The encSymmKey field; null if it is not present.
*/

    public byte[] getEncSymmKey() {

        return (encSymmKey);
    }

/**
* Gets the keyAlg field of this object.
* <p>
*
* @return The keyAlg field; null if it is not present.
*/

    public AlgorithmID getKeyAlg() {

        return (keyAlg);
    }

/**
* Gets the value hint field of this object.
* <p>
*
* @return The value hint field; null if it is not present.
*/

    public byte[] getValueHint() {

        return (valueHint);
    }


/**
* Gets the encrypted value field of this object.
* <p>
*
* @return The encrypted value field.
*/

    public byte[] getEncValue() {

        return (encValue);
    }


/**
* Decodes an object containing an ASN.1 DER encoding of a EncryptedValue
* and assigns the values to this object's attribute variables.
* <p>
*
* @param  object
*         The object containing the decoding bytes.
*
* @exception  iaik.asn1.CodingException
*             if the object does not contain a valid ASN.1 encoding of a EncryptedValue.
*/

    public void  decode (ASN1Object object) throws CodingException {

        // Clears the optional fields so a repeated decode does not keep values from an earlier
        // one. encValue is always overwritten when decoding succeeds.
        intendedAlg = null;
        symmAlg     = null;
        encSymmKey  = null;
        keyAlg      = null;
        valueHint   = null;

        try {

            SEQUENCE seq = null;
            try {
                seq = ((SEQUENCE)object);
            } catch (Exception e) {
                throw new CodingException("must ba a SEQUENCE");
            }

            int numItems = seq.countComponents();
            // Valid counts are 1 to 6: encValue plus up to five optional fields.
            if (numItems < 1) {
                throw new CodingException("not enough components");
            } if (numItems > 6) {
                throw new CodingException("too many components");
            } 

            // Every component but the last is taken as an optional tagged field, and the last must
            // be encValue. With 3 components, indices 0 and 1 are CON_SPECs and index 2 is the BIT
            // STRING.
            int index = 0;
            // get the optional fields
            for (; index < (numItems-1); index++) {

                CON_SPEC con = null;
                try {
                    con = ((CON_SPEC)seq.getComponentAt(index));
                } catch (Exception e) {
                    throw new CodingException("optional components must be CON_SPECs");
                }
                
                int tag = con.getAsnType().getTag();
                // Neither tag order nor uniqueness is checked. A repeated tag overwrites the value
                // set earlier.
                switch (tag) {

                    case intendedAlgTag:

                        try {
                            // The tags are implicit, so the tagged content is reinterpreted as a
                            // SEQUENCE before the AlgorithmID is built. This mirrors the implicit
                            // flag used in toASN1Object.
                            con.forceImplicitlyTagged(ASN.SEQUENCE);
                            setIntendedAlg(new AlgorithmID((ASN1Object)con.getValue()));
                        } catch (Exception e) {
                            throw new CodingException("'intendedAlg': "+e.getMessage());
                        }
                        break;

                    case symmAlgTag:

                        try {
                            con.forceImplicitlyTagged(ASN.SEQUENCE);
                            setSymmAlg(new AlgorithmID((ASN1Object)con.getValue()));
                        } catch (Exception e) {
                            throw new CodingException("'symmAlg': "+e.getMessage());
                        }
                        break;

                    case encSymmKeyTag:

                        try {
                            con.forceImplicitlyTagged(ASN.BIT_STRING);
                            setEncSymmKey((byte[])((BIT_STRING)con.getValue()).getValue());
                        } catch (Exception e) {
                            throw new CodingException("'encSymKey' must be an BIT_STRING ");
                        }
                        break;

                    case keyAlgTag:

                        try {
                            con.forceImplicitlyTagged(ASN.SEQUENCE);
                            setKeyAlg(new AlgorithmID((ASN1Object)con.getValue()));
                        } catch (Exception e) {
                            throw new CodingException("'keyAlg': "+e.getMessage());
                        }
                        break;

                    case valueHintTag:

                        try {
                            con.forceImplicitlyTagged(ASN.OCTET_STRING);
                            setValueHint((byte[])((OCTET_STRING)con.getValue()).getValue());
                        } catch (Exception e) {
                            throw new CodingException("'valueHint' must be an OCTET_STRING ");
                        }
                        break;

                    default:
                        throw new CodingException("invalid component tag '"+tag+"'");
                }
            }

            try {
                byte[] encValharr = (byte[])((BIT_STRING)seq.getComponentAt(index++)).getValue();
                this.encValue = encValharr;
            } catch (Exception e) {
                throw new CodingException("'encValue' must be an BIT_STRING ");
            }

        } catch (CodingException ce) {
            throw new CodingException("EncryptedValue decode failed - "+ce.getMessage());
        } 
    }


/**
* Gets an ASN1Object containing the binary DER encoding of this object.
* <p>
*
* @return An ASN1Object containing the binary DER encoding.
*/

    public ASN1Object  toASN1Object() {

        // Optional fields are added in tag order 0 to 4 and encValue last, which is the position
        // decode expects.
        SEQUENCE seq = new SEQUENCE();
        
        try {
            if (intendedAlg != null) {
                // The third argument marks the tag as implicit, the counterpart of
                // forceImplicitlyTagged in decode.
                seq.addComponent(new CON_SPEC(intendedAlgTag,intendedAlg.toASN1Object(),true));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (symmAlg != null) {
                seq.addComponent(new CON_SPEC(symmAlgTag,symmAlg.toASN1Object(),true));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (encSymmKey != null) {
                seq.addComponent(new CON_SPEC(encSymmKeyTag,new BIT_STRING(encSymmKey),true));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (keyAlg != null) {
                seq.addComponent(new CON_SPEC(keyAlgTag,keyAlg.toASN1Object(),true));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (valueHint != null) {
                seq.addComponent(new CON_SPEC(valueHintTag,new OCTET_STRING(valueHint),true));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        // encValue is non-null here after either constructor succeeds.
        BIT_STRING encValueAsn1 = new BIT_STRING(encValue);
        seq.addComponent(encValueAsn1);

        return seq;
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
