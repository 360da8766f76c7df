/*
 * Declares two signature algorithm ids as KeyAlgorithms constants. The package-private constructor
 * keeps other packages from adding more.
 */
package com.solrator.toolkit.capi;

public final class SignatureAlgorithms extends KeyAlgorithms {
	public static final SignatureAlgorithms CALG_RSA_SIGN = new SignatureAlgorithms(
			0x00002400);
	public static final SignatureAlgorithms CALG_DSS_SIGN = new SignatureAlgorithms(
			0x00002200);

	SignatureAlgorithms(final int value) {
		super(value);
	}
}
