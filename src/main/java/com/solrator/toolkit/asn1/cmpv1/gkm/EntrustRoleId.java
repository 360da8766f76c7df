package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;

import java.math.BigInteger;

/**
 * Role identifier carried as a bare ASN.1 INTEGER under its own identifier.
 */
public class EntrustRoleId implements ASN1Type {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.6", "entrustRoleId");

    private BigInteger roleId;

    public EntrustRoleId(final BigInteger roleId) {
        setRoleId(roleId);
    }

    public EntrustRoleId(final ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public BigInteger getRoleId() {
        return this.roleId;
    }

    /**
     * Rejecting null here means the constructor never leaves roleId unset.
     */
    private void setRoleId(final BigInteger roleId) {
        if (roleId == null)
            throw new IllegalArgumentException("'roleId' cannot be null");

        this.roleId = roleId;
    }

    /**
     * Transforms the ASN.1 EntrustRoleId structure into this java class.
     * 
     * @param obj The ASN.1 to be decoded.
     * @exception CodingException if 'obj' cannot be decoded.
     */
    public void decode(final ASN1Object obj) throws CodingException {

        if (obj == null)
            throw new IllegalArgumentException("'obj' cannot be null");

        try {
            // Any object other than an INTEGER fails the cast and becomes a CodingException. As a
            // BigInteger, the value may have any size or sign.
            this.roleId = (BigInteger) ((INTEGER) obj).getValue();
        } catch (Exception ex) {
            throw new CodingException("EntrustRoleId decode error - must be an INTEGER");
        }
    }

    /**
     * Transforms this java class into the ASN.1 EntrustRoleId structure.
     * 
     * @return the ASN.1 encoded object.
     */
    public ASN1Object toASN1Object() {
        return new INTEGER(this.roleId);
    }

    /**
     * Returns a human readable version of the ASN.1 structure underlying this java class.
     * 
     * @return the printed ASN.1 structure.
     */
    public String toString() {
        return ASN1.print(toASN1Object());
    }

}
