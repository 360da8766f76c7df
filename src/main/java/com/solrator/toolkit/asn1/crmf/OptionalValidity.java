package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;

/**
*
* The validity times (notBefore, notAfter). 
* <p>
*
* <pre>
* OptionalValidity ::= SEQUENCE {
*            notBefore  [0] ChoiceOfTime OPTIONAL,
*            notAfter   [1] ChoiceOfTime OPTIONAL }
*   </pre>
* <p>
*/

public class OptionalValidity implements ASN1Type {

    /**
     * Either field may be null. The single-time constructor always leaves one of them null.
     */
    private ChoiceOfTime notBefore, notAfter;


    /**
     * Context-specific tag numbers matching [0] and [1] in the ASN.1 definition.
     */
    private static final byte notBeforeTag  = 0;
    private static final byte notAfterTag   = 1;

/**
* Constructs an instance of this object.
* <p>
*
* An instance with the specified ChoiceOfTime values will be constructed.
* An alternative constructor constructs an instance with either the notbefore
* or the notAfter field present
* <p>
*
* @param  notBefore
*          NotBefore time, cannot be null
* @param  notAfter
*          NotAfter time, cannot be null
*
* @exception  IllegalArgumentException
*             if either of the time values are null
*/

    public OptionalValidity(ChoiceOfTime notBefore, ChoiceOfTime notAfter) {

        if (notBefore == null) {
            throw new IllegalArgumentException("OptionalValidity - 'notBefore' cannot be null");
        }
        if (notAfter == null) {
            throw new IllegalArgumentException("OptionalValidity - 'notAfter' cannot be null");
        }
        this.notBefore = notBefore;
        this.notAfter  = notAfter;
    }

/**
* Constructs an instance of this object.
* <p>
* An instance with the specified ChoiceOfTime value and a boolean value to distinguish
* between whether this is a notbefore or a notAfter field.
* <p>
*
* @param  time
*          ChoiceOfTime, cannot be null
*
* @param  isNotBefore
*          Boolean value indicates whether the supplied time is the notbefore value (true) or notafter value (false)
*
* @exception  IllegalArgumentException
*             if the time parameter is null
*/
    public OptionalValidity (ChoiceOfTime time, boolean isNotBefore) {

        if (time == null) {
            throw new IllegalArgumentException("OptionalValidity - 'time' cannot be null");
        }
        // The flag selects which field receives the time, and the other field stays null.
        if (isNotBefore) {
            this.notBefore = time;
        } else {
            this.notAfter = time;
        }
    }

/**
* Constructs an instance from the specified object containing bytes to be decoded. 
* <p>
*
* @param  object
*         The object containing the OptionalValidity ASN.1 encoding.
*
* @exception  iaik.asn1.CodingException
*             if the object does not contain a valid ASN.1 encoding of a OptionalValidity.
*/

    public OptionalValidity(ASN1Object object) throws CodingException {

        decode(object);
    }

/**
* Gets the notBefore ChoiceOfTime field of this object.
* <p>
*
* @return The notBefore field
*/

    public ChoiceOfTime getNotBefore() {

        return (notBefore);
    }

/**
* Gets the notAfter ChoiceOfTime field of this object.
* <p>
*
* @return The notAfter field
*/

    public ChoiceOfTime getNotAfter() {

        return (notAfter);
    }


/**
* Decodes an object containing an ASN.1 DER encoding of a OptionalValidity
* and assigns the values to this object's attribute variables.
* <p>
*
* @param  object
*         The object containing the decoding bytes.
*
* @exception  iaik.asn1.CodingException
*             if the object does not contain a valid ASN.1 encoding of a OptionalValidity.
*/

    public void decode (ASN1Object object) throws CodingException {

        // Clears both times so a repeated decode does not keep values from an earlier one.
        notBefore = null;
        notAfter  = null;

        try {

            SEQUENCE seq = null;
            try {
                seq = ((SEQUENCE)object);
            } catch (Exception e) {
                throw new CodingException("must ba a SEQUENCE");
            }

            int numItems = seq.countComponents();
            // Accepts one or two components, so at least one of the times must be present.
            if (numItems < 1) {
                throw new CodingException("not enough components");
            } if (numItems > 2) {
                throw new CodingException("too many components");
            } 

            // get the optional fields
            for (int i=0; i<numItems; i++) {

                CON_SPEC con = null;
                try {
                    con = ((CON_SPEC)object.getComponentAt(i));
                } catch (Exception e) {
                    throw new CodingException("optional components must be CON_SPECs");
                }
                
                int tag = con.getAsnType().getTag();
                // Order and uniqueness are not checked. Two [0] components leave notBefore set to
                // the second value and notAfter null.
                switch (tag) {

                    case notBeforeTag:

                        try {
                            // ChoiceOfTime is a CHOICE, and a tagged CHOICE is always explicitly
                            // tagged. So the value is used as is, without forceImplicitlyTagged,
                            // matching the two-argument CON_SPEC used in toASN1Object.
                            notBefore  = new ChoiceOfTime((ASN1Object)con.getValue());
                        } catch (Exception e) {
                            throw new CodingException("'notBefore': "+e.getMessage());
                        }
                        break;

                    case notAfterTag:

                        try {
                            notAfter  = new ChoiceOfTime((ASN1Object)con.getValue());
                        } catch (Exception e) {
                            throw new CodingException("'notAfter': "+e.getMessage());
                        }
                        break;

                    default:
                        throw new CodingException("invalid component tag '"+tag+"'");
                }
            }

        } catch (Exception ce) {
            throw new CodingException("OptionalValidity decode failed - "+ce.getMessage());
        } 
    }


/**
* Gets an ASN1Object containing the binary DER encoding of this object.
* <p>
*
* @return An ASN1Object containing the binary DER encoding.
*/

    public ASN1Object  toASN1Object() {

        // If both times are null, this yields an empty SEQUENCE, which decode rejects.
        SEQUENCE seq = new SEQUENCE();
        
        try {
            if (notBefore != null) {
                seq.addComponent(new CON_SPEC(notBeforeTag,notBefore.toASN1Object()));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            if (notAfter != null) {
                seq.addComponent(new CON_SPEC(notAfterTag,notAfter.toASN1Object()));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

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
