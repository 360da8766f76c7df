package iaik.cms;

import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;
import com.solrator.toolkit.security.crypto.ec.EcParameterSpecWithName;
import com.solrator.toolkit.security.crypto.ec.EcPublicKey;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Implementation of ECC {@link iaik.x509.PublicKeyInfo} acting as an originator public key.
 */
public class EcOriginatorPublicKey extends PublicKeyInfo {

	// Encoded public key
	private byte[] encodedKey;

	/**
	 * Decodes the originator public key from the given ASN.1 object. The algorithm identifier must be
	 * id-ecPublicKey; its parameters are either absent, NULL or a named curve.
	 */
	EcOriginatorPublicKey(ASN1Object objOriginator) throws CodingException {
		// The decode call reaches decode(byte[]) below, which checks the algorithm and curve
		// parameters and keeps the raw key bytes.
		try {
			this.decode(objOriginator);
		} catch (CodingException ce) {
			// getAlgorithm() is overridden to return a fixed name, so the message does not depend
			// on decoded state.
			throw new CodingException("Invalid '" + getAlgorithm() + "' originator public key", ce);
		}
	}

	@Override
	public String getAlgorithm() {
		return "CMS_EC";
	}

	@Override
	protected void decode(final byte[] encodedObject) throws InvalidKeyException {
		// A missing algorithm identifier is treated like a wrong one and rejected by the check
		// below.
		final ObjectID algorithm = this.public_key_algorithm == null ? null : this.public_key_algorithm.getAlgorithm();

		// The originator key algorithm must be id-ecPublicKey.
		if (!ObjectID.Algorithms.id_ecPublicKey.equals(algorithm)) {
			throw new InvalidKeyException("When using ephemeral-static ECDH, the originatorKey algorithm field"
					+ " MUST contain the id-ecPublicKey object identifier; found: '"
					+ (algorithm == null ? algorithm : algorithm.getName()) + "'");
		}

		final ASN1Object objParams = this.public_key_algorithm.getParameter();
		// Absent parameters and an explicit NULL are both accepted without further checks.
		if (objParams != null && !ASN.NULL.equals(objParams.getAsnType())) {
			try {
				final EcParameterSpecWithName ecParams = EcParameterFactory.getInstance(objParams);
				// Parameters other than a named curve are rejected
				if (ecParams != null && ecParams.getDomainName() == null) {
					// Thrown so that the catch below reports it with the same message as
					// undecodable parameters.
					throw new CodingException();
				}
			} catch (CodingException ce) {
				throw new InvalidKeyException("When using ephemeral-static ECDH, the originatorKey(id-ecPublicKey)'s"
						+ " parameters field has to be either ABSENT or it must contain (i) ECParameters or"
						+ " (ii) NULL (for backward compatibility). In case of ECParameters, it has to be a namedCurve");
			}
		}

		// The bytes are kept as given and returned unchanged by encode(), so re-encoding
		// reproduces the received key.
		this.encodedKey = encodedObject;
	}

	@Override
	protected byte[] encode() {
		return this.encodedKey;
	}

	/**
	 * Converts this originator public key to a {@link ECPublicKey}.
	 * 
	 * @param recipientPrivateKey
	 *            The recipient private key is required in order to extract and assign the associated EC domain
	 *            parameters to the generated <code>ECPublicKey</code>.
	 * @return The generated {@link ECPublicKey}.
	 * @throws InvalidKeyException
	 *             If the given recipient private key is either {@code null} or is not an EC key or if the EC public
	 *             key cannot be generated out of the associated parameters and the originator public key encoded
	 *             data.
	 */
	public ECPublicKey convertToECPublicKey(final PrivateKey recipientPrivateKey) throws InvalidKeyException {
		try {
			if (recipientPrivateKey == null) {
				throw new InvalidKeyException("The recipient private key is required (cannot be null)");
			}

			// A key that is not an EC key fails the cast
			final ECParameterSpec params;
			try {
				// The curve comes from the recipient key because the originator parameters carry
				// at most a curve name.
				params = ((ECKey) recipientPrivateKey).getParams();
			} catch (ClassCastException cce) {
				throw new InvalidKeyException(
						"The recipient private key must be an EC key; Found: ['" + recipientPrivateKey.getClass().getName()
								+ "'], Supported: instances of - ['" + ECKey.class.getName() + "']");
			}

			// Decode the EC point from the encoded key
			final ECPoint point = EcPublicKey.decodePoint(this.encodedKey, params.getCurve());
			return new EcPublicKey(point, params);
		} catch (IllegalArgumentException iae) {
			throw new InvalidKeyException("Unable to complete decoding of the EC originator public key", iae);
		}
	}
}
