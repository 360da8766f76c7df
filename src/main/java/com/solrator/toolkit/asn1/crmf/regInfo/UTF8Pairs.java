/*
 * Carries a string as a UTF8String value under a fixed object identifier, as an attribute
 * type/value pair. The string constructor rejects null and encodes the text at once. The
 * ASN1Object constructor lets the superclass split type and value, then reads the value back as
 * text. Encoding emits SEQUENCE { type, value } from the inherited fields.
 */
package com.solrator.toolkit.asn1.crmf.regInfo;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

public class UTF8Pairs extends AttributeTypeAndValue implements ASN1Type {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.2.1");

    private String utf8Pairs;

    public UTF8Pairs(String pairs) {
	if(pairs==null)
	    throw new IllegalArgumentException("UTF8Pairs - 'utf8Pairs' cannot be null");
	utf8Pairs = pairs;
	m_type = oid;
	m_value = buildValue();
    }

    public UTF8Pairs(ASN1Object template)
	throws CodingException {
	decode(template);
    }

    public String getUTF8Pairs() { return utf8Pairs; }

    public void decode(ASN1Object template) throws CodingException {
	super.decode(template);
	try {
	    // Any failure here, such as the ClassCastException from a value of another ASN.1 type, is
	    // rethrown as a CodingException.
	    utf8Pairs = ((UTF8String)m_value).toString();
	} catch(Exception exc) {
	    throw new CodingException("UTF8Pairs decode error - UTF8Pairs must be a UTF8String");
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
	return new UTF8String(utf8Pairs);
    }

}
