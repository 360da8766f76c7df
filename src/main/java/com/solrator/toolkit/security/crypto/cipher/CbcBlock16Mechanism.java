/*
 * Runs cipher block chaining for a 16-byte block cipher, one block per call, with the per-byte
 * steps written out in full. chainState carries the previous ciphertext block between calls.
 * Encryption XORs the plaintext into chainState, has the engine encrypt it into the output, then
 * copies the output back as the next chain value. Decryption saves the incoming ciphertext in
 * pendingChain, decrypts, XORs with chainState and then swaps the two arrays. Both directions
 * therefore leave the last ciphertext block in chainState for the next call.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class CbcBlock16Mechanism extends CbcBlockMechanism {
    CbcBlock16Mechanism(BlockCipher blockCipher) {
        super(blockCipher);
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // XORing straight into chainState avoids a scratch buffer; for example, chain byte 0x0F
        // and plaintext byte 0x3C give 0x33, which is what the engine encrypts. All 16 input bytes
        // are read here before the engine writes out, so in and out may be the same region.
        this.chainState[0] = (byte) (this.chainState[0] ^ in[inOff]);
        this.chainState[1] = (byte) (this.chainState[1] ^ in[inOff + 1]);
        this.chainState[2] = (byte) (this.chainState[2] ^ in[inOff + 2]);
        this.chainState[3] = (byte) (this.chainState[3] ^ in[inOff + 3]);
        this.chainState[4] = (byte) (this.chainState[4] ^ in[inOff + 4]);
        this.chainState[5] = (byte) (this.chainState[5] ^ in[inOff + 5]);
        this.chainState[6] = (byte) (this.chainState[6] ^ in[inOff + 6]);
        this.chainState[7] = (byte) (this.chainState[7] ^ in[inOff + 7]);
        this.chainState[8] = (byte) (this.chainState[8] ^ in[inOff + 8]);
        this.chainState[9] = (byte) (this.chainState[9] ^ in[inOff + 9]);
        this.chainState[10] = (byte) (this.chainState[10] ^ in[inOff + 10]);
        this.chainState[11] = (byte) (this.chainState[11] ^ in[inOff + 11]);
        this.chainState[12] = (byte) (this.chainState[12] ^ in[inOff + 12]);
        this.chainState[13] = (byte) (this.chainState[13] ^ in[inOff + 13]);
        this.chainState[14] = (byte) (this.chainState[14] ^ in[inOff + 14]);
        this.chainState[15] = (byte) (this.chainState[15] ^ in[inOff + 15]);
        this.engine.encryptBlock(this.chainState, 0, out, outOff);
        // The new ciphertext becomes the chain value that the next call XORs with its plaintext;
        // without this copy the next block would be chained to the XORed plaintext instead of the
        // ciphertext.
        this.chainState[0] = out[outOff];
        this.chainState[1] = out[outOff + 1];
        this.chainState[2] = out[outOff + 2];
        this.chainState[3] = out[outOff + 3];
        this.chainState[4] = out[outOff + 4];
        this.chainState[5] = out[outOff + 5];
        this.chainState[6] = out[outOff + 6];
        this.chainState[7] = out[outOff + 7];
        this.chainState[8] = out[outOff + 8];
        this.chainState[9] = out[outOff + 9];
        this.chainState[10] = out[outOff + 10];
        this.chainState[11] = out[outOff + 11];
        this.chainState[12] = out[outOff + 12];
        this.chainState[13] = out[outOff + 13];
        this.chainState[14] = out[outOff + 14];
        this.chainState[15] = out[outOff + 15];
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // The ciphertext is saved before decrypting because the engine may write over it when out
        // and in share storage, and it is still needed as the next chain value.
        this.pendingChain[0] = in[inOff];
        this.pendingChain[1] = in[inOff + 1];
        this.pendingChain[2] = in[inOff + 2];
        this.pendingChain[3] = in[inOff + 3];
        this.pendingChain[4] = in[inOff + 4];
        this.pendingChain[5] = in[inOff + 5];
        this.pendingChain[6] = in[inOff + 6];
        this.pendingChain[7] = in[inOff + 7];
        this.pendingChain[8] = in[inOff + 8];
        this.pendingChain[9] = in[inOff + 9];
        this.pendingChain[10] = in[inOff + 10];
        this.pendingChain[11] = in[inOff + 11];
        this.pendingChain[12] = in[inOff + 12];
        this.pendingChain[13] = in[inOff + 13];
        this.pendingChain[14] = in[inOff + 14];
        this.pendingChain[15] = in[inOff + 15];
        this.engine.decryptBlock(in, inOff, out, outOff);
        // This undoes the XOR done on encryption: engine output 0x33 XOR chain byte 0x0F gives
        // back plaintext 0x3C.
        out[outOff] = (byte) (out[outOff] ^ this.chainState[0]);
        out[outOff + 1] = (byte) (out[outOff + 1] ^ this.chainState[1]);
        out[outOff + 2] = (byte) (out[outOff + 2] ^ this.chainState[2]);
        out[outOff + 3] = (byte) (out[outOff + 3] ^ this.chainState[3]);
        out[outOff + 4] = (byte) (out[outOff + 4] ^ this.chainState[4]);
        out[outOff + 5] = (byte) (out[outOff + 5] ^ this.chainState[5]);
        out[outOff + 6] = (byte) (out[outOff + 6] ^ this.chainState[6]);
        out[outOff + 7] = (byte) (out[outOff + 7] ^ this.chainState[7]);
        out[outOff + 8] = (byte) (out[outOff + 8] ^ this.chainState[8]);
        out[outOff + 9] = (byte) (out[outOff + 9] ^ this.chainState[9]);
        out[outOff + 10] = (byte) (out[outOff + 10] ^ this.chainState[10]);
        out[outOff + 11] = (byte) (out[outOff + 11] ^ this.chainState[11]);
        out[outOff + 12] = (byte) (out[outOff + 12] ^ this.chainState[12]);
        out[outOff + 13] = (byte) (out[outOff + 13] ^ this.chainState[13]);
        out[outOff + 14] = (byte) (out[outOff + 14] ^ this.chainState[14]);
        out[outOff + 15] = (byte) (out[outOff + 15] ^ this.chainState[15]);
        // Swapping instead of copying makes the saved ciphertext the new chain value and reuses
        // the old chain buffer as the next pendingChain.
        byte[] tmp = this.chainState;
        this.chainState = this.pendingChain;
        this.pendingChain = tmp;
    }
}
