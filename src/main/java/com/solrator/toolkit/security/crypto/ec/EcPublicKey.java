package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.exceptions.UnsupportedECDomainException;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * This class represents an elliptic curve public key held in a
 * SubjectPublicKeyInfo structure.
 */
public final class EcPublicKey extends PublicKeyInfo implements ECPublicKey {

    /** EC public point. */
    private ECPoint point;

    /** Underlying EC domain parameters. */
    private EcParameterSpecWithName domainParams;

    /** If {@code true}, the EC domain parameters are always encoded in
     * specified form with this key. */
    private boolean forceSpecified;

    /** EC domain parameters that are taken into account while decoding this
     * key, but otherwise not used after it. */
    private ECParameterSpec suppliedSpec;

    /**
     * Encodes the EC public point {@code P} into a binary
     * {@code FieldElement+Oct}.
     * 
     * @param ecPublicPoint
     *            The EC public point {@code P}.
     * @param ecField
     *            The elliptic curve.
     * 
     * @return the encoded EC public point {@code P}.
     */
    public static byte[] encodePoint(final ECPoint ecPublicPoint,
	    final EllipticCurve ecField) {

	// Kept as a thin public entry point; the point format is decided entirely by
	// EcParameterFactory.
	return EcParameterFactory.encodePoint(ecPublicPoint, ecField);

    }

    /**
     * Decodes the EC public point {@code P} from a binary
     * {@code FieldElement+Oct} into an ECPoint
     * 
     * @param pointBytes
     *            the EC points in binary format.
     * @param ecField
     *            The elliptic curve.
     * 
     * @return the decoded EC public point {@code P}.
     */
    public static ECPoint decodePoint(final byte[] pointBytes,
	    final EllipticCurve ecField) {

	return EcParameterFactory.decodePoint(pointBytes, ecField);

    }

    /**
     * Encode the ECPublicKey EC domain parameters and public value into a
     * specific format.
     * 
     * @param key
     *            the EC public key.
     * @param format
     *            the format of the EC domain parameters.
     * @return encoded bytes
     * 
     * @throws UnsupportedECDomainException
     *             if the EC domain parameters cannot be converted to the
     *             requested format
     * @throws IllegalArgumentException
     *             if {@code key} or {@code format} is {@code null}
     */
    public static byte[] getEncoded(final ECPublicKey key,
	    final EcParameterFormat format)
	    throws IllegalArgumentException, UnsupportedECDomainException {

	// A null key or format throws IllegalArgumentException before any conversion is tried. A
	// failed conversion throws UnsupportedECDomainException from getInstance.
	try {

	    if (key == null)
		throw new IllegalArgumentException(
			"An EC public key is required ('publicKey' cannot be null)");
	    else
		try {
		    if (format == null)
			throw new IllegalArgumentException(
				"The EC domain parameter format is required ('format' cannot be null)");
		} catch (final IllegalArgumentException e) {
		    throw e;
		}

	    // A temporary key is built with the converted parameters, so the encoding carries them in
	    // the requested format.
	    return new EcPublicKey(key.getW(), EcParameterFactory
		    .getInstance(key.getParams(), format)).getEncoded();

	} catch (final IllegalArgumentException e) {

	    throw e;

	}
    }

    /**
     * Constructs an instance from the DER-encoded ASN.1 representation of a
     * {@code SubjectPublicKeyInfo} structure.
     * 
     * @param encoded
     *            the DER-encoded key
     * @throws InvalidKeyException
     *             if the algorithm identifier or the EC public point cannot
     *             be decoded.
     */
    public EcPublicKey(final byte[] encoded) throws InvalidKeyException {
	// A null defaultParams makes this the same as decoding with no fallback parameters.
	this(encoded, null);
    }

    /**
     * This method includes the same functionality as
     * {@link #EcPublicKey(byte[])} but also takes EC domain parameters that
     * are passed on when resolving the EC domain parameters of an
     * {@code id_ecPublicKey}, {@code id_ecDH} or {@code id_ecMQV} algorithm
     * identifier.
     * 
     * @param encoded
     *            the DER-encoded key
     * @param defaultParams
     *            optional EC domain parameters; may be {@code null}
     * @throws InvalidKeyException
     *             if the encoding cannot be decoded
     */
    public EcPublicKey(final byte[] encoded,
	    final ECParameterSpec defaultParams) throws InvalidKeyException {

	// set the EC domain parameters used while decoding
	this.suppliedSpec = defaultParams;

	// reset the setting that defaults for creating the
	// SubjectPublicKeyInfo.publicKey component
	this.forceSpecified = false;

	try {

	    decode(DerCoder.decode(encoded));

	} catch (final CodingException e1) {
	    throw new InvalidKeyException("Invalid '" + getAlgorithm()
		    + "' public key", e1);
	}
    }

    /**
     * Constructor from an ECPoint and a set of domain parameters.
     * 
     * @param w
     *            the EC point.
     * @param params
     *            the EC domain parameters.
     * 
     * @throws IllegalArgumentException
     *             if {@code w} or {@code params} is {@code null}
     */
    public EcPublicKey(final ECPoint w, final ECParameterSpec params) {
	this(w, params, false);
    }

    /**
     * Constructor from an ECPoint and a set of domain parameters.
     * 
     * @param w
     *            the EC point.
     * @param params
     *            the EC domain parameters.
     * @param forceSpecified
     *            if {@code true}, the EC domain parameters are always encoded
     *            in specified form with this key.
     * @throws IllegalArgumentException
     *             if {@code w} or {@code params} is {@code null}
     */
    public EcPublicKey(final ECPoint w, final ECParameterSpec params,
	    final boolean forceSpecified) {

	if (w == null)
	    throw new IllegalArgumentException(
		    "The EC public point is required ('w' cannot be null)");
	else
	    try {
		if (params == null)
		    throw new IllegalArgumentException(
			    "The EC domain parameters are required ('params' cannot be null)");
	    } catch (final IllegalArgumentException e) {
		throw e;
	    }

	try {

	    final ECParameterSpec specified = params;

	    // set the algorithm id
	    this.public_key_algorithm = buildAlgorithmId(specified,
		    forceSpecified);
	    // set the public point
	    this.point = w;

	    // set the EC domain parameters
	    this.domainParams = new EcParameterSpecWithName(specified);
	    // For implicitCA there are no parameters to encode, so the algorithm identifier omits the
	    // parameters field instead of writing NULL.
	    if (this.domainParams.getFormat() == EcParameterFormat.implicitCA)
		this.public_key_algorithm.encodeAbsentParametersAsNull(false);

	} catch (final IllegalArgumentException e) {
	    throw e;
	}

	// transfer to the ASN.1 inner structure
	createPublicKeyInfo();

	// Assigned after createPublicKeyInfo, so that first encoding relies on buildAlgorithmId having
	// already received the argument.
	this.forceSpecified = forceSpecified;
	// Supplied parameters only matter while decoding; clearing the field keeps them out of later
	// state.
	this.suppliedSpec = null;

    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns the EC public point {@code P}.
     */
    @Override
    public ECPoint getW() {
	return this.point;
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
     * Returns the EC domain parameters associated with this key.
     */
    @Override
    public ECParameterSpec getParams() {
	return this.domainParams;
    }

    /**
     * {@inheritDoc} Resolves the EC domain parameters from the algorithm
     * identifier and decodes the EC public point with them.
     */
    @Override
    protected void decode(byte[] keyBits) throws InvalidKeyException {

	// decode the EC domain parameters from the algorithm identifier
	this.domainParams = resolveDomainParams(this.public_key_algorithm,
		this.suppliedSpec, true);

	// ... and then use those parameters to construct
	try {

	    // The point is decoded against the resolved curve, so the parameters must be resolved
	    // first. Malformed point bytes surface as InvalidKeyException.
	    this.point = EcParameterFactory.decodePoint(keyBits,
		    this.domainParams.getCurve());

	} catch (final IllegalArgumentException e) {

	    throw new InvalidKeyException("Invalid encoding of the EC public point", e);

	}
    }

    /**
     * Resolves the EC domain parameters from a key algorithm identifier. This
     * method is also used during EC private key decoding.
     * 
     * @param id
     *            not {@code null}.
     * @param defaultParams
     *            optional EC domain parameters passed on when decoding the
     *            algorithm parameters.
     * @param public_
     *            true if public context.
     * @throws InvalidKeyException
     *             if the algorithm is not supported or its parameters cannot
     *             be decoded
     */
    static EcParameterSpecWithName resolveDomainParams(final AlgorithmID id,
	    final ECParameterSpec defaultParams, final boolean public_)
	    throws InvalidKeyException {

	// validate the algorithm associated with this primitive
	try {

	    // If id is null this throws NullPointerException, not the "is missing" message further
	    // down.
	    final ObjectID algorithm = id.getAlgorithm();

	    // id-ecPublicKey, id-ecDH and id-ecMQV carry the EC domain
	    // parameters directly; id-ecPublicKeyRestricted carries them in
	    // ECPKRestrictions
	    if (!(ObjectID.Algorithms.id_ecPublicKey.equals(algorithm))
		    && !(ObjectID.Algorithms.id_ecDH.equals(algorithm))
		    && !(ObjectID.Algorithms.id_ecMQV.equals(algorithm)))
		if (ObjectID.Algorithms.id_ecPublicKeyRestricted
			.equals(algorithm)) {

		    // verify that the algorithm parameters exist
		    final ASN1Object parameters = id.getParameter();
		    try {

			try {

			    if (parameters == null)
				throw new IllegalArgumentException(
					"Cannot be null");

			    // ECPKRestrictions = SEQUENCE {
			    // ecDomain ECDomainParameters,
			    // minimumKeyLength INTEGER OPTIONAL
			    // }
			    SEQUENCE parameters__;
			    try {
				parameters__ = (SEQUENCE) parameters;
			    } catch (final Exception e) {
				throw new CodingException("Must be a SEQUENCE");
			    }

			    // verify the size of ECPKRestrictions
			    final int count = parameters__.countComponents();
			    // One or two components are accepted, since minimumKeyLength is optional.
			    if (count < 1)
				throw new CodingException("Not enough components");
			    else
				if (count > 2)
				    throw new CodingException("Too many components");

			    // decode the EC domain parameters
			    try {

				// In the restricted case defaultParams is not passed on, and the minimum key
				// length is not kept.
				return EcParameterFactory.getInstance(
					parameters__.getComponentAt(0));

			    } catch (final Exception f) {
				throw new CodingException(
					"Invalid component 'ECPKRestrictions.ecDomain'",
					f);
			    }

			} catch (final Exception f) {
			    throw new CodingException(
				    "ECPKRestrictions decode error", f);
			}

		    } catch (final Exception e) {
			throw new InvalidKeyException(
				"The " + (public_ ? "public" : "private")
					+ " key algorithm identifier '"
					+ id.getAlgorithm()
					+ "' must contain ECPKRestrictions algorithm parameters",
				e);
		    }

		} else
		    throw new InvalidKeyException(
			    "The " + (public_ ? "public" : "private")
				    + " key algorithm identifier "
				    + ((id == null)
					    ? " is missing (null)"
					    : ("'" + id.getAlgorithm()
						    + "' is not supported"))
				    + "; supported "
				    + (public_ ? "public" : "private")
				    + " key algorithm identifiers are ['"
				    + ObjectID.Algorithms.id_ecPublicKey
				    + "', '"
				    + ObjectID.Algorithms.id_ecPublicKeyRestricted
				    + "', '" + ObjectID.Algorithms.id_ecDH
				    + "', '" + ObjectID.Algorithms.id_ecMQV
				    + "']");
	} catch (final InvalidKeyException e) {
	    throw e;
	}

	// decode the EC domain parameters from the algorithm parameters
	try {

	    // Reached only for id_ecPublicKey, id_ecDH and id_ecMQV.
	    return EcParameterFactory.getInstance(id.getParameter(),
		    defaultParams);

	} catch (final CodingException e) {
	    throw new InvalidKeyException(
		    "The " + (public_ ? "public" : "private")
			    + " key algorithm identifier '" + id.getAlgorithm()
			    + "' must contain ECDomainParameters algorithm parameters",
		    e);
	}

    }

    /**
     * {@inheritDoc} Encodes the EC public point.
     */
    @Override
    protected byte[] encode() {

	return EcParameterFactory.encodePoint(this.point,
		this.domainParams.getCurve());

    }

    /**
     * Provides the encoding of only the key part, i.e. the public point Q.
     * 
     * @return the encoded EC public point.
     */
    public byte[] getEncodedPoint() {
	return this.encode();
    }

    /**
     * Returns the DER encoding of this key as a {@code SubjectPublicKeyInfo}
     * structure.
     * <p>
     * The EC domain parameters are encoded in specified form if this key was
     * constructed with {@code forceSpecified} set to {@code true}, or if one
     * of the system properties
     * {@code com.solrator.toolkit.security.crypto.ec.EcPublicKey.forceSpecified},
     * {@code com.solrator.toolkit.security.crypto.ec.EcPublicKey.forceSpecifiedEcDomainParams}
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
	    params = this.domainParams;

	    // determines if the domain parameters must be included
	    final boolean forceDomainParams_ = forceDomainParams
		    || this.forceSpecified
		    || "true".equalsIgnoreCase(System
			    .getProperty("com.solrator.toolkit.security.crypto.ec.EcPublicKey.forceSpecified"))
		    || "true".equalsIgnoreCase(System
			    .getProperty("com.solrator.toolkit.security.crypto.ec.EcPublicKey.forceSpecifiedEcDomainParams"))
		    || "true".equalsIgnoreCase(System
			    .getProperty("com.solrator.toolkit.security.crypto.ec.EcKey.forceSpecifiedEcDomainParams"));

	    // The identifier is rebuilt before every encoding, so the result follows the current flags
	    // and system properties.
	    this.public_key_algorithm = buildAlgorithmId(params,
		    forceDomainParams_);
	    if (params.getFormat() == EcParameterFormat.implicitCA)
		this.public_key_algorithm.encodeAbsentParametersAsNull(false);
	    createPublicKeyInfo();
	} catch (final IllegalArgumentException e) {
	    throw e;
	}

	// generate the ASN.1 encoding
	return super.getEncoded();
    }

    /**
     * The result always uses id_ecPublicKey, whatever OID the key was decoded from, so decoding
     * and then re-encoding can change the algorithm identifier.
     */
    static AlgorithmID buildAlgorithmId(
	    final ECParameterSpec domainParameters, final boolean forceSpecified) {

	// encode the EC domain parameters into the public key algorithm
	// identifier component
	return new AlgorithmID(ObjectID.Algorithms.id_ecPublicKey,
		EcParameterFactory.toASN1Object(domainParameters,
			forceSpecified));

    }
}
