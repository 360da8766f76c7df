/*
 * Runs cipher feedback with a segment of segmentSize bytes per call. Each call encrypts the full
 * chainState into keystream and XORs the first segmentSize bytes of it with the input. It then
 * shifts chainState left by segmentSize and appends the ciphertext segment.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.CryptoUtils;

final class CfbSegmentMechanism extends CfbBlockMechanism {
    private int segmentSize;
    private byte[] keystream;

    CfbSegmentMechanism(BlockCipher blockCipher, int segmentSize) {
        super(blockCipher);
        this.segmentSize = segmentSize;
        this.keystream = new byte[blockCipher.getBlockSize()];
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        this.engine.encryptBlock(this.chainState, 0, this.keystream, 0);
        // A segmentSize above the block size would index past keystream, whose length is the block
        // size.
        for (int i = 0; i < this.segmentSize; i++) {
            out[outOff + i] = (byte) (in[inOff + i] ^ this.keystream[i]);
        }
        int rem = this.engine.getBlockSize() - this.segmentSize;
        // Example with a 16-byte block and segmentSize 1: rem is 15, bytes 1 to 15 move to slots 0
        // to 14, and the new ciphertext byte fills slot 15.
        CryptoUtils.arraycopy(this.chainState, this.segmentSize, this.chainState, 0, rem);
        CryptoUtils.arraycopy(out, outOff, this.chainState, rem, this.segmentSize);
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        this.engine.encryptBlock(this.chainState, 0, this.keystream, 0);
        int rem = this.engine.getBlockSize() - this.segmentSize;
        CryptoUtils.arraycopy(this.chainState, this.segmentSize, this.chainState, 0, rem);
        // Decryption appends the ciphertext before writing out, so the feedback is taken while in
        // is still intact.
        CryptoUtils.arraycopy(in, inOff, this.chainState, rem, this.segmentSize);
        for (int i = 0; i < this.segmentSize; i++) {
            out[outOff + i] = (byte) (in[inOff + i] ^ this.keystream[i]);
        }
    }
}
