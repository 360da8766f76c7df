package com.solrator.toolkit.security.crypto.rsa;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * The RSA primitives of PKCS #1 (RFC 8017): RSASP1, RSAVP1 and the EMSA-PKCS1-v1_5 block.
 */
final class RsaPrimitives {

    private RsaPrimitives() {
    }

    /** The modulus length in octets. */
    static int privateKeyLength(RSAPrivateKey key) {
        // Bits are rounded up to octets, so 1024 bits give 128 and 1025 give 129.
        return (key.getModulus().bitLength() + 7) >>> 3;
    }

    /** The modulus length in octets. */
    static int publicKeyLength(RSAPublicKey key) {
        return (key.getModulus().bitLength() + 7) >>> 3;
    }

    /**
     * RSASP1: the signature representative of msgRep, as modulusLength octets. A CRT key computes
     * blinded, with the random number generator, and the result is checked against the public
     * exponent before it is returned.
     */
    static byte[] rawSign(RSAPrivateKey key, int modulusLength, byte[] msgRep, SecureRandom rng)
            throws SignatureException {
        BigInteger n = key.getModulus();
        BigInteger m = new BigInteger(1, msgRep);
        // RSASP1 needs 0 <= m < n. msgRep is read as unsigned, so only the upper bound needs
        // checking.
        if (m.compareTo(n) >= 0) {
            throw new SignatureException("The message representative is out of range for the RSA modulus");
        }
        BigInteger s;
        // The CRT path needs e both for blinding and for checking the result. A CRT key without e
        // takes the plain exponentiation below.
        if (key instanceof RSAPrivateCrtKey && ((RSAPrivateCrtKey) key).getPublicExponent() != null) {
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
            BigInteger e = crt.getPublicExponent();
            BigInteger r;
            // r must be a nonzero unit mod n so that r.modInverse(n) exists, and the loop draws
            // again until it is. Reducing mod n keeps r below n.
            do {
                r = new BigInteger(n.bitLength(), rng).mod(n);
            } while (r.signum() == 0 || !r.gcd(n).equals(BigInteger.ONE));
            // The CRT steps work on m * r^e. Since (m * r^e)^d = m^d * r, multiplying by r^-1 at
            // the end gives m^d.
            BigInteger blinded = m.multiply(r.modPow(e, n)).mod(n);
            BigInteger p = crt.getPrimeP();
            BigInteger q = crt.getPrimeQ();
            BigInteger s1 = blinded.modPow(crt.getPrimeExponentP(), p);
            BigInteger s2 = blinded.modPow(crt.getPrimeExponentQ(), q);
            // Recombination h = (s1 - s2) * qInv mod p. BigInteger.mod never returns a negative
            // value, so s1 < s2 is handled.
            BigInteger h = s1.subtract(s2).multiply(crt.getCrtCoefficient()).mod(p);
            s = s2.add(q.multiply(h)).multiply(r.modInverse(n)).mod(n);
            // s^e must give back m. A faulty CRT computation therefore throws rather than
            // returning a signature.
            if (!s.modPow(e, n).equals(m)) {
                throw new SignatureException("Internal error during the RSA signature operation");
            }
        } else {
            s = m.modPow(key.getPrivateExponent(), n);
        }
        return toOctets(s, modulusLength);
    }

    /**
     * RSAVP1: the message representative of a signature, as modulusLength octets.
     */
    static byte[] rawRecover(RSAPublicKey key, int modulusLength, byte[] signature) throws SignatureException {
        BigInteger n = key.getModulus();
        BigInteger s = new BigInteger(1, signature);
        // RSAVP1 needs s < n. Read as unsigned, s is never negative.
        if (s.compareTo(n) >= 0) {
            throw new SignatureException("The signature representative is out of range for the RSA modulus");
        }
        return toOctets(s.modPow(key.getPublicExponent(), n), modulusLength);
    }

    /**
     * EMSA-PKCS1-v1_5: writes 0x00 0x01 0xFF..0xFF 0x00 prefix digest to out, modulusLength octets.
     */
    static void encodeSignatureBlock(byte[] digest, int modulusLength, byte[] prefix, byte[] out) {
        int tLen = prefix.length + digest.length;
        // The 11 octets are the three fixed octets 0x00, 0x01, 0x00 plus at least eight 0xff
        // octets. For example, SHA-256 with a 19-octet prefix gives tLen 51 and needs 62 octets.
        if (modulusLength < tLen + 11) {
            throw new IllegalArgumentException("The RSA modulus is too short for the digest");
        }
        out[0] = 0x00;
        out[1] = 0x01;
        // psEnd is the index of the 0x00 separator. The 0xff octets fill indexes 2 to psEnd - 1.
        int psEnd = modulusLength - tLen - 1;
        for (int i = 2; i < psEnd; i++) {
            out[i] = (byte) 0xff;
        }
        out[psEnd] = 0x00;
        System.arraycopy(prefix, 0, out, psEnd + 1, prefix.length);
        System.arraycopy(digest, 0, out, psEnd + 1 + prefix.length, digest.length);
    }

    /**
     * Checks that the public key can be an RSA public key: an odd modulus of at least 512 bits,
     * and an odd public exponent between 3 and the modulus.
     *
     * @throws SecurityException if it can't
     */
    static void checkPublicKey(RSAPublicKey key) throws SecurityException {
        if (key == null) {
            throw new SecurityException("No RSA public key");
        }
        BigInteger n = key.getModulus();
        BigInteger e = key.getPublicExponent();
        // testBit(0) is the odd check.
        if (n == null || n.signum() <= 0 || !n.testBit(0) || n.bitLength() < 512) {
            throw new SecurityException("The RSA modulus must be odd and at least 512 bits long");
        }
        if (e == null || !e.testBit(0) || e.compareTo(BigInteger.valueOf(3)) < 0 || e.compareTo(n) >= 0) {
            throw new SecurityException("The RSA public exponent must be odd and between 3 and the modulus");
        }
    }

    /** I2OSP: the value as exactly length octets, big-endian. */
    static byte[] toOctets(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        // toByteArray is two's complement, so it can be one octet longer than length (a sign
        // octet) or shorter. For example, a 2048-bit value with its top bit set gives 257 octets,
        // and the leading zero is dropped. Shorter values are left-padded with zeros.
        if (bytes.length == length) {
            return bytes;
        }
        byte[] out = new byte[length];
        if (bytes.length > length) {
            // the sign octet of BigInteger
            System.arraycopy(bytes, bytes.length - length, out, 0, length);
        } else {
            System.arraycopy(bytes, 0, out, length - bytes.length, bytes.length);
        }
        return out;
    }
}
