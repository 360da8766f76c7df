/*
 * Runs output feedback for a 16-byte block cipher. Each call has the engine encrypt chainState in
 * place. The result serves both as the 16 keystream bytes XORed with the input and as the chain
 * value for the next call. The chain therefore never depends on the data, and encryption and
 * decryption run the same steps, so decryption reproduces the keystream from the same starting
 * chainState.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class OfbBlock16Mechanism extends OfbBlockMechanism {
    OfbBlock16Mechanism(BlockCipher blockCipher) {
        super(blockCipher);
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Encrypting in place keeps chainState and the keystream in the same array, since the
        // previous value is no longer needed.
        this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);
        // Example: keystream byte 0x5A XOR input 0x33 gives 0x69, and 0x69 XOR 0x5A gives 0x33
        // back, which is why decryptBlock repeats this code.
        out[outOff] = (byte) (in[inOff] ^ this.chainState[0]);
        out[outOff + 1] = (byte) (in[inOff + 1] ^ this.chainState[1]);
        out[outOff + 2] = (byte) (in[inOff + 2] ^ this.chainState[2]);
        out[outOff + 3] = (byte) (in[inOff + 3] ^ this.chainState[3]);
        out[outOff + 4] = (byte) (in[inOff + 4] ^ this.chainState[4]);
        out[outOff + 5] = (byte) (in[inOff + 5] ^ this.chainState[5]);
        out[outOff + 6] = (byte) (in[inOff + 6] ^ this.chainState[6]);
        out[outOff + 7] = (byte) (in[inOff + 7] ^ this.chainState[7]);
        out[outOff + 8] = (byte) (in[inOff + 8] ^ this.chainState[8]);
        out[outOff + 9] = (byte) (in[inOff + 9] ^ this.chainState[9]);
        out[outOff + 10] = (byte) (in[inOff + 10] ^ this.chainState[10]);
        out[outOff + 11] = (byte) (in[inOff + 11] ^ this.chainState[11]);
        out[outOff + 12] = (byte) (in[inOff + 12] ^ this.chainState[12]);
        out[outOff + 13] = (byte) (in[inOff + 13] ^ this.chainState[13]);
        out[outOff + 14] = (byte) (in[inOff + 14] ^ this.chainState[14]);
        out[outOff + 15] = (byte) (in[inOff + 15] ^ this.chainState[15]);
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Identical to encryptBlock: the keystream depends only on the chain, so the same XOR
        // removes it.
        this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);
        out[outOff] = (byte) (in[inOff] ^ this.chainState[0]);
        out[outOff + 1] = (byte) (in[inOff + 1] ^ this.chainState[1]);
        out[outOff + 2] = (byte) (in[inOff + 2] ^ this.chainState[2]);
        out[outOff + 3] = (byte) (in[inOff + 3] ^ this.chainState[3]);
        out[outOff + 4] = (byte) (in[inOff + 4] ^ this.chainState[4]);
        out[outOff + 5] = (byte) (in[inOff + 5] ^ this.chainState[5]);
        out[outOff + 6] = (byte) (in[inOff + 6] ^ this.chainState[6]);
        out[outOff + 7] = (byte) (in[inOff + 7] ^ this.chainState[7]);
        out[outOff + 8] = (byte) (in[inOff + 8] ^ this.chainState[8]);
        out[outOff + 9] = (byte) (in[inOff + 9] ^ this.chainState[9]);
        out[outOff + 10] = (byte) (in[inOff + 10] ^ this.chainState[10]);
        out[outOff + 11] = (byte) (in[inOff + 11] ^ this.chainState[11]);
        out[outOff + 12] = (byte) (in[inOff + 12] ^ this.chainState[12]);
        out[outOff + 13] = (byte) (in[inOff + 13] ^ this.chainState[13]);
        out[outOff + 14] = (byte) (in[inOff + 14] ^ this.chainState[14]);
        out[outOff + 15] = (byte) (in[inOff + 15] ^ this.chainState[15]);
    }
}
