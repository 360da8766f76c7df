/*
 * Runs output feedback for an 8-byte block cipher. Each call encrypts chainState in place and XORs
 * the result with the input, leaving the keystream as the next chain value, so both directions use
 * the same code.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class OfbBlock8Mechanism extends OfbBlockMechanism {
    OfbBlock8Mechanism(BlockCipher blockCipher) {
        super(blockCipher);
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // chainState is both the feedback register and the keystream source; the input never
        // reaches it.
        this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);
        // in is read and out is written one byte at a time at the same index, so the two may share
        // storage at the same offset.
        out[outOff] = (byte) (in[inOff] ^ this.chainState[0]);
        out[outOff + 1] = (byte) (in[inOff + 1] ^ this.chainState[1]);
        out[outOff + 2] = (byte) (in[inOff + 2] ^ this.chainState[2]);
        out[outOff + 3] = (byte) (in[inOff + 3] ^ this.chainState[3]);
        out[outOff + 4] = (byte) (in[inOff + 4] ^ this.chainState[4]);
        out[outOff + 5] = (byte) (in[inOff + 5] ^ this.chainState[5]);
        out[outOff + 6] = (byte) (in[inOff + 6] ^ this.chainState[6]);
        out[outOff + 7] = (byte) (in[inOff + 7] ^ this.chainState[7]);
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Decryption also encrypts, since XOR with the same keystream undoes itself.
        this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);
        out[outOff] = (byte) (in[inOff] ^ this.chainState[0]);
        out[outOff + 1] = (byte) (in[inOff + 1] ^ this.chainState[1]);
        out[outOff + 2] = (byte) (in[inOff + 2] ^ this.chainState[2]);
        out[outOff + 3] = (byte) (in[inOff + 3] ^ this.chainState[3]);
        out[outOff + 4] = (byte) (in[inOff + 4] ^ this.chainState[4]);
        out[outOff + 5] = (byte) (in[inOff + 5] ^ this.chainState[5]);
        out[outOff + 6] = (byte) (in[inOff + 6] ^ this.chainState[6]);
        out[outOff + 7] = (byte) (in[inOff + 7] ^ this.chainState[7]);
    }
}
