package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/** 
 * Container for the Validity of a certificate.
 * 
 * <P> Validity ::= SEQUENCE { notBefore Time, notAfter Time }
 * </p>
 * <p>
 * This class does not support decoding its contents.
 * </p>
 ***/
public class Validity implements ASN1Type {

	/** Set once either time has been given; forces the encoded form to be rebuilt. **/
	private boolean timesSet = false;

	/** Encoded state of this object. **/
	private SEQUENCE sequence = null;

	/** Start of the validity period. **/
	private Time notBefore = null;

	/** End of the validity period. **/
	private Time notAfter = null;

	@Override
	public ASN1Object toASN1Object() throws CodingException {

		// Rebuilds on the first call and whenever a setter has run; timesSet is never cleared, so
		// once either time is given, every call builds a fresh SEQUENCE.
		if (sequence == null || timesSet) {
			buildSequence();
		}
		return sequence;
	}

	/**
	 * Does nothing -- currently decoding is not supported. -- this method is
	 * needed to enforce consistency with ASN1Type API.
	 */
	@Override
	public void decode(ASN1Object asn1Object) throws CodingException {
	}

	/**
	 * Sets the notBefore Date into the Validity. Must be set before encoding.
	 */
	public void setNotBefore(Time value) {
		timesSet = true;
		notBefore = value;
	}

	/**
	 * Returns the notBefore Date of the Validity.
	 */
	public Time getNotBefore() {
		return notBefore;
	}

	/**
	 * Sets the notAfter Date into the Validity. Must be set before encoding.
	 */
	public void setNotAfter(Time value) {
		timesSet = true;
		notAfter = value;
	}

	/**
	 * Returns the notAfter Date of the Validity.
	 */
	public Time getNotAfter() {
		return notAfter;
	}

	/**
	 * This method builds the current state of the object into the encoded form,
	 * a SEQUENCE of both times.
	 */
	private void buildSequence() throws CodingException {
		// Both times are required; encoding with either missing throws rather than producing a
		// partial SEQUENCE.
		if (notBefore == null || notAfter == null) {
			throw new NullPointerException();
		}
		sequence = new SEQUENCE();
		// Order is fixed by the structure: notBefore must come before notAfter.
		sequence.addComponent(notBefore.toASN1Object());
		sequence.addComponent(notAfter.toASN1Object());
	}
}
