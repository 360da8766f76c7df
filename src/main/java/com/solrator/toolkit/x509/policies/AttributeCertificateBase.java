/*
 * Base type for decoded attribute certificates: it declares accessors that a concrete decoder
 * overrides, all returning null here, plus typed lookups over the attributes map that a subclass
 * fills. Every lookup goes through getAttribute, which dereferences attributes, so the map must be
 * assigned before any lookup is called. The ObjectID constants are the identifiers those lookups
 * are called with, and getPasswordRule, getPolicyComponent and getAttributeValues read fixed
 * positions inside the first value of particular attributes. The boolean, int, SEQUENCE and BIT
 * STRING getters return the caller's default when the attribute is absent or cannot be read as the
 * expected type, while the string getter falls back only when the attribute is absent.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

abstract class AttributeCertificateBase implements ASN1Type
{
	/**
	 * Maps ObjectID keys to Attribute values; it stays null until a subclass assigns it, and
	 * getAttribute and getAttributes then throw NullPointerException.
	 */
	Map attributes;
	
	/**
	 * Prefix for the policy identifiers below, each formed by appending a dot and an arc from 0 to
	 * 30.
	 */
	static final String entrustPolicyOidBase = "1.2.840.113533.7.68";
	static final ObjectID entrustPolicyOid0 = new ObjectID(entrustPolicyOidBase + ".0");
	static final ObjectID entrustPolicyOid1 = new ObjectID(entrustPolicyOidBase + ".1");
	static final ObjectID entrustPolicyOid2 = new ObjectID(entrustPolicyOidBase + ".2");
	static final ObjectID entrustPolicyOid3 = new ObjectID(entrustPolicyOidBase + ".3");
	static final ObjectID entrustPolicyOid4 = new ObjectID(entrustPolicyOidBase + ".4");
	static final ObjectID entrustPolicyOid5 = new ObjectID(entrustPolicyOidBase + ".5");
	static final ObjectID entrustPolicyOid6 = new ObjectID(entrustPolicyOidBase + ".6");
	static final ObjectID entrustPolicyOid7 = new ObjectID(entrustPolicyOidBase + ".7");
	static final ObjectID entrustPolicyOid8 = new ObjectID(entrustPolicyOidBase + ".8");
	static final ObjectID entrustPolicyOid9 = new ObjectID(entrustPolicyOidBase + ".9");
	static final ObjectID entrustPolicyOid10 = new ObjectID(entrustPolicyOidBase + ".10");
	static final ObjectID entrustPolicyOid11 = new ObjectID(entrustPolicyOidBase + ".11");
	static final ObjectID entrustPolicyOid12 = new ObjectID(entrustPolicyOidBase + ".12");
	static final ObjectID entrustPolicyOid13 = new ObjectID(entrustPolicyOidBase + ".13");
	static final ObjectID entrustPolicyOid14 = new ObjectID(entrustPolicyOidBase + ".14");
	static final ObjectID entrustPolicyOid15 = new ObjectID(entrustPolicyOidBase + ".15");
	static final ObjectID entrustPolicyOid16 = new ObjectID(entrustPolicyOidBase + ".16");
	static final ObjectID entrustPolicyOid17 = new ObjectID(entrustPolicyOidBase + ".17");
	static final ObjectID entrustPolicyOid18 = new ObjectID(entrustPolicyOidBase + ".18");
	static final ObjectID entrustPolicyOid19 = new ObjectID(entrustPolicyOidBase + ".19");
	static final ObjectID entrustPolicyOid20 = new ObjectID(entrustPolicyOidBase + ".20");
	static final ObjectID entrustPolicyOid21 = new ObjectID(entrustPolicyOidBase + ".21");
	static final ObjectID entrustPolicyOid22 = new ObjectID(entrustPolicyOidBase + ".22");
	static final ObjectID entrustPolicyOid23 = new ObjectID(entrustPolicyOidBase + ".23");
	static final ObjectID entrustPolicyOid24 = new ObjectID(entrustPolicyOidBase + ".24");
	static final ObjectID entrustPolicyOid25 = new ObjectID(entrustPolicyOidBase + ".25");
	static final ObjectID entrustPolicyOid26 = new ObjectID(entrustPolicyOidBase + ".26");
	static final ObjectID entrustPolicyOid27 = new ObjectID(entrustPolicyOidBase + ".27");
	static final ObjectID entrustPolicyOid28 = new ObjectID(entrustPolicyOidBase + ".28");
	static final ObjectID entrustPolicyOid29 = new ObjectID(entrustPolicyOidBase + ".29");
	static final ObjectID entrustPolicyOid30 = new ObjectID(entrustPolicyOidBase + ".30");
	
	/**
	 * Prefix for the attribute identifiers below; entrustAttrOid772 is written out in full rather
	 * than built from this prefix.
	 */
	static final String entrustAttrOidBase = "1.2.840.113533.7.77";
	static final ObjectID entrustAttrOid0 = new ObjectID(entrustAttrOidBase + ".0");
	static final ObjectID entrustAttrOid1 = new ObjectID(entrustAttrOidBase + ".1");
	static final ObjectID entrustAttrOid772= new ObjectID("1.2.840.113533.7.772");
	static final ObjectID entrustAttrOid3 = new ObjectID(entrustAttrOidBase + ".3");
	static final ObjectID entrustAttrOid4 = new ObjectID(entrustAttrOidBase + ".4");
	static final ObjectID entrustAttrOid5 = new ObjectID(entrustAttrOidBase + ".5");
	static final ObjectID entrustAttrOid6 = new ObjectID(entrustAttrOidBase + ".6");
	static final ObjectID entrustAttrOid7 = new ObjectID(entrustAttrOidBase + ".7");
	static final ObjectID entrustAttrOid8 = new ObjectID(entrustAttrOidBase + ".8");
	static final ObjectID entrustAttrOid9 = new ObjectID(entrustAttrOidBase + ".9");
	static final ObjectID entrustAttrOid10 = new ObjectID(entrustAttrOidBase + ".10");
	static final ObjectID entrustAttrOid11 = new ObjectID(entrustAttrOidBase + ".11");
	static final ObjectID entrustAttrOid12 = new ObjectID(entrustAttrOidBase + ".12");
	static final ObjectID entrustAttrOid13 = new ObjectID(entrustAttrOidBase + ".13");
	static final ObjectID entrustAttrOid14 = new ObjectID(entrustAttrOidBase + ".14");
	static final ObjectID entrustAttrOid15 = new ObjectID(entrustAttrOidBase + ".15");
	static final ObjectID entrustAttrOid16 = new ObjectID(entrustAttrOidBase + ".16");
	static final ObjectID entrustAttrOid17 = new ObjectID(entrustAttrOidBase + ".17");
	static final ObjectID entrustAttrOid18 = new ObjectID(entrustAttrOidBase + ".18");
	static final ObjectID entrustAttrOid19 = new ObjectID(entrustAttrOidBase + ".19");
	static final ObjectID entrustAttrOid20 = new ObjectID(entrustAttrOidBase + ".20");
	static final ObjectID entrustAttrOid21 = new ObjectID(entrustAttrOidBase + ".21");
	static final ObjectID entrustAttrOid22 = new ObjectID(entrustAttrOidBase + ".22");
	static final ObjectID entrustAttrOid23 = new ObjectID(entrustAttrOidBase + ".23");
	static final ObjectID entrustAttrOid24 = new ObjectID(entrustAttrOidBase + ".24");
	static final ObjectID entrustAttrOid33 = new ObjectID(entrustAttrOidBase + ".33");
	static final ObjectID entrustAttrOid38 = new ObjectID(entrustAttrOidBase + ".38");
	static final ObjectID entrustAttrOid49 = new ObjectID(entrustAttrOidBase + ".49");
	static final ObjectID entrustAttrOid50 = new ObjectID(entrustAttrOidBase + ".50");
	static final ObjectID entrustAttrOid52 = new ObjectID(entrustAttrOidBase + ".52");
	/**
	 * Kept as a String, not an ObjectID, so that entrustAttrOid53_1 can be formed by appending one
	 * more arc.
	 */
	static final String entrustAttrOid53Base = entrustAttrOidBase + ".53";
	static final ObjectID entrustAttrOid55 = new ObjectID(entrustAttrOidBase + ".55");
	static final ObjectID entrustAttrOid53_1 = new ObjectID(entrustAttrOid53Base + ".1");
	static final ObjectID entrustAttrOid63 = new ObjectID(entrustAttrOidBase + ".63");
	static final ObjectID entrustAttrOid64 = new ObjectID(entrustAttrOidBase + ".64");
	static final ObjectID entrustAttrOid65 = new ObjectID(entrustAttrOidBase + ".65");
	static final ObjectID entrustAttrOid66 = new ObjectID(entrustAttrOidBase + ".66");

	/**
	 * Type names returned by getTypeName implementations; AttributeCertificate2 returns
	 * attributeCertificateType.
	 */
	static final String entrustPolicyCertificateType = "entrustPolicyCertificate";
	static final String attributeCertificateType = "attributeCertificate";

	/**
	 * These defaults return null, so callers get null for anything a subclass does not override.
	 */
	Name getIssuer() {
		return null;
	}

	Name getSubject() {
		return null;
	}

	Date getNotBefore() {
		return null;
	}

	Date getNotAfter() {
		return null;
	}

	X509Extensions getExtensions() {
		return null;
	}

	byte[] encodedBytes() {
		return null;
	}

	String getTypeName() {
		return null;
	}

	AlgorithmID getSignatureAlgorithm() {
		return null;
	}

	byte[] getSignedBytes() {
		return null;
	}

	byte[] getSignature() {
		return null;
	}
	
	/**
	 * With rule -1 it returns the whole first value of the entrustAttrOid1 attribute as a
	 * SEQUENCE. Any other rule reads the first value of entrustPolicyOid16 and returns element 1
	 * for rule 1, element 2 for rule 2 and element 0 otherwise, so rule 7 gives element 0. The
	 * result is null when the attribute is absent.
	 */
	SEQUENCE getPasswordRule(int rule) throws CodingException {
		SEQUENCE result = null;
		
		if (rule == -1) {
			Attribute policyStringsAttribute = getAttribute(entrustAttrOid1);
			if (policyStringsAttribute != null) {
				ASN1Object[] strings = policyStringsAttribute.getValue();
				result = (SEQUENCE)strings[0];
			}
		} else {
			int component = 0;				
			if (rule == 1)
				component = 1;
			else if (rule == 2)
				component = 2;
				
			Attribute policyStringsAttribute = getAttribute(entrustPolicyOid16);
		
			if (policyStringsAttribute != null) {
				ASN1Object[] strings = policyStringsAttribute.getValue();	
				SEQUENCE content = (SEQUENCE)strings[0];
	
				 
				try {
					// Checks the index before getComponentAt: a two-element SEQUENCE asked for
					// rule 2 fails here with CodingException rather than an index error.
					if (content.countComponents() <= component)
						throw new CodingException("Badly encoded password rules");
					}
				 catch (CodingException e) {
					throw e;
				}
				
				// The selected element must itself be a SEQUENCE, otherwise a ClassCastException
				// propagates.
				result = (SEQUENCE)(((SEQUENCE)strings[0]).getComponentAt(component));
			}
		}
		
		return result;
	}

	/**
	 * Returns element 1 of the first value of the entrustPolicyOid0 attribute; when that attribute
	 * is absent it returns a new empty SEQUENCE instead of null.
	 */
	SEQUENCE getPolicyComponent() throws CodingException {
		SEQUENCE result = null;
		Attribute badPolicyRulesAttribute = getPolicyAttribute();		
		if (badPolicyRulesAttribute != null) {
			ASN1Object[] badPolicyRulesStrings = badPolicyRulesAttribute.getValue();			
			ASN1Object badPolicyRulesParts = badPolicyRulesStrings[0];
			result = (SEQUENCE)badPolicyRulesParts.getComponentAt(1);
		} else
			result = new SEQUENCE();
			
		return result;
	}

	Attribute getPolicyAttribute() throws CodingException  {		
		return getAttribute(entrustPolicyOid0);					
	}
	
	/**
	 * Returns the full value array of the entrustAttrOid0 attribute, or null when it is absent.
	 */
	ASN1Object[] getAttributeValues() throws CodingException  {
		ASN1Object[] result = null;
		Attribute attribute = getAttribute(entrustAttrOid0);
		if (attribute != null) {				
			result =  attribute.getValue();
		}
		return result;
	}		
	
	/**
	 * Reads only the first value; a value that is not a UTF8String throws ClassCastException
	 * instead of yielding defaultValue, because there is no catch here.
	 */
	String getStringAttribute(ObjectID oid, String defaultValue) {
		String result = defaultValue;
		Attribute attribute = getAttribute(oid);					
		if (attribute != null) {				
			UTF8String str = (UTF8String)attribute.getValue()[0];
			result =  str.getValue().toString();
		}		
		return result;
	}

	/**
	 * Any exception while reading the first value, such as a wrong type or an empty value array,
	 * yields defaultValue.
	 */
	boolean getBooleanAttribute(ObjectID oid, boolean defaultValue) {
		boolean result = defaultValue;
		Attribute attribute = getAttribute(oid);		
		try {
			if (attribute != null) {				
				result =  ((Boolean)((BOOLEAN)attribute.getValue()[0]).getValue()).booleanValue();
			}
		}
		 catch (Exception e) {
			return defaultValue;
		}		
		return result;
	}
	
	int getIntAttribute(ObjectID oid, int defaultValue) {
		int result = defaultValue;
		Attribute attribute = getAttribute(oid);		
		try {
			if (attribute != null) {				
				// intValue keeps only the low 32 bits, so an INTEGER of 2^32 + 5 returns 5 and is
				// not replaced by the default.
				result =  ((BigInteger)((INTEGER)attribute.getValue()[0]).getValue()).intValue();
			}
		}
		 catch (Exception e) {
			return defaultValue;
		}	
		return result;
	}

	SEQUENCE getSequenceAttribute(ObjectID oid, SEQUENCE defaultValue) {
		SEQUENCE result = defaultValue;
		Attribute attribute = getAttribute(oid);		
		try {
			if (attribute != null) {				
				// A first value that is not a SEQUENCE, or an empty value array, falls through to
				// defaultValue in the catch.
				result =  (SEQUENCE)attribute.getValue()[0];
			}
		}
		 catch (Exception e) {
			return defaultValue;
		}	
		return result;
	}
	
	/**
	 * A BIT STRING that is null or whose byte array has length 0 also maps to defaultValue, as do
	 * a missing attribute and any exception while reading it.
	 */
	BIT_STRING getBitStringAttribute(ObjectID oid, BIT_STRING defaultValue) {
		BIT_STRING result = defaultValue;
		Attribute attribute = getAttribute(oid);		
		try {
			if (attribute != null) {				
				result =  (BIT_STRING)attribute.getValue()[0];
				try {
					if (result == null || ((byte[])result.getValue()).length == 0)
						result = defaultValue;
				}
				 catch (Exception e) {
					throw e;
				}
			}
		}
		 catch (Exception e) {
			return defaultValue;
		}	
		return result;
	}
	
	/**
	 * Plain map lookup whose matching depends on ObjectID's equals and hashCode; a missing OID
	 * yields null.
	 */
	Attribute getAttribute(ObjectID oid) {
		Attribute result = null;
		
		result = (Attribute)attributes.get(oid);
		return result;
	}

	/**
	 * Returns the map's live values view, so later changes to attributes show through it.
	 */
	Collection getAttributes() {
                return attributes.values();
	}

	/**
	 * Returns null when getExtensions gives none, when the extension is absent or not an
	 * AuthorityKeyIdentifier, or when building the extension throws X509ExtensionInitException.
	 */
	AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
		X509Extensions extensions = getExtensions();
		if (extensions == null)
			return null;
			
		try {
			V3Extension authorityKeyIdentifier = extensions.getExtension(AuthorityKeyIdentifier.oid);
			
			if (authorityKeyIdentifier == null || !(authorityKeyIdentifier instanceof AuthorityKeyIdentifier))
				return null;
				
			return (AuthorityKeyIdentifier)authorityKeyIdentifier;
		}
		catch (X509ExtensionInitException ex) {
			return null;
		}
	}
}
