package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Abstract base class for the RSA Probabilistic Signature Scheme (PSS) signature implementations, configured with
 * explicitly specified parameters.
 */
abstract class AbstractRsaPssSignature extends RsaSignatureImpl {

    /**
     * Set by the subclass constructor and fixed for the life of this instance; the PKCS#11
     * subclass keeps a typed alias to the same object.
     */
    RsaSignerBase primitive;
    RsaPssParameterSpec params;
    MessageDigest digest2;
    /**
     * Holds the random salt while signing, and only supplies the salt length when verifying;
     * reused across operations when the configured length does not change.
     */
    byte[] salt;
    MaskGenerationFunction maskGen;
    /**
     * Modulus length in bytes, as returned by the primitive's init call; it sizes the encoding
     * buffer and bounds the salt and digest lengths.
     */
    int modulusLength;

    // Scratch buffer for the encoded message, sized to the modulus length
    byte[] encoding;

    /**
     * Constructs a new instance with the given primitive RSA implementation.
     *
     * @param primitive A primitive RSA implementation
     */
    AbstractRsaPssSignature(RsaSignerBase primitive) {
        this.primitive = primitive;
    }

    /**
     * Initializes this instance for signature generation.
     *
     * @param key An RSA private key
     * @param params An object of type RsaPssParameterSpec containing the parameters for this algorithm
     * @throws InvalidKeyException if the key or the parameters are invalid
     */
    @Override
    protected void engineInit(PrivateKey key, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Signing with no parameter spec is treated as an internal error in configure, so callers
        // must always supply parameters here.
        configure(true, key, params);
    }

    /**
     * Initializes this instance for signature generation or verification.
     *
     * @param signing {@code true} for signature generation, {@code false} for verification
     * @param key The RSA key
     * @param spec The RSA-PSS algorithm parameters
     * @throws InvalidKeyException if the key or the parameters are invalid
     */
    final void configure(boolean signing, Key key, AlgorithmParameterSpec spec) throws InvalidKeyException {
        // Validate the key
        if (key == null) {
            throw new InvalidKeyException("The key cannot be null");
        }

        // The primitive is initialized before the parameters are checked, so a later parameter
        // failure still leaves the primitive bound to this key.
        if (signing) {
            modulusLength = primitive.initSign(key);
        } else {
            modulusLength = primitive.initVerify(key);
        }

        // Initialize the PSS parameters
        try {
            if (spec != null) {
                try {
                    // Only RsaPssParameterSpec is accepted; any other spec type reaching this
                    // point is treated as an internal misuse, not as bad caller input.
                    params = (RsaPssParameterSpec) spec;
                } catch(ClassCastException cause) {
                    throw new EntrustLogicError("Incorrect internal usage of RSA-PSS implementation; the algorithm " +
                                                "parameter specification is unsupported", cause);
                }

                // Use the hash algorithm to initialize the digest and a MessageDigest instance
                AlgorithmID hashAlgorithm = params.getHashAlgorithm();
                try {
                    // The digest info and digest2 come from the same hash algorithm, so the
                    // software digest of the message and the digest inside the PSS encoding agree.
                    setDigestAlgInfo(DigitalSignatureImpl.DigestAlgorithmInfo.getInstance(hashAlgorithm));
                    digest2 = hashAlgorithm.getMessageDigestInstance();
                } catch(NoSuchAlgorithmException cause) {
                    throw new InvalidAlgorithmParameterException("Unsupported hash algorithm; the algorithm " +
                                                                 "parameters reference a digest algorithm for which an" +
                                                                 " implementation does not exist (" +
                                                                 hashAlgorithm.toMessageString() + ")", cause);
                }

                // Obtain a mask generation function instance
                try {
                    maskGen = MaskGenerationFunction.getInstance(this.params.getMaskGenAlgorithm());
                } catch(GeneralSecurityException cause) {
                    throw new InvalidAlgorithmParameterException("Unsupported mask generation function; the algorithm " +
                                                                 "parameters reference a mask generation for which an" +
                                                                 " implementation does not exist", cause);
                }

                // Set salt length; re-allocate the buffer if it is the wrong size
                int saltLength = params.getSaltLength();
                if (saltLength < 0) {
                    throw new InvalidAlgorithmParameterException("Invalid salt length; the salt length must be a " +
                                                                 "non-negative integer, found: " + saltLength);
                }
                // Reallocate only when the length changes, so repeated inits with the same
                // parameters reuse one buffer.
                if (salt == null || salt.length != saltLength) {
                    salt = new byte[saltLength];
                }

                // Validate the trailer field parameter
                if (params.getTrailerField() != 1) {
                    throw new InvalidAlgorithmParameterException("Invalid trailer field; The following trailer field " +
                                                                 "values are supported: ['1'], found '" +
                                                                 params.getTrailerField() + "'");
                }
            } else {
                // A missing spec while signing is a logic error because a default should already
                // have been filled in; a missing spec while verifying is bad caller input.
                if (signing) {
                    throw new EntrustLogicError("Algorithm parameters are missing; when initializing RSA-PSS for " +
                                                "signature generation and paramaters are not provided by the caller, a" +
                                                " default set of algorithm parameters should be used automatically");
                }

                throw new InvalidAlgorithmParameterException("Algorithm parameters are required, but were not " +
                                                             "provided; when initializing RSA-PSS for signature " +
                                                             "verification, RSA-PSS algorithm parameters must be " +
                                                             "provided");
            }
        } catch(InvalidAlgorithmParameterException cause) {
            // Parameter errors are rethrown as InvalidKeyException because engineInit may only
            // throw that checked exception.
            throw new InvalidKeyException("Invalid algorithm parameters", cause);
        }

        // Validate the modulus length
        int minimumRequiredModulusLength = digest2.getDigestLength() + salt.length + 1;
        if (modulusLength < minimumRequiredModulusLength) {
            throw new InvalidKeyException("The RSA key is not strong enough to be used with the RSA-PSS algorithm " +
                                          "when configured to use a salt length of '" + this.salt.length +
                                          "' and the '" + params.getHashAlgorithm().getAlgorithm() +
                                          "' digest algorithm; key must have a strength of at least " +
                                          (minimumRequiredModulusLength<<3) + " bits");
        }

        // Allocate a scratch buffer
        if (encoding == null || encoding.length != modulusLength) {
            encoding = new byte[modulusLength];
        }
    }

    /**
     * Generate a signature on the given digest value.
     */
    @Override
    protected byte[] engineSignUsingDigest(byte[] digestValue) throws SignatureException {
        // Salt and encoding are wiped in every case, including when sign throws, so no
        // per-signature secrets stay in the reused buffers.
        try {
            // Generate a random salt and encode the digest
            getPrng().nextBytes(salt);
            PssEncoding.encode(digestValue, modulusLength, digest2, maskGen, salt, encoding);

            // Sign the encoded message
            return primitive.sign(encoding, getPrng());
        } finally {
            SecureUtils.wipe(salt);
            SecureUtils.wipe(encoding);
        }
    }

    /**
     * Generate a signature on the given digest value. The signature will be written to the given buffer.
     */
    @Override
    protected int engineSignUsingDigest(byte[] digestValue, byte[] outputBuffer, int offset, int length)
            throws SignatureException {
        byte[] signature = engineSignUsingDigest(digestValue);
        try {
            // The length argument is not checked here; the arraycopy throws if the output buffer
            // is too short from offset.
            System.arraycopy(signature, 0, outputBuffer, offset, signature.length);
            return signature.length;
        } finally {
            // The returned signature is wiped once it has been copied to the caller's buffer.
            SecureUtils.wipe(signature);
            signature = null;
        }
    }

}
