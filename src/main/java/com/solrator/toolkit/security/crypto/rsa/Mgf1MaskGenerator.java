/*
 * Produces MGF1 masks: the output is the hash of the seed followed by a 4-byte big-endian counter,
 * for counters 0, 1, 2 and so on, joined together and cut to the requested length. The constructor
 * reads the ASN.1 parameters as an AlgorithmID, checks that the digest is an allowed PSS digest,
 * and gets a MessageDigest and its length. generateMask reuses that one digest instance on every
 * call. Each digest() call resets the digest, so no input is carried over from one block to the
 * next.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.util.CryptoUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A mask generation function based on a hash function.
 */
final class Mgf1MaskGenerator extends MaskGenerationFunction {

    /**
     * Counter value 0 as a 4-byte big-endian integer, used by the single-block fast path.
     */
    private static final byte[] zeroBytes4 = new byte[4];
    /**
     * The three high-order zero bytes of a counter in the range 0 to 255, followed by a single low
     * byte.
     */
    private static final byte[] zeroBytes3 = new byte[3];

    private MessageDigest digest;
    private AlgorithmID hashAlgorithm;
    private int digestLength;

    /**
     * Package-private constructor.
     */
    Mgf1MaskGenerator(ASN1Object parameters) throws InvalidAlgorithmParameterException {

        // Every parameter failure below is wrapped into one exception that names id-mgf1, and the
        // cause is kept.
        try {
            // Validate the parameters
            if (parameters == null) {
                throw new InvalidAlgorithmParameterException("Algorithm parameters cannot be null");
            }

            // Process the hash algorithm identifier
            try {
                hashAlgorithm = new AlgorithmID(parameters);
            } catch(CodingException cause) {
                throw new InvalidAlgorithmParameterException("Algorithm parameters must be an ALGORITHM-IDENTIFIER",
                                                             cause);
            }

            // Ensure the algorithm parameters specify an OAEP-PSSDigestAlgorithm
            try {
                // Rejects digests that PSS encoding does not allow, so the mask hash and the PSS
                // hash come from the same allowed set.
                PssEncoding.checkDigestAlgorithm(hashAlgorithm);
            } catch(IllegalArgumentException cause) {
                throw new InvalidAlgorithmParameterException("Algorithm parameters must be an ALGORITHM-IDENTIFIER " +
                                                             "in set OAEP-PSSDigestAlgorithms", cause);
            }
        } catch(InvalidAlgorithmParameterException cause) {
            throw new InvalidAlgorithmParameterException("Mask generation function algorithm 'id-mgf1' parameters " +
                                                         "are invalid", cause);
        }

        // Validate the digest algorithm by trying to obtain a MessageDigest instance for the algorithm
        try {
            // Resolving the digest here makes an unsupported hash fail at construction rather than
            // at the first mask.
            digest = hashAlgorithm.getMessageDigestInstance();
        } catch(NoSuchAlgorithmException cause) {
            throw new InvalidAlgorithmParameterException("The mask generation function 'id-mgf1' algorithm " +
                                                         "parameters specify an unsupported hash algorithm '" +
                                                         hashAlgorithm.getAlgorithm().getName() + "'; none of the " +
                                                         "JCE/JCA cryptographic service providers provide a " +
                                                         "MessageDigest implementation of this algorithm", cause);
        }

        // Record the digest length
        digestLength = digest.getDigestLength();
    }

    /**
     * Generate a mask with the specified properties.
     */
    @Override
    void generateMask(byte[] inputBuffer, int offset, int length, byte[] outputBuffer, int outputOffset,
                      int maskLength) {

        // A mask of exactly one digest length needs only the first block (counter 0)
        if (maskLength == digestLength) {
            // Same result as the general loop with one block and no remainder, but it skips the
            // division and the partial-block copy.
            digest.update(inputBuffer, offset, length);
            digest.update(zeroBytes4);
            try {
                // Writes the digest straight into the output and resets the digest; with exactly
                // digestLength bytes of room, a DigestException is not expected.
                digest.digest(outputBuffer, outputOffset, digestLength);
            } catch(DigestException cause) {
                throw new EntrustLogicError("The digest algorithm '" + digest.getAlgorithm() + "' from the '" +
                                            digest.getProvider().getName() + "' produced a larger digest than " +
                                            "expected", cause);
            }
            return;
        }

        // Generate whole blocks
        int blocks = maskLength / digestLength;
        // Example: maskLength 100 with a 32-byte digest gives 3 whole blocks (counters 0 to 2, 96
        // bytes) and 4 bytes from the counter-3 hash.
        int lastBlockLength = maskLength % digestLength;
        for (int counter = 0; counter < blocks; counter++) {
            digest.update(inputBuffer, offset, length);
            // The counter is never negative here. For 0 to 255, three zero bytes plus the low byte
            // give the same big-endian encoding as the four-byte branch.
            if (counter >= 0 && counter <= 255) {
                digest.update(zeroBytes3);
                digest.update((byte) counter);
            } else {
                // Big-endian encoding of the counter, most significant byte first.
                digest.update((byte) (counter>>>24));
                digest.update((byte) (counter>>>16));
                digest.update((byte) (counter>>>8 ));
                digest.update((byte) (counter     ));
            }
            try {
                digest.digest(outputBuffer, outputOffset, digestLength);
            } catch(DigestException cause) {
                throw new EntrustLogicError("The digest algorithm '" + digest.getAlgorithm() + "' from the '" +
                                            digest.getProvider().getName() + "' produced a larger digest than " +
                                            "expected", cause);
            }
            // Each whole block fills the next digestLength bytes of the output.
            outputOffset += digestLength;
        }

        // Generate the last bytes
        if (lastBlockLength == 0) {
            // When maskLength is an exact multiple of digestLength, there is no partial block.
            return;
        }
        digest.update(inputBuffer, offset, length);
        // The counter of the partial block equals the number of whole blocks already written.
        if (blocks >= 0 && blocks <= 255) {
            digest.update(zeroBytes3);
            digest.update((byte) blocks);
        } else {
            digest.update((byte) (blocks>>>24));
            digest.update((byte) (blocks>>>16));
            digest.update((byte) (blocks>>>8 ));
            digest.update((byte) (blocks     ));
        }
        // The full digest goes to a temporary array, and only lastBlockLength bytes are copied, so
        // the output is not overrun.
        CryptoUtils.arraycopy(digest.digest(), 0, outputBuffer, outputOffset, lastBlockLength);
    }

    /**
     * Obtain the hash algorithm that is being used for this instance.
     *
     * @return The hash algorithm identifier
     */
    AlgorithmID getHashAlgorithm() {
        // Pkcs11RsaPssSignature reads this identifier to choose the device MGF1 constant.
        return hashAlgorithm;
    }

}
