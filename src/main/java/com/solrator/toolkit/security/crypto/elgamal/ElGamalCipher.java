package com.solrator.toolkit.security.crypto.elgamal;

import com.solrator.toolkit.security.crypto.cipher.AsymmetricCipher;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * ElGamal cipher SPI over Diffie-Hellman keys (p, g, y = g^x mod p), the keys the ElGamal key pair
 * generator and key factory aliases give. One block is encrypted: the message is padded as in
 * PKCS #1 v1.5 encryption (0x02, at least 8 nonzero random bytes, 0x00, message) to one byte less
 * than p, and the ciphertext is the pair (g^k mod p, m * y^k mod p) for a random k, each element as
 * many bytes as p.
 */
public class ElGamalCipher extends AsymmetricCipher {
    private BigInteger p;

    private BigInteger g;

    // y when encrypting, x when decrypting
    private BigInteger exponent;

    private boolean encrypting;

    private int primeBytes;

    @Override
    protected final void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Only ECB is accepted, in any letter case.
        if (!"ECB".equalsIgnoreCase(mode))
            throw new NoSuchAlgorithmException("The requested ElGamal mode is not supported: " + mode);
    }

    @Override
    protected final void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"PKCS1Padding".equalsIgnoreCase(padding))
            throw new NoSuchPaddingException("The requested ElGamal padding scheme is not supported: " + padding);
    }

    @Override
    protected final AlgorithmParameters engineGetParameters() {
        SecurityEngine.assertCryptoOperationsAllowed();
        // This cipher has no parameters, so null is returned once the check passes.
        return null;
    }

    @Override
    protected final int engineGetKeySize(Key key) throws InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (!(key instanceof DHKey))
            throw new InvalidKeyException("The ElGamal cipher only operates with Diffie-Hellman keys");
        // The key size is the bit length of p, not of the exponent.
        return ((DHKey) key).getParams().getP().bitLength();
    }

    @Override
    protected int implInit(int opmode, Key key, AlgorithmParameters params, AlgorithmParameterSpec spec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Parameters are rejected even when empty.
        if (params != null || spec != null)
            throw new InvalidAlgorithmParameterException("The ElGamal cipher takes no algorithm parameters");

        // Wrap and encrypt take the public key, every other opmode the private key.
        encrypting = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
        // A key of the wrong kind for the opmode, or null, falls through to the exception.
        if (encrypting && key instanceof DHPublicKey)
            exponent = ((DHPublicKey) key).getY();
        else if (!encrypting && key instanceof DHPrivateKey)
            exponent = ((DHPrivateKey) key).getX();
        else
            throw new InvalidKeyException("The ElGamal cipher needs a Diffie-Hellman "
                    + (encrypting ? "public" : "private") + " key; found "
                    + (key == null ? "null" : key.getClass().getName()));

        p = ((DHKey) key).getParams().getP();
        g = ((DHKey) key).getParams().getG();
        // For example, a 1024-bit p gives 128 bytes and a 1025-bit p gives 129.
        primeBytes = (p.bitLength() + 7) / 8;
        return primeBytes;
    }

    @Override
    protected final byte[] implProcessData(byte[] input, int offset, int inputLength) throws BadPaddingException,
            IllegalBlockSizeException {
        if (encrypting)
            return encrypt(input, offset, inputLength);
        else
            return decrypt(input, offset, inputLength);
    }

    @Override
    protected final int implGetOutputSize(int inputLength) {
        // Encrypting gives two elements; decrypting gives at most the message of one element.
        return encrypting ? 2 * primeBytes : primeBytes;
    }

    private byte[] encrypt(byte[] input, int offset, int inputLength) throws BadPaddingException,
            IllegalBlockSizeException {
        // The 11 bytes cover 0x02, 8 padding bytes and 0x00, plus the block being one byte short
        // of p. With primeBytes 128 the message can be at most 117 bytes: 1 + 8 + 1 + 117 = 127.
        if (inputLength > primeBytes - 11)
            throw new IllegalBlockSizeException("The ElGamal message can be at most " + (primeBytes - 11)
                    + " bytes long");
        SecureRandom random = getPrng();
        // The top byte of p is non-zero, so any block one byte shorter is below p and survives mod
        // p.
        byte[] block = new byte[primeBytes - 1];
        int separator = block.length - inputLength - 1;
        block[0] = 0x02;
        byte[] nonzero = new byte[1];
        for (int i = 1; i < separator; i++) {
            // A zero would be read as the separator on decrypt, so it is drawn again.
            do {
                random.nextBytes(nonzero);
            } while (nonzero[0] == 0);
            block[i] = nonzero[0];
        }
        System.arraycopy(input, offset, block, separator + 1, inputLength);

        // k is drawn from [1, p - 2]
        BigInteger k;
        do {
            // Rejection sampling over p's bit length; 0 and values of p - 1 or more are drawn
            // again.
            k = new BigInteger(p.bitLength(), random);
        } while (k.signum() == 0 || k.compareTo(p.subtract(BigInteger.ONE)) >= 0);
        BigInteger a = g.modPow(k, p);
        BigInteger b = new BigInteger(1, block).multiply(exponent.modPow(k, p)).mod(p);

        byte[] result = new byte[2 * primeBytes];
        System.arraycopy(toBytes(a, primeBytes), 0, result, 0, primeBytes);
        System.arraycopy(toBytes(b, primeBytes), 0, result, primeBytes, primeBytes);
        return result;
    }

    private byte[] decrypt(byte[] input, int offset, int inputLength) throws BadPaddingException,
            IllegalBlockSizeException {
        // Both elements must be present at full width; any other length is rejected before
        // arithmetic.
        if (inputLength != 2 * primeBytes)
            throw new IllegalBlockSizeException("An ElGamal ciphertext has " + (2 * primeBytes) + " bytes");
        byte[] element = new byte[primeBytes];
        System.arraycopy(input, offset, element, 0, primeBytes);
        BigInteger a = new BigInteger(1, element);
        System.arraycopy(input, offset + primeBytes, element, 0, primeBytes);
        BigInteger b = new BigInteger(1, element);

        // m = b / a^x = b * a^(p - 1 - x) mod p
        BigInteger m = b.multiply(a.modPow(p.subtract(BigInteger.ONE).subtract(exponent), p)).mod(p);
        // toBytes throws if m needs more than primeBytes - 1 bytes, and restores leading zero
        // bytes.
        byte[] block = toBytes(m, primeBytes - 1);
        if (block[0] != 0x02)
            throw new BadPaddingException("Decoding error.");
        // The search starts after 0x02; index 9 is the earliest valid separator, after 8 padding
        // bytes.
        int separator = 1;
        while (separator < block.length && block[separator] != 0)
            separator++;
        // Below 9 means fewer than 8 padding bytes; block.length means no separator was found.
        if (separator < 9 || separator == block.length)
            throw new BadPaddingException("Decoding error.");
        byte[] message = new byte[block.length - separator - 1];
        System.arraycopy(block, separator + 1, message, 0, message.length);
        return message;
    }

    /** @return value as exactly length unsigned big-endian bytes */
    private static byte[] toBytes(BigInteger value, int length) throws BadPaddingException {
        // toByteArray can prepend a 0x00 sign byte: 0x80 gives [0x00, 0x80], which length 1 trims
        // to [0x80].
        byte[] bytes = value.toByteArray();
        int start = 0;
        while (bytes.length - start > length) {
            if (bytes[start++] != 0)
                throw new BadPaddingException("Decoding error.");
        }
        byte[] result = new byte[length];
        // Right-aligned, so shorter values get leading zero bytes.
        System.arraycopy(bytes, start, result, length - (bytes.length - start), bytes.length - start);
        return result;
    }
}
