package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * The body of a certificate confirmation.
 *
 * <pre>
 * CertConfirmContent ::= SEQUENCE OF CertStatus
 * </pre>
 */
public class CertConfirmContent implements ASN1Type {

    private CertStatus[] certStatus;

    public CertConfirmContent(CertStatus[] certStatus) {
        if (certStatus == null) {
            throw new IllegalArgumentException("'certStatus' cannot be null");
        }
        // The array is copied so later changes to the caller's array don't reach this object. The
        // CertStatus objects in it are shared, not copied.
        this.certStatus = certStatus.clone();
    }

    public CertConfirmContent(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public CertStatus[] getCertStatus() {
        return certStatus.clone();
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            if (!obj.isA(ASN.SEQUENCE)) {
                throw new CodingException("must be a SEQUENCE");
            }
            // An empty SEQUENCE decodes to an empty array.
            certStatus = new CertStatus[obj.countComponents()];
            for (int i = 0; i < certStatus.length; i++) {
                certStatus[i] = new CertStatus(obj.getComponentAt(i));
            }
        } catch (Exception e) {
            // Any failure, such as a component that is not a CertStatus, surfaces as a
            // CodingException that carries only the cause's message.
            throw new CodingException("CertConfirmContent decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (CertStatus s : certStatus) {
            seq.addComponent(s.toASN1Object());
        }
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
