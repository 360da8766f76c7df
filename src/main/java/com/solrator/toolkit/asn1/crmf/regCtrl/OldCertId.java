package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
* This class implements the following ASN structure:
* <PRE>
* OldCertId ::= CertId
*
* CertId ::= SEQUENCE {
*                   issuer GeneralName,
*                   serialNumber INTEGER }
*
*</PRE>
*
* It is a specific <B>AttributeTypeAndValue</B> with <B>type</B>
* defined by the value <I>id-regCtrl-oldCertID</I> and a
* <B>value</B> which is a <B>CertId</B> representing
* an <i>X.509 certificate identifier</i> to be used to identify a certificate.
*
*/
public class OldCertId extends AttributeTypeAndValue
                       implements ASN1Type {


/*
* Attributes
*/

public static final ObjectID oid
    = new ObjectID ("1.3.6.1.5.5.7.5.1.5");

/**
 * These hold the parts of CertId; buildValue encodes issuer first and serialNumber second,
 * matching the ASN.1 order.
 */
private GeneralName issuer;
private BigInteger serialNumber;


// --------------------------------------------------------
// PUBLIC CONSTRUCTORS
// --------------------------------------------------------


/**
* Creates a <B>OldCertId</B> object. 
* <P>Test:
* <UL>
* <li><B>issuer</B> and <B>serialNumber</B> cannot be <CODE>null</CODE> and
*     <B>issuer</B> must be a valid ASN1 object.
* </UL>
* 
* @param issuer
*        The <B>GeneralName</B> representing the
*        <i>issuer</i> to be used to identify a certificate.
* @param serialNumber
*        The <B>BigInteger</B> representing the
*        <i>serialNumber</i> to be used to identify a certificate.
* @throws IllegalArgumentException
*         If any parameter contains an invalid value.
*/
public OldCertId (GeneralName issuer, BigInteger serialNumber)
{
    if (issuer == null) {
        throw new IllegalArgumentException
            ("OldCertId - 'issuer' cannot be null");
    }

    try {
        if (serialNumber == null) {
            throw new IllegalArgumentException
                ("OldCertId - 'serialNumber' cannot be null");
        }
    }
    catch (Exception e) {
        throw (e);
    }

    // Encoding the issuer once here makes an unencodable name fail at construction rather than
    // being dropped silently later in buildValue.
    try {
        ASN1Object asn = issuer.toASN1Object();
    }
    catch (Exception e) {
        throw new IllegalArgumentException
            ("OldCertId - 'issuer' is not valid: " + e.getMessage());
    }

    this.issuer       = issuer;
    this.serialNumber = serialNumber;

    m_type  = oid;
    m_value = buildValue();
}

/**
* Creates a <B>OldCertId</B> object from an old <B>X509Certificate</B>. 
* 
* @param oldCert
*        An <B>X509Certificate</B> representing
*        the <i>old cert</i> to be used to identify another certificate.
* @throws IllegalArgumentException
*         If <B>oldCert</B> is <CODE>null</CODE>.
*/
public OldCertId (X509Certificate oldCert)
{
    if (oldCert == null) {
        throw new IllegalArgumentException
            ("OldCertId - 'oldCert' cannot be null");
    }

    // The issuer DN of the old certificate is wrapped as a directoryName GeneralName; together
    // with the serial number it names that certificate.
    this.issuer       = new GeneralName (GeneralName.directoryName,
                                         oldCert.getIssuerDN());
    this.serialNumber = oldCert.getSerialNumber();

    m_type  = oid;
    m_value = buildValue();
}

/**
* Creates and decodes a <B>OldCertId</B>.
* 
* @param asn
*        An ASN1Object decoding contained in an ASN1Object
*        representing a OldCertId.
* @throws CodingException if the ASN.1 structure does not conform to the
*         OldCertId structure.
*/
public OldCertId (ASN1Object asn)
        throws CodingException
{
    // All state comes from decode; a malformed structure aborts construction with a
    // CodingException.
    decode (asn);
}


// --------------------------------------------------------
// PUBLIC METHODS
// --------------------------------------------------------


/**
* Gets the <B>GeneralName</B> issuer.
* 
* @return A GeneralName representing the issuer.
*/
public GeneralName getIssuer()
{
    return issuer;
}

/**
* Gets the <B>BigInteger</B> serialNumber.
* 
* @return A BigInteger representing the serialNumber.
*/
public BigInteger getSerialNumber()
{
    return serialNumber;
}

/**
* Decodes the given data as a OldCertId ASN.1
* object and sets the components of this object accordingly.
*
* <P>Test:
* <UL>
* <LI>throws if value is not a SEQUENCE.
* <LI>throws if SEQUENCE does not have exactly two components.
* <LI>throws if 1st component is not a valid GeneralName.
* <LI>throws if 2nd component is not an INTEGER.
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
    // The superclass fills m_value, which must be a two-element SEQUENCE of issuer and
    // serialNumber.
    super.decode (asn);

    try {
        SEQUENCE value = null;
        try {
            value = (SEQUENCE) m_value;
        }
        catch (Exception e) {
            throw new CodingException
                ("OldCertId must be a SEQUENCE");
        }

        // Exactly two components are accepted; counts of 0, 1 or 3 or more are rejected below.
        int nbr = value.countComponents();

        try {
            if (nbr > 2) {
                throw new CodingException ("too many components");
            }
        }
        catch (Exception e) {
            throw (e);
        }

        try {
            if (nbr < 2) {
                throw new CodingException ("not enough components");
            }
        }
        catch (Exception e) {
            throw (e);
        }

        int pos = 0;

        try {
            // pos is advanced in the same expression, so the issuer is read at index 0 and the
            // serial number at index 1.
            issuer = new GeneralName (value.getComponentAt(pos++));
        }
        catch (Exception e) {
            throw new CodingException ("'issuer': " + e.getMessage());
        }

        try {
            serialNumber = (BigInteger) ((INTEGER) value.getComponentAt(pos++)).getValue();
        }
        catch (Exception e) {
            throw new CodingException
                ("'serialNumber' must be an INTEGER");
        }
    }
    catch (Exception e) {
        // Each inner failure is re-wrapped here, so messages read like "OldCertId decode error -
        // 'issuer': ...".
        throw new CodingException
            ("OldCertId decode error - " + e.getMessage());
    }
}

/**
* Returns this <B>OldCertId</B> as an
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
* Returns this <B>OldCertId</B> in a String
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
    // If the issuer cannot be encoded, the SEQUENCE holds only the INTEGER and no longer matches
    // CertId.
    SEQUENCE asn = new SEQUENCE();

    try {
        asn.addComponent (issuer.toASN1Object());
    }
    catch (Exception e) {
        // issuer is left out if it cannot be encoded
    }

    asn.addComponent (new INTEGER (serialNumber));

    return asn;
}


} // OldCertId
