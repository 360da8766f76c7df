/*
 * Extends the library's algorithm identifier only to control how its parameters are encoded; every
 * constructor passes its arguments unchanged to the superclass. A caller can call
 * setNoParameters(true) before encoding to drop the parameters field entirely.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;

public class AlgorithmIdentifier extends iaik.asn1.structures.AlgorithmID {

    private boolean noParameters = false;

    public AlgorithmIdentifier() {
	super();
    }

    public AlgorithmIdentifier(iaik.asn1.structures.AlgorithmID algId) {
	super(algId.getAlgorithm(),
	      algId.getParameter());
    }

    public AlgorithmIdentifier(String algorithm,
			       String algorithmName) {
	super(algorithm,algorithmName);
    }

    public AlgorithmIdentifier(String algorithm,
			       String algorithmName,
			       String provider) {
	super(algorithm,algorithmName,provider);
    }

    public AlgorithmIdentifier(ObjectID algorithm) {
	super(algorithm);
    }

    public AlgorithmIdentifier(ObjectID algorithm,
			       ASN1Object parameter) {
	super(algorithm,parameter);
    }

    public AlgorithmIdentifier(ASN1Object algID)
	throws CodingException {
	super(algID);
    }

    public AlgorithmIdentifier(DerInputStream derIn)
	throws IOException {
	super(derIn);
    }

    public void setNoParameters(boolean flag) {
	noParameters = flag;
    }

    /**
     * With noParameters set, the result is SEQUENCE { oid } and any stored parameter is ignored.
     * Otherwise a missing parameter is replaced by an ASN.1 NULL, which is written back into this
     * object, so later getParameter calls return that NULL instead of null. For example, an
     * identifier built from an OID alone encodes as SEQUENCE { oid, NULL }.
     */
    public ASN1Object toASN1Object() {
	SEQUENCE seq = new SEQUENCE();
	seq.addComponent(super.getAlgorithm());
	if(noParameters) return seq;
	if(super.getParameter()==null)
	    super.setParameter(new NULL());
	seq.addComponent(super.getParameter());
	return seq;
    }

}
