/*
 * Defines the provider parameter identifiers as typed constants. Each wraps an int through the
 * CapiConstants superclass, so a parameter can be passed as a ProviderParam value rather than a
 * bare number.
 */
package com.solrator.toolkit.capi;

public final class ProviderParam extends CapiConstants {

	/**
	 * Package-private, so code outside this package cannot create further parameters. Unlike
	 * ProviderType, nothing here records instances for lookup by number.
	 */
	ProviderParam(final int value) {
		super(value);
	}

	/**
	 * The standard values start at 0x01 and rise with gaps. For example, nothing is defined from
	 * 0x0B to 0x0F, at 0x17 and 0x18, or from 0x1C to 0x1E, so a number in those gaps has no
	 * constant in this class.
	 */
	public static final ProviderParam PP_ENUMALGS = new ProviderParam(0x01);
	public static final ProviderParam PP_ENUMCONTAINERS = new ProviderParam(
			0x02);
	public static final ProviderParam PP_IMPTYPE = new ProviderParam(0x03);
	public static final ProviderParam PP_NAME = new ProviderParam(0x04);
	public static final ProviderParam PP_VERSION = new ProviderParam(0x05);
	public static final ProviderParam PP_CONTAINER = new ProviderParam(0x06);
	public static final ProviderParam PP_CHANGE_PASSWORD = new ProviderParam(
			0x07);
	public static final ProviderParam PP_KEYSET_SEC_DESCR = new ProviderParam(
			0x08);
	public static final ProviderParam PP_CERTCHAIN = new ProviderParam(0x09);
	public static final ProviderParam PP_KEY_TYPE_SUBTYPE = new ProviderParam(
			0x0A);
	/**
	 * Numbering resumes at 0x10 after 0x0A.
	 */
	public static final ProviderParam PP_PROVTYPE = new ProviderParam(0x10);
	public static final ProviderParam PP_KEYSTORAGE = new ProviderParam(0x11);
	public static final ProviderParam PP_APPLI_CERT = new ProviderParam(0x12);
	public static final ProviderParam PP_SYM_KEYSIZE = new ProviderParam(0x13);
	public static final ProviderParam PP_SESSION_KEYSIZE = new ProviderParam(
			0x14);
	public static final ProviderParam PP_UI_PROMPT = new ProviderParam(0x15);
	public static final ProviderParam PP_ENUMALGS_EX = new ProviderParam(0x16);
	public static final ProviderParam PP_ENUMMANDROOTS = new ProviderParam(
			0x19);
	public static final ProviderParam PP_ENUMELECTROOTS = new ProviderParam(
			0x1A);
	public static final ProviderParam PP_KEYSET_TYPE = new ProviderParam(0x1B);
	public static final ProviderParam PP_ADMIN_PIN = new ProviderParam(0x1F);
	public static final ProviderParam PP_KEYEXCHANGE_PIN = new ProviderParam(
			0x20);
	public static final ProviderParam PP_SIGNATURE_PIN = new ProviderParam(0x21);
	public static final ProviderParam PP_SIG_KEYSIZE_INC = new ProviderParam(
			0x22);
	public static final ProviderParam PP_KEYX_KEYSIZE_INC = new ProviderParam(
			0x23);
	public static final ProviderParam PP_UNIQUE_CONTAINER = new ProviderParam(
			0x24);
	public static final ProviderParam PP_SGC_INFO = new ProviderParam(0x25);
	public static final ProviderParam PP_USE_HARDWARE_RNG = new ProviderParam(
			0x26);
	public static final ProviderParam PP_KEYSPEC = new ProviderParam(0x27);
	/**
	 * 0x28 is the highest standard value here, and the vendor-specific block below starts at
	 * 0x8000. The two ranges are far apart and cannot overlap.
	 */
	public static final ProviderParam PP_ENUMEX_SIGNING_PROT = new ProviderParam(
			0x28);

	/*
	 * Vendor-specific parameters.
	 */
	public static final ProviderParam PP_ENTRUST_POLICY_CERT = new ProviderParam(
			0x8000);
	public static final ProviderParam PP_ENTRUST_RECOVER = new ProviderParam(
			0x8001);
	public static final ProviderParam PP_ENTRUST_CA_DN = new ProviderParam(
			0x8002);
	public static final ProviderParam PP_ENTRUST_SECURITY_STORE_NAME = new ProviderParam(
			0x8003);
	public static final ProviderParam PP_ENTRUST_DIGITAL_ID_DN = new ProviderParam(
			0x8004);

}
