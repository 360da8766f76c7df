package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A software implementation of the RSA Probabilistic Signature Scheme (PSS) with explicitly specified parameters.
 */
final class SoftwareRsaPssSignature extends AbstractRsaPssSignature {

    /**
     * Constructor.
     */
    SoftwareRsaPssSignature() {
        super(new SoftwareRsaSignatureEngine());
    }

    /**
     * Initializes this engine for signature verification.
     */
    @Override
    protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        configure(false, publicKey, params);
    }

    /**
     * Verify a signature on the given digest value (using software).
     */
    @Override
    protected boolean engineVerifyUsingDigest(byte[] digestValue, byte[] signature) {

        // Ensure there is the correct length signature to verify
        if (signature.length != modulusLength) {
            return false;
        }

        byte[] recovered = null;
        try {

            // Recover the the encoded message
            try {
                // A failure in the primitive is reported as an invalid signature, not as an
                // exception.
                recovered = primitive.recover(signature);
            } catch(SignatureException cause) {
                return false;
            }

            // Verify the recovered encoded message with the known digest value
            return PssEncoding.verify(digestValue, digest2, maskGen, salt.length, recovered, encoding);
        } finally {
            SecureUtils.wipe(encoding);
            SecureUtils.wipe(recovered);
            recovered = null;
        }
    }

    /**
     * Verify a signature on the given digest value at an offset and for a length.
     */
    @Override
    protected boolean engineVerifyUsingDigest(byte[] digestValue,
                                              byte[] signature,
                                              int signatureOffset,
                                              int signatureLength) throws SignatureException {
        // Copies the slice so the two-argument form can run its exact length check against
        // modulusLength.
        byte[] signatureBytes = new byte[signatureLength];
        System.arraycopy(signature, signatureOffset, signatureBytes, 0, signatureLength);
        try {
            return engineVerifyUsingDigest(digestValue, signatureBytes);
        } finally {
            SecureUtils.wipe(signatureBytes);
            signatureBytes = null;
        }
    }

}
