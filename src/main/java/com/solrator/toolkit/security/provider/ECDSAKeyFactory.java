package com.solrator.toolkit.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class represents the key factory for the ECDSA algorithm.
 * For the key pair generation method see <BR>
 * <code>com.solrator.toolkit.security.provider.ECDSAKeyPairGenerator</code>
 *
 * @see KeyFactorySpi
 * @see ECDSAKeyPairGenerator
 */


public final class ECDSAKeyFactory
    extends KeyFactorySpi
{


/**
 * Generates a private key object from the specified key specification.
 *
 * @param  keySpec
 *         The specification (key material) of the private key.
 *
 * @return a private key object constructed from the key specification.
 *
 * @throws InvalidKeySpecException If it is impossible to generate a valid private key from the key specification.
 */

	protected java.security.PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {

        // Every failure, including the unsupported-spec exception thrown below, is rethrown with
        // the generic "does not fit" message, so the specific message is never seen by callers.
        try {

            // An ECDSAPrivateKey is its own KeySpec, so it is returned as is rather than copied.
            if (keySpec instanceof ECDSAPrivateKey) {
                    return (ECDSAPrivateKey)keySpec;

			} else if (keySpec instanceof PKCS8EncodedKeySpec) {
                // The PKCS#8 bytes are parsed by the key class itself; any parse error ends in the
                // catch below.
                return new ECDSAPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
			} else {
				throw new InvalidKeySpecException("Only ECDSA key specs allowed.");
			}

        } catch (Exception e) {
            throw new InvalidKeySpecException("Invalid KeySpec. Does not fit to ECDSA.");
        }
	}

/**
 * Generates a public key object from the specified key specification.
 *
 * @param  keySpec
 *         The specification (key material) of the public key.
 *
 * @return a public key object constructed from the key specification.
 *
 * @throws InvalidKeySpecException If it is impossible to generate a valid public key from the key specification.
 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {

        // As for private keys, every failure surfaces as the same generic InvalidKeySpecException.
        try {

		// An ECDSAPublicKey is also a KeySpec and is returned unchanged.
		if (keySpec instanceof ECDSAPublicKey) {
                    return (ECDSAPublicKey)keySpec;
        } else if (keySpec instanceof X509EncodedKeySpec) {
                return new ECDSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
		} else {
        throw new InvalidKeySpecException("Only ECDSA key specs allowed.");
    }

        } catch (Exception e) {
            throw new InvalidKeySpecException("Invalid KeySpec. Does not fit to ECDSA.");
        }
	}

/**
 * Not implemented.
 *
 * @param  key
 *         The key from which to get the key material.
 *
 * @param  keySpecClass
 *         The key specification class from which to return the
 *         key material.
 *
 * @return never returns normally.
 *
 * @throws InvalidKeySpecException Always.
 */

	protected KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
		throw new InvalidKeySpecException("Method engineGetKeySpec is not yet implemented in ECDSAKeyFactory");
    }

/**
 * Not implemented.
 *
 * @param key The key whose provider is unknown or untrusted.
 *
 * @return never returns normally.
 *
 * @throws InvalidKeyException Always.
 */
protected Key engineTranslateKey(Key key) throws InvalidKeyException {

		throw new InvalidKeyException("Method engineTranslateKey is not yet implemented in ECDSAKeyFactory");
    }

}
