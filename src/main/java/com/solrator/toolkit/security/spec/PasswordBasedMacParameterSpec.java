/*
 * Holds the parameters of a password-based MAC and maps them to and from a four-element ASN.1
 * SEQUENCE: salt, one-way function identifier, iteration count, then MAC identifier. The public
 * constructor and the setters refuse null for the three object fields, while decode assigns fields
 * straight from the sequence. toASN1Object writes in the same order that decode reads, so a change
 * to the order in one needs the same change in the other.
 */
package com.solrator.toolkit.security.spec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

public class PasswordBasedMacParameterSpec implements AlgorithmParameterSpec, ASN1Type {

	private byte[] salt;
	private AlgorithmID owf;
	private int iterationCount;
	private AlgorithmID mac;

	public PasswordBasedMacParameterSpec(byte[] salt, AlgorithmID owf, int iterationCount, AlgorithmID mac) {

		setSalt(salt);
		setOwf(owf);
		// The count is stored without checks, so zero or negative values are kept as given.
		this.iterationCount = iterationCount;
		setMac(mac);

	}

	public PasswordBasedMacParameterSpec(ASN1Object obj) throws CodingException {

		decode(obj);

	}

	public byte[] getSalt() {
		// setSalt keeps the caller's array and this returns that same array, so changes made by
		// either side show up in this spec.
		return salt;
	}

	public AlgorithmID getOwf() {
		return owf;
	}

	public int getIterationCount() {
		return iterationCount;
	}

	public AlgorithmID getMac() {
		return mac;
	}

	public void setSalt(byte[] salt) {

		//Check incoming parameters
		if (salt == null) {
			throw new IllegalArgumentException("'salt' cannot be null");
		}

		//Save the salt value
		this.salt = salt;

	}

	public void setOwf(AlgorithmID owf) {

		//Check incoming parameters
		if (owf == null) {
			throw new IllegalArgumentException("'owf' cannot be null");
		}

		//Save the owf value
		this.owf = owf;

	}

	public void setIterationCount(int iterationCount) {

		this.iterationCount = iterationCount;

	}

	public void setMac(AlgorithmID mac) {

		//Check incoming parameters
		if (mac == null) {
			throw new IllegalArgumentException("'mac' cannot be null");
		}

		//Save the mac
		this.mac = mac;

	}

	public void decode(ASN1Object obj) throws CodingException {

		//Check incoming parameters
		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		try {

			//Check the object type
			SEQUENCE seq = null;
			try {
				seq = (SEQUENCE) obj;
			} catch (Exception ex) {
				throw new CodingException("must be a SEQUENCE");
			}

			//Check the number of components
			int cNum = seq.countComponents();
			// Exactly four components are accepted. A shorter or longer sequence fails before any
			// field is touched.
			if (cNum < 4) {
				throw new CodingException("not enough components");
			} else if (cNum > 4) {
				throw new CodingException("too many components");
			}

			//Check each of the fields
			int i = 0;

			//Salt
			try {
				// Fields are assigned as they are read, so a failure at a later component leaves
				// the earlier fields already replaced.
				salt = (byte[]) ((OCTET_STRING) seq.getComponentAt(i++)).getValue();
			} catch (Exception ex) {
				throw new CodingException("'salt' must be an OCTET_STRING");
			}

			//OWF algorithm identifier
			try {
				owf = new AlgorithmID(seq.getComponentAt(i++));
			} catch (Exception ex) {
				throw new CodingException("'owf': " + ex.getMessage());
			}

			//Iteration count
			try {
				iterationCount = ((BigInteger) ((INTEGER) seq.getComponentAt(i++)).getValue()).intValue();
			} catch (Exception ex) {
				throw new CodingException("'iterationCount' must be an INTEGER");
			}

			//MAC algorithm identifier
			try {
				mac = new AlgorithmID(seq.getComponentAt(i++));
			} catch (Exception ex) {
				throw new CodingException("'mac': " + ex.getMessage());
			}

		} catch (Exception ex) {
			// Every inner error is wrapped again, giving messages like "PBMParameter decode error
			// - 'salt' must be an OCTET_STRING".
			throw new CodingException("PBMParameter decode error - " + ex.getMessage());
		}

	}

	public ASN1Object toASN1Object() {

		//Build the required structure
		SEQUENCE obj = new SEQUENCE();

		//Add the salt value
		obj.addComponent(new OCTET_STRING(salt));

		//Add the owf algorithm identifier
		obj.addComponent(owf.toASN1Object());

		//Add the iteration count
		obj.addComponent(new INTEGER(iterationCount));

		//Add the mac algorithm identifier
		obj.addComponent(mac.toASN1Object());

		return obj;

	}

	public String toString() {

		return ASN1.print(toASN1Object());

	}

}
