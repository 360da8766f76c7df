/*
 * Runs cipher block chaining for any block size by looping up to engine.getBlockSize(), using the
 * same order of steps as the fixed 8-byte and 16-byte forms.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class CbcGenericMechanism extends CbcBlockMechanism {
    CbcGenericMechanism(BlockCipher blockCipher) {
        super(blockCipher);
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        int blockSize = this.engine.getBlockSize();
        for (int i = 0; i < blockSize; i++) {
            this.chainState[i] = (byte) (this.chainState[i] ^ in[inOff + i]);
        }
        this.engine.encryptBlock(this.chainState, 0, out, outOff);
        System.arraycopy(out, outOff, this.chainState, 0, blockSize);
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        int blockSize = this.engine.getBlockSize();
        // Saved before decryption because the engine may overwrite in when it shares storage with
        // out.
        System.arraycopy(in, inOff, this.pendingChain, 0, blockSize);
        this.engine.decryptBlock(in, inOff, out, outOff);
        for (int i = 0; i < blockSize; i++) {
            out[outOff + i] = (byte) (out[outOff + i] ^ this.chainState[i]);
        }
        // Swapping makes the saved ciphertext the next chain value.
        byte[] tmp = this.chainState;
        this.chainState = this.pendingChain;
        this.pendingChain = tmp;
    }
}
