package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * This class wraps another cipher engine and adds block chaining
 * with a feedback buffer in mode 2.
 */

class FeedbackModeCipher extends CipherEngine {

    /**
     * the wrapped delegate cipher engine.
     */
    private CipherEngine engine;

    /**
     * used for substitution
     */
    private byte[] substitute;

    /**
     * used for feedback
     */
    private byte[] feedback;


    /**
     * the feedback mode cipher only needs some additional buffers.
     */
    FeedbackModeCipher(CipherEngine delegate) {
        // The block size comes from the delegate, so substitute and feedback are sized to the
        // wrapped engine's blocks.
        super(delegate.getAlgorithm(), delegate.getBlockSize());
        engine = delegate;
        substitute = new byte[blockSize];
        feedback = new byte[blockSize];
    }


    /**
     * set the mode. Modes 1 and 2 are handled here with the wrapped engine
     * in mode 1; any other mode is passed to the wrapped engine.
     */
    @Override
    boolean configure(int mode, int bytes) {
        if (mode == 2 || mode == 1) {
            this.mode = mode;
            // The wrapped engine is always set to mode 1 here, because chaining for mode 2 is done
            // in this class.
            engine.configure(1, 0);
            return true;
        }
        // Any other mode puts this wrapper in pass-through (mode 0) and lets the wrapped engine
        // accept or reject it.
        this.mode = 0;
        return engine.configure(mode, bytes);
    }


    /**
     * Initialize the wrapped engine and, in mode 2, the feedback from the iv.
     */
    @Override
    void init(int direction, Key keyObject, AlgorithmParameterSpec params,
                     SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        engine.init(direction, keyObject, params, random);
        if (mode == 2) {
            // The iv is copied into feedback. Feedback then changes with every block, while iv
            // keeps the starting value.
            iv = createIv(direction, params, random, blockSize);
            CryptoUtils.copyBlock(iv, 0, feedback, 0, blockSize);
        } else
            iv = null;
    }


    @Override
    byte[] getIV() {
        if (mode == 2)
            return iv;
        else
            return engine.getIV();
    }


    /**
     * Encrypt or decrypt a stream of data in fixed blocks.
     * @param inbuf the input data of at least inlen length
     * @param inOf the input offset
     * @param inLen the number of bytes to encrypt
     * @param outbuf the output buffer for the resulting cipher
     * @param outOf the output offset
     */
    @Override
    void encrypt(byte[] inbuf, int inOf, int inLen, byte[] outbuf,
                        final int outOf) throws IllegalBlockSizeException {
        // inLen must not exceed blockSize, the size of substitute and feedback. The input is fully
        // read into substitute before outbuf is written, so input and output may share one array.
        if (mode == 2) {
            // xor the input with the feedback
            CryptoUtils.xorBlock(inbuf, inOf, feedback, 0, substitute, 0, inLen);
            // run the wrapped engine on the result
            engine.encrypt(substitute, 0, inLen, outbuf, outOf);
            // the output becomes the new feedback
            CryptoUtils.copyBlock(outbuf, outOf, feedback, 0, inLen);
        } else
            engine.encrypt(inbuf, inOf, inLen, outbuf, outOf);
    }


    /**
     * Encrypt or decrypt a stream of data in fixed blocks.
     * @param inbuf the input data of at least inlen length
     * @param inOf the input offset
     * @param inLen the number of bytes to encrypt
     * @param outbuf the output buffer for the resulting cipher
     * @param outOf the output offset
     */
    @Override
    void decrypt(byte[] inbuf, int inOf, int inLen, byte[] outbuf,
                        final int outOf) throws IllegalBlockSizeException {
        // The result is staged in substitute, and the input is copied into feedback before outbuf
        // is written. This lets input and output share one array; writing outbuf first would lose
        // the input needed as the next feedback.
        if (mode == 2) {
            // run the wrapped engine on the input
            engine.decrypt(inbuf, inOf, inLen, substitute, 0);
            // xor the result with the feedback
            CryptoUtils.xorBlock(substitute, 0, feedback, 0, substitute, 0, inLen);
            // the input becomes the new feedback
            CryptoUtils.copyBlock(inbuf, inOf, feedback, 0, inLen);
            // finally set output buffer
            CryptoUtils.copyBlock(substitute, 0, outbuf, outOf, inLen);
        } else
            engine.decrypt(inbuf, inOf, inLen,
                           outbuf, outOf);
    }
}
