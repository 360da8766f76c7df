package com.solrator.toolkit.asn1.cardms;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.cert.CertificateException;

/**
 * Encapsulates key management information for a digital identity managed by the Card Management Service (CardMS) administration
 * tool: the mandatory certificate type and certificate definition identifiers, and optionally the management request reason
 * (<code>mgmtReqReason</code>), the latest certificate (<code>latestCert</code>) and the entry number in the associated data
 * stream (<code>streamIndex</code>). Instances appear in the <code>keyMgmtInfo</code> component of a
 * <code>CardMSDigitalIDMgmtInfo</code>.
 * <p>
 * 
 * The structure of objects of this class are specified in ASN.1 as follows.
 * 
 * <pre>
 * CardMSKeyMgmtInfo ::= SEQUENCE
 * {
 *   certTypeId          EntrustCertInfoId,
 *   certDefnId          EntrustCertInfoId,
 *   mgmtReqReason   [0] EntrustEventReason OPTIONAL,
 *   latestCert      [1] OCTET STRING OPTIONAL,   -- DER encoded X509Certificate
 *   streamIndex     [2] INTEGER OPTIONAL
 * }
 * </pre>
 * <p>
 * 
 * IAIK ASN.1 classes are used to implement the ASN.1 structures corresponding to this class.
 * <p>
 * 
 * Methods implementing the interface ASN1Type are provided for converting an instance of this class to or from an associated
 * instance of the IAIK class ASN1Object.
 * <p>
 * 
 * A <code>toString()</code> method is provided for easy printing for debugging purposes.
 * 
 * @see CardMSDigitalIDMgmtInfo
 */

public class CardMSKeyMgmtInfo implements ASN1Type
{
    /**
     * Context-specific tag of the '<code>mgmtReqReason</code>' component.
     */
    private static final byte MGMT_REQ_REASON_TAG = (byte) 0;

    /**
     * Context-specific tag of the '<code>latestCert</code>' component.
     */
    private static final byte LATEST_CERT_TAG = (byte) 1;

    /**
     * Context-specific tag of the '<code>streamIndex</code>' component.
     */
    private static final byte STREAM_INDEX_TAG = (byte) 2;

    /**
     * Certificate type identifier for the certificate associated with this key/certificate management information.
     */
    private EntrustCertInfoId certTypeId;

    /**
     * Certificate definition for the certificate associated with this key/certificate management information.
     */
    private EntrustCertInfoId certDefnId;

    /**
     * Reason for the management request with which this object is associated (optional).
     */
    private EntrustEventReason mgmtReqReason;

    /**
     * Latest certificate associated with this key (optional).
     */
    private X509Certificate latestCert;

    /**
     * Position of this entry within the associated data stream (optional).
     */
    private Integer streamIndex;

    /**
     * Constructs a new instance of <code>CardMSKeyMgmtInfo</code> with the minimum set of defined attributes. All optional
     * attributes must be set using the attributes "set" methods.
     * 
     * @param certTypeId
     *            a value for the "<code>certTypeId</code>" attribute: a certificate type identifier for the certificate associated
     *            with this key/certificate management information (not null)
     * @param certDefnId
     *            a value for the "<code>certDefnId</code>" attribute: a certificate definition identifier for the certificate
     *            associated with this key/certificate management information (not null)
     * 
     * @exception IllegalArgumentException
     *                ('certTypeId' is null) or ('certDefnId' is null)
     */
    public CardMSKeyMgmtInfo(EntrustCertInfoId certTypeId, EntrustCertInfoId certDefnId)
    {
        // Only the two mandatory identifiers are set here. The optional fields start as null,
        // which means absent when encoding.
        setCertTypeId(certTypeId);
        setCertDefnId(certDefnId);
    }

    /**
     * Constructs a <code>CardMSKeyMgmtInfo</code> from the corresponding ASN.1 encoding (provided as an <code>ASN1Object</code>).
     * 
     * @param asn1Object
     *            an <code>ASN1Object</code> containing a <code>CardMSKeyMgmtInfo</code> in ASN.1 encoding (not null)
     * 
     * @exception CodingException
     *                if '<code>asn1Object</code>' does not correspond to a valid ASN.1 encoding of a
     *                <code>CardMSKeyMgmtInfo</code>
     */
    public CardMSKeyMgmtInfo(ASN1Object asn1Object) throws CodingException
    {
        // All fields, including the optional ones, are set from the encoding by decode.
        decode(asn1Object);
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
     *            a value for the '<code>certTypeId</code>' attribute: a certificate type identifier for the certificate associated
     *            with this key/certificate management information (not null)
     * 
     * @exception IllegalArgumentException
     *                if '<code>certTypeId</code>' is null
     */
    public void setCertTypeId(EntrustCertInfoId certTypeId)
    {
        try
        {
            if (certTypeId == null) throw new IllegalArgumentException("The certificate type is required (cannot be null)");
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        // A null value is rejected before assignment, so the earlier value is kept on failure.
        this.certTypeId = certTypeId;
    }

    /**
     * Returns the value of the '<code>certDefnId</code>' attribute of this object.
     * 
     * @return the '<code>certDefnId</code>' attribute for this object
     */
    public EntrustCertInfoId getCertDefnId()
    {
        return (this.certDefnId);
    }

    /**
     * Sets a value for the '<code>certDefnId</code>' attribute of this object; replaces any prior '<code>certDefnId</code>'
     * attribute value.
     * 
     * @param certDefnId
     *            a value for the '<code>certDefnId</code>' attribute: a certificate definition identifier for the certificate
     *            associated with this key/certificate management information (not null)
     * 
     * @exception IllegalArgumentException
     *                if '<code>certDefnId</code>' is null
     */
    public void setCertDefnId(EntrustCertInfoId certDefnId)
    {
        try
        {
            if (certDefnId == null) throw new IllegalArgumentException("The certificate definition is required (cannot be null)");
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        // A null value is rejected before assignment, so the earlier value is kept on failure.
        this.certDefnId = certDefnId;
    }

    /**
     * Returns the value of the '<code>mgmtReqReason</code>' attribute of this object.
     * 
     * @return the '<code>mgmtReqReason</code>' attribute for this object
     */
    public EntrustEventReason getMgmtReqReason()
    {
        return (this.mgmtReqReason);
    }

    /**
     * Sets a value for the '<code>mgmtReqReason</code>' attribute of this object; replaces any prior '<code>mgmtReqReason</code>'
     * attribute value. A value of null denotes the absence of the attribute
     * 
     * @param mgmtReqReason
     *            an <code>EntrustEventReason</code>
     */
    public void setMgmtReqReason(EntrustEventReason mgmtReqReason)
    {
        // Null is accepted and means the component is left out of the encoding.
        this.mgmtReqReason = mgmtReqReason;
    }

    /**
     * Returns the value of the '<code>latestCert</code>' attribute of this object.
     * 
     * @return the '<code>latestCert</code>' attribute for this object
     */
    public X509Certificate getLatestCert()
    {
        return (this.latestCert);
    }

    /**
     * Sets a value for the '<code>latestCert</code>' attribute of this object; replaces any prior '<code>latestCert</code>' attribute
     * value. A value of null denotes the absence of the attribute.
     * 
     * @param latestCert
     *            a <code>X509Certificate</code>
     */
    public void setLatestCert(X509Certificate latestCert)
    {
        // Null is accepted and means the component is left out of the encoding.
        this.latestCert = latestCert;
    }

    /**
     * Returns the value of the '<code>streamIndex</code>' attribute of this object.
     * 
     * @return the '<code>streamIndex</code>' attribute for this object
     */
    public Integer getStreamIndex()
    {
        return (this.streamIndex);
    }

    /**
     * Sets a value for the '<code>streamIndex</code>' attribute of this object; replaces any prior '<code>streamIndex</code>'
     * attribute value. A value of null denotes the absence of the attribute.
     * 
     * @param streamIndex
     *            an Integer
     */
    public void setStreamIndex(Integer streamIndex)
    {
        // Null is accepted and means the component is left out of the encoding. Zero is a present
        // value.
        this.streamIndex = streamIndex;
    }

    /**
     * Decodes a <code>CardMSKeyMgmtInfo</code> from any ASN.1 encoding - typically, a contained sub-object - to a
     * <code>CardMSKeyMgmtInfo</code>.
     * 
     * @param asn1Object
     *            an <code>ASN1Object</code> containing a <code>CardMSKeyMgmtInfo</code> in ASN.1 encoding (not null)
     * 
     * @exception CodingException
     *                if '<code>asn1Object</code>' does not correspond to a valid ASN.1 encoding of a <code>CardMSKeyMgmtInfo</code>
     * @exception IllegalArgumentException
     *                if '<code>asn1Object</code>' is null
     */
    @Override
    public void decode(ASN1Object asn1Object) throws CodingException
    {
        // Null is reported as IllegalArgumentException, outside the CodingException wrapping
        // below.
        if (asn1Object == null) throw new IllegalArgumentException("An ASN.1 object is required (cannot be null)");

        try
        {
            SEQUENCE seq = null;
            int index = 0;
            CON_SPEC innerObj = null;

            // The optional fields are cleared first so that a reused object does not keep values
            // from an earlier decode. The duplicate checks below also rely on these fields
            // starting as null.
            this.mgmtReqReason = null;
            this.latestCert = null;
            this.streamIndex = null;

            try
            {
                seq = (SEQUENCE) asn1Object;
            } catch (Exception ex)
            {
                throw new CodingException("must be a SEQUENCE");
            }

            int max = seq.countComponents();

            // Two mandatory components plus up to three optional ones give at most five. A single
            // component passes this check but then fails when certDefnId is read.
            if (max < 1) throw new CodingException("not enough components");
            if (max > 5) throw new CodingException("too many components");

            // extract the certificate type

            try
            {
                // The order is fixed: certTypeId first, then certDefnId. The index is left
                // pointing at the first optional component.
                this.certTypeId = new EntrustCertInfoId(seq.getComponentAt(index++));
            } catch (Exception ex)
            {
                throw new CodingException("'certTypeId': " + ex.getMessage());
            }

            // extract the certificate definition identifier

            try
            {
                this.certDefnId = new EntrustCertInfoId(seq.getComponentAt(index++));
            } catch (Exception ex)
            {
                throw new CodingException("'certDefnId': " + ex.getMessage());
            }

            // extract the optional, context-specific tagged components

            for (int i = index; i < max; i++)
            {
                try
                {
                    // Every component after the two mandatory ones must be context-specific
                    // tagged. Tags may come in any order, but each may appear only once.
                    innerObj = (CON_SPEC) seq.getComponentAt(i);
                } catch (Exception ex)
                {
                    throw new CodingException("optional components must be CON_SPECs");
                }

                // The switch dispatches on the tag number 0, 1 or 2 given by the tag constants.
                // Any other tag is rejected below.
                switch (innerObj.getAsnType().getTag())
                {
                    case MGMT_REQ_REASON_TAG:
                    {
                        // extract the reason for the management request

                        if (this.mgmtReqReason != null) throw new CodingException("structure contains multiple 'mgmtReqReason' components");

                        try
                        {
                            // The tagged value is handed to EntrustEventReason as it is; any
                            // failure there is reported with its text.
                            this.mgmtReqReason = new EntrustEventReason((ASN1Object) (innerObj.getValue()));
                        } catch (Exception ex)
                        {
                            throw new CodingException("'mgmtReqReason': " + ex.toString());
                        }

                        break;
                    }

                    case LATEST_CERT_TAG:
                    {
                        // extract the latest certificate

                        if (this.latestCert != null)
                            throw new CodingException("structure contains multiple 'derEncodedLatestCert' components");

                        byte[] derEncodedLatestCert = null;

                        try
                        {
                            // The certificate is carried as DER bytes inside an OCTET STRING, so
                            // it is unwrapped here and parsed in a second step.
                            derEncodedLatestCert = ((byte[]) ((OCTET_STRING) (innerObj.getValue())).getValue());
                        } catch (Exception ex)
                        {
                            throw new CodingException("'derEncodedLatestCert' must be an OCTET_STRING");
                        }

                        try
                        {
                            // Parsing errors from the certificate bytes are reported separately
                            // from a wrong wrapper type.
                            this.latestCert = new X509Certificate(derEncodedLatestCert);
                        } catch (CertificateException ex2)
                        {
                            throw new CodingException("'derEncodedLatestCert' must represent a DER encoded X.509 certificate: "
                                    + ex2.getMessage());
                        }
                        break;
                    }

                    case STREAM_INDEX_TAG:
                    {
                        // extract the index/position of this entry in the data stream

                        if (this.streamIndex != null)
                            throw new CodingException("structure contains multiple 'streamIndex' components");

                        try
                        {
                            // intValue() truncates values outside the int range
                            this.streamIndex = new Integer(((BigInteger) ((INTEGER) (innerObj.getValue())).getValue()).intValue());

                            // On success, this break leaves the switch. Any failure in the casts
                            // or the conversion goes to the catch below.
                            break;
                        } catch (Exception ex)
                        {
                            throw new CodingException("'streamIndex' must be an INTEGER");
                        }
                    }

                    // an unknown component has been encountered
                    default:
                    {
                        // An unknown tag makes the whole structure invalid; it is not skipped.
                        throw new CodingException("invalid component tag '" + innerObj.getAsnType().getTag() + "'");
                    }
                }
            }
        } catch (CodingException ex)
        {
            throw new CodingException("CardMSKeyMgmtInfo decode error - " + ex.getMessage());
        }
    }

    /**
     * Converts this <code>CardMSKeyMgmtInfo</code> object to the corresponding ASN.1 encoding (represented as an
     * <code>ASN1Object</code>).
     * 
     * @return the ASN.1 encoding of this <code>CardMSKeyMgmtInfo</code> in the form of an <code>ASN1Object</code>
     */
    @Override
    public ASN1Object toASN1Object()
    {
        // Components are written in the order decode expects: the two mandatory identifiers, then
        // tags 0, 1 and 2, each only when present.
        SEQUENCE seq = new SEQUENCE();

        // add the certificate type

        try
        {
            seq.addComponent(this.certTypeId.toASN1Object());

            // add the certificate definition

            seq.addComponent(this.certDefnId.toASN1Object());

            // add the management request reason (if present)

            if (this.mgmtReqReason != null) seq.addComponent(new CON_SPEC(MGMT_REQ_REASON_TAG, this.mgmtReqReason.toASN1Object()));
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        // add the latest certificate (if present)

        try
        {
            // The certificate is DER-encoded and wrapped in an OCTET STRING, which is the form
            // decode unwraps under tag 1.
            if (this.latestCert != null) seq.addComponent(new CON_SPEC(LATEST_CERT_TAG, new OCTET_STRING(DerCoder.encode(this.latestCert.toASN1Object()))));
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        // add the stream index (if present)
        try
        {
            // The value is encoded as an ASN.1 INTEGER, so decode reads back the same int; for
            // example, 7 round-trips as 7.
            if (this.streamIndex != null) seq.addComponent(new CON_SPEC(STREAM_INDEX_TAG, new INTEGER(this.streamIndex.intValue())));
        } catch (IllegalArgumentException ex)
        {
            throw ex;
        }

        return (seq);
    }

    /**
     * Displays a <code>CardMSKeyMgmtInfo</code> object in an easily-readable manner.
     * 
     * @return a <code>String</code> describing a <code>CardMSKeyMgmtInfo</code>
     */
    @Override
    public String toString()
    {
        // The object is re-encoded on every call, so the output always reflects the current field
        // values.
        return (ASN1.print(toASN1Object()));
    }

}
