package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
* This class implements the following ASN structure:
* <PRE>
* RegToken ::= UTF8String
*</PRE>
*
* It is a specific <B>AttributeTypeAndValue</B> with <B>type</B>
* defined by the value <I>id-regCtrl-regToken</I> and a
* <B>value</B> which is an <B>UTF8String</B> representing
* a <i>registration token</i> to be used to identify a request.
*
*/
public class RegToken extends AttributeTypeAndValue
                      implements ASN1Type {


/*
* Attributes
*/

public static final ObjectID oid
    = new ObjectID ("1.3.6.1.5.5.7.5.1.1");

/**
 * Set by the String constructor or by decode; never null after either one completes normally.
 */
private String regToken;


// --------------------------------------------------------
// PUBLIC CONSTRUCTORS
// --------------------------------------------------------


/**
* Creates a <B>RegToken</B> object. 
* <P>Test:
* <UL>
* <li><B>regToken</B> cannot be <CODE>null</CODE>.
* </UL>
* 
* @param regToken
*        The <B>UTF8String</B> representing the
*        <i>registration token</i> to be used to identify a request.
* @throws IllegalArgumentException
*         If any parameter contains an invalid value.
*/
public RegToken (String regToken)
{
    // Rejected here because buildValue would otherwise wrap a null into the UTF8String value.
    if (regToken == null) {
        throw new IllegalArgumentException
            ("RegToken - 'regToken' cannot be null");
    }

    this.regToken = regToken;

    // The type is fixed to the regToken OID; buildValue must run after the field is set, since it
    // reads it.
    m_type  = oid;
    m_value = buildValue();
}

/**
* Creates and decodes a <B>RegToken</B>.
* 
* @param asn
*        An ASN1Object decoding contained in an ASN1Object
*        representing a RegToken.
* @throws CodingException if the ASN.1 structure does not conform to the
*         RegToken structure.
*/
public RegToken (ASN1Object asn)
        throws CodingException
{
    decode (asn);
}


// --------------------------------------------------------
// PUBLIC METHODS
// --------------------------------------------------------


/**
* Gets the <B>UTF8String</B> regToken.
* 
* @return A string representing the regToken.
*/
public String getRegToken() {
    return regToken;
}

/**
* Decodes the given data as a RegToken ASN.1
* object and sets the components of this object accordingly.
*
* <P>Test:
* <UL>
* <LI>throws if value is not an UTF8String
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
    // The superclass decode fills m_value; the cast below relies on it being set first.
    super.decode (asn);

    try {
        // Any non-UTF8String value fails the cast and is reported as a CodingException.
        regToken = ((UTF8String) m_value).toString();
    }
    catch (Exception e) {
        throw new CodingException
            ("RegToken decode error"
             + " - RegToken must be a UTF8String");
    }
}

/**
* Returns this <B>RegToken</B> as an
* iaik.asn1.ASN1Object.
*/
public ASN1Object
toASN1Object()
{
    // The output is the pair SEQUENCE { type, value }.
    SEQUENCE asn = new SEQUENCE();
    asn.addComponent (m_type);
    asn.addComponent (m_value);

    return asn;
}

/**
* Returns this <B>RegToken</B> in a String
* prettyprinted format for displays, logs, etc.
*/
public String toString()
{
    return iaik.asn1.ASN1.print (toASN1Object ());
}


// --------------------------------------------------------
// PRIVATE METHODS
// --------------------------------------------------------


private ASN1Object
buildValue()
{
    return new UTF8String (regToken);
}


} // RegToken
