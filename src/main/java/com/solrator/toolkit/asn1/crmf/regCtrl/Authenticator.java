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
* Authenticator ::= UTF8String
*</PRE>
*
* It is a specific <B>AttributeTypeAndValue</B> with <B>type</B>
* defined by the value <I>id-regCtrl-authenticator</I> and a
* <B>value</B> which is an <B>UTF8String</B> representing
* an <i>authenticator</i> to be used to authenticate a request.
*
*/
public class Authenticator extends AttributeTypeAndValue
                           implements ASN1Type {


/*
* Attributes
*/

public static final ObjectID oid
    = new ObjectID ("1.3.6.1.5.5.7.5.1.2");

/**
 * Set by the String constructor or by decode; never null after either one completes normally.
 */
private String authenticator;


// --------------------------------------------------------
// PUBLIC CONSTRUCTORS
// --------------------------------------------------------


/**
* Creates a <B>Authenticator</B> object. 
* <P>Test:
* <UL>
* <li><B>authenticator</B> cannot be <CODE>null</CODE>.
* </UL>
* 
* @param authenticator
*        The <B>UTF8String</B> representing the
*        <i>authenticator</i> to be used to authenticate a request.
* @throws IllegalArgumentException
*         If any parameter contains an invalid value.
*/
public Authenticator (String authenticator)
{
    // Rejected here because buildValue would otherwise wrap a null into the UTF8String value.
    if (authenticator == null) {
        throw new IllegalArgumentException
            ("Authenticator - 'authenticator' cannot be null");
    }

    this.authenticator = authenticator;

    // The type is fixed to the authenticator OID; buildValue must run after the field is set,
    // since it reads it.
    m_type  = oid;
    m_value = buildValue();
}

/**
* Creates and decodes a <B>Authenticator</B>.
* 
* @param asn
*        An ASN1Object decoding contained in an ASN1Object
*        representing a Authenticator.
* @throws CodingException if the ASN.1 structure does not conform to the
*         Authenticator structure.
*/
public Authenticator (ASN1Object asn)
        throws CodingException
{
    // All state comes from decode, so the fields are filled only if decoding succeeds; a failure
    // aborts construction.
    decode (asn);
}


// --------------------------------------------------------
// PUBLIC METHODS
// --------------------------------------------------------


/**
* Gets the <B>UTF8String</B> authenticator.
* 
* @return A string representing the authenticator.
*/
public String getAuthenticator() {
    return authenticator;
}

/**
* Decodes the given data as a Authenticator ASN.1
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
    // The superclass decode fills m_type and m_value; the cast below reads m_value, so this call
    // must come first.
    super.decode (asn);

    try {
        // A value that is not a UTF8String fails the cast; the catch turns that into a
        // CodingException with a fixed message.
        authenticator = ((UTF8String) m_value).toString();
    }
    catch (Exception e) {
        throw new CodingException
            ("Authenticator decode error"
             + " - Authenticator must be a UTF8String");
    }
}

/**
* Returns this <B>Authenticator</B> as an
* iaik.asn1.ASN1Object.
*/
public ASN1Object
toASN1Object()
{
    // The output is the pair SEQUENCE { type, value }, in that order.
    SEQUENCE asn = new SEQUENCE();
    asn.addComponent (m_type);
    asn.addComponent (m_value);

    return asn;
}

/**
* Returns this <B>Authenticator</B> in a String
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
    return new UTF8String (authenticator);
}


} // Authenticator
