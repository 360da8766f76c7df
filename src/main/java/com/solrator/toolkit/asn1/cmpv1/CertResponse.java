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
 * The CA's answer to one certificate request.
 *
 * <pre>
 * CertResponse ::= SEQUENCE {
 *     certReqId           INTEGER,
 *     status              PKIStatusInfo,
 *     certifiedKeyPair    CertifiedKeyPair    OPTIONAL,
 *     rspInfo             OCTET STRING        OPTIONAL }
 * </pre>
 */
public class CertResponse implements ASN1Type {

    private BigInteger certReqId;
    private PKIStatusInfo status;
    private CertifiedKeyPair certifiedKeyPair;
    private byte[] rspInfo;

    /**
     * Only a decoding constructor exists; instances come from received messages.
     */
    public CertResponse(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public BigInteger getCertReqId() {
        return certReqId;
    }

    public PKIStatusInfo getStatus() {
        return status;
    }

    /**
     * The certificate (and a private key the CA made), or null when none was issued.
     */
    public CertifiedKeyPair getCertifiedKeyPair() {
        return certifiedKeyPair;
    }

    public byte[] getRspInfo() {
        return rspInfo;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // The optional fields are reset because the loop below uses null to detect duplicates and
        // order.
        certifiedKeyPair = null;
        rspInfo = null;
        try {
            if (!obj.isA(ASN.SEQUENCE)) {
                throw new CodingException("must be a SEQUENCE");
            }
            int n = obj.countComponents();
            // certReqId and status are mandatory, and at most two optional components can follow.
            if (n < 2 || n > 4) {
                throw new CodingException("must have 2 to 4 components, has " + n);
            }
            certReqId = (BigInteger) ((INTEGER) obj.getComponentAt(0)).getValue();
            status = new PKIStatusInfo(obj.getComponentAt(1));
            // The optional components are told apart by universal tag: an OCTET STRING is rspInfo
            // and a SEQUENCE is certifiedKeyPair.
            for (int i = 2; i < n; i++) {
                ASN1Object c = obj.getComponentAt(i);
                if (c.isA(ASN.OCTET_STRING) && rspInfo == null) {
                    rspInfo = (byte[]) ((OCTET_STRING) c).getValue();
                } else if (c.isA(ASN.SEQUENCE) && certifiedKeyPair == null && rspInfo == null) {
                    certifiedKeyPair = new CertifiedKeyPair(c);
                } else {
                    throw new CodingException("invalid optional component");
                }
            }
        } catch (Exception e) {
            throw new CodingException("CertResponse decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(certReqId));
        seq.addComponent(status.toASN1Object());
        // The optional fields are written in schema order, certifiedKeyPair before rspInfo.
        if (certifiedKeyPair != null) {
            seq.addComponent(certifiedKeyPair.toASN1Object());
        }
        if (rspInfo != null) {
            seq.addComponent(new OCTET_STRING(rspInfo));
        }
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
