package com.solrator.toolkit.asn1.crmf.regCtrl;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;

/**
* This class implements the following ASN structure:
* <PRE>
* SinglePubInfo ::= SEQUENCE {
*        pubMethod     INTEGER {
*            dontCare    (0),
*            x500        (1),
*            web         (2),
*            ldap        (3) },
*        pubLocation   GeneralName OPTIONAL }
*</PRE>
*
*
*/
public class SinglePubInfo implements ASN1Type {


/*
* Attributes
*/

public final static byte pubMethod_dontCare        = 0;
public final static byte pubMethod_x500            = 1;
public final static byte pubMethod_web             = 2;
public final static byte pubMethod_ldap            = 3;

/**
 * pubMethod is not range-checked against the constants; pubLocation stays null unless it is set or
 * decoded.
 */
private int pubMethod;
private GeneralName pubLocation;


// --------------------------------------------------------
// PUBLIC CONSTRUCTORS
// --------------------------------------------------------


/**
* Creates a partially initialized <B>SinglePubInfo</B> object.
* 
* @param pubMethod
*        The publication method to use for publishing, one of
*        the pubMethod_* constants defined in this class.
*/
public SinglePubInfo (int pubMethod)
{
    // The location is left unset; toASN1Object then writes a one-element SEQUENCE.
    this.pubMethod = pubMethod;
}

/**
* Creates and decodes a <B>SinglePubInfo</B>.
* 
* @param asn
*        An ASN1Object decoding contained in an ASN1Object
*        representing a SinglePubInfo.
* @throws CodingException if the ASN.1 structure does not conform to the
*         SinglePubInfo structure.
*/
public SinglePubInfo (ASN1Object asn)
        throws CodingException
{
    decode (asn);
}


// --------------------------------------------------------
// PUBLIC METHODS
// --------------------------------------------------------


/**
* Gets the <I>pubMethod</I>.
* 
* @return An int representing the <I>pubMethod</I>.
*/
public int getPubMethod() {
   return pubMethod;
}

/**
* Gets the <I>pubLocation</I>.
* 
* @return A GeneralName representing the <I>pubLocation</I>.
*/
public GeneralName getPubLocation() {
    return pubLocation;
}

/**
* Sets the <I>pubLocation</I> to the value of the <I>pubLocation</I>
* parameter.
* 
* @param pubLocation
*        The GeneralName to use to set the attribute.
* @throws IllegalArgumentException
*         if the <I>pubLocation</I> parameter is <CODE>null</CODE> or
*         cannot be encoded.
*/
public void setPubLocation (GeneralName pubLocation)
{ 
    try {
        // A null pubLocation throws NullPointerException here, which is reported as
        // IllegalArgumentException; encoding once also rejects names that cannot be encoded.
        ASN1Object asn = pubLocation.toASN1Object ();
    }
    catch (Exception e) {
        throw new IllegalArgumentException
            ("SinglePubInfo - invalid 'pubLocation': " + e.getMessage());
    }

    // otherwise ok
    this.pubLocation = pubLocation;
}

/**
* Decodes the given data as a SinglePubInfo ASN.1
* object and sets the components of this object accordingly.
*
* <B>Test:</B>
* <UL>
* <LI> assert that <CODE>value</CODE> is a SEQUENCE and throw
*      <CODE>CodingException</CODE> if not.
* <LI> assert that the SEQUENCE has at least one component and throw
*      <CODE>CodingException</CODE> if not.
* <LI> assert that the SEQUENCE has at most two components and throw
*      <CODE>CodingException</CODE> if not.
* <LI> assert that the first component is an INTEGER and throw
*      <CODE>CodingException</CODE> if not.
* <LI> assert that any optional second component is a valid GeneralName
*      and throw <CODE>CodingException</CODE> if not.
* </UL>
*
* @param asn
*        The ASN.1 object to decode.
* @throws CodingException
*         If the ASN1Object is not the expected type or data.
*/
public void decode (ASN1Object asn)
       throws CodingException
{
    // Unlike the attribute classes, this decodes a bare SEQUENCE with no type/value wrapper.
    try {
        SEQUENCE sequence = null;
        try {
            sequence = (SEQUENCE) asn;
        }
        catch (Exception e) {
            throw new CodingException
                ("SinglePubInfo must be a SEQUENCE");
        }

        int nbr = sequence.countComponents();

        try {
            if (nbr > 2) {
                throw new CodingException ("too many components");
            }
        }
        catch (Exception e) {
            throw (e);
        }

        try {
            if (nbr < 1) {
                throw new CodingException ("not enough components");
            }
        }
        catch (Exception e) {
            throw (e);
        }

        int pos = 0;

        try {
            // Values outside the int range are truncated by intValue.
            pubMethod = ((BigInteger) ((INTEGER) sequence.getComponentAt(pos++)).getValue()).intValue();
        }
        catch (Exception e) {
            throw new CodingException
                ("'pubMethod' must be an INTEGER");
        }

        // A second component is optional; without it pubLocation keeps its previous value, which
        // is null for a newly decoded object.
        if (nbr > pos) {
            try {
                pubLocation = new GeneralName (sequence.getComponentAt(pos++));
            }
            catch (Exception e) {
                throw new CodingException ("'pubLocation': " + e.getMessage());
            }
        }
    }
    catch (Exception e) {
        throw new CodingException
            ("SinglePubInfo decode error - " + e.getMessage());
    }
}

/**
* Returns this <B>SinglePubInfo</B> as an
* iaik.asn1.ASN1Object.
*/
public ASN1Object
toASN1Object()
{
    SEQUENCE asn = new SEQUENCE();
    asn.addComponent (new INTEGER (pubMethod));
    if (pubLocation != null) {
        try {
            // If the location cannot be encoded, only pubMethod is emitted.
            asn.addComponent (pubLocation.toASN1Object());
        }
        catch (Exception e) {
            // location is left out if it cannot be encoded
        }
    }

    return asn;
}

/**
* Returns this <B>SinglePubInfo</B> in a String
* prettyprinted format for displays, logs, etc.
*/
public String toString()
{
    return iaik.asn1.ASN1.print (toASN1Object ());
}


} // SinglePubInfo
