package com.solrator.toolkit.roaming.speke;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies the set of parameters used in generating
 * the keys.
 * The default p is 1024 bits long.
 */

public class SPEKEParameterSpec
		implements AlgorithmParameterSpec, Serializable {

	// Members

	private BigInteger p, s;

	/**
	 * The default modulus, stored as unsigned big-endian bytes.
	 */
	private static final byte[] defaultPrime = { -87, 90, -46, 33, 105, -81,
			-122, -57, -16, 19, 107, 45, 99, -13, -1, -36, 56, -61, 72, -101,
			68, -1, 1, -109, 63, -108, 83, 58, -90, -1, 48, 63, -55, -63, -44,
			-46, 68, -114, -46, -65, -82, -57, -55, 103, -13, 116, -48, 113,
			-27, 16, -113, -66, -90, -99, -25, -30, -102, -71, 101, 61, -69,
			27, 39, 83, -103, -77, -47, -107, -122, 32, 3, 78, 62, 47, -8, -31,
			9, 13, -52, -42, 6, -60, 71, 20, 36, -61, -112, 5, 103, -120, 29,
			-11, 102, -117, -35, 12, 51, -40, -82, -3, 95, 15, 120, -18, -114,
			47, 4, -64, 38, -19, 64, 122, -126, 17, -125, -33, 12, -90, 119,
			68, 33, -70, -23, -116, -84, -79, 29, -81 };

	/**
	 * Fixed by the default prime's length, whatever p is in use. The key agreement pads or trims
	 * every secret to this length.
	 */
	static final int pByteLength = defaultPrime.length;

	/**
	 * Constructor for SPEKEParameterSpec.
	 */

	public SPEKEParameterSpec(BigInteger s) {
		// This constructor's single argument becomes the generator S, and p is always the default
		// prime.
		p = new BigInteger(1, defaultPrime);
		this.s = s;
	}

	/**
	 * Stores both values as given. No primality or range check is done here.
	 */
	public SPEKEParameterSpec(BigInteger p, BigInteger s) {
	    this.p = p;
	    this.s = s;
	}
	
	/**
	 * Returns the modulus.
	 */
	public BigInteger getP() {
		return p;
	}

	/**
	 * Returns the base generator of the multiplicative group.
	 */
	public BigInteger getS() {
		return s;
	}

	/**
	 * Produces a string with the parameters for debug information.
	 */
	public String toString() {
		String ret = "";
		ret += "p: " + p.toString(16) + "\n";
		ret += "s: " + s.toString(16) + "\n";
		return ret;
	}
}
