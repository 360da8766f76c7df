package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * The client's acceptance (or rejection) of one certificate the CA issued.
 *
 * <pre>
 * CertStatus ::= SEQUENCE {
 *     certHash    OCTET STRING,
 *     certReqId   INTEGER,
 *     statusInfo  PKIStatusInfo OPTIONAL }
 * </pre>
 */
public class CertStatus implements ASN1Type {

    private byte[] certHash;
    private BigInteger certReqId;
    private PKIStatusInfo statusInfo;

    /**
     * @param certHash the hash of the certificate's DER encoding, with the hash algorithm of
     *            the certificate's signature
     * @param certReqId the id of the request the certificate answered
     * @param statusInfo the acceptance or rejection, or null for an acceptance
     */
    public CertStatus(byte[] certHash, BigInteger certReqId, PKIStatusInfo statusInfo) {
        // statusInfo may be null. The arrays and values are stored as given, without copying.
        if (certHash == null || certReqId == null) {
            throw new IllegalArgumentException("'certHash' and 'certReqId' cannot be null");
        }
        this.certHash = certHash;
        this.certReqId = certReqId;
        this.statusInfo = statusInfo;
    }

    public CertStatus(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public byte[] getCertHash() {
        return certHash;
    }

    public BigInteger getCertReqId() {
        return certReqId;
    }

    public PKIStatusInfo getStatusInfo() {
        return statusInfo;
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            // The component count is checked first, so the fixed-position reads below stay in
            // range.
            if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 2 || obj.countComponents() > 3) {
                throw new CodingException("must be a SEQUENCE of 2 or 3 components");
            }
            // Position fixes meaning: certHash comes first, then certReqId. A component of the
            // wrong type fails its cast and is reported as a CodingException.
            certHash = (byte[]) ((OCTET_STRING) obj.getComponentAt(0)).getValue();
            certReqId = (BigInteger) ((INTEGER) obj.getComponentAt(1)).getValue();
            // A null statusInfo means absent. toASN1Object then omits it, so an acceptance
            // re-encodes with 2 components.
            statusInfo = obj.countComponents() == 3 ? new PKIStatusInfo(obj.getComponentAt(2)) : null;
        } catch (Exception e) {
            throw new CodingException("CertStatus decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new OCTET_STRING(certHash));
        seq.addComponent(new INTEGER(certReqId));
        if (statusInfo != null) {
            seq.addComponent(statusInfo.toASN1Object());
        }
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
