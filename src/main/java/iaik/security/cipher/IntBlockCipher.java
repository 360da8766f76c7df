package iaik.security.cipher;

import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A base class for the word (4-byte) based ciphers.
 * They share things like the internal cipherBlock int[4].
 */
abstract class IntBlockCipher extends CipherEngine {

    /**
     * the block to en(de)crypt
     */
    private final int[] block = new int[4];

    /**
     * the internal 4 ints representing the state
     */
    final int[] state = block;

    /**
     * the iv
     */
    private int iv0, iv1;

    /**
     * the endianess
     */
    private boolean bigEndian;

    /**
     * The electronic Codebook mode.
     */
    final static int MODE_ECB = 1;

    /**
     * the Cipher Block Chaining mode
     */
    final static int MODE_CBC = 2;


    /**
     * construct the word based cipher engine.
     * @param algorithm the algorithm name
     * @param bigEndian 1 if the underlying cipher works big endian
     */
    IntBlockCipher(String algorithm, int bigEndian) {
        // The block size of 8 matches the two 32-bit words converted on each call.
        super(algorithm, 8);
        // Only an argument of 1 selects big-endian. Comparing it with MODE_ECB works because that
        // constant is also 1, and any other value means little-endian.
        this.bigEndian = bigEndian == MODE_ECB;
    }


    /**
     * set the mode.
     * @param mode MODE_ECB or MODE_CBC
     */
    @Override
    boolean configure(int mode, int bytes) {
        // The bytes argument is not used.
        if (mode == MODE_ECB || mode == MODE_CBC) {
            this.mode = mode;
            return true;
        }
        // A rejected mode clears any earlier valid one, so the engine is left unconfigured rather
        // than in its previous mode.
        this.mode = 0;
        return false;      
    }


    /**
     * Initialize the cipher.
     * Here, we use a raw key expansion to be able to validate and destroy it.
     */
    @Override
    void init(int direction, Key keyObject, AlgorithmParameterSpec params,
                        SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Only keys whose format is exactly "RAW" are accepted. A null format throws a
        // NullPointerException here.
        if (!keyObject.getFormat().equals("RAW"))
            throw new InvalidKeyException("Key must be RAW!");

        if (mode == MODE_CBC) {
            iv = createIv(direction, params, random, 8);
            // The 8-byte iv is converted with the same byte order as the data. Its words are kept
            // in iv0 and iv1 because every block call overwrites block.
            if (bigEndian)
                CryptoUtils.squashBytesToInts(iv, 0, block, 0, 2);
            else
                CryptoUtils.squashBytesToIntsLE(iv, 0, block, 0, 2);
            iv0 = block[0];
            iv1 = block[1];
        } else
            iv = null;
        byte[] key = keyObject.getEncoded();
        expandKey(direction, key);
        // The encoded key bytes are wiped once expandKey returns, so expandKey must not keep a
        // reference to that array.
        CriticalObject.destroy(key);
    }


    /**
     * En(de)crypt a single block
     * @param inbuf the input byte array
     * @param inOf the input offset
     * @param inLen the number of input bytes
     * @param outbuf the output byte array
     * @param outOf the output offset in the byte array
     */
    @Override
    void decrypt(byte[] inbuf, int inOf, int inLen, byte[] outbuf,
                           final int outOf) {
        // squash the input block to a block of 4 32 bit ints.
        if (bigEndian)
            CryptoUtils.squashBytesToInts(inbuf, inOf, block, 0, 2);
        else
            CryptoUtils.squashBytesToIntsLE(inbuf, inOf, block, 0, 2);

        if (mode == MODE_CBC) {
            // block[2..3] hold the input, which becomes the next iv
            block[2] = block[0];
            block[3] = block[1];
            decryptBlock();

            // These xors use the chaining words from the previous call, so they must run before
            // iv0 and iv1 are replaced below.
            block[0] ^= iv0;
            block[1] ^= iv1;
            iv0 = block[2];
            iv1 = block[3];
        } else
            decryptBlock();
        // make byte from int
        if (bigEndian)
            CryptoUtils.spreadIntsToBytes(block, 0, outbuf, outOf, 2);
        else
            CryptoUtils.spreadIntsToBytesLE(block, 0, outbuf, outOf, 2);
    }


    /**
     * En(de)crypt a single block
     * @param inbuf the input byte array
     * @param inOf the input offset
     * @param inLen the number of input bytes
     * @param outbuf the output byte array
     * @param outOf the output offset in the byte array
     */
    @Override
    void encrypt(byte[] inbuf, int inOf, int inLen, byte[] outbuf,
                           final int outOf) {
        // make int from input byte
        if (bigEndian)
            CryptoUtils.squashBytesToInts(inbuf, inOf, block, 0, 2);
        else
            CryptoUtils.squashBytesToIntsLE(inbuf, inOf, block, 0, 2);

        if (mode == MODE_CBC) {
            block[0] ^= iv0;
            block[1] ^= iv1;
            encryptBlock();

            // The chaining value is taken from the output, after the block call.
            iv0 = block[0];
            iv1 = block[1];
        } else
            encryptBlock();
        
        // make byte from int
        if (bigEndian)
            CryptoUtils.spreadIntsToBytes(block, 0, outbuf, outOf, 2);
        else
            CryptoUtils.spreadIntsToBytesLE(block, 0, outbuf, outOf, 2);
    }


    // defined by subclasses

    abstract void expandKey(int direction, byte[] key)
        throws InvalidKeyException;

    /**
     * encrypt a block
     */
    abstract void encryptBlock();

    /**
     * decrypt a block
     */
    abstract void decryptBlock();

    
    void destroyKeys() {
        // Because state is the same array as block, this also wipes the last processed block.
        CriticalObject.destroy(block);
        CriticalObject.destroy(iv);
        iv0 = iv1 = 0;
    }

    @Override
    protected void finalize() {
        // Through dynamic dispatch this runs a subclass override of destroyKeys when there is one.
        destroyKeys();
    }
}
