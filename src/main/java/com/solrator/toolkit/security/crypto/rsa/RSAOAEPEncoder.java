/*
 * Encodes and decodes RSA-OAEP blocks. The two protected entry points delegate to encodeOaep and
 * decodeOaep, which build and parse a len-byte block of masked seed followed by masked data block
 * (DB), with no leading zero octet. Each encoder and decoder first turns DER-encoded OAEP
 * parameters into an RSAOAEPParameterSpec, using the built-in default block when the array is
 * empty, and takes from it the label digest, the MGF1 digest and the label. Encoding lays out
 * lHash, zero padding, a 0x01 separator and the message, then masks DB from the seed and the seed
 * from the masked DB through mgf1 and xorBlocks; decoding undoes the masks in reverse order and
 * leaves the padding check to locateMessage. The only shared state is the constant tables, which
 * callers read but must never modify.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * <p>RSA OAEP Encoder</p>
 *
 */
public class RSAOAEPEncoder {

    // Separator byte placed between the zero padding and the message
    private static byte[] paddingByte = new byte[]{0x01};

    // SHAs of the empty string (these are stored as byte array SHA digests)
    private static final byte[] emptyDigestSha1 = {-38, 57, -93, -18, 94, 107, 75, 13, 50, 85, -65, -17, -107, 96, 24, -112, -81, -40,
            7, 9};
    /**
     * defaultLabelHash returns these arrays themselves as lHash, so each must be exactly as long
     * as hashLength reports for its algorithm, because every DB offset is computed from
     * mHashLength rather than from lHash.length.
     */
    private static final byte[] emptyDigestSha224 = {-47, 74, 2, -116, 42, 58, 43, -55, 71, 97, 2, -69, 40, -126, 52, -60, 21, -94, -80,
            31, -126, -114, -90, 42, -59, -77, -28, 47};
    private static final byte[] emptyDigestSha256 = {-29, -80, -60, 66, -104, -4, 28, 20, -102, -5, -12, -56, -103, 111, -71, 36, 39,
            -82, 65, -28, 100, -101, -109, 76, -92, -107, -103, 27, 120, 82, -72, 85};
    private static final byte[] emptyDigestSha384 = {56, -80, 96, -89, 81, -84, -106, 56, 76, -39, 50, 126, -79, -79, -29, 106, 33, -3,
            -73, 17, 20, -66, 7, 67, 76, 12, -57, -65, 99, -10, -31, -38, 39, 78, -34, -65, -25, 111, 101, -5, -43, 26,
            -46, -15, 72, -104, -71, 91};
    private static final byte[] emptyDigestSha512 = {-49, -125, -31, 53, 126, -17, -72, -67, -15, 84, 40, 80, -42, 109, -128, 7, -42,
            32, -28, 5, 11, 87, 21, -36, -125, -12, -87, 33, -45, 108, -23, -50, 71, -48, -47, 60, 93, -123, -14, -80,
            -1, -125, 24, -46, -121, 126, -20, 47, 99, -71, 49, -67, 71, 65, 122, -127, -91, 56, 50, 122, -7, 39, -38,
            62};

    // DER-encoded default OAEP parameters (SHA-1 hash, MGF1 with SHA-1, empty label)
    private static final byte[] defaultOaepParams = {(byte) 48, (byte) 56, (byte) -96, (byte) 11, (byte) 48, (byte) 9, (byte) 6, (byte) 5, (byte) 43, (byte) 14, (byte) 3, (byte) 2, (byte) 26, (byte) 5, (byte) 0, (byte) -95, (byte) 24, (byte) 48, (byte) 22, (byte) 6, (byte) 9, (byte) 42, (byte) -122, (byte) 72, (byte) -122, (byte) -9, (byte) 13, (byte) 1, (byte) 1, (byte) 8, (byte) 48, (byte) 9, (byte) 6, (byte) 5, (byte) 43, (byte) 14, (byte) 3, (byte) 2, (byte) 26, (byte) 5, (byte) 0, (byte) -94, (byte) 15, (byte) 48, (byte) 13, (byte) 6, (byte) 9, (byte) 42, (byte) -122, (byte) 72, (byte) -122, (byte) -9, (byte) 13, (byte) 1, (byte) 1, (byte) 9, (byte) 4, (byte) 0};

    /**
     * EM is the source buffer: msgLen message bytes are read from it starting at offset sLen, and
     * the result is a new len-byte block. With SHA-1 (hLen 20) and len 128, at most 128 - 40 - 1 =
     * 87 message bytes fit.
     */
    protected static byte[] EME_OAEP_ENCODE(byte[] EM, byte[] oaepParams, int len, int sLen, int msgLen,
                                            SecureRandom random) throws BadPaddingException {
        return encodeOaep(EM, oaepParams, len, sLen, msgLen, random);
    }

    /**
     * EM must be the full encoded block (seed then DB, no leading zero octet); the recovered
     * message is returned as a new array, and any malformed block gives BadPaddingException.
     */
    protected static byte[] EME_OAEP_DECODE(byte[] EM, byte[] oaepParams)
            throws BadPaddingException {
        return decodeOaep(EM, oaepParams);
    }

    // determine hash length for a given algorithm
    private static int hashLength(AlgorithmID aid) throws BadPaddingException {
        // Starts at 0 so that an algorithm matching none of the five OIDs is caught by the check
        // below; each OID check is independent, and at most one can match.
        int mHashLength = 0;
        if (ObjectID.Algorithms.id_sha1.equals(aid.getAlgorithm())) {
            mHashLength = 20;
        }
        if (ObjectID.Algorithms.id_sha224.equals(aid.getAlgorithm())) {
            mHashLength = 28;
        }
        if (ObjectID.Algorithms.id_sha256.equals(aid.getAlgorithm())) {
            mHashLength = 32;
        }
        if (ObjectID.Algorithms.id_sha384.equals(aid.getAlgorithm())) {
            mHashLength = 48;
        }
        if (ObjectID.Algorithms.id_sha512.equals(aid.getAlgorithm())) {
            mHashLength = 64;
        }
        // An unsupported digest surfaces here as BadPaddingException; inside the callers' try
        // block it is caught and rewrapped with the SHA initialization message.
        try {
            if (mHashLength == 0) {
                throw new BadPaddingException(
                        "Unknown AlgorithmType:" + aid.getAlgorithm().getName());
            }
        } catch (BadPaddingException e) {
            throw e;
        }
        return mHashLength;
    }

    /**
     * Returns the shared table for the digest rather than a copy, so callers may copy or compare
     * it but must not write to it.
     */
    private static byte[] defaultLabelHash(AlgorithmID aid) throws BadPaddingException {
        // An empty array marks "no match", which the length check below turns into an
        // unknown-algorithm error.
        byte[] emptyLabelDigest = new byte[0];
        if (ObjectID.Algorithms.id_sha1.equals(aid.getAlgorithm())) {
            emptyLabelDigest = emptyDigestSha1;
        }
        if (ObjectID.Algorithms.id_sha224.equals(aid.getAlgorithm())) {
            emptyLabelDigest = emptyDigestSha224;
        }
        if (ObjectID.Algorithms.id_sha256.equals(aid.getAlgorithm())) {
            emptyLabelDigest = emptyDigestSha256;
        }
        if (ObjectID.Algorithms.id_sha384.equals(aid.getAlgorithm())) {
            emptyLabelDigest = emptyDigestSha384;
        }
        if (ObjectID.Algorithms.id_sha512.equals(aid.getAlgorithm())) {
            emptyLabelDigest = emptyDigestSha512;
        }
        try {
            if (emptyLabelDigest.length == 0) {
                throw new BadPaddingException(
                        "Unknown AlgorithmType:" + aid.getAlgorithm().getName());
            }
        } catch (BadPaddingException e) {
            throw e;
        }
        return emptyLabelDigest;
    }

    // default OAEP parameters used when none are given
    private static byte[] defaultParams() throws CodingException {
        // Declared to throw CodingException so callers handle it in the same catch as
        // DerCoder.decode.
        return defaultOaepParams;
    }

    /**
     * This is an implementation of OAEP which fails if message length is > (emLen - 2*hLen -2)
     */
    private static byte[] encodeOaepWithZero(byte[] M, byte[] oaepParams, int len, int sLen, int msgLen,
                                   SecureRandom random) throws BadPaddingException {

        RSAOAEPParameterSpec pss;
        try {
            // An empty parameter array selects the default block; a null array would fail here
            // with NullPointerException, not BadPaddingException.
            if (oaepParams.length == 0) {
                oaepParams = defaultParams();
            }
            pss = new RSAOAEPParameterSpec(DerCoder.decode(oaepParams));
        } catch (CodingException shouldNotHappen) {
            throw (BadPaddingException) new BadPaddingException(
                    "Can't decode oaepParameters into RSAOAEPParameterSpec").
                    initCause(shouldNotHappen);
        }

        AlgorithmID hashAlg;
        int mHashLength;
        MessageDigest md;
        MessageDigest md2;
        int mHashLength2;
        byte[] oaepLabel;
        try {
            // hash algorithm for the label
            hashAlg = pss.getHashAlgorithm();
            // Any failure in this block, including an unknown digest from hashLength, is rethrown
            // below as BadPaddingException with the original as cause.
            md = hashAlg.getMessageDigestInstance();
            mHashLength = hashLength(hashAlg);

            // The mask generation digest is read from the MGF parameter; if that cannot be turned
            // into an AlgorithmID, SHA-1 is used without reporting an error.
            final ASN1Object mgf1algParams = pss.getMaskGenAlgorithm().getParameter();
            AlgorithmID mgf1AlgId;
            try {
                mgf1AlgId = new AlgorithmID(mgf1algParams);
            } catch (Exception e) {
                // fall back to SHA-1 for the mask generation digest
                mgf1AlgId = AlgorithmID.sha1;
            }
            md2 = mgf1AlgId.getMessageDigestInstance();
            mHashLength2 = hashLength(mgf1AlgId);

            oaepLabel = pss.getPParameter();
        } catch (Exception e) {
            throw (BadPaddingException) new BadPaddingException(
                    "Can't initialize SHA when decoding the OAEP message digest parameters").initCause(e);
        }

        // One octet less room than encodeOaep because this layout reserves a leading zero octet:
        // len 128 with SHA-1 allows at most 86 bytes.
        if (msgLen > len - (2 * mHashLength) - 2) {
            throw new BadPaddingException("Message too long");
        }

        byte[] lHash;
        /*
         * create lHash from an octet string label; an empty label
         * uses the precomputed digest of the empty string
         */
        md.reset();
        // An empty label takes the precomputed digest; md.reset above ensures a non-empty label is
        // hashed from a clean state.
        if (oaepLabel.length == 0) {
            lHash = defaultLabelHash(hashAlg);
        } else {
            lHash = md.digest(oaepLabel);
        }
        byte[] DB = lHash;

        // Padding fills exactly the space left: len 128, msgLen 10, SHA-1 gives 128 - 10 - 40 - 2
        // = 76 zero octets.
        int pLen = len - msgLen - (2 * mHashLength) - 2;
        byte[] PS = new byte[pLen];

        // create the zero padding (PS)
        for (int i = 0; i < PS.length; i++) {
            PS[i] = 0;
        }

        // DB length is len - hLen - 1 (107 for len 128, SHA-1), which equals lHash + PS +
        // separator + message by the pLen formula.
        byte[] maskedDB = new byte[len - mHashLength - 1];

        System.arraycopy(DB, 0, maskedDB, 0, DB.length);

        System.arraycopy(PS, 0, maskedDB, DB.length, PS.length);

        System.arraycopy(paddingByte, 0, maskedDB, DB.length + PS.length, paddingByte.length);

        // Copies msgLen bytes starting at sLen, so M must hold at least sLen + msgLen bytes.
        System.arraycopy(M, sLen, maskedDB, DB.length + PS.length + paddingByte.length, msgLen);

        // A null generator is replaced by the provider's default SecureRandom instance.
        if (random == null) {
            random = Entrust.getDefaultSecureRandomInstance();
        }
        // discard a few random bytes before generating the seed
        random.nextBytes(new byte[5]);

        // The seed is one hash length long, matching the seed slot that the decoder reads back.
        byte[] seed = new byte[mHashLength];
        random.nextBytes(seed);

        // The DB mask must be exactly as long as maskedDB so that xorBlocks covers every octet.
        byte[] dbMask = mgf(seed, len - mHashLength - 1, md2, mHashLength2);

        maskedDB = xorBlocks(maskedDB, dbMask);

        // The seed mask is derived from the already-masked DB, so this must follow the DB masking
        // step.
        byte[] seedMask = mgf(maskedDB, mHashLength, md2, mHashLength2);

        seed = xorBlocks(seed, seedMask);

        // create the leading zero octet
        byte[] zeroByte = new byte[1];
        zeroByte[0] = 0;

        // Final length is 1 + hLen + (len - hLen - 1) = len.
        byte[] eM = new byte[zeroByte.length + seed.length + maskedDB.length];

        System.arraycopy(zeroByte, 0, eM, 0, zeroByte.length);

        System.arraycopy(seed, 0, eM, zeroByte.length, seed.length);

        System.arraycopy(maskedDB, 0, eM, zeroByte.length + seed.length, maskedDB.length);


        return eM;
    }



    /**
     * This is an implementation of OAEP which fails if message length is > (emLen - 2*hLen -1)
     * This implementation ignores the zeroByte in the encoded message when dealing with seed and maskedDB.
     */
    private static byte[] encodeOaep(byte[] M, byte[] oaepParams, int len,
                                   int sLen, int msgLen, SecureRandom random) throws BadPaddingException {

        RSAOAEPParameterSpec pss;

        try {
            if (oaepParams.length == 0) {
                oaepParams = defaultParams();
            }
            // DER decoding failures become BadPaddingException with the CodingException attached
            // as cause.
            pss = new RSAOAEPParameterSpec(DerCoder.decode(oaepParams));
        } catch (CodingException shouldNotHappen) {
            throw (BadPaddingException) new BadPaddingException(
                    "Can't decode oaepParameters into RSAOAEPParameterSpec").
                    initCause(shouldNotHappen);
        }

        AlgorithmID hashAlg;
        int mHashLength;
        MessageDigest md;
        MessageDigest md2;
        int mHashLength2;
        byte[] oaepLabel;
        try {
            // hash algorithm for the label
            hashAlg = pss.getHashAlgorithm();
            md = hashAlg.getMessageDigestInstance();
            // Both hLen values feed the size checks and offsets below; an unsupported digest
            // aborts here.
            mHashLength = hashLength(hashAlg);

            final ASN1Object mgf1algParams = pss.getMaskGenAlgorithm().getParameter();
            AlgorithmID mgf1AlgId;
            try {
                mgf1AlgId = new AlgorithmID(mgf1algParams);
            } catch (Exception e) {
                // fall back to SHA-1 for the mask generation digest
                mgf1AlgId = AlgorithmID.sha1;
            }
            md2 = mgf1AlgId.getMessageDigestInstance();
            mHashLength2 = hashLength(mgf1AlgId);

            oaepLabel = pss.getPParameter();
        } catch (Exception e) {
            throw (BadPaddingException) new BadPaddingException(
                    "Can't initialize SHA when decoding the OAEP message digest parameters").initCause(e);
        }

        // Upper bound is len - 2*hLen - 1; for len 256 with SHA-256 that is 256 - 64 - 1 = 191
        // bytes.
        if (msgLen > len - (2 * mHashLength) - 1) {
            throw new BadPaddingException("Message too long");
        }

        // For len 128, msgLen 10, SHA-1: 128 - 10 - 40 - 1 = 77 zero octets; a new array is
        // already zeroed, so the loop below only restates that.
        int pLen = len - msgLen - (2 * mHashLength) - 1;
        byte[] PS = new byte[pLen];

        // create the zero padding (PS)
        for (int i = 0; i < len - msgLen - (2 * mHashLength) - 1; i++) {
            PS[i] = 0;
        }

        byte[] lHash;
        /*
         * create lHash from an octet string label; an empty label
         * uses the precomputed digest of the empty string
         */
        md.reset();
        if (oaepLabel.length == 0) {
            lHash = defaultLabelHash(hashAlg);
        } else {
            lHash = md.digest(oaepLabel);
        }
        byte[] DB = lHash;

        // Sized from its parts: 20 + 77 + 1 + 10 = 108 = len - hLen in the example above, matching
        // the dbMask length requested below.
        byte[] maskedDB = new byte[DB.length + PS.length + 1 + msgLen];

        System.arraycopy(DB, 0, maskedDB, 0, DB.length);

        System.arraycopy(PS, 0, maskedDB, DB.length, PS.length);

        System.arraycopy(paddingByte, 0, maskedDB, DB.length + PS.length, paddingByte.length);

        // The message is read from M[sLen .. sLen + msgLen), so the caller's buffer must cover
        // that range.
        System.arraycopy(M, sLen, maskedDB, DB.length + PS.length + paddingByte.length, msgLen);

        if (random == null) {
            random = Entrust.getDefaultSecureRandomInstance();
        }
        // discard a few random bytes before generating the seed
        random.nextBytes(new byte[5]);

        byte[] seed = new byte[mHashLength];
        random.nextBytes(seed);

        // Mask length len - hLen equals maskedDB.length exactly, because the pLen formula makes
        // the parts add up to it.
        byte[] dbMask = mgf(seed, len - mHashLength, md2, mHashLength2);

        maskedDB = xorBlocks(maskedDB, dbMask);

        byte[] seedMask = mgf(maskedDB, mHashLength, md2, mHashLength2);

        seed = xorBlocks(seed, seedMask);

        // Seed first, masked DB second: hLen + (len - hLen) = len bytes, with no zero octet in
        // front.
        byte[] eM = new byte[seed.length + maskedDB.length];

        System.arraycopy(seed, 0, eM, 0, seed.length);

        System.arraycopy(maskedDB, 0, eM, seed.length, maskedDB.length);


        return eM;
    }

    private static byte[] decodeOaepWithZero(byte[] EM, byte[] oaepParams) throws BadPaddingException {
        RSAOAEPParameterSpec pss;
        try {
            if (oaepParams.length == 0) {
                oaepParams = defaultParams();
            }
            pss = new RSAOAEPParameterSpec(DerCoder.decode(oaepParams));
        } catch (CodingException shouldNotHappen) {
            throw (BadPaddingException) new BadPaddingException(
                    "Can't decode oaepParameters into RSAOAEPParameterSpec").
                    initCause(shouldNotHappen);
        }

        AlgorithmID hashAlg;
        int mHashLength;
        MessageDigest md;
        MessageDigest md2;
        int mHashLength2;
        byte[] oaepLabel;
        try {
            // hash algorithm for the label
            hashAlg = pss.getHashAlgorithm();
            md = hashAlg.getMessageDigestInstance();
            mHashLength = hashLength(hashAlg);

            final ASN1Object mgf1algParams = pss.getMaskGenAlgorithm().getParameter();
            AlgorithmID mgf1AlgId;
            try {
                mgf1AlgId = new AlgorithmID(mgf1algParams);
            } catch (Exception e) {
                // fall back to SHA-1 for the mask generation digest
                mgf1AlgId = AlgorithmID.sha1;
            }
            md2 = mgf1AlgId.getMessageDigestInstance();
            mHashLength2 = hashLength(mgf1AlgId);

            oaepLabel = pss.getPParameter();
        } catch (Exception e) {
            throw (BadPaddingException) new BadPaddingException(
                    "Can't initialize SHA when decoding the OAEP message digest parameters").initCause(e);
        }

        // The minimum of 2*hLen + 2 leaves room for the zero octet, the seed and lHash, so the
        // copies below never run past EM.
        if (EM.length < (2 * mHashLength) + 2) {
            throw new BadPaddingException("Decoding error.");
        }
        byte[] lHash;
        md.reset();
        if (oaepLabel.length == 0) {
            lHash = defaultLabelHash(hashAlg);

        } else {
            lHash = md.digest(oaepLabel);
        }

        // the first octet of the encoded message must be zero
        byte[] zeroBytePart = new byte[1];
        // The zero-octet check runs before unmasking; failing it throws the same generic message
        // as every other decoding failure.
        System.arraycopy(EM, 0, zeroBytePart, 0, zeroBytePart.length);

        byte[] zeroBytePadding = new byte[1];
        zeroBytePadding[0] = 0;
        if (!Arrays.equals(zeroBytePart, zeroBytePadding)) {
            throw new BadPaddingException("Decoding error.");
        }

        // split the rest into maskedSeed and maskedDB
        byte[] maskedSeed = new byte[mHashLength];
        // The masked seed follows the zero octet, and the rest of EM is the masked DB.
        System.arraycopy(EM, 1, maskedSeed, 0, mHashLength);

        byte[] maskedDB = new byte[EM.length - mHashLength - 1];
        System.arraycopy(EM, mHashLength + 1, maskedDB, 0, EM.length - mHashLength - 1);

        // Unmasking runs in the opposite order from encoding: the seed is recovered first, from
        // the masked DB, then DB from the seed.
        byte[] seedMask = mgf(maskedDB, mHashLength, md2, mHashLength2);
        byte[] seed = xorBlocks(maskedSeed, seedMask);
        byte[] maskMgf = mgf(seed, EM.length - mHashLength - 1, md2, mHashLength2);

        byte[] DB = xorBlocks(maskedDB, maskMgf);

        // DB must start with lHash
        byte[] hCheck = new byte[mHashLength];
        System.arraycopy(DB, 0, hCheck, 0, mHashLength);

        // the message starts after the first 0x01 octet following lHash;
        // every octet between lHash and that 0x01 octet must be zero
        int index = locateMessage(DB, mHashLength, MessageDigest.isEqual(lHash, hCheck));

        // index points just past the 0x01 separator; if the separator is the last octet, the
        // message is empty.
        byte[] M = new byte[DB.length - index];
        System.arraycopy(DB, index, M, 0, DB.length - index);
        return M;
    }



    private static byte[] decodeOaep(byte[] EM, byte[] oaepParams) throws BadPaddingException {
        RSAOAEPParameterSpec pss;
        try {
            if (oaepParams.length == 0) {
                oaepParams = defaultParams();
            }
            pss = new RSAOAEPParameterSpec(DerCoder.decode(oaepParams));
        } catch (CodingException shouldNotHappen) {
            throw (BadPaddingException) new BadPaddingException(
                    "Can't decode oaepParameters into RSAOAEPParameterSpec").
                    initCause(shouldNotHappen);
        }

        AlgorithmID hashAlg;
        int mHashLength;
        MessageDigest md;
        MessageDigest md2;
        int mHashLength2;
        byte[] oaepLabel;
        try {
            // hash algorithm for the label
            hashAlg = pss.getHashAlgorithm();
            md = hashAlg.getMessageDigestInstance();
            mHashLength = hashLength(hashAlg);

            final ASN1Object mgf1algParams = pss.getMaskGenAlgorithm().getParameter();
            AlgorithmID mgf1AlgId;
            try {
                mgf1AlgId = new AlgorithmID(mgf1algParams);
            } catch (Exception e) {
                // fall back to SHA-1 for the mask generation digest
                mgf1AlgId = AlgorithmID.sha1;
            }
            md2 = mgf1AlgId.getMessageDigestInstance();
            mHashLength2 = hashLength(mgf1AlgId);

            oaepLabel = pss.getPParameter();
        } catch (Exception e) {
            throw (BadPaddingException) new BadPaddingException(
                    "Can't initialize SHA when decoding the OAEP message digest parameters").initCause(e);
        }

        // Needs at least hLen seed octets plus hLen octets for lHash in DB; shorter input is
        // rejected before any copying.
        if (EM.length < (2 * mHashLength) + 1) {
            throw new BadPaddingException("Decoding error.");
        }

        byte[] maskedSeed = new byte[mHashLength];
        // Without a zero octet the seed occupies EM[0 .. hLen) and DB is everything after it.
        System.arraycopy(EM, 0, maskedSeed, 0, mHashLength);

        byte[] maskedDB = new byte[EM.length - mHashLength];
        System.arraycopy(EM, mHashLength, maskedDB, 0, EM.length - mHashLength);

        byte[] seedMask = mgf(maskedDB, mHashLength, md2, mHashLength2);
        byte[] seed = xorBlocks(maskedSeed, seedMask);
        // The DB mask length EM.length - hLen must match maskedDB.length so that xorBlocks unmasks
        // all of it.
        byte[] maskMgf = mgf(seed, EM.length - mHashLength, md2, mHashLength2);

        byte[] DB = xorBlocks(maskedDB, maskMgf);

        // lHash
        byte[] lHash;
        md.reset();
        if (oaepLabel.length == 0) {
            lHash = defaultLabelHash(hashAlg);
        } else {
            lHash = md.digest(oaepLabel);
        }

        // DB must start with lHash
        byte[] hCheck = new byte[mHashLength];
        // Only the first hLen octets of DB are compared; the lHash result is passed into
        // locateMessage rather than checked here, so a wrong label and bad padding fail at the
        // same point with the same error.
        System.arraycopy(DB, 0, hCheck, 0, mHashLength);

        // the message starts after the first 0x01 octet following lHash;
        // every octet between lHash and that 0x01 octet must be zero
        int index = locateMessage(DB, mHashLength, MessageDigest.isEqual(lHash, hCheck));

        // For DB = lHash followed by 00 00 01 41 42, index is hLen + 3 and M is the two bytes 41
        // 42.
        byte[] M = new byte[DB.length - index];
        System.arraycopy(DB, index, M, 0, DB.length - index);
        return M;

    }

    // returns the offset of the message in DB, scanning all octets and
    // reporting any malformed encoding with a single error at the end
    private static int locateMessage(byte[] DB, int start, boolean lHashOk) throws BadPaddingException {
        // Errors accumulate in bad as 0 or 1 instead of returning early, so every octet from start
        // to the end is always visited.
        int bad = lHashOk ? 0 : 1;
        int found = 0;
        int index = 0;
        for (int k = start; k < DB.length; k++) {
            int b = DB[k] & 0xff;
            // For b in 0..255, b - 1 is negative only when b is 0, so the shifted sign bit is 1
            // exactly for a zero octet.
            int isZero = (b - 1) >>> 31;
            // b ^ 1 is 0 only when b is 1, so isOne is 1 only for the separator octet.
            int isOne = ((b ^ 1) - 1) >>> 31;
            // first is 1 only at the earliest 0x01; later 0x01 octets are treated as message
            // bytes.
            int first = isOne & (found ^ 1);
            int mask = -first;
            // mask is all ones when first is 1 and zero otherwise, so index takes k + 1 at the
            // first separator and keeps its value at every other step.
            index = (index & ~mask) | ((k + 1) & mask);
            // An octet that is neither 0 nor 1 before the separator marks the block bad; after the
            // separator, found is 1 and any byte is allowed.
            bad |= (found ^ 1) & (isZero ^ 1) & (isOne ^ 1);
            found |= isOne;
        }
        // A DB with no 0x01 after lHash is also bad, for example all zeros after lHash.
        bad |= found ^ 1;
        if (bad != 0) {
            throw new BadPaddingException("Decoding error.");
        }
        // The returned offset is always greater than start, because it is one past a position at
        // or after start.
        return index;
    }

    // mask generation function
    private static byte[] mgf(byte[] Z, int index, MessageDigest md2,
                              int mHashLength2) throws BadPaddingException {
        byte[] result = null;
        // Here index is the mask length in octets, passed through to mgf1 unchanged.
        result = mgf1(Z, index, md2, mHashLength2);
        return result;
    }

    // MGF1: concatenates digests of Z || counter and truncates to maskLength
    private static byte[] mgf1(byte[] Z, int maskLength, MessageDigest md2,
                               int mHashLength2) throws BadPaddingException {
        // number of digest blocks needed, rounded up
        int padLength = maskLength / mHashLength2;
        // Rounds up: maskLength 107 with a 20-byte digest gives 5 blocks plus 1 for the remaining
        // 7 octets, so 6 blocks.
        if ((maskLength % mHashLength2) != 0) {
            padLength++;
        }
        // Holds all whole digest blocks (120 octets in the example) before truncating to
        // maskLength.
        byte[] mask0 = new byte[mHashLength2 * padLength];
        // C is Z followed by a 4-octet counter slot; Z is copied once and only the counter is
        // rewritten on each pass.
        byte[] C = new byte[Z.length + 4];
        System.arraycopy(Z, 0, C, 0, Z.length);
        byte[] T = new byte[mHashLength2];
        for (int i = 0; i < padLength; i++) {
            // Counter i is written big-endian into the last four octets, so block 0 hashes
            // Z||00000000 and block 1 hashes Z||00000001.
            System.arraycopy(i2oNonPKCS1(i, 4), 0, C, Z.length, 4);

            md2.reset();
            System.arraycopy(md2.digest(C), 0, mask0, (i * mHashLength2), mHashLength2);
        }

        byte[] mask = new byte[maskLength];
        // Keeps only the first maskLength octets, dropping the surplus from the last block.
        System.arraycopy(mask0, 0, mask, 0, maskLength);
        return mask;
    }


    // writes a non-negative integer as a big-endian octet string of the given length
    private static byte[] i2oNonPKCS1(int integer, int length) {
        byte[] result = new byte[length];
        int i = integer;
        int j = length;
        // Fills from the right: 258 with length 4 gives 00 00 01 02; 0 leaves all zeros, and any
        // value too large for the length keeps only its low-order octets.
        while (i > 0 && j > 0) {
            j--;
            result[j] = (byte) (i % 256);
            i /= 256;
        }
        return result;
    }

    private static byte[] xorBlocks(byte[] block1, byte[] block2) {
        // The result has block1's length; callers pass two blocks of equal length, so each octet
        // has a matching mask octet.
        byte[] tempBuf = new byte[block1.length];
        CryptoUtils.xorBlock(block1, block2, tempBuf);
        return tempBuf;
    }

}
