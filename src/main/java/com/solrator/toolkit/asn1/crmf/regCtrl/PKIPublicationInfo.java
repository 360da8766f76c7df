package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Vector;

/**
* This class implements the following ASN structure:
* <PRE>
* PKIPublicationInfo ::= SEQUENCE {
*                   action     INTEGER {
*                                      dontPublish (0),
*                                      pleasePublish (1) },
*                   pubInfos  SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL }
*                   -- pubInfos must not be present if action is "dontPublish"
*                   -- (if action is "pleasePublish" and pubInfos is omitted,
*                   -- "dontCare" is assumed)
*
*</PRE>
*
* It is a specific <B>AttributeTypeAndValue</B> with <B>type</B>
* defined by the value <I>id-regCtrl-pkiPublicationInfo</I> and a
* <B>value</B> which is a <B>PKIPublicationInfo</B> representing
* an <i>user's desire regarding public information</i>.
*
*/
public class PKIPublicationInfo extends AttributeTypeAndValue
                                implements ASN1Type {


/*
* Constants
*/

public final static ObjectID oid
    = new ObjectID ("1.3.6.1.5.5.7.5.1.3");

/**
 * These values are encoded as the action INTEGER; other ints are passed through unchecked by the
 * int constructor.
 */
public final static byte action_dontPublish     = 0;
public final static byte action_pleasePublish   = 1;


/*
* Attributes
*/

private int action;
/**
 * Holds SinglePubInfo elements; empty means pubInfos is left out of the encoding.
 */
private Vector pubInfos;


// --------------------------------------------------------
// PUBLIC CONSTRUCTORS
// --------------------------------------------------------


/**
* Creates a <B>PKIPublicationInfo</B> object. 
* 
* @param action
*        An <B>int</B> representing the
*        <i>action</i> taken regarding public information.
*/
public PKIPublicationInfo (int action)
{
    // Any int is accepted; it is written as-is into the INTEGER.
    this.action = action;
    pubInfos = new Vector();

    m_type  = oid;
    m_value = buildValue();
}

/**
* Creates a <B>PKIPublicationInfo</B> object using a boolean. 
* 
* @param publish
*        An <B>boolean</B> representing the
*        <i>action</i> taken regarding public information, whether
*        information should be published or not.
*/
public PKIPublicationInfo (boolean publish)
{
    if (publish) {
        action = action_pleasePublish;
    }
    else {
        action = action_dontPublish;
    }
    pubInfos = new Vector();

    m_type  = oid;
    m_value = buildValue();
}

/**
* Creates and decodes a <B>PKIPublicationInfo</B>.
* 
* @param asn
*        An ASN1Object decoding contained in an ASN1Object
*        representing a PKIPublicationInfo.
* @throws CodingException if the ASN.1 structure does not conform to the
*         PKIPublicationInfo structure.
*/
public PKIPublicationInfo (ASN1Object asn)
        throws CodingException
{
    decode (asn);
}


// --------------------------------------------------------
// PUBLIC METHODS
// --------------------------------------------------------


/**
* Gets the <I>action</I>.
* 
* @return An int representing the <I>action</I>.
*/
public int getAction()
{
    return action;
}

/**
* Gets the <I>pubInfos</I>.
* 
* @return A SinglePubInfo array representing the publication information
*         contained in this object; may be empty.
*/
public SinglePubInfo[] getPubInfos()
{
    SinglePubInfo object[] = new SinglePubInfo [pubInfos.size()];
    return (SinglePubInfo[]) pubInfos.toArray (object);
}

/**
* Adds a <B>SinglePubInfo</B> object to the list of single publication
* information requests.
*
* @param pubInfo
*        The <B>SinglePubInfo</B> object to add to
*        publication information list. If null then the call is ignored.
*/
public void addPubInfo (SinglePubInfo pubInfo)
{
    if (pubInfo == null) return;

    // Adding an entry forces pleasePublish, because pubInfos may not appear with dontPublish; the
    // value is then rebuilt.
    action = action_pleasePublish;
    pubInfos.addElement (pubInfo);

    m_value = buildValue();
}

/**
* Decodes the given data as a PKIPublicationInfo ASN.1
* object and sets the components of this object accordingly.
*
* <P>Test:
* <UL>
* <LI>throws if value is not a SEQUENCE.
* <LI>throws if SEQUENCE does not have one or two components.
* <LI>throws if 1st component is not an INTEGER.
* <LI>throws if 1st component is dontPublish and 2nd component is present.
* <LI>throws if 2nd component is not a SEQUENCE of valid SinglePubInfo.
* <LI>throws if 2nd component has less than one subcomponent.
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
    // The list is reset before decoding, so entries from an earlier state are never mixed in.
    pubInfos = new Vector();
    super.decode (asn);

    try {
        SEQUENCE value = null;
        try {
            value = (SEQUENCE) m_value;
        }
        catch (Exception e) {
            throw new CodingException
                ("PKIPublicationInfo must be a SEQUENCE");
        }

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
            action = ((BigInteger) ((INTEGER) value.getComponentAt(pos++)).getValue()).intValue();
        }
        catch (Exception e) {
            throw new CodingException
                ("'action' must be an INTEGER");
        }

        // With only one component, pubInfos is absent and the list stays empty.
        if (nbr <= pos) {
            return;
        }

        try {
            if (action == action_dontPublish) {
                throw new CodingException ("'pubInfos' cannot be present if action is 'dontPublish'");
            }
        }
        catch (Exception e) {
            throw (e);
        }

        SEQUENCE sequence = null;

        try {
            sequence = (SEQUENCE) value.getComponentAt (pos++);
        }
        catch (Exception e) {
            throw new CodingException ("'pubInfos' must be a SEQUENCE");
        }

        int size = sequence.countComponents();

        try {
            // SIZE (1..MAX): an empty pubInfos SEQUENCE is rejected.
            if (size < 1) {
                throw new CodingException ("'pubInfos' must contain at least one element");
            }
        }
        catch (Exception e) {
            throw (e);
        }

        try {
            try {
                for (int i = 0; i < size; i++) {
                    ASN1Object asn1 = sequence.getComponentAt (i);
                    pubInfos.addElement (new SinglePubInfo (asn1));
                }
            }
            catch (Exception e) {
                throw (e);
            }
        }
        catch (Exception e) {
            throw new CodingException ("'pubInfos': " + e.getMessage());
        }

    }
    catch (Exception e) {
        throw new CodingException
            ("PKIPublicationInfo decode error - " + e.getMessage());
    }
}

/**
* Returns this <B>PKIPublicationInfo</B> as an
* iaik.asn1.ASN1Object.
*/
public ASN1Object
toASN1Object()
{
    SEQUENCE asn = new SEQUENCE();
    asn.addComponent (m_type);
    // getValue is used here instead of m_value directly, unlike the sibling classes.
    asn.addComponent (getValue());

    return asn;
}

/**
* Returns this <B>PKIPublicationInfo</B> in a String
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
    SEQUENCE asn = new SEQUENCE();

    asn.addComponent (new INTEGER (action));

    int nbr = pubInfos.size();
    // An empty list leaves the second component out, which matches the OPTIONAL pubInfos.
    if (nbr > 0) {
        SEQUENCE sequence = new SEQUENCE();
        for (int i = 0; i < nbr; i++) {
            sequence.addComponent (((SinglePubInfo) pubInfos.elementAt(i)).toASN1Object());
        }
        asn.addComponent (sequence);
    }

    return asn;
}


} // PKIPublicationInfo
