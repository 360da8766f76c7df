/*
 * Runs cipher block chaining for an 8-byte block cipher with the per-byte steps written out in
 * full. It follows the same sequence as the 16-byte form, with chainState holding the previous
 * ciphertext block between calls.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class CbcBlock8Mechanism extends CbcBlockMechanism {
    CbcBlock8Mechanism(BlockCipher blockCipher) {
        super(blockCipher);
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // The plaintext is XORed into the chain value in place, and all eight input bytes are read
        // before the engine writes out, so in and out may share a buffer.
        this.chainState[0] = (byte) (this.chainState[0] ^ in[inOff]);
        this.chainState[1] = (byte) (this.chainState[1] ^ in[inOff + 1]);
        this.chainState[2] = (byte) (this.chainState[2] ^ in[inOff + 2]);
        this.chainState[3] = (byte) (this.chainState[3] ^ in[inOff + 3]);
        this.chainState[4] = (byte) (this.chainState[4] ^ in[inOff + 4]);
        this.chainState[5] = (byte) (this.chainState[5] ^ in[inOff + 5]);
        this.chainState[6] = (byte) (this.chainState[6] ^ in[inOff + 6]);
        this.chainState[7] = (byte) (this.chainState[7] ^ in[inOff + 7]);
        this.engine.encryptBlock(this.chainState, 0, out, outOff);
        // Storing the ciphertext as the chain value links the next block to this one.
        this.chainState[0] = out[outOff];
        this.chainState[1] = out[outOff + 1];
        this.chainState[2] = out[outOff + 2];
        this.chainState[3] = out[outOff + 3];
        this.chainState[4] = out[outOff + 4];
        this.chainState[5] = out[outOff + 5];
        this.chainState[6] = out[outOff + 6];
        this.chainState[7] = out[outOff + 7];
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Copied first because the engine may overwrite the ciphertext when in and out overlap,
        // and this block must chain into the next decryption.
        this.pendingChain[0] = in[inOff];
        this.pendingChain[1] = in[inOff + 1];
        this.pendingChain[2] = in[inOff + 2];
        this.pendingChain[3] = in[inOff + 3];
        this.pendingChain[4] = in[inOff + 4];
        this.pendingChain[5] = in[inOff + 5];
        this.pendingChain[6] = in[inOff + 6];
        this.pendingChain[7] = in[inOff + 7];
        this.engine.decryptBlock(in, inOff, out, outOff);
        out[outOff] = (byte) (out[outOff] ^ this.chainState[0]);
        out[outOff + 1] = (byte) (out[outOff + 1] ^ this.chainState[1]);
        out[outOff + 2] = (byte) (out[outOff + 2] ^ this.chainState[2]);
        out[outOff + 3] = (byte) (out[outOff + 3] ^ this.chainState[3]);
        out[outOff + 4] = (byte) (out[outOff + 4] ^ this.chainState[4]);
        out[outOff + 5] = (byte) (out[outOff + 5] ^ this.chainState[5]);
        out[outOff + 6] = (byte) (out[outOff + 6] ^ this.chainState[6]);
        out[outOff + 7] = (byte) (out[outOff + 7] ^ this.chainState[7]);
        // The swap turns the saved ciphertext into chainState without allocating, and the old
        // array becomes scratch space for the next call.
        byte[] tmp = this.chainState;
        this.chainState = this.pendingChain;
        this.pendingChain = tmp;
    }
}
