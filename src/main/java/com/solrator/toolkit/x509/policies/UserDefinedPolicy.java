/*
 * Holds a set of attributes keyed by type OID, with no encoding of its own: decode does nothing
 * and toASN1Object returns null. It starts empty or with a copy of every attribute from another
 * certificate. addAttribute replaces any attribute of the same type.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

class UserDefinedPolicy extends AttributeCertificateBase {

    UserDefinedPolicy() {
        attributes = new HashMap();
    }

    UserDefinedPolicy(AttributeCertificateBase certificate) {
        attributes = new HashMap();

        // Copying by type means attributes that share an OID collapse to the one iterated last.
        Collection<Attribute> attrs = certificate.getAttributes();
        for (Attribute attribute : attrs) {
            attributes.put(attribute.getType(), attribute);
        }
    }

    public void decode(ASN1Object asn1obj) {
    }

    public ASN1Object toASN1Object() {
        return null;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("User Defined Policy:\n");

        s.append("Attributes: " + attributes.size() + "\n");

        Set keys = attributes.keySet();
        int i = 0;
        for (ObjectID type : (Set<ObjectID>) keys) {
            s.append("Attribute " + (i++) + ": " + type + "\n");
        }

        return s.toString();
    }

    void addAttribute(Attribute a) {
        attributes.put(a.getType(), a);
    }

}
