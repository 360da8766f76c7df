/*
 * Carries one integer MAC length and encodes it as an ASN.1 INTEGER. The constructors and decode
 * all store the value through setLength, which accepts any int, including zero or negative values.
 */
package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

public class MacParameterSpec implements AlgorithmParameterSpec, ASN1Type {

	private int length;

	public MacParameterSpec() {

		// The default length is 64.
		setLength(64);

	}

	public MacParameterSpec(int length) {

		setLength(length);

	}

	public MacParameterSpec(ASN1Object obj) throws CodingException {

		decode(obj);

	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {

		this.length = length;

	}

	public void decode(ASN1Object obj) throws CodingException {

		//Check incoming parameters
		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		try {

			//Decode the input
			int tmpLength = 0;
			try {
				// intValue keeps only the low 32 bits, so an encoded value of 4294967297 decodes
				// as 1.
				tmpLength = ((BigInteger) ((INTEGER) obj).getValue()).intValue();
			} catch (Exception ex) {
				throw new CodingException("must be an INTEGER");
			}
			setLength(tmpLength);

		} catch (Exception ex) {
			// The inner CodingException is caught here as well, giving messages such as
			// "MacParameter decode error - must be an INTEGER".
			throw new CodingException("MacParameter decode error - " + ex.getMessage());
		}

	}

	public ASN1Object toASN1Object() {

		return new INTEGER(length);

	}

	public String toString() {

		return ASN1.print(toASN1Object());

	}

}
