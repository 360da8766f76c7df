/*
 * Runs output feedback with segmentSize bytes per call. The engine encrypts the full chainState
 * into keystream, and the first segmentSize keystream bytes are XORed with the input. chainState
 * then shifts left by segmentSize, with those keystream bytes appended.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.CryptoUtils;

final class OfbSegmentMechanism extends OfbBlockMechanism {
    private int segmentSize;
    private byte[] keystream;

    OfbSegmentMechanism(BlockCipher blockCipher, int segmentSize) {
        super(blockCipher);
        this.segmentSize = segmentSize;
        this.keystream = new byte[blockCipher.getBlockSize()];
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        this.engine.encryptBlock(this.chainState, 0, this.keystream, 0);
        // segmentSize must not exceed the block size, which is the length of keystream.
        for (int i = 0; i < this.segmentSize; i++) {
            out[outOff + i] = (byte) (in[inOff + i] ^ this.keystream[i]);
        }
        int rem = this.engine.getBlockSize() - this.segmentSize;
        CryptoUtils.arraycopy(this.chainState, this.segmentSize, this.chainState, 0, rem);
        // Unlike the cipher feedback segment form, keystream rather than output is fed back, so
        // the chain never depends on the data and decryptBlock repeats these steps.
        CryptoUtils.arraycopy(this.keystream, 0, this.chainState, rem, this.segmentSize);
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        this.engine.encryptBlock(this.chainState, 0, this.keystream, 0);
        for (int i = 0; i < this.segmentSize; i++) {
            out[outOff + i] = (byte) (in[inOff + i] ^ this.keystream[i]);
        }
        int rem = this.engine.getBlockSize() - this.segmentSize;
        CryptoUtils.arraycopy(this.chainState, this.segmentSize, this.chainState, 0, rem);
        CryptoUtils.arraycopy(this.keystream, 0, this.chainState, rem, this.segmentSize);
    }
}
