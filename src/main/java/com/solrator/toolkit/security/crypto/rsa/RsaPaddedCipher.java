package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The RSA asymmetric block cipher implementation. This class supports software memory based RSA keys to be used with
 * the following PKCS #1 padding schemes: No Padding, PKCS #1 v1.5 and OAEP.
 */
final class RsaPaddedCipher extends RsaCipherEngine {

    // padding mode handed to the PKCS #1 padding code: 0, 1, 2, or 3 for OAEP; -1 when no padding is selected
    private int paddingMode = -1;

    // cipher direction: true for encrypting or signing, false for decrypting
    private boolean encrypting;

    // keys: private or public
    private RSAPrivateKey privateKey;
    private RsaConfinedPrivateKey confinedKey;
    private RSAPublicKey publicKey;

    // random source for padding and blinding
    private SecureRandom random;
    /**
     * DER encoding of the RSAOAEPParameterSpec, set only when such a spec is passed to initEngine.
     * It stays an empty array when no parameters are given, and a later init without params does
     * not reset it.
     */
    private byte[] oaepParams = new byte[0];

    /**
     * The default constructor of the class.
     */
    RsaPaddedCipher() {
    };

    /**
     * See description for the super class implementation.
     * 
     * @param encrypting the direction of encryption: true for encryption, false for decryption.
     * @param key the RSA key, public or private. The private RSA key can be unconfined or confined. A confined private
     *        key must permit signing when encrypting, and decryption when decrypting.
     * @param params the padding type specific RSA parameters. This method supports OAEP parameters only. You can pass
     *        null value for services based on other padding schemes.
     * @param random the secure random number generator. If null is supplied the default toolkit's instance will be used
     *        automatically.
     * @param paddingType defines the kind of PDKCS #1 padding: {@code ECB, 0, 1, 2, OAEP}
     * 
     * @exception InvalidKeyException thrown in case the supplied key or parameters are not suitable for the requested
     *            operation.
     * @exception InvalidAlgorithmParameterException thrown in case the PDKCS #1 padding parameters supplied to the
     *            method cannot be encoded. This is relevant to the OAEP padding mode only.
     * @exception NullPointerException if {@code key} is null.
     */
    @Override
    void initEngine(final boolean encrypting, final Key key, final AlgorithmParameterSpec params,
            final SecureRandom random, final String paddingType) throws InvalidKeyException, InvalidAlgorithmParameterException {

        // check RSA parameters
        if (params != null) {
            // Any non-null spec other than RSAOAEPParameterSpec is rejected, whatever the padding
            // type.
            if (params instanceof RSAOAEPParameterSpec) {
                try {
                    oaepParams = DerCoder.encode(((RSAOAEPParameterSpec) params).getEncoded());
                } catch (final CodingException cx) {
                    throw new InvalidAlgorithmParameterException("Invalid parameters for an RSA cipher;" + " Could not encode RSAOAEPParameterSpec");
                }
            } else {
                throw new InvalidKeyException("Invalid parameters for an RSA cipher; only RSAOAEPParameterSpec is supported");
            }
        }

        // check the supplied key
        this.privateKey = null;
        this.publicKey = null;
        this.confinedKey = null;
        if (key instanceof RsaConfinedPrivateKey) {
            this.confinedKey = (RsaConfinedPrivateKey) key;
            // For a confined key, the encrypting direction means signing, and each direction is
            // checked against the key usage bound to that key.
            if (encrypting) {
                // signing
                if (!confinedKey.isSigningAllowed()) {
                    throw new InvalidKeyException("An attempt was made to sign, but signing is not permitted by the key usage bound to this confined RSA private key");
                }
            } else {
                // decrypting
                if (!confinedKey.isDecryptionAllowed()) {
                    throw new InvalidKeyException("An attempt was made to decrypt, but decryption is not permitted by the key usage bound to this confined RSA private key");
                }
            }
        } else if (key instanceof RSAPrivateKey) {
            this.privateKey = (RSAPrivateKey) key;
        } else if (key instanceof RSAPublicKey) {
            this.publicKey = (RSAPublicKey) key;
        } else {
            // A null key fails here, when getClass is called, with a NullPointerException.
            throw new InvalidKeyException("This RSA asymmetric cipher implementation only operates with certain RSA keys" + " that exist in software (memory); unsupported key found (" + key.getClass().getName()
                    + ")");
        }

        // check the padding type
        final String transformation = paddingType.toUpperCase();
        if (transformation.equals("ECB")) {
            if (encrypting && (publicKey != null)) {
                paddingMode = 2;
            } else if (encrypting) {
                paddingMode = 1;
            } else {
                paddingMode = -1;
            }
        } else if (transformation.equals("0")) {
            paddingMode = 0;
        } else if (transformation.equals("1")) {
            paddingMode = 1;
        } else if (transformation.equals("2")) {
            paddingMode = 2;
        } else if (transformation.equals("OAEP")) {
            paddingMode = 3;
        } else {
            throw new InvalidKeyException("The selected PKCS #1 padding type is not supported with this RSA key; found: " + transformation + ", PKCS #1 padding types: ['ECB', '0', '1', '2', 'OAEP']");
        }

        this.encrypting = encrypting;
        // A null random falls back to the toolkit default, so random is never null after init.
        if (random == null) {
            this.random = Entrust.getDefaultSecureRandomInstance();
        } else {
            this.random = random;
        }
    }

    /**
     * See description for the super class implementation.
     */
    @Override
    byte[] processBlock(final byte[] inbuf, final int offset, final int len) throws BadPaddingException, IllegalBlockSizeException {
        // Key selection follows initEngine: a confined key wins, then a software private key, and
        // otherwise the public key set by init.
        if (confinedKey != null) {
            if (encrypting) {
                // With a confined key, encrypting means signing, and the padded private-key
                // operation goes through decryptPadded.
                return confinedKey.decryptPadded(inbuf, offset, len, paddingMode, oaepParams, random);
            } else {
                return confinedKey.decryptMessage(inbuf, offset, len, paddingMode, oaepParams, random);
            }
        } else if (privateKey != null) {
            if (encrypting) {
                return encodeBlock(inbuf, offset, len, paddingMode, oaepParams, privateKey);
            } else {
                return decodeBlock(inbuf, offset, len, paddingMode, oaepParams, privateKey);
            }
        } else {
            if (encrypting) {
                return encodeBlock(inbuf, offset, len, paddingMode, oaepParams, publicKey);
            } else {
                return decodeBlock(inbuf, offset, len, paddingMode, oaepParams, publicKey);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------
    // Raw RSA
    // -----------------------------------------------------------------------------------------------------

    /**
     * Perform the RSA computation (pseudo-private or pseudo-public) on the given message.
     * 
     * @param message the message, a big integer.
     * @return the computed result as a byte array.
     */
    byte[] rawRsa(final BigInteger message, final Key key) throws BadPaddingException, IllegalArgumentException {
        if (key instanceof RSAPublicKey) {
            final RSAPublicKey publicKey = (RSAPublicKey) key;
            RsaPaddedCipher.checkRange(message, publicKey.getModulus());
            return message.modPow(publicKey.getPublicExponent(), publicKey.getModulus()).toByteArray();
        } else if (key instanceof RSAPrivateCrtKey) {
            // use Chinese Remainder Theorem and Message Blinding
            final RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) key;
            final BigInteger modulus = crtKey.getModulus();
            RsaPaddedCipher.checkRange(message, modulus);

            final BigInteger publicExponent = crtKey.getPublicExponent();
            final BigInteger privateExponentMinus1 = crtKey.getPrivateExponent().subtract(BigInteger.valueOf(1));

            // blind the message: multiply it by a random value
            final byte[] randomBytes = new byte[2 * (modulus.bitLength() + 7) / 8];
            // These ten bytes are drawn from the generator and then discarded; only randomBytes
            // feeds the blinding value.
            final byte[] dummyBytes = new byte[10];
            random.nextBytes(dummyBytes);
            random.nextBytes(randomBytes);
            final BigInteger randomInt = new BigInteger(1, randomBytes).mod(modulus);
            final BigInteger exponentNegRandom = randomInt.modPow(publicExponent.subtract(BigInteger.valueOf(1)), modulus);
            // The blinded value is message times randomInt^e, reduced mod the modulus, so the
            // private-exponent work below never runs on the message as given.
            final BigInteger blindedMessage = message.multiply(randomInt.multiply(exponentNegRandom)).mod(modulus);

            // CRT exponentiation of the blinded message with the private exponent minus one
            final BigInteger primeP = crtKey.getPrimeP();
            final BigInteger primeQ = crtKey.getPrimeQ();
            final BigInteger intelP = blindedMessage.modPow(privateExponentMinus1.mod(primeP.subtract(BigInteger.valueOf(1))), primeP);
            final BigInteger intelQ = blindedMessage.modPow(privateExponentMinus1.mod(primeQ.subtract(BigInteger.valueOf(1))), primeQ);
            final BigInteger qInverse = primeP.modInverse(primeQ);
            final BigInteger w1 = intelQ.subtract(intelP).multiply(qInverse).mod(primeQ);
            final BigInteger cooked = w1.multiply(primeP).add(intelP);
            final BigInteger temp = cooked.multiply(exponentNegRandom).multiply(message).mod(modulus);

            // check message before returning it
            final BigInteger retBack = temp.modPow(publicExponent, modulus);
            if (retBack.compareTo(message) == 0) {
                return temp.toByteArray();
            } else {
                throw new BadPaddingException("Internal error during cryptographic operation.");
            }
        } else {
            final RSAPrivateKey privateKey = (RSAPrivateKey) key;
            RsaPaddedCipher.checkRange(message, privateKey.getModulus());
            return message.modPow(privateKey.getPrivateExponent(), privateKey.getModulus()).toByteArray();
        }
    }

    // -----------------------------------------------------------------------------------------------------
    // Helpers for PKCS #1 padding
    // -----------------------------------------------------------------------------------------------------

    /**
     * Check that the supplied big integer value is within valid range for modulus exponentiation. The message and
     * modulus are correct, if all the following conditions are true: {@code message > 1}, and
     * {@code modulus} {@code larger than}{@code message+1}.
     * 
     * @param message the big integer message to check.
     * @param modulus the big integer modulus (for the subsequent modulus operations) to check.
     * @exception IllegalArgumentException if the value is out of range or if the modulus is too small for the message.
     */
    private static void checkRange(final BigInteger message, final BigInteger modulus) throws IllegalArgumentException {
        // Only values from 2 to modulus-2 inclusive pass; for a modulus of 33 that is 2 to 31.
        // Zero, one and modulus-1 are rejected, as are negative values and values at or above the
        // modulus.
        if ((message.compareTo(BigInteger.ONE) == 1) && (message.compareTo(modulus.subtract(BigInteger.ONE)) == -1)) {
            return;
        }
        throw new IllegalArgumentException("message is out of range for the modulus");
    }

    /**
     * Perform the necessary padding of the supplied data and run the RSA encryption (pseudo-private key ops, or
     * pseudo-public key ops) on the padded data. Use the supplied PKCS #1 padding scheme.
     * 
     * @param data the unpadded data to process.
     * @param offset the offset of data within the buffer.
     * @param dataLen the meaningful length of data within the buffer.
     * @param paddingType the type of PKCS #1 padding.
     * @param oaepParams the encoded OAEP padding parameters.
     * @param key the RSA key, public or private.
     * @return the RSA computation results in a byte array.
     * @exception BadPaddingException if the necessary PKCS #1 padding is somehow broken.
     */
    private byte[] encodeBlock(final byte[] data, final int offset, final int dataLen, final int paddingType, final byte[] oaepParams, final Key key) throws BadPaddingException {
        try {
            BigInteger modulus;
            if (key instanceof RSAPublicKey) {
                modulus = ((RSAPublicKey) key).getModulus();
            } else {
                modulus = ((RSAPrivateKey) key).getModulus();
            }
            // The padded block is one byte shorter than the modulus, so its value stays below the
            // modulus; a 2048-bit modulus gives 256 bytes and a 255-byte padded block.
            final int targetSize = (modulus.bitLength() + 7) / 8 - 1;

            final byte[] paddedData = Pkcs1Padding.encodeBlock(data, targetSize, offset, dataLen, paddingType, oaepParams, random);
            final byte[] result = rawRsa(new BigInteger(1, paddedData), key);

            // check if we got the expected length result, i.e. the expected modulus size (with leading zeroes)
            final int diff = (((modulus.bitLength() + 7) / 8) - result.length);

            // A 2048-bit result whose top bit is set comes back as 257 bytes starting with 0; the
            // zero is dropped to give 256.
            if ((diff < 0) && (result[0] == 0)) {
                // we got an excessive leading byte that we should eliminate
                final byte[] temp = new byte[result.length - 1];
                System.arraycopy(result, 1, temp, 0, result.length - 1);
                return temp;
            } else if (diff > 0) {
                // we need again to add leading zeros to the byte array
                final byte[] temp = new byte[result.length + diff];
                System.arraycopy(result, 0, temp, diff, result.length);
                return temp;
            }
            return result;
        } finally {
            // The FIPS public-key check runs in the finally block, so it also runs when padding or
            // the RSA step throws.
            if (SecurityEngine.isInFIPSMode()) {
                // Perform the pairwise consistency check in FIPS mode.
                if (key instanceof RSAPublicKey) {
                    PssEncoding.checkFipsPublicKey((RSAPublicKey) key);
                }
            }
        }
    }

    /**
     * Perform the RSA decryption (pseudo-private key ops, or pseudo-public key ops) on the given data. Execute
     * necessary padding checks for the supplied PKCS #1 padding scheme after the RSA computation.
     * 
     * @param data the RSA encrypted data to decrypt.
     * @param offset the offset of data within the buffer.
     * @param dataLen the meaningful length of data within the buffer.
     * @param paddingType the type of PKCS #1 padding.
     * @param oaepParams the encoded OAEP padding parameters.
     * @param key the RSA key, public or private.
     * @return the decrypted data with the padding removed.
     * @exception BadPaddingException if the necessary PKCS #1 padding is somehow broken.
     */
    private byte[] decodeBlock(final byte[] data, final int offset, final int dataLen, final int paddingType, final byte[] oaepParams, Key key) throws BadPaddingException {
        final Key checkKey = key;
        try {
            // we do expect the ciphertext to have the expected key ciphertext length with leading zeroes
            final byte[] rsaInput = new byte[dataLen];
            System.arraycopy(data, offset, rsaInput, 0, dataLen);
            final BigInteger modInput = new BigInteger(1, rsaInput);
            BigInteger modulus;
            if (key instanceof RSAPublicKey) {
                modulus = ((RSAPublicKey) key).getModulus();
            } else {
                modulus = ((RSAPrivateKey) key).getModulus();
            }
            final byte[] result = rawRsa(modInput, key);
            // The decrypted block is expected at one byte less than the modulus length, the same
            // size encodeBlock pads to; for a 2048-bit modulus that is 255 bytes.
            final int targetSize = ((modulus.bitLength() + 7) / 8) - 1;
            // the key is not needed any more
            key = null;
            byte[] dataToUnpad = null;

            // check if we got the expected length result, i.e. the expected modulus size (with leading zeroes)
            final int diff = (result.length - targetSize);
            // Before unpadding, the result is made exactly targetSize bytes. One extra leading
            // zero is dropped, and a short result is left-padded with zeros. Any other overlength
            // is rejected as too large.
            if (diff != 0) {
                if ((diff == 1) && (result[0] == 0)) {
                    // we got an excessive leading byte, e.g. the sign byte of the big integer, we eliminate it
                    dataToUnpad = new byte[targetSize];
                    System.arraycopy(result, diff, dataToUnpad, 0, targetSize);
                } else if (diff < 0) {
                    // we need to add leading zeros to the byte array
                    dataToUnpad = new byte[targetSize];
                    System.arraycopy(result, 0, dataToUnpad, -diff, targetSize + diff);
                } else {
                    // byte[] was too long
                    throw new BadPaddingException("Plaintext too large");
                }
            } else {
                // no need to modify the result
                dataToUnpad = result;
            }

            // Pkcs1Padding receives a block of exactly targetSize bytes, or result itself when it
            // already has that length.
            return Pkcs1Padding.decodeBlock(dataToUnpad, paddingType, oaepParams);
        } finally {
            if (SecurityEngine.isInFIPSMode()) {
                // Perform the pairwise consistency check in FIPS mode.
                if (checkKey instanceof RSAPublicKey) {
                    PssEncoding.checkFipsPublicKey((RSAPublicKey) checkKey);
                }
            }
        }
    }

}
