package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ObjectID;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 * A mask generation function (PKCS #1, RFC 8017, B.2), as named by a MaskGenAlgorithm identifier.
 */
abstract class MaskGenerationFunction {

    /**
     * Returns the mask generation function the identifier names; only id-mgf1 is known.
     *
     * @throws GeneralSecurityException if the function is unknown or its parameters are invalid
     */
    static MaskGenerationFunction getInstance(AlgorithmID maskGenAlgorithm) throws GeneralSecurityException {
        // The null check comes first so the error message can also be built for a null identifier.
        // Only id-mgf1 passes; any other identifier is refused.
        if (maskGenAlgorithm == null || !ObjectID.Algorithms.id_mgf1.equals(maskGenAlgorithm.getAlgorithm())) {
            throw new NoSuchAlgorithmException("Unsupported mask generation function: "
                    + (maskGenAlgorithm == null ? null : maskGenAlgorithm.getAlgorithm().getID()));
        }
        // The parameters are passed on as they are. For MGF1 they name the hash function the mask
        // is built from.
        return new Mgf1MaskGenerator(maskGenAlgorithm.getParameter());
    }

    /**
     * Writes a mask of maskLength bytes, made from the seed inputBuffer[offset, offset + length),
     * to outputBuffer at outputOffset.
     */
    abstract void generateMask(byte[] inputBuffer, int offset, int length, byte[] outputBuffer, int outputOffset,
                               int maskLength);
}
