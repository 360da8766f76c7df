/*
 * Wraps a CertRequest as an attribute type/value pair under a fixed object identifier, so it can
 * be carried as a registration info entry. One constructor encodes a given CertRequest into the
 * value at once. The other lets the superclass split an existing pair into type and value, then
 * rebuilds the CertRequest from that value. toASN1Object and toString both render SEQUENCE { type,
 * value } from the inherited fields.
 */
package com.solrator.toolkit.asn1.crmf.regInfo;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.CertRequest;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class CertReq
    extends AttributeTypeAndValue
        implements ASN1Type {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.2.2");

    private CertRequest certRequest;

    public CertReq(CertRequest certReq) {
	if(certReq==null)
	    throw new IllegalArgumentException("CertReq - 'certReq' cannot be null");
	this.certRequest = certReq;
	m_type = oid;
	// certRequest must be assigned before this call, because buildValue encodes that field into
	// m_value.
	m_value = buildValue();
    }

    public CertReq(ASN1Object template)
	throws CodingException {
	decode(template);
    }

    public CertRequest getCertReq() { return certRequest; }

    public void decode(ASN1Object template) throws CodingException {
	super.decode(template);
	try {
	    certRequest = new CertRequest(m_value);
	} catch(Exception exc) {
	    throw new CodingException("CertReq decode error - CertReq must be a CertRequest");
	}
    }

    public ASN1Object toASN1Object() {
	SEQUENCE seq = new SEQUENCE();
	seq.addComponent(m_type);
	seq.addComponent(m_value);
	return seq;
    }

    public String toString() {
	return ASN1.print(toASN1Object());
    }

    private ASN1Object buildValue() {
	return certRequest.toASN1Object();
    }

}
