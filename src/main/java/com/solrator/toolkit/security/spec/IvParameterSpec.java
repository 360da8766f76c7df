/*
 * Holds an initialisation vector in this class's own byte array and converts it to and from an
 * ASN.1 OCTET STRING. Every constructor passes an empty array to the superclass, so the value must
 * be read through getIV, which hands back a copy.
 */
package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

import java.security.spec.AlgorithmParameterSpec;

public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec implements AlgorithmParameterSpec, ASN1Type {

	private byte[] iv;

	public IvParameterSpec() {

		super(new byte[0]);
		// With no argument the vector is an eight-byte array.
		iv = new byte[8];

	}

	public IvParameterSpec(byte[] iv) {

		super(new byte[0]);

		//Check incoming parameters
		if (iv == null) {
			throw new IllegalArgumentException("'iv' cannot be null");
		}

		//Copy the data
		this.iv = iv.clone();

	}

	public IvParameterSpec(byte[] iv, int offset, int length) {

		super(new byte[0]);
		setIV(iv, offset, length);

	}

	public IvParameterSpec(ASN1Object obj) throws CodingException {

		super(new byte[0]);
		decode(obj);

	}

	public byte[] getIV() {
		return iv.clone();
	}

	public void setIV(byte[] iv, int offset, int length) {

		//Check incoming parameters
		if (iv == null) {
			throw new IllegalArgumentException("'iv' cannot be null");
		}

		//Set the iv value
		this.iv = new byte[length];
		// A negative length fails when the new array is created. An offset or length running past
		// the source fails here, after this.iv has already been replaced by the new array.
		System.arraycopy(iv, offset, this.iv, 0, length);

	}

	public void decode(ASN1Object obj) throws CodingException {

		//Check incoming parameters
		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		//Decode the ASN1
		try {
			// A null object is rejected above; any other input that is not an OCTET_STRING fails
			// the cast and is reported as a CodingException.
			iv = (byte[]) ((OCTET_STRING) obj).getValue();
		} catch (Exception ex) {
			throw new CodingException("IVParameter decode error - must be an OCTET_STRING");
		}

	}

	public ASN1Object toASN1Object() {

		return new OCTET_STRING(iv);

	}

	public String toString() {

		return ASN1.print(toASN1Object());

	}

}
