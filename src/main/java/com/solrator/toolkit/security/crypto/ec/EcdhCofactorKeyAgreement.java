package com.solrator.toolkit.security.crypto.ec;

import java.security.InvalidKeyException;
import java.security.spec.ECPoint;

/**
 * Represents a Cofactor Diffie-Hellman key agreement primitive.
 * 
 */
public final class EcdhCofactorKeyAgreement extends EcdhKeyAgreement {

    /** {@inheritDoc} */
    @Override
    ECPoint multiplyPoint(final ECPoint publicPoint)
	    throws InvalidKeyException {

	try {

	    // This primitive is accepted only when the cofactor is 1. Any other cofactor is rejected
	    // and the error message reports its value.
	    if (!(this.curveContext.getParameters().getCofactor() == 1))
		throw new InvalidKeyException(
			"The modified ECDH cryptographic primitive is only supported for public keys from an EC domain that has a cofactor of 1; the provided public key is from an EC domain with a cofactor of "
				+ this.curveContext.getParameters().getCofactor());
	} catch (final InvalidKeyException e) {
	    throw e;

	}

	// simply multiply the public point value and the private scalar value
	return this.curveContext.multiply(this.privateScalar,
		publicPoint);
    }
}
