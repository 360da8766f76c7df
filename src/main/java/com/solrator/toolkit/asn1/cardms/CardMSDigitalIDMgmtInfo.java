package com.solrator.toolkit.asn1.cardms;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Name;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class encapsulates the information managed by the Card Management Service (CardMS) administration tool for a smart card
 * digital identity. It includes: a digital identity format identifier; the standard Entrust identifier from the digital identity;
 * the Subject DN from the digital identity; a certificate type identifier; whether or not an update of the smart card inventory is
 * required for the digital identity; and the information relevant for each managed certificate.
 * <p>
 * 
 * The structure of objects of this class are specified in ASN.1 as follows.
 * 
 * <pre>
 * CardMSDigitalIDMgmtInfo ::= SEQUENCE
 * {
 *   formatId            UTF8String,              -- digital identity format identifier
 *   entrustId           UTF8String,              -- user's Entrust identifier ("firstName.lastName")
 *   userDN              Name,
 *   certTypeId          EntrustCertInfoId,
 *   certStoreSynch      BOOLEAN,                 -- true if an update of the smart card inventory is required for the digital identity, false otherwise
 *   keyMgmtInfo         SEQUENCE OF CardMSKeyMgmtInfo
 * }
 * </pre>
 * <p>
 * 
 * IAIK ASN.1 classes are used to implement the ASN.1 structures corresponding to this class.
 * <p>
 * 
 * <b>Usage Notes and Restrictions: </b>
 * <p>
 * 
 * None of the class's "get" methods return null: all attributes are defined, non-null.
 * <p>
 * 
 * Attribute updates made using the "add" methods (addKeyMgmtInfo) are immediately reflected in returned objects.
 * <p>
 * 
 * Methods implementing the interface ASN1Type are provided for converting an instance of this class to or from an associated
 * instance of the IAIK class ASN1Object.
 * <p>
 * 
 * A <code>toString()</code> method is provided for easy printing for debugging purposes.
 * 
 * @see CardMSKeyMgmtInfo
 */

public class CardMSDigitalIDMgmtInfo implements ASN1Type
{
    /**
     * The digital identity format identifier for the digital identity.
     */
    private String formatId;

    /**
     * The standard Entrust identifier (e.g. "firstName.lastName") from the subject of the certificate.
     */
    private String entrustId;

    /**
     * The Subject DN of the CardMS digital identity.
     */
    private Name userDN;

    /**
     * The certificate type identifier for the digital identity.
     */
    private EntrustCertInfoId certTypeId;

    /**
     * Indicates whether or not an update of the smart card inventory is required for the digital identity.
     */
    private boolean certStoreSynch;

    /**
     * The key management information list for the digital identity.
     */
    private List keyMgmtInfo;

    /**
     * Constructs a new instance of <code>CardMSDigitalIDMgmtInfo</code>.
     * 
     * @param formatId
     *            a value for the '<code>formatId</code>' attribute: a digital identity format identifier (not null)
     * @param entrustId
     *            a value for the '<code>entrustId</code>' attribute: the standard Entrust identifier from the associated certificate
     *            (not null)
     * @param userDN
     *            a value for the '<code>userDN</code>' attribute: the Subject DN from the CardMS digital identity (not null)
     * @param certTypeId
     *            a value for the '<code>certTypeId</code>' attribute: a certificate type identifier for the CardMS digital identity
     *            (not null)
     * @param certStoreSynch
     *            a value for the '<code>certStoreSynch</code>' attribute: indicates whether or not an update of the smart card
     *            inventory is required for the digital identity.
     * @param keyMgmtInfo
     *            a value for the '<code>keyMgmtInfo</code>' attribute: a list of typed Objects; each list entry is a
     *            <code>CardMSKeyMgmtInfo</code> object (only <code>CardMSKeyMgmtInfo</code> objects are allowed)
     * 
     * @exception IllegalArgumentException
     *                if '<code>formatId</code>', '<code>entrustId</code>', '<code>userDN</code>', '<code>certTypeId</code>' or
     *                '<code>keyMgmtInfo</code>' are null, any of the list entries are not of the correct type or the list has
     *                no non-null entry
     */
    public CardMSDigitalIDMgmtInfo(String formatId, String entrustId, Name userDN, EntrustCertInfoId certTypeId,
            boolean certStoreSynch, List keyMgmtInfo)
    {
        // Each setter checks its own argument, so a null or wrongly typed value stops construction
        // at the first setter that fails. Arguments are checked in the order listed here.
        setFormatId(formatId);
        setEntrustId(entrustId);
        setUserDN(userDN);
        setCertTypeId(certTypeId);
        setCertStoreSynch(certStoreSynch);
        setKeyMgmtInfo(keyMgmtInfo);
    }

    /**
     * Constructs a <code>CardMSDigitalIDMgmtInfo</code> from the corresponding ASN.1 encoding (provided as an ASN1Object).
     * 
     * @param asn1Object
     *            an <code>ASN1Object</code> containing a <code>CardMSDigitalIDMgmtInfo</code> in ASN.1 encoding (not null)
     * 
     * @exception CodingException
     *                if '<code>asn1Object</code>' does not correspond to a valid ASN.1 encoding of a
     *                <code>CardMSDigitalIDMgmtInfo</code>
     */
    public CardMSDigitalIDMgmtInfo(ASN1Object asn1Object) throws CodingException
    {
        // All fields are filled by decode. If it throws CodingException, no instance reaches the
        // caller.
        decode(asn1Object);
    }

    /**
     * Returns the value of the '<code>formatId</code>' attribute of this object.
     * 
     * @return the '<code>formatId</code>' attribute for this object
     */
    public String getFormatId()
    {
        return (this.formatId);
    }

    /**
     * Sets a value for the '<code>formatId</code>' attribute of this object; replaces any prior '<code>formatId</code>' attribute
     * value.
     * 
     * @param formatId
     *            a value for the '<code>formatId</code>' attribute: a digital identity format identifier (not null)
     * 
     * @exception IllegalArgumentException
     *                if '<code>formatId</code>' is null
     */
    public void setFormatId(String formatId)
    {
        try
        {
            if (formatId == null) throw new IllegalArgumentException("The digital identity format identifier is required (cannot be null)");
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        this.formatId = formatId;
    }

    /**
     * Returns the value of the '<code>entrustId</code>' attribute of this object.
     * 
     * @return the '<code>entrustId</code>' attribute for this object
     */
    public String getEntrustId()
    {
        return (this.entrustId);
    }

    /**
     * Sets a value for the '<code>entrustId</code>' attribute of this object; replaces any prior '<code>entrustId</code>' attribute
     * value.
     * 
     * @param entrustId
     *            a value for the '<code>entrustId</code>' attribute: the standard Entrust identifier from the associated
     *            certificate (not null)
     * 
     * @exception IllegalArgumentException
     *                if '<code>entrustId</code>' is null
     */
    public void setEntrustId(String entrustId)
    {
        try
        {
            if (entrustId == null) throw new IllegalArgumentException("The Entrust identifier is required (cannot be null)");
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        this.entrustId = entrustId;
    }

    /**
     * Returns the value of the '<code>userDN</code>' attribute of this object.
     * 
     * @return the '<code>userDN</code>' attribute for this object
     */
    public Name getUserDN()
    {
        return (this.userDN);
    }

    /**
     * Sets a value for the '<code>userDN</code>' attribute of this object; replaces any prior '<code>userDN</code>' attribute
     * value.
     * 
     * @param userDN
     *            a value for the '<code>userDN</code>' attribute: the Subject DN from the CardMS digital identity (not null)
     * 
     * @exception IllegalArgumentException
     *                if '<code>userDN</code>' is null
     */
    public void setUserDN(Name userDN)
    {
        try
        {
            if (userDN == null) throw new IllegalArgumentException("The user DN is required (cannot be null)");
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        this.userDN = userDN;
    }

    /**
     * Returns the value of the '<code>certTypeId</code>' attribute of this object.
     * 
     * @return the '<code>certTypeId</code>' attribute for this object
     */
    public EntrustCertInfoId getCertTypeId()
    {
        return (this.certTypeId);
    }

    /**
     * Sets a value for the '<code>certTypeId</code>' attribute of this object; replaces any prior '<code>certTypeId</code>'
     * attribute value.
     * 
     * @param certTypeId
     *            a value for the '<code>certTypeId</code>' attribute: a certificate type identifier for the CardMS digital identity
     *            (not null)
     * 
     * @exception IllegalArgumentException
     *                if '<code>certTypeId</code>' is null
     */
    public void setCertTypeId(EntrustCertInfoId certTypeId)
    {
        try
        {
            if (certTypeId == null) throw new IllegalArgumentException("The certificate type identifier is required (cannot be null)");
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        this.certTypeId = certTypeId;
    }

    /**
     * Returns the value of the '<code>certStoreSynch</code>' attribute of this object.
     * 
     * @return the '<code>certStoreSynch</code>' attribute for this object
     */
    public boolean isCertStoreSynch()
    {
        return (this.certStoreSynch);
    }

    /**
     * Sets a value for the '<code>certStoreSynch</code>' attribute of this object; replaces any prior '<code>certStoreSynch</code>'
     * attribute value.
     * 
     * @param certStoreSynch
     *            a value for the '<code>certStoreSynch</code>' attribute: indicates whether or not an update of the smart card
     *            inventory is required for the digital identity.
     */
    public void setCertStoreSynch(boolean certStoreSynch)
    {
        this.certStoreSynch = certStoreSynch;
    }

    /**
     * Returns, in a newly-allocated Iterator, the value of the '<code>keyMgmtInfo</code>' attribute of this object. Each Object in
     * the Iterator is a <code>CardMSKeyMgmtInfo</code> object.
     * 
     * @return the '<code>keyMgmtInfo</code>' attribute list as typed Objects. For each element of the Iterator, the Object can be
     *         cast to a <code>CardMSKeyMgmtInfo</code> object
     */
    public Iterator getKeyMgmtInfo()
    {
        // The iterator runs over the stored list itself, not a copy. Its remove() changes this
        // object, and an addKeyMgmtInfo call during iteration makes the next step of the iterator
        // fail.
        return (this.keyMgmtInfo.iterator());
    }

    /**
     * Sets a value for the '<code>keyMgmtInfo</code>' attribute of this object; replaces any prior '<code>keyMgmtInfo</code>'
     * attribute value. Null entries are skipped.
     * 
     * @param keyMgmtInfo
     *            a value for the '<code>keyMgmtInfo</code>' attribute: a list of typed Objects; each list entry is a
     *            <code>CardMSKeyMgmtInfo</code> object (only <code>CardMSKeyMgmtInfo</code> objects are allowed: the list cannot be
     *            null)
     * 
     * @exception IllegalArgumentException
     *                if '<code>keyMgmtInfo</code>' is null, any of the list entries are not of the correct type or it does not
     *                contain at least one non-null entry
     */
    public void setKeyMgmtInfo(List keyMgmtInfo)
    {
        Object obj = null;
        int count = 0;

        try
        {
            if (keyMgmtInfo == null) throw new IllegalArgumentException(
                    "The list of key management information is required (cannot be null)");
        } catch (ClassCastException cce)
        {
            throw cce;
        }

        // A new list is built so that later changes to the caller's list do not reach this object,
        // and the caller never holds the stored list.
        List newList = new LinkedList();

        for (Iterator iter = keyMgmtInfo.iterator(); iter.hasNext();)
        {
            try
            {
                obj = iter.next();

                // Null entries are dropped, not rejected. For example, [a, null, b] is stored as
                // [a, b], with a count of 2.
                if (obj == null) continue;

                // This cast is what enforces the element type. A wrong-typed entry becomes an
                // IllegalArgumentException, and because the field is only assigned after the loop,
                // the earlier list is kept.
                newList.add((CardMSKeyMgmtInfo) obj);

                count++;
            } catch (ClassCastException cce)
            {
                throw new IllegalArgumentException("The list of key management information can only contain CardMSKeyMgmtInfo objects");
            }
        }

        try
        {
            // Only non-null entries are counted. An empty list, or one holding only nulls, is
            // rejected and the earlier value stays in place.
            if (count < 1) throw new IllegalArgumentException(
                    "The list of key management information must contain at least one non-null entry");

        } catch (ClassCastException cce)
        {
            throw cce;
        }

        // The field is assigned last, so any failure above leaves the existing list untouched.
        this.keyMgmtInfo = newList;
    }

    /**
     * Adds a <code>CardMSKeyMgmtInfo</code> object to the '<code>keyMgmtInfo</code>' list of this object.
     * 
     * Immediately available via the <code>getKeyMgmtInfo()</code> method.
     * 
     * @param kmi
     *            a <code>CardMSKeyMgmtInfo</code> object (no specific checks are possible to ensure that the added object is
     *            appropriate to the digital identity or to the rest of the content of the list) - ignored if null
     */
    public void addKeyMgmtInfo(CardMSKeyMgmtInfo kmi)
    {
        try
        {
            // Null is ignored and no other check is made. The list only grows here, so it keeps
            // the at-least-one-entry rule that setKeyMgmtInfo and decode establish.
            if (kmi != null) keyMgmtInfo.add(kmi);
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }
    }

    /**
     * Decodes a <code>CardMSDigitalIDMgmtInfo</code> from any ASN.1 encoding - typically, a contained sub-object - to a
     * <code>CardMSDigitalIDMgmtInfo</code>.
     * 
     * @param asn1Object
     *            an <code>ASN1Object</code> containing a <code>CardMSDigitalIDMgmtInfo</code> in ASN.1 encoding (not null)
     * 
     * @exception CodingException
     *                if '<code>asn1Object</code>' does not correspond to a valid ASN.1 encoding of a
     *                <code>CardMSDigitalIDMgmtInfo</code>
     * @exception IllegalArgumentException
     *                if '<code>asn1Object</code>' is null
     */
    @Override
    public void decode(ASN1Object asn1Object) throws CodingException
    {
        // Null is reported as IllegalArgumentException, not CodingException. It is thrown before
        // the wrapping try, so it gets no class-name prefix.
        if (asn1Object == null) throw new IllegalArgumentException("An ASN.1 object is required (cannot be null)");

        try
        {
            SEQUENCE seq = null;
            int index = 0;

            try
            {
                // A failed cast becomes a CodingException, so callers see one exception type for
                // malformed input.
                seq = (SEQUENCE) asn1Object;
            } catch (Exception ex)
            {
                throw new CodingException("must be a SEQUENCE");
            }

            int max = seq.countComponents();

            // Exactly six components are required, because the structure has no optional members.
            if (max < 6) throw new CodingException("not enough components");
            if (max > 6) throw new CodingException("too many components");

            // extract the format identifier

            try
            {
                // The index advances with each read. The order here (formatId, entrustId, userDN,
                // certTypeId, certStoreSynch, keyMgmtInfo) must match the order toASN1Object
                // writes.
                this.formatId = (String) ((UTF8String) seq.getComponentAt(index++)).getValue();
            } catch (Exception ex)
            {
                throw new CodingException("'formatId' must be a UTF8String");
            }

            // extract the Entrust identifier

            try
            {
                this.entrustId = (String) ((UTF8String) seq.getComponentAt(index++)).getValue();
            } catch (Exception ex)
            {
                throw new CodingException("'entrustId' must be a UTF8String");
            }

            // extract the Subject DN

            try
            {
                // Any failure inside Name, including a component of the wrong ASN.1 type, is
                // reported with the cause's text.
                this.userDN = new Name(seq.getComponentAt(index++));
            } catch (Exception ex)
            {
                throw new CodingException("'userDN': " + ex.toString());
            }

            // extract the certificate type identifier

            try
            {
                this.certTypeId = new EntrustCertInfoId(seq.getComponentAt(index++));
            } catch (Exception ex)
            {
                throw new CodingException("'certTypeId': " + ex.toString());
            }

            // extract the certificate store sync status

            try
            {
                this.certStoreSynch = ((Boolean) ((BOOLEAN) seq.getComponentAt(index++)).getValue()).booleanValue();
            } catch (Exception ex)
            {
                throw new CodingException("'certStoreSynch' must be a BOOLEAN");
            }

            // Fields are assigned as they are read. If decoding fails at a later component, an
            // object that was being reused keeps the values read before the error.
            this.keyMgmtInfo = new LinkedList();

            ASN1Object obj = null;
            SEQUENCE kmiList = null;

            try
            {
                kmiList = (SEQUENCE) seq.getComponentAt(index++);
            } catch (Exception ex)
            {
                throw new CodingException("'keyMgmtInfo' must be a SEQUENCE");
            }

            // This enforces for encoded input the same at-least-one-entry rule that setKeyMgmtInfo
            // enforces for lists.
            if (kmiList.countComponents() < 1) throw new CodingException("'keyMgmtInfo' must contain at least one component");

            // extract the key management information

            try
            {
                for (Enumeration e = kmiList.getComponents(); e.hasMoreElements();)
                {
                    obj = (ASN1Object) e.nextElement();

                    if (obj == null) continue;

                    // Entries go through addKeyMgmtInfo, which skips nulls. Any failure in an
                    // entry's own decode is rewrapped here with that entry's message.
                    addKeyMgmtInfo(new CardMSKeyMgmtInfo(obj));
                }
            } catch (Exception ex)
            {
                throw new CodingException("'keyMgmtInfo' components must be CardMSKeyMgmtInfo structures: " + ex.toString());
            }
        } catch (CodingException ex)
        {
            // Every CodingException gets this class-name prefix. A failure in a nested entry
            // therefore reads "CardMSDigitalIDMgmtInfo decode error - 'keyMgmtInfo' components ...
            // CardMSKeyMgmtInfo decode error - ...".
            throw new CodingException("CardMSDigitalIDMgmtInfo decode error - " + ex.getMessage());
        }
    }

    /**
     * Converts this <code>CardMSDigitalIDMgmtInfo</code> object to the corresponding ASN.1 encoding (represented as an
     * <code>ASN1Object</code>).
     * 
     * @return the ASN.1 encoding of this <code>CardMSDigitalIDMgmtInfo</code> in the form of an <code>ASN1Object</code>
     */
    @Override
    public ASN1Object toASN1Object()
    {
        // Components are added in the same fixed order that decode reads them. Changing either
        // side alone breaks round trips.
        SEQUENCE seq = new SEQUENCE();

        // add the format identifier

        seq.addComponent(new UTF8String(this.formatId));

        // add the entrust identifier

        seq.addComponent(new UTF8String(this.entrustId));

        // add the Subject DN

        seq.addComponent(this.userDN.toASN1Object());

        // add the certificate type identifier

        seq.addComponent(this.certTypeId.toASN1Object());

        // add the certificate store sync status

        seq.addComponent(new BOOLEAN(this.certStoreSynch));

        // add the key management information list
        try
        {
            SEQUENCE kmiList = new SEQUENCE();

            for (Iterator iter = this.keyMgmtInfo.iterator(); iter.hasNext();)
            {
                // The cast holds because setKeyMgmtInfo, addKeyMgmtInfo and decode only ever store
                // CardMSKeyMgmtInfo objects.
                kmiList.addComponent(((CardMSKeyMgmtInfo) iter.next()).toASN1Object());
            }

            seq.addComponent(kmiList);
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        return (seq);
    }

    /**
     * Displays a <code>CardMSDigitalIDMgmtInfo</code> object in an easily-readable manner.
     * 
     * @return a <code>String</code> describing a <code>CardMSDigitalIDMgmtInfo</code>
     */
    @Override
    public String toString()
    {
        // The object is re-encoded on every call, so the output always reflects the current field
        // values.
        return (ASN1.print(toASN1Object()));
    }

}
