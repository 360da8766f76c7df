package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.spec.PasswordBasedMacParameterSpec;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
*
* A password-based MAC value, consisting of the MAC algorithm identifier
* and the computed MAC.
*
* <p>
*
* <pre>
* PKMACValue ::= SEQUENCE {
*     -- algorithm value shall be PasswordBasedMac 1.2.840.113533.7.66.13
*     -- parameter value is PBMParameter
*     algId         AlgorithmID,
*     value         BIT STRING }
*   </pre>
* <p>
*/

public class PKMACValue implements ASN1Type {

    private AlgorithmID algId;
    private byte[] value;

    /**
     * Both the constructor and decode require this algorithm OID in algId.
     */
    public static final ObjectID passwordBasedMacOID = new ObjectID("1.2.840.113533.7.66.13","passwordBasedMac");

/**
* Constructs an instance of this object.
* <p>
*
* An instance with the specified values will be constructed.
* <p>
*
* @param  algId
*          The algorithm ID used to calculate the PK MAC value; cannot be null.
*
* @param  value
*          The PK MAC value; cannot be null.
*
* @exception  IllegalArgumentException
*             if either of the inputs are null
* @exception  IllegalArgumentException
*             if the algId does not have the passwordBasedMac OID as its algorithm OID or its parameters
*             are not a valid PBMParameter.
*/

    public PKMACValue(AlgorithmID algId, byte[] value) {

        if (algId == null) {
            throw new IllegalArgumentException("PKMACValue - 'algId' cannot be null");
        }
        if (value == null) {
            throw new IllegalArgumentException("PKMACValue - 'value' cannot be null");
        }
        // The OID is checked before the parameters so that a wrong algorithm reports its own
        // message. The catch rethrows unchanged; Java's precise rethrow lets this compile without
        // a throws clause.
        try {
            if (!algId.getAlgorithm().equals(passwordBasedMacOID)) {
                throw new IllegalArgumentException("PKMACValue - 'algId' must have a PasswordBasedMAC algorithm value");
            }
        } catch (Exception e) {
            throw e;
        }
        // The parsed spec is discarded. Only whether construction throws matters.
        try {
            // parsing the parameters validates them
            new PasswordBasedMacParameterSpec(algId.getParameters());
        } catch (Exception e) {
            throw new IllegalArgumentException("PKMACValue - 'algId' must have a PBMParameter parameter value: "+e.getMessage());
        }

        this.algId = algId;
        // The MAC bytes are stored as given, without copying.
        this.value = value;
    }


/**
* Constructs an instance from the specified object containing bytes to be decoded. 
* <p>
*
* @param  obj
*         The object containing the PKMACValue ASN.1 encoding.
*
* @exception  iaik.asn1.CodingException
*             if the object does not contain a valid ASN.1 encoding of a PKMACValue.
*/

    public PKMACValue(ASN1Object obj) throws CodingException {

        decode(obj);
    }

/**
* Gets the algorithm identifier used to create the MAC for this object.
* <p>
*
* @return The algorithm identifier.
*/

    public AlgorithmID getAlgId() {

        return (algId);
    }


/**
* Gets the MAC for this object.
* <p>
*
* @return The MAC as a byte array.
*/
    public byte[] getValue() {

        return (value);
    }

/**
* Decodes an object containing an ASN.1 DER encoding of a PKMACValue
* and assigns the values to this object's attribute variables.
* <p>
*
* @param  object
*         The object containing the decoding bytes.
*
* @exception  iaik.asn1.CodingException
*             if the object does not contain a valid ASN.1 encoding of a PKMACValue.
*/

    public void  decode (ASN1Object object) throws CodingException {

        try {
            SEQUENCE seq = null;
            try {
                seq = ((SEQUENCE)object);
            } catch (Exception e) {
                throw new CodingException("must ba a SEQUENCE");
            }

            int numItems = seq.countComponents();
            // Exactly two components are required: algId followed by the MAC BIT STRING.
            if (numItems < 2) {
                throw new CodingException("not enough components");
            } if (numItems > 2) {
                throw new CodingException("too many components");
            } 

            int index = 0;
            try {
                algId = new AlgorithmID(seq.getComponentAt(index++));
            } catch (Exception e) {
                throw new CodingException("'algId': "+e.getMessage());
            }
            try {
                if (!algId.getAlgorithm().equals(passwordBasedMacOID)) {
                    // This CodingException is rethrown unchanged and then wrapped by the outer
                    // handler with its prefix.
                    throw new CodingException("'algId' must have a PasswordBasedMAC algorithm value");
                }
            } catch (Exception e) {
                throw e;
            }
            try {
                // parsing the parameters validates them
                new PasswordBasedMacParameterSpec(algId.getParameters());
            } catch (Exception e) {
                throw new CodingException("'algId' must have a PBMParameter parameter value: "+e.getMessage());
            }

            try {
                value = (byte[])((BIT_STRING)seq.getComponentAt(index++)).getValue();
            } catch (Exception e) {
                throw new CodingException("'iterationCount' must be an BIT_STRING");
            }

        } catch (Exception ne) {
            throw new CodingException("PKMACValue not coded properly - "+ne.getMessage());
        }
    }


/**
* Gets an ASN1Object containing the binary DER encoding of this object.
* <p>
*
* @return An ASN1Object containing the binary DER encoding.
*/

    public ASN1Object  toASN1Object() {

        SEQUENCE seq = new SEQUENCE();
        // Component order, algId then value, is the order decode reads.
        seq.addComponent(algId.toASN1Object());
        seq.addComponent(new BIT_STRING(value));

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
