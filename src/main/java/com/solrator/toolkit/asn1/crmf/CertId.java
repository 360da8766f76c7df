package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;

/**
 * Identifies a certificate by its issuer and serial number (RFC 4211).
 *
 * <pre>
 * CertId ::= SEQUENCE {
 *     issuer          GeneralName,
 *     serialNumber    INTEGER }
 * </pre>
 * Two CertIds are equal when issuer and serial number are.
 */
public class CertId implements ASN1Type {

    private GeneralName issuer;
    private BigInteger serialNumber;

    /**
     * Both fields are required. equals and hashCode dereference them without null checks.
     */
    public CertId(GeneralName issuer, BigInteger serialNumber) {
        if (issuer == null || serialNumber == null) {
            throw new IllegalArgumentException("'issuer' and 'serialNumber' cannot be null");
        }
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    public CertId(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public GeneralName getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            // Both fields are mandatory, so exactly two components are allowed.
            if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2) {
                throw new CodingException("must be a SEQUENCE of two components");
            }
            issuer = new GeneralName(obj.getComponentAt(0));
            // A non-INTEGER serial number fails the cast and is reported as a CodingException.
            serialNumber = (BigInteger) ((INTEGER) obj.getComponentAt(1)).getValue();
        } catch (Exception e) {
            throw new CodingException("CertId decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        // toASN1Object declares no checked exception, so a failure to encode the issuer is
        // rethrown unchecked.
        try {
            seq.addComponent(issuer.toASN1Object());
        } catch (CodingException e) {
            throw new IllegalArgumentException("CertId - 'issuer' cannot be encoded: " + e.getMessage());
        }
        seq.addComponent(new INTEGER(serialNumber));
        return seq;
    }

    @Override
    public boolean equals(Object o) {
        // The serial numbers compare as BigInteger values, so encodings with different lengths but
        // the same number are equal.
        return o instanceof CertId && ((CertId) o).issuer.equals(issuer) && ((CertId) o).serialNumber.equals(serialNumber);
    }

    @Override
    public int hashCode() {
        // This combines the same two fields as equals, so equal CertIds hash alike.
        return issuer.hashCode() ^ serialNumber.hashCode();
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
