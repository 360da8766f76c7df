package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;

/**
 * Identifies a certificate type or a certificate definition by its name, its number or both:
 * <pre>
 * EntrustCertInfoId ::= SEQUENCE { name UTF8String OPTIONAL, id INTEGER OPTIONAL }
 * </pre>
 * with at least one of the two present.
 */
public class EntrustCertInfoId implements ASN1Type {

    private String name;

    private BigInteger id;

    public EntrustCertInfoId(BigInteger id) {
        this(null, id);
    }

    public EntrustCertInfoId(String name) {
        this(name, null);
    }

    public EntrustCertInfoId(String name, BigInteger id) {
        // At least one of the two is required, the same rule decode enforces.
        if (name == null && id == null)
            throw new IllegalArgumentException("A name or an id is required");
        this.name = name;
        this.id = id;
    }

    public EntrustCertInfoId(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public String getName() {
        return name;
    }

    public BigInteger getId() {
        return id;
    }

    /**
     * Whether both identify the same thing: the same id when both have one, else the same name
     * (ignoring case) when both have one.
     */
    public boolean isEquivalent(EntrustCertInfoId other) {
        if (other == null)
            return false;
        // The id takes precedence over the name. ("Encryption", 2) and ("Encryption", 3) are not
        // equivalent. ("Encryption", 2) and ("encryption", null) are equivalent by name. This
        // differs from equals, which compares both fields exactly and with case.
        if (id != null && other.id != null)
            return id.equals(other.id);
        return name != null && other.name != null && name.equalsIgnoreCase(other.name);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (!obj.isA(ASN.SEQUENCE))
            throw new CodingException("EntrustCertInfoId must be a SEQUENCE");
        String n = null;
        BigInteger i = null;
        // Components are told apart by type, not position. An INTEGER is the id, and anything else
        // is read as the name. A repeated kind overwrites the earlier one.
        for (int k = 0; k < obj.countComponents(); k++) {
            ASN1Object c = obj.getComponentAt(k);
            if (c.isA(ASN.INTEGER))
                i = (BigInteger) c.getValue();
            else
                n = (String) c.getValue();
        }
        // The fields are assigned only after this check, so a failed decode leaves the previous
        // values in place.
        if (n == null && i == null)
            throw new CodingException("EntrustCertInfoId has neither a name nor an id");
        this.name = n;
        this.id = i;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        // The name is written before the id, in schema order.
        if (name != null)
            seq.addComponent(new UTF8String(name));
        if (id != null)
            seq.addComponent(new INTEGER(id));
        return seq;
    }

    /**
     * The name and id for messages, e.g. "Encryption (2)".
     */
    public String toMessageString() {
        // With only an id the result is "(2)"; with only a name it is "Encryption".
        if (name == null)
            return "(" + id + ")";
        return id == null ? name : name + " (" + id + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntrustCertInfoId))
            return false;
        EntrustCertInfoId other = (EntrustCertInfoId) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (id == null ? other.id == null : id.equals(other.id));
    }

    @Override
    public int hashCode() {
        // This is built from the same two fields as equals, so equal objects hash alike.
        return (name == null ? 0 : name.hashCode()) ^ (id == null ? 0 : id.hashCode());
    }

    @Override
    public String toString() {
        return toMessageString();
    }
}
