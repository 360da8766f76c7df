/*
 * Runs full-block cipher feedback for an 8-byte block cipher in the same order as the 16-byte
 * form. The engine encrypts chainState in place into keystream, each byte is XORed with the input,
 * and chainState ends up holding the ciphertext block for the next call.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class CfbBlock8Mechanism extends CfbBlockMechanism {
    CfbBlock8Mechanism(BlockCipher blockCipher) {
        super(blockCipher);
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);
        // Each keystream byte is used before it is replaced by the ciphertext byte written just
        // before it, so the whole step needs no second buffer.
        out[outOff] = (byte) (this.chainState[0] ^ in[inOff]);
        this.chainState[0] = out[outOff];
        out[outOff + 1] = (byte) (this.chainState[1] ^ in[inOff + 1]);
        this.chainState[1] = out[outOff + 1];
        out[outOff + 2] = (byte) (this.chainState[2] ^ in[inOff + 2]);
        this.chainState[2] = out[outOff + 2];
        out[outOff + 3] = (byte) (this.chainState[3] ^ in[inOff + 3]);
        this.chainState[3] = out[outOff + 3];
        out[outOff + 4] = (byte) (this.chainState[4] ^ in[inOff + 4]);
        this.chainState[4] = out[outOff + 4];
        out[outOff + 5] = (byte) (this.chainState[5] ^ in[inOff + 5]);
        this.chainState[5] = out[outOff + 5];
        out[outOff + 6] = (byte) (this.chainState[6] ^ in[inOff + 6]);
        this.chainState[6] = out[outOff + 6];
        out[outOff + 7] = (byte) (this.chainState[7] ^ in[inOff + 7]);
        this.chainState[7] = out[outOff + 7];
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Decryption runs the block cipher forward as well, since cipher feedback needs only the
        // keystream and not the inverse transform.
        this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);
        // Each ciphertext byte is read before its output byte is written, so in-place decryption works
        byte cipher0 = in[inOff];
        // The ciphertext byte, held in a local, becomes the feedback regardless of what out now
        // holds.
        out[outOff] = (byte) (this.chainState[0] ^ cipher0);
        this.chainState[0] = cipher0;
        byte cipher1 = in[inOff + 1];
        out[outOff + 1] = (byte) (this.chainState[1] ^ cipher1);
        this.chainState[1] = cipher1;
        byte cipher2 = in[inOff + 2];
        out[outOff + 2] = (byte) (this.chainState[2] ^ cipher2);
        this.chainState[2] = cipher2;
        byte cipher3 = in[inOff + 3];
        out[outOff + 3] = (byte) (this.chainState[3] ^ cipher3);
        this.chainState[3] = cipher3;
        byte cipher4 = in[inOff + 4];
        out[outOff + 4] = (byte) (this.chainState[4] ^ cipher4);
        this.chainState[4] = cipher4;
        byte cipher5 = in[inOff + 5];
        out[outOff + 5] = (byte) (this.chainState[5] ^ cipher5);
        this.chainState[5] = cipher5;
        byte cipher6 = in[inOff + 6];
        out[outOff + 6] = (byte) (this.chainState[6] ^ cipher6);
        this.chainState[6] = cipher6;
        byte cipher7 = in[inOff + 7];
        out[outOff + 7] = (byte) (this.chainState[7] ^ cipher7);
        // After this, chainState equals the 8 ciphertext bytes, matching the state the encryptor
        // has after the same block.
        this.chainState[7] = cipher7;
    }
}
