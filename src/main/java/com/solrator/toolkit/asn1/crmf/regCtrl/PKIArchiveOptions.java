package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

/**
* This class implements the following ASN structure:
* <PRE>
* PKIArchiveOptions ::= CHOICE {
*         encryptedPrivKey        [0] EncryptedValue,  -- deprecated
*                                     -- the actual value of the private key
*         keyGenParameters        [1] KeyGenParameters, -- Deprecated
*                                     -- parameters which allow the
*                                     -- private key to be re-generated
*         archiveRemGenPrivKey    [2] BOOLEAN }
*                                     -- set to TRUE if sender wishes receiver
*                                     -- to archive the private key of a
*                                     -- key pair which the receiver generates
*                                     -- in response to this request; set to
*                                     -- FALSE if no archival is desired.
*
*</PRE>
*
* It is a specific <B>AttributeTypeAndValue</B> with <B>type</B>
* defined by the value <I>id-regCtrl-pkiArchiveOptions</I> and a
* <B>value</B> which is a <B>PKIArchiveOptions</B> representing
* an <i>encrypted private key</i>, <i>key generation parameters</i>
* or a <i>boolean flag</i> to be used for private keys.
*
*/
public class PKIArchiveOptions extends AttributeTypeAndValue
                               implements ASN1Type {


/*
* Constants
*/

public final static ObjectID oid
    = new ObjectID ("1.3.6.1.5.5.7.5.1.4");

/**
 * These are the CHOICE context tags [0], [1] and [2], and they also serve as choiceType values.
 */
public final static byte encryptedPrivKey        = 0;
public final static byte keyGenParameters        = 1;
public final static byte archiveRemGenPrivKey    = 2;

/*
* Attributes
*/

private int choiceType;
/**
 * An EncryptedValue, a byte[] or a Boolean, depending on choiceType; the pair is checked together
 * in the constructor and in decode.
 */
private Object choiceValue;


// --------------------------------------------------------
// PUBLIC CONSTRUCTORS
// --------------------------------------------------------


/**
* Creates a <B>PKIArchiveOptions</B> object. 
* <P>Test:
* <UL>
* <li><B>choiceValue</B> cannot be <CODE>null</CODE>.
* <li><B>choiceType</B> cannot have invalid values.
* <li><B>choiceValue</B> must be consistent with the <B>choiceType</B>.
* </UL>
* 
* @param choiceType
*        An <B>int</B> representing the
*        <i>action</i> to be taken for private keys.
* @param choiceValue
*        An <B>Object</B> representing the
*        <i>value</i> to be taken for private keys. An <B>EncryptedValue</B> object if
*        the type is encryptedPrivKey, a <B>byte[]</B> object if its
*        keyGenParameters, a <B>Boolean</B> if it's
*        archiveRemGenPrivKey.
* @throws IllegalArgumentException
*         If any parameter contains an invalid value.
*/
public PKIArchiveOptions (int choiceType, Object choiceValue)
{
    // A null check comes first, because a cast of null succeeds and would otherwise pass every
    // case below.
    if (choiceValue == null) {
        throw new IllegalArgumentException
            ("'choiceValue' cannot be null");
    }

    // Stored before the switch so buildValue sees it; an invalid type still throws from the
    // default case.
    this.choiceType = choiceType;

    switch (choiceType) {

    case encryptedPrivKey:
        try {
            this.choiceValue = (EncryptedValue) choiceValue;
        }
        catch (Exception e) {
            throw new IllegalArgumentException
                ("For 'choiceType' encryptedPrivKey" +
                 ", 'choiceValue' must be an EncryptedValue");
        }
        break;

    case keyGenParameters:
        try {
            // The cast checks only the type; the array reference is kept as given, not copied.
            this.choiceValue = (byte[]) choiceValue;
        }
        catch (Exception e) {
            throw new IllegalArgumentException
                ("For 'choiceType' keyGenParameters" +
                 ", 'choiceValue' must be a byte[]");
        }
        break;

    case archiveRemGenPrivKey:
        try { 
            this.choiceValue = (Boolean) choiceValue;
        }
        catch (Exception e) {
            throw new IllegalArgumentException
                ("For 'choiceType' archiveRemGenPrivKey" +
                 ", 'choiceValue' must be a Boolean");
        }
        break;

    default:
        throw new IllegalArgumentException
            ("Invalid choiceType: " + choiceType);
    }

    // m_value is only built after the type/value pair has been checked, so buildValue never meets
    // an unknown choiceType from this path.
    m_type  = oid;
    m_value = buildValue();
}

/**
* Creates and decodes a <B>PKIArchiveOptions</B>.
* 
* @param asn
*        An ASN1Object decoding contained in an ASN1Object
*        representing a PKIArchiveOptions.
* @throws CodingException if the ASN.1 structure does not conform to the
*         PKIArchiveOptions structure.
*/
public PKIArchiveOptions (ASN1Object asn)
        throws CodingException
{
    decode (asn);
}


// --------------------------------------------------------
// PUBLIC METHODS
// --------------------------------------------------------


/**
* Gets the <I>type</I>.
* 
* @return An int representing the <I>type</I>.
*/
public int getChoiceType()
{
    return choiceType;
}

/**
* Gets the <I>value</I>.
* 
* @return An Object representing the <I>value</I>.
*         An <B>EncryptedValue</B> object if it's choice type is
*         encryptedPrivKey, a <B>byte[]</B> object if its choice
*         type is keyGenParameters, a <B>Boolean</B> if it's
*         archiveRemGenPrivKey.
*/
public Object getChoiceValue()
{
    return choiceValue;
}

/**
* Decodes the given data as a PKIArchiveOptions ASN.1
* object and sets the components of this object accordingly.
*
* <P>Test:
* <UL>
* <LI>throws if type is not the PKIArchiveOptions object identifier.
* <LI>throws if value is not a CON_SPEC.
* <LI>throws if envelopedData is found for encryptedPrivKey.
* <LI>throws if encryptedPrivKey is not an EncryptedValue.
* <LI>throws if keyGenParameters is not an OCTET_STRING.
* <LI>throws if archiveRemGenPrivKey is not a BOOLEAN.
* <LI>throws if component tag is invalid.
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
        // The type is checked against the archive-options OID here, so a different attribute
        // cannot be decoded as this class.
        if (!m_type.equals (oid)) {
            throw new CodingException
                ("'type' must contain an object identifier for a PKIArchiveOptions");
        }

        CON_SPEC value = null;
        try {
            value = (CON_SPEC) m_value;
        }
        catch (Exception e) {
            throw new CodingException
                ("PKIArchiveOptions must be a CON_SPEC");
        }

        // The context tag of the CON_SPEC picks the CHOICE alternative; for example [2] becomes
        // archiveRemGenPrivKey.
        choiceType = value.getAsnType().getTag();

        switch (choiceType) {

        case encryptedPrivKey :
            try {
                ASN1Object encryptedValue = (ASN1Object) value.getValue();
                try {
                    // An explicit [0] holding a further context-specific element is rejected; only
                    // an EncryptedValue is accepted for tag 0.
                    if (encryptedValue.isA (ASN.CON_SPEC)) {
                        throw new CodingException
                            ("envelopedData is not supported, only encryptedValue");
                    }
                }
                catch (Exception e) {
                    throw (e);
                }

                choiceValue = new EncryptedValue (encryptedValue);
            }
            catch (Exception e) {
                throw new CodingException ("'encryptedPrivKey': " + e.getMessage());
            }
            break;

        case keyGenParameters :
            try {
                // Tags 1 and 2 are implicit, so the content must be re-read as the underlying
                // universal type before the cast.
                value.forceImplicitlyTagged (ASN.OCTET_STRING);
                choiceValue = (byte[])
                    ((OCTET_STRING) value.getValue()).getValue();
            }
            catch (Exception e) {
                throw new CodingException ("'keyGenParameters' must be an OCTET_STRING");
            }
            break;

        case archiveRemGenPrivKey :
            try {
                value.forceImplicitlyTagged (ASN.BOOLEAN);
                choiceValue
                    = (Boolean) ((BOOLEAN) value.getValue()).getValue();
            }
            catch (Exception e) {
                throw new CodingException ("'archiveRemGenPrivKey' must be a BOOLEAN");
            }
            break;

        default :
            throw new CodingException ("invalid component tag '" + choiceType + "'");
        }
    }
    catch (Exception e) {
        // Every alternative's error is wrapped once more with the class prefix.
        throw new CodingException
            ("PKIArchiveOptions decode error - " + e.getMessage());
    }
}

/***************************************************************************
* Returns this <B>PKIArchiveOptions</B> in a String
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
    ASN1Object asn = null; // stays null for an unknown choiceType

    try {
        switch (choiceType) {

        case encryptedPrivKey :
            // Tag 0 is explicit because EncryptedValue is itself a tagged structure; tags 1 and 2
            // are implicit primitives.
            asn = new CON_SPEC (0,
                                ((EncryptedValue) choiceValue).toASN1Object(),
                                false); // always EXPLICIT
            break;

        case keyGenParameters :
            asn = new CON_SPEC (1,
                                new OCTET_STRING ((byte []) choiceValue),
                                true); // always IMPLICIT
            break;

        case archiveRemGenPrivKey :
            asn = new CON_SPEC (2,
                                new BOOLEAN (((Boolean) choiceValue).booleanValue()),
                                true); // always IMPLICIT
            break;
        }
    }
    catch (IllegalArgumentException e) {
        throw (e);
    }

    return asn;
}


} // PKIArchiveOptions
