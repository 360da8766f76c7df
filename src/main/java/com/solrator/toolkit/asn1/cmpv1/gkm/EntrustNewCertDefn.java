package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.crmf.CertId;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;

/**
	An EntrustNewCertDefn (new certificate definition).

	<br>

	<pre>
	EntrustNewCertDefn ::= SEQUENCE {
		&nbsp;&nbsp;typeAndDefn 	EntrustCertTypeAndDefn OPTIONAL,
		&nbsp;&nbsp;certId		[0] CertId }
	</pre>
 */
public class EntrustNewCertDefn implements ASN1Type {

	// ==================================================================
	// Class Attributes.
	// ==================================================================
	private static final byte certIdTag = 0;

	// ==================================================================
	// Instance Attributes.
	// ==================================================================
	private EntrustCertTypeAndDefn typeAndDefn;
	/**
	 * Mandatory; encoded as the context tag [0] after the optional typeAndDefn.
	 */
	private CertId certId;

	// ------------------------------------------------------------------
	// Constructor Methods.
	// ------------------------------------------------------------------
	/**
		Construct an EntrustNewCertDefn from its component parts.
		EntrustNewCertDefn may contain the optional component
		EntrustCertTypeAndDefn, which can be set separately by calling the provided
		set method <code>setTypeAndDefn</code>.

		@param certId CertID of previous certificate.
	*/
	public EntrustNewCertDefn(
		CertId certId) {

		// Only certId is required; typeAndDefn is set afterwards through setTypeAndDefn.
		setCertId(certId);
	}

	/**
		Create an EntrustNewCertDefn from its ASN.1 encoding.
	*/
	public EntrustNewCertDefn(
		ASN1Object obj) throws iaik.asn1.CodingException {

		decode(obj);
	}

	// ------------------------------------------------------------------
	// Instance Access Methods.
	// ------------------------------------------------------------------
	/**
		Return the Cert Type And Defn.
	*/
	public EntrustCertTypeAndDefn getTypeAndDefn() {
		return typeAndDefn;
	}

	/**
		Return the CertId of the previous certificate.
	*/
	public CertId getCertId() {
		return certId;
	}

	// ------------------------------------------------------------------
	// Instance Set Methods.
	// ------------------------------------------------------------------
	/**
		Set the Cert Type And Defn.
	*/
	public void setTypeAndDefn(
		EntrustCertTypeAndDefn typeAndDefn) {

		this.typeAndDefn = typeAndDefn;
	}

	/**
		Set the CertId of the previous certificate.
	*/
	private void setCertId(
		CertId certId) {

		if (certId == null) throw new IllegalArgumentException("'certId' cannot be null");
		this.certId = certId;
	}

	// ------------------------------------------------------------------
	// ASN.1 Decode Methods.
	// ------------------------------------------------------------------
	/**
		Decode (ie parse) an EntrustNewCertDefn.

		@param obj The ASN1Object to be decoded.
		@exception iaik.asn1.CodingException An error occurred while trying to decode 'obj'.
		@exception java.lang.IllegalArgumentException 'obj' is null.
	*/
	public void decode(
		ASN1Object obj) throws iaik.asn1.CodingException {

		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		// clear optionals:
		typeAndDefn = null;
		try {
			SEQUENCE seq = null;
			try {
				seq = (SEQUENCE)obj;
			}
			catch (Exception e) {
				throw new iaik.asn1.CodingException("EntrustNewCertDefn must be a SEQUENCE");
			}
			int cnt = seq.countComponents();

			if (cnt < 1) throw new iaik.asn1.CodingException("not enough components");
			if (cnt > 2) throw new iaik.asn1.CodingException("too many components");

			int i = 0;
			// Presence of the optional first element is worked out from the count alone: with two
			// components the first must be typeAndDefn, and with one it must be the certId.
			if (cnt > 1) {
				// typeAndDefn is optional:
				try {
					typeAndDefn = new EntrustCertTypeAndDefn(seq.getComponentAt(i++));
				}
				catch (Exception e) {
					throw new iaik.asn1.CodingException("'typeandDefn': " + e.getMessage());
				}
			}

			ASN1Object asn1Obj = null;
			CON_SPEC conSpec = null;
			try {
				// Only one component is left after typeAndDefn, so a trailing extra one is ruled
				// out by the count check above.
				conSpec = (CON_SPEC)seq.getComponentAt(i++);
			}
			catch (Exception e) {
				throw new iaik.asn1.CodingException("certId must be a CON_SPEC");
			}

			int tag = conSpec.getAsnType().getTag();
			// Any tag other than [0] is rejected, so an encoding with only a typeAndDefn fails
			// here.
			if (tag != certIdTag) throw new iaik.asn1.CodingException("invalid certId tag '" + tag + "'");
			try {
				asn1Obj = (ASN1Object)conSpec.getValue();
				// Going through the setter applies its null check to the decoded CertId, which a
				// direct field assignment would skip.
				setCertId(new CertId(asn1Obj));			// invoke the set method; not the constructor!
			}
			catch (Exception e) {
				throw new iaik.asn1.CodingException("'certId': " + e.getMessage());
			}
		}
		catch (Exception e) {
			// Every exception, including runtime ones from the nested decoders, leaves as a single
			// CodingException carrying this prefix.
			throw new iaik.asn1.CodingException("EntrustNewCertDefn decode error - " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// ASN.1 Encode Methods.
	// ------------------------------------------------------------------
	/**
		Encode the EntrustNewCertDefn.

		@return The ASN.1 Encoding.
	*/
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();

		try {
			// typeAndDefn is added untagged in front of the tagged certId, the order decode relies
			// on.
			if (typeAndDefn != null) seq.addComponent(typeAndDefn.toASN1Object());
		}
		catch (IllegalArgumentException e) {
			throw e;
		}

		seq.addComponent(new CON_SPEC(certIdTag, certId.toASN1Object()));

		return seq;
	}

	// ------------------------------------------------------------------
	// Misc Methods.
	// ------------------------------------------------------------------
	/**
		Return a String representation of this EntrustNewCertDefn.
	*/
	public String toString() {
		ASN1Object obj = toASN1Object();
		return(ASN1.print(obj));
	}
}
