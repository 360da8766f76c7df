package com.solrator.toolkit.security.crypto.ec;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * This class represents an elliptic curve private key held in a PKCS #8
 * PrivateKeyInfo structure. The private key value is encoded either as a
 * SEC 1 {@code ECPrivateKey} structure ({@code FORMAT_PKCS8}) or as a bare
 * INTEGER ({@code FORMAT_PKCS8_ENTRUST}).
 */
public final class EcPrivateKey extends PrivateKeyInfo implements
	ECPrivateKey {

    /**
     * Format in which the private key value is encoded as a SEC 1
     * {@code ECPrivateKey} structure within the {@link PrivateKeyInfo}
     * (PKCS #8) structure.
     */
    public static final String FORMAT_PKCS8 = "PKCS#8";

    /**
     * Format in which the private key value is encoded as a bare INTEGER
     * holding only the {@code S} value instead of an {@code ECPrivateKey}
     * structure.
     */
    public static final String FORMAT_PKCS8_ENTRUST = "PKCS#8-Entrust";

    /** The EC private value. */
    private BigInteger privateValue;

    /** EC public key bits found in the ECPrivateKey structure, if any. */
    private byte[] publicKeyBytes;

    /** Underlying EC domain parameters. */
    private EcParameterSpecWithName ecParams;

    /** Format to be used on getEncoded() */
    private String format;

    /** If {@code true}, the EC domain parameters are always encoded in
     * specified form with this key. */
    private boolean forceSpecified;

    /** EC domain parameters that are taken into account while decoding this
     * key, but otherwise not used after it. */
    private ECParameterSpec suppliedSpec;

    /**
     * Used by setFormat(null), so a key built from a scalar encodes as a SEC 1 ECPrivateKey
     * structure unless its format is changed afterwards.
     */
    private static String defaultFormat = FORMAT_PKCS8;

    /**
     * Constructs a key from a DER-encoded PrivateKeyInfo structure.
     * 
     * @param encoded
     *            the DER-encoded PrivateKeyInfo
     * @throws InvalidKeyException
     *             if the encoding cannot be decoded
     */
    public EcPrivateKey(byte[] encoded) throws InvalidKeyException {
	// The flag is cleared so that a decoded key keeps the domain parameter form chosen at encoding
	// time, unless the caller or a system property forces the specified form.
	this.forceSpecified = false;

	try {

	    // parse the PrivateKeyInfo structure and decode it
	    this.private_key_info = new ASN1(encoded);
	    // decode runs while the key is being built, before suppliedSpec is set, so this path
	    // resolves the domain parameters with no supplied defaults.
	    decode(this.private_key_info.toASN1Object());

	} catch (final CodingException e) {

	    throw new InvalidKeyException(
		    "Invalid PrivateKeyInfo strucuture", e);

	}
    }

    /**
     * Constructs a key from a DER-encoded PrivateKeyInfo structure, taking
     * the given EC domain parameters into account while decoding.
     * 
     * @param encoded
     *            the DER-encoded PrivateKeyInfo
     * @param defaultParams
     *            optional EC domain parameters passed on when resolving the
     *            encoded EC domain parameters; may be {@code null}
     * @throws InvalidKeyException
     *             if the encoding cannot be decoded
     */
    public EcPrivateKey(byte[] encoded, final ECParameterSpec defaultParams)
	    throws InvalidKeyException {
	// Must be set before decode runs, because decode and EcParameterFactory read it while the
	// domain parameters are resolved.
	this.suppliedSpec = defaultParams;
	this.forceSpecified = false;

	try {

	    // decode the DER encoding of the key
	    decode(DerCoder.decode(encoded));

	} catch (final CodingException e) {

	    throw new InvalidKeyException("Invalid '" + getAlgorithm()
		    + "' private key", e);

	}
    }

    /**
     * Constructs an instance from an EC private scalar and EC domain
     * parameters.
     * 
     * @param s
     *            the EC private scalar
     * @param params
     *            the elliptic curve domain parameters associated with the EC
     *            key agreement key.
     * 
     * @throws IllegalArgumentException
     *             if {@code s} or {@code params} is {@code null}
     */
    public EcPrivateKey(final BigInteger s, final ECParameterSpec params) {
	this(s, params, false);
    }

    /**
     * Constructs an instance from an EC private scalar and EC domain
     * parameters.
     * 
     * @param s
     *            the EC private scalar
     * @param params
     *            the EC the elliptic curve domain parameters associated with
     *            the EC key agreement key.
     * @param forceSpecified
     *            if {@code true}, the EC domain parameters are always encoded
     *            in specified form with this key.
     * 
     * @throws IllegalArgumentException
     *             if {@code s} or {@code params} is {@code null}
     */
    public EcPrivateKey(final BigInteger s, final ECParameterSpec params,
	    final boolean forceSpecified) {

	// Both arguments are checked before anything is assigned, so a rejected call leaves no
	// half-built algorithm identifier behind.
	if (s == null)
	    throw new IllegalArgumentException(
		    "The EC private value is required ('s' cannot be null)");
	else
	    try {
		if (params == null)
		    throw new IllegalArgumentException(
			    "The EC domain parameters are required ('params' cannot be null)");

	    } catch (final IllegalArgumentException e1) {
		throw e1;
	    }

	// set the algorithm id
	this.private_key_algorithm = EcPublicKey.buildAlgorithmId(params,
		forceSpecified);
	// set the private scalar
	this.privateValue = s;
	// set the EC domain parameters
	this.ecParams = new EcParameterSpecWithName(params);

	// and transfer them to the inner ASN.1 structure
	this.setFormat(null);
	createPrivateKeyInfo();
	// Assigned only after createPrivateKeyInfo, so that first encoding uses the forceSpecified
	// argument through buildAlgorithmId rather than this field.
	this.forceSpecified = forceSpecified;

	// domain-specific parameters not needed anymore after the constructor
	// was executed
	this.suppliedSpec = null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns the {@code s} value of the private key.
     */
    @Override
    public BigInteger getS() {
	return this.privateValue;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns the {@code algorithm} name.
     */
    @Override
    public String getAlgorithm() {
	return "EC";
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns the EC domain parameters of this key.
     */
    @Override
    public ECParameterSpec getParams() {

	return this.ecParams;

    }

    /**
     * Returns the public key bits found in the decoded ECPrivateKey
     * structure, or {@code null} if there were none.
     */
    public byte[] geEcPublicKey() {

	return this.publicKeyBytes;

    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns either {@link EcPrivateKey#FORMAT_PKCS8} or
     * {@link EcPrivateKey#FORMAT_PKCS8_ENTRUST}.
     */
    @Override
    public String getFormat() {
	return this.format;
    }

    /**
     * For private keys, this method allows setting the format that will be used
     * to encode this key. By default, EC private keys are encoded in PKCS#8
     * private key info structures unless this value is overridden.
     * 
     * @param format
     *            the format of the EC private key as either the string
     *            constants {@link EcPrivateKey#FORMAT_PKCS8 ("PKCS#8")} or
     *            {@link EcPrivateKey#FORMAT_PKCS8_ENTRUST ("PKCS#8-Entrust")};
     *            {@code null} selects the default format
     * 
     * @throws IllegalArgumentException
     *             for any unsupported {@code format} values.
     */
    public void setFormat(final String format) {
	try {
	    if (format == null)
		this.format = defaultFormat;
	    else
		try {
		    if (!FORMAT_PKCS8.equals(format)) {
			if (!FORMAT_PKCS8_ENTRUST.equals(format)) {
			    throw new IllegalArgumentException(
				    "Unsupported format; supported: ['"
					    + FORMAT_PKCS8 + "', '"
					    + FORMAT_PKCS8_ENTRUST
					    + "'], found: '" + format + "'");
			}
		    }
		    this.format = format;

		} catch (final IllegalArgumentException e) {
		    throw e;
		}
	} catch (final IllegalArgumentException e1) {
	    throw e1;
	}
    }

    /** {@inheritDoc} */
    @Override
    protected void decode(byte[] key) throws InvalidKeyException {

	// resolve the EC domain parameters from the private key algorithm
	// identifier
	this.ecParams = EcPublicKey.resolveDomainParams(
		this.private_key_algorithm, this.suppliedSpec, false);
	if (key == null) {
	    throw new InvalidKeyException("Private key value is null");
	}

	ASN1Object asn1;
	try {

	    asn1 = DerCoder.decode(key);

	} catch (final CodingException e) {
	    throw new InvalidKeyException(
		    "Invalid DER encoding of the EC private key value", e);

	}

	try {

	    // PKCS#8-Entrust format: the bare private value as an INTEGER
	    if (asn1.getAsnType().equals(ASN.INTEGER)) {

		try {
		    privateValue = (BigInteger) ((INTEGER) asn1).getValue();
		} catch (final ClassCastException e) {
		    throw new CodingException("Must be a INTEGER", e);
		}
		this.format = EcPrivateKey.FORMAT_PKCS8_ENTRUST;
		return;

	    } else
		if (!asn1.getAsnType().equals(ASN.SEQUENCE))
		    throw new CodingException(
			    "Must be an ASN.1 SEQUENCE or an INTEGER");

	    // get the inner sequence
	    SEQUENCE ecPrivateKey;
	    try {
		ecPrivateKey = (SEQUENCE) asn1;
	    } catch (final ClassCastException e) {
		throw new CodingException("Must be a SEQUENCE", e);
	    }

	    // ECPrivateKey ::= SEQUENCE {
	    // version INTEGER { ecPrivKeyVersion(1) }
	    // (ecPrivKeyVersion),
	    // privateKey OCTET STRING,
	    // parameters [0] ECParameters {{ Also RFC 5915, Section
	    // 3 }} OPTIONAL,
	    // publicKey [1] BIT STRING OPTIONAL
	    // }

	    // verify the size of the ECPrivateKey
	    final int count = ecPrivateKey.countComponents();
	    // Between 2 and 4 components are accepted: version and privateKey are required, and
	    // parameters and publicKey are optional.
	    if (count < 2)
		throw new CodingException("Not enough components; expected: "
			+ 2 + " to " + 4 + ", found: " + count);
	    else
		if (count > 4)
		    throw new CodingException("Too many components; expected: "
			    + 2 + " to " + 4 + ", found: " + count);

	    // decode the version
	    try {
		final int v;
		try {
		    v = ((BigInteger) ((INTEGER) ecPrivateKey
			    .getComponentAt(0)).getValue()).intValue();
		} catch (final ClassCastException f) {
		    throw new CodingException("Must be an ASN.1 INTEGER");
		}
		if (v != 1)
		    throw new CodingException(
			    "Unsupported version; supported: 1, found: " + v);
	    } catch (final CodingException f) {
		throw new CodingException(
			"Invalid component 'ECPrivateKey.version'", f);
	    }

	    // decode the private value
	    try {

		final OCTET_STRING privateKeyOs = (OCTET_STRING) ecPrivateKey
			.getComponentAt(1);
		final byte[] privateKeyBs = (byte[]) privateKeyOs.getValue();
		// The OCTET STRING is read as an unsigned big-endian number, so a leading byte of 0x80 or
		// more still gives a positive scalar.
		privateValue = new BigInteger(1, privateKeyBs);

	    } catch (final ClassCastException f) {
		throw new CodingException(
			"Invalid component 'ECPrivateKey.privateKey': Must be an ASN.1 OCTET STRING",
			f);
	    }

	    // decode the parameters if included explicitly
	    if (count >= 3) {

		try {

		    final EcParameterSpecWithName parameters_ = EcParameterFactory
			    .getInstance(ecPrivateKey.getComponentAt(2),
				    this.suppliedSpec);

		    // implicitCA parameters from the algorithm identifier are
		    // replaced; otherwise both must match
		    if (this.ecParams.getFormat() == EcParameterFormat.implicitCA)
			this.ecParams = parameters_;
		    else
			if (!parameters_.equals(this.ecParams)
				|| parameters_.getFormat() != this.ecParams
					.getFormat())
			    throw new CodingException(
				    "EC domain parameters found in 'ECPrivateKey.parameters' component must match those found in the 'PrivateKeyInfo.privateKeyAlgorithm' component");

		} catch (final CodingException e1) {
		    // the third component is read as the public key instead
		    publicKeyBytes = readPublicKeyBits(
			    ecPrivateKey.getComponentAt(2),
			    "Invalid component 'ECPrivateKey.parameters' : ");

		}

		// decode the public key, if included explicitly in the
		// ECPrivateKey structure
		if (count >= 4) {

		    // With four components the public key is expected in the fourth position.
		    publicKeyBytes = readPublicKeyBits(
			    ecPrivateKey.getComponentAt(3), "");

		}
	    }
	    this.format = EcPrivateKey.FORMAT_PKCS8;

	} catch (final CodingException e) {

	    throw new InvalidKeyException("ECPrivateKey decode error", e);

	}
    }

    /**
     * Unwraps an optional context-specific tag and returns the bytes of the BIT STRING. A
     * CodingException carries exPrefix in front of its message.
     */
    private byte[] readPublicKeyBits(ASN1Object asn1, String exPrefix)
	    throws CodingException {
	// unwrap context-specific tagging
	if (asn1.isA(ASN.CON_SPEC)) {
	    asn1 = (ASN1Object) ((CON_SPEC) asn1).getValue();
	}

	byte[] octets;
	try {

	    try {
		octets = (byte[]) ((BIT_STRING) asn1).getValue();
	    } catch (final ClassCastException e) {
		throw new CodingException("Must be an ASN.1 BIT_STRING", e);
	    }

	} catch (final CodingException e) {
	    throw new CodingException(
		    exPrefix + "Invalid component 'ECPrivateKey.publicKey'", e);

	}

	return octets;

    }

    /**
     * {@inheritDoc} Encodes the private value as a SEC 1
     * {@code ECPrivateKey} structure, or as a bare INTEGER for the
     * {@code PKCS#8-Entrust} format.
     */
    @Override
    protected byte[] encode() {

	try {
	    // This format writes only the scalar. The curve is not needed, and no fixed-length padding
	    // is applied.
	    if (this.format.equals(FORMAT_PKCS8_ENTRUST)) {
		return DerCoder.encode(new INTEGER(this.privateValue));
	    }
	} catch (final IllegalArgumentException e) {
	    throw e;
	}
	final SEQUENCE r = new SEQUENCE();
	r.addComponent(new INTEGER(1));
	// The scalar is written as an octet string sized to the field through integerToOctets. Neither
	// the optional parameters nor the public key is written.
	r
		.addComponent(new OCTET_STRING(EcParameterFactory.integerToOctets(
			this.privateValue, this.ecParams.getCurve().getField())));

	// outer encoding includes the PrivateKeyInfo/algorithm structure
	return DerCoder.encode(r);
    }

    /**
     * Returns the DER encoding of this key as a PrivateKeyInfo structure.
     * <p>
     * The EC domain parameters are encoded in specified form if this key was
     * constructed with {@code forceSpecified} set to {@code true}, or if one
     * of the system properties
     * {@code com.solrator.toolkit.security.crypto.ec.EcPrivateKey.forceSpecifiedEcDomainParams}
     * or
     * {@code com.solrator.toolkit.security.crypto.ec.EcKey.forceSpecifiedEcDomainParams}
     * is set to {@code "true"}.
     * </p>
     */
    @Override
    public byte[] getEncoded() {
	return getEncoded(false);
    }

    /**
     * Returns the DER-encoded ASN.1 representation of this key. See
     * {@link #getEncoded()} for the other options that force the EC domain
     * parameters to be encoded in specified form.
     * 
     * @param forceDomainParams
     *            if {@code true}, the EC domain parameters are always encoded
     *            in specified form.
     */
    public byte[] getEncoded(final boolean forceDomainParams) {
	EcParameterSpecWithName params;
	// the specified form is forced by the argument, the constructor flag
	// or one of the system properties
	try {
	    params = this.ecParams;

	    // Any one of these four sources is enough to force the specified form. The system
	    // properties are read on every call, so changing them affects later encodings.
	    final boolean explicitParams = forceDomainParams
		    || this.forceSpecified
		    || "true".equalsIgnoreCase(System
			    .getProperty("com.solrator.toolkit.security.crypto.ec.EcPrivateKey.forceSpecifiedEcDomainParams"))
		    || "true".equalsIgnoreCase(System
			    .getProperty("com.solrator.toolkit.security.crypto.ec.EcKey.forceSpecifiedEcDomainParams"));

	    // generate the ASN.1 encoding
	    // - encode the EC domain parameters into the private key algorithm
	    // identifier component
	    this.private_key_algorithm = EcPublicKey.buildAlgorithmId(params,
		    explicitParams);
	    createPrivateKeyInfo();
	    return this.private_key_info.toByteArray();

	} catch (final IllegalArgumentException e) {
	    throw e;
	}
    }
}
