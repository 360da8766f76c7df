package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.PublicKeyInfo;

import java.security.PublicKey;

/**
* This class implements the following ASN structure:
* <PRE>
* ProtocolEncrKey ::= SubjectPublicKeyInfo
*
*</PRE>
*
* It is a specific <B>AttributeTypeAndValue</B> with <B>type</B>
* defined by the value <I>id-regCtrl-protocolEncrKey</I> and a
* <B>value</B> which is a <B>PublicKey</B> representing
* the public key to be used by the CA to encrypt material
* to be sent back to the client.
*
*/
public class ProtocolEncrKey extends AttributeTypeAndValue
                             implements ASN1Type {


/*
* Attributes
*/

public static final ObjectID oid
    = new ObjectID ("1.3.6.1.5.5.7.5.1.6");

/**
 * The key is decoded from the SubjectPublicKeyInfo, and re-encoding it in buildValue depends on
 * getEncoded.
 */
private PublicKey protocolEncrKey;


// --------------------------------------------------------
// PUBLIC CONSTRUCTORS
// --------------------------------------------------------


/**
* Creates a <B>ProtocolEncrKey</B> object. 
* <P>Test:
* <UL>
* <li><B>protocolEncrKey</B> cannot be <CODE>null</CODE> and its
*     encoding must be a valid ASN1 object.
* </UL>
* 
* @param protocolEncrKey
*        The <B>PublicKey</B> representing the
*        <i>public key</i> used by the CA to encrypt material
* to be sent back to the client.
* @throws IllegalArgumentException
*         If the <I>protocolEncrKey</I> parameter contains an invalid value.
*/
public ProtocolEncrKey (PublicKey protocolEncrKey)
{
    if (protocolEncrKey == null) {
        throw new IllegalArgumentException
            ("ProtocolEncrKey - 'protocolEncrKey' cannot be null");
    }

    this.protocolEncrKey = protocolEncrKey;

    m_type  = oid;
    // A key whose encoding is not valid DER causes a CodingException; it is turned into
    // IllegalArgumentException because the constructor does not declare checked exceptions.
    try {
        m_value = buildValue();
    }
    catch (Exception e) {
        throw new IllegalArgumentException
            ("ProtocolEncrKey - 'protocolEncrKey' is not valid: "
             + e.getMessage());
    }
}

/**
* Creates and decodes a <B>ProtocolEncrKey</B>.
* 
* @param asn
*        An ASN1Object decoding contained in an ASN1Object
*        representing a ProtocolEncrKey.
* @throws CodingException if the ASN.1 structure does not conform to the
*         ProtocolEncrKey structure.
*/
public ProtocolEncrKey (ASN1Object asn)
        throws CodingException
{
    decode (asn);
}


// --------------------------------------------------------
// PUBLIC METHODS
// --------------------------------------------------------


/**
* Gets the <B>PublicKey</B> protocolEncrKey.
* 
* @return A PublicKey representing the protocolEncrKey.
*/
public PublicKey getProtocolEncrKey()
{
    return protocolEncrKey;
}

/**
* Decodes the given data as a ProtocolEncrKey ASN.1
* object and sets the components of this object accordingly.
*
* <P>Test:
* <UL>
* <LI>throws if value is not a valid SubjectPublicKeyInfo.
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
    super.decode (asn);

    try {
        // The value must be a SubjectPublicKeyInfo for a key type known to PublicKeyInfo; any
        // failure becomes a CodingException.
        protocolEncrKey = PublicKeyInfo.getPublicKey (m_value);
    }
    catch (Exception e) {
        throw new CodingException
            ("ProtocolEncrKey decode error: " + e.getMessage());
    }
}

/**
* Returns this <B>ProtocolEncrKey</B> as an
* iaik.asn1.ASN1Object.
*/
public ASN1Object
toASN1Object()
{
    SEQUENCE asn = new SEQUENCE();
    asn.addComponent (m_type);
    asn.addComponent (m_value);

    return asn;
}

/**
* Returns this <B>ProtocolEncrKey</B> in a String
* prettyprinted format for displays, logs, etc.
*/
public String toString()
{
    return ASN1.print (toASN1Object ());
}


// --------------------------------------------------------
// PRIVATE METHODS
// --------------------------------------------------------


private ASN1Object
buildValue()
throws CodingException
{
    // getEncoded yields the SubjectPublicKeyInfo DER for X.509-format keys; it is parsed back so
    // it can be embedded as an ASN1Object.
    return DerCoder.decode (protocolEncrKey.getEncoded());
}


} // ProtocolEncrKey
