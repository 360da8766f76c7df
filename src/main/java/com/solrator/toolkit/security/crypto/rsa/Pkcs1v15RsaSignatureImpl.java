package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.util.SecureUtils;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;

/**
 * PKCS#1 v1.5 signer that adds a DigestInfo prefix to the digest and hands the RSA operation to a
 * pluggable RsaSignerBase engine.
 */
abstract class Pkcs1v15RsaSignatureImpl extends RsaSignatureImpl {

    Pkcs1v15RsaSignatureImpl(DigitalSignatureImpl.DigestAlgorithmInfo pDigestAlgorithmInfo, RsaSignerBase pEngine, byte[] pDigestPrefix) {
        super(pDigestAlgorithmInfo);
        engine = pEngine;
        digestPrefix = pDigestPrefix;
    }

    /**
     * Set by initFromKey from the engine's return value, so it is zero until the engine has been
     * initialized.
     */
    int modulusLength; // keyLength in octets
    RsaSignerBase engine;
    /**
     * Prefix encoded in front of the digest when signing; an empty prefix signs the bare digest.
     */
    byte[] digestPrefix;

    // Prefixed with DigestInfo SEQUENCE and DigestAlgorithmIdentifier structures,
    // each with and without NULL algorithm parameters.
    final static byte[] md2PrefixWithNull = {
                                             0x30,0x20, // DigestInfo Sequence
                                             0x30,0x0c, //   AlgorithmIdentifier Sequence
                                             0x06,0x08,0x2a,(byte)0x86,(byte)0x48,(byte)0x86,(byte)0xf7,0x0d,0x02,0x02, // ALG OID 1.2.840.113549.2.2
                                             0x05,0x00, //     (NULL)
                                             0x04,0x10, // DigestInfo Digest OctetString
    };
    /**
     * Each variant without NULL is two octets shorter than the one with NULL, so both outer length
     * bytes drop by 2, here from 0x20 to 0x1e and from 0x0c to 0x0a.
     */
    final static byte[] md2Prefix = {
                                     0x30,0x1e, // DigestInfo Sequence
                                     0x30,0x0a, //   AlgorithmIdentifier Sequence
                                     0x06,0x08,0x2a,(byte)0x86,(byte)0x48,(byte)0x86,(byte)0xf7,0x0d,0x02,0x02, // ALG OID 1.2.840.113549.2.2
                                     0x04,0x10, // DigestInfo Digest OctetString
    };
    final static byte[] md5PrefixWithNull = {
                                             0x30,0x20, // DigestInfo Sequence
                                             0x30,0x0c, //   AlgorithmIdentifier Sequence
                                             0x06,0x08,0x2a,(byte)0x86,(byte)0x48,(byte)0x86,(byte)0xf7,0x0d,0x02,0x05, // ALG OID 1.2.840.113549.2.5
                                             0x05,0x00, //     (NULL)
                                             0x04,0x10, // DigestInfo Digest OctetString
    };
    final static byte[] md5Prefix = {
                                     0x30,0x1e, // DigestInfo Sequence
                                     0x30,0x0a, //   AlgorithmIdentifier Sequence
                                     0x06,0x08,0x2a,(byte)0x86,(byte)0x48,(byte)0x86,(byte)0xf7,0x0d,0x02,0x05,// ALG OID 1.2.840.113549.2.5
                                     0x04,0x10, // DigestInfo Digest OctetString
    };
    final static byte[] sha1PrefixWithNull = {
                                              0x30,0x21, // DigestInfo Sequence
                                              0x30,0x09, //   AlgorithmIdentifier Sequence
                                              0x06,0x05,0x2b,0x0e,0x03,0x02,0x1a, // ALG OID 1.3.14.3.2.26
                                              0x05,0x00, //     (NULL)
                                              0x04,0x14, // DigestInfo Digest OctetString
    };
    final static byte[] sha1Prefix = {
                                      0x30,0x1f, // DigestInfo Sequence
                                      0x30,0x07, //   AlgorithmIdentifier Sequence
                                      0x06,0x05,0x2b,0x0e,0x03,0x02,0x1a, // ALG OID 1.3.14.3.2.26
                                      0x04,0x14, // DigestInfo Digest OctetString
    };
    final static byte[] sha224PrefixWithNull = {
                                                0x30,0x2d, // DigestInfo Sequence
                                                0x30,0x0d, //   AlgorithmIdentifier Sequence
                                                0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x04, // ALG OID 2.16.840.1.101.3.4.2.4
                                                0x05,0x00, //     (NULL)
                                                0x04,0x1c, // DigestInfo Digest OctetString
    };
    final static byte[] sha224Prefix = {
                                        0x30,0x2b, // DigestInfo Sequence
                                        0x30,0x0b, //   AlgorithmIdentifier Sequence
                                        0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x04, // ALG OID 2.16.840.1.101.3.4.2.4
                                        0x04,0x1c, // DigestInfo Digest OctetString
    };
    final static byte[] sha256PrefixWithNull = {
                                                0x30,0x31, // DigestInfo Sequence
                                                0x30,0x0d, //   AlgorithmIdentifier Sequence
                                                0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x01, // ALG OID 2.16.840.1.101.3.4.2.1
                                                0x05,0x00, //     (NULL)
                                                0x04,0x20, // DigestInfo Digest OctetString
    };
    final static byte[] sha256Prefix = {
                                        0x30,0x2f, // DigestInfo Sequence
                                        0x30,0x0b, //   AlgorithmIdentifier Sequence
                                        0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x01, // ALG OID 2.16.840.1.101.3.4.2.1
                                        0x04,0x20, // DigestInfo Digest OctetString
    };
    final static byte[] sha384PrefixWithNull = {
                                                0x30,0x41, // DigestInfo Sequence
                                                0x30,0x0d, //   AlgorithmIdentifier Sequence
                                                0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x02, // ALG OID 2.16.840.1.101.3.4.2.2
                                                0x05,0x00, //     (NULL)
                                                0x04,0x30, // DigestInfo Digest OctetString
    };
    final static byte[] sha384Prefix = {
                                        0x30,0x3f, // DigestInfo Sequence
                                        0x30,0x0b, //   AlgorithmIdentifier Sequence
                                        0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x02, // ALG OID 2.16.840.1.101.3.4.2.2
                                        0x04,0x30, // DigestInfo Digest OctetString
    };
    final static byte[] sha512PrefixWithNull = {
                                                0x30,0x51, // DigestInfo Sequence
                                                0x30,0x0d, //   AlgorithmIdentifier Sequence
                                                0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x03, // ALG OID 2.16.840.1.101.3.4.2.3
                                                0x05,0x00, //     (NULL)
                                                0x04,0x40, // DigestInfo Digest OctetString
    };
    final static byte[] sha512Prefix = {
                                        0x30,0x4f, // DigestInfo Sequence
                                        0x30,0x0b, //   AlgorithmIdentifier Sequence
                                        0x06,0x09,0x60,(byte)0x86,0x48,0x01,0x65,0x03,0x04,0x02,0x03, // ALG OID 2.16.840.1.101.3.4.2.3
                                        0x04,0x40, // DigestInfo Digest OctetString
    };
    // Empty prefix, for digests that are signed without a DigestInfo structure.
    final static byte[] emptyPrefix = new byte[0];

    /**
     * Keys are wrapped arrays, and ByteBuffer equality and hashing use the remaining bytes, so any
     * array with the same contents finds its entry.
     */
    final static HashMap<ByteBuffer, byte[]> prefixVariants = new HashMap<ByteBuffer, byte[]>();
    static {
        // Map with and without null variants.
        prefixVariants.put(ByteBuffer.wrap(md2PrefixWithNull), md2Prefix);
        prefixVariants.put(ByteBuffer.wrap(md5PrefixWithNull), md5Prefix);
        prefixVariants.put(ByteBuffer.wrap(sha1PrefixWithNull), sha1Prefix);
        prefixVariants.put(ByteBuffer.wrap(sha224PrefixWithNull), sha224Prefix);
        prefixVariants.put(ByteBuffer.wrap(sha256PrefixWithNull), sha256Prefix);
        prefixVariants.put(ByteBuffer.wrap(sha384PrefixWithNull), sha384Prefix);
        prefixVariants.put(ByteBuffer.wrap(sha512PrefixWithNull), sha512Prefix);
        // Map in reverse for lookup in either direction.
        prefixVariants.put(ByteBuffer.wrap(md2Prefix), md2PrefixWithNull);
        prefixVariants.put(ByteBuffer.wrap(md5Prefix), md5PrefixWithNull);
        prefixVariants.put(ByteBuffer.wrap(sha1Prefix), sha1PrefixWithNull);
        prefixVariants.put(ByteBuffer.wrap(sha224Prefix), sha224PrefixWithNull);
        prefixVariants.put(ByteBuffer.wrap(sha256Prefix), sha256PrefixWithNull);
        prefixVariants.put(ByteBuffer.wrap(sha384Prefix), sha384PrefixWithNull);
        // Each prefix maps to its counterpart in both directions, so toggling twice returns the
        // original contents.
        prefixVariants.put(ByteBuffer.wrap(sha512Prefix), sha512PrefixWithNull);
    }

    /**
     * Initializes for signing, including the key strength check.
     */
    @Override
    protected final void engineInit(PrivateKey key, AlgorithmParameterSpec params)
            throws InvalidKeyException {
        // The key is checked for null here, before the engine sees it.
        initFromKey(true, key, params);
    }

    final void initFromKey(boolean signing, Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("The key cannot be null");
        } else {
            // The engine validates the key type and returns the modulus length in octets, and
            // checkKeyStrength below relies on that value.
            modulusLength =
                signing
                ? engine.initSign(key)
                : engine.initVerify(key);
        }
        // Parameters are rejected only after the engine has already been initialized with the key.
        if (params != null)
            throw new InvalidKeyException("Invalid Algorithm Parameters: Algorithm parameters are not supported");
        DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo = getDigestAlgInfo();
        // Without digest info the digest size is unknown until signing, so the strength check is
        // deferred to engineSignUsingDigest.
        if (digestAlgInfo != null)
            checkKeyStrength(digestAlgInfo.getDigestSize());
    }

    /**
     * Ensure the RSA public modulus size is big enough. PKCS#1 v1.5 requires
     * the modulus to accomodate the digest prefix, the digest, at least 8
     * octets of padding and 3 further octets.
     *
     * @param digestSize
     *            the byte length of the message digest.
     * @throws InvalidKeyException
     *             if the modulus is too small.
     */
    final void checkKeyStrength(final int digestSize)
            throws InvalidKeyException {
        final int digestInfoLength = digestSize + digestPrefix.length;
        // For SHA-256 with the NULL prefix this is 32 + 19 + 11 = 62 octets, which means at least
        // a 496-bit key.
        final int minModulusLength = digestInfoLength + 11;

        if (modulusLength < minModulusLength) {
            throw new InvalidKeyException(
                    "The RSA key is not strong enough to be used with the RSA_PKCS1_v1_5 algorithm when configured to use "
                            + (getDigestAlgInfo() != null
                                    ? "the '" + getDigestAlgInfo().getDigestAlgName() + "'"
                                    : "a " + (digestSize << 3) + "-bit")
                            + " digest algorithm; key must have a strength of at least " + (minModulusLength << 3)
                            + " bits");
        }
    }

    @Override
    protected final byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
        if (getDigestAlgInfo() == null) {
            try {
                // The check runs here instead because the digest size is known only from the
                // digest actually supplied.
                checkKeyStrength(digest.length);
            } catch (final InvalidKeyException ex) {
                throw new SignatureException("Invalid key", ex);
            }
        }
        return engine.signParts(digestPrefix, digest, getPrng());
    }

    @Override
    protected final int engineSignUsingDigest(byte[] digest, byte[] pSignature, int outOffset, int pLen) throws SignatureException {
        byte[] signatureByte = engineSignUsingDigest(digest);
        try {
            // The caller's buffer must hold modulusLength octets from outOffset; pLen is not
            // checked, so a short buffer throws IndexOutOfBoundsException.
            System.arraycopy(signatureByte, 0, pSignature, outOffset, signatureByte.length);
            return signatureByte.length;
        } finally {
            // The temporary signature copy is wiped on both the success path and the failure path.
            SecureUtils.wipe(signatureByte);
            signatureByte = null;
        }
    }

    /**
     * Returns the variant of the given DigestInfo prefix with the NULL
     * algorithm parameters added or removed.
     *
     * @param prefix The DigestInfo prefix.
     * @return The other variant, or an empty array if none is known.
     */
    static byte[] toggleNullParam(byte[] prefix) {
        // Wrapping the caller's array does not copy it, and the lookup only reads from it.
        byte[] toggledPrefix = prefixVariants.get(ByteBuffer.wrap(prefix));
        if (toggledPrefix == null)
            toggledPrefix = new byte[0];
        return toggledPrefix;
    }

}
