/*
 * Runs full-block cipher feedback for a 16-byte block cipher. Each call has the engine encrypt
 * chainState in place to get 16 keystream bytes and XORs them with the input. It then overwrites
 * each chainState byte with the ciphertext byte, so after the call chainState holds the ciphertext
 * block that feeds the next call. Both directions call the engine's encryptBlock; only the source
 * of the ciphertext byte differs: the output in encryption and the input in decryption.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class CfbBlock16Mechanism extends CfbBlockMechanism {
    CfbBlock16Mechanism(BlockCipher blockCipher) {
        super(blockCipher);
    }

    @Override
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // The previous chain value is not needed after this call, so the keystream is written over
        // it in place instead of into a separate buffer.
        this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);
        // Example: keystream byte 0xA5 XOR plaintext byte 0x0F gives ciphertext 0xAA. The
        // keystream byte at each index is read here before the next line replaces it.
        out[outOff] = (byte) (this.chainState[0] ^ in[inOff]);
        // Reading the ciphertext back from out keeps the feedback equal to what was emitted. For
        // each index, in is read before out is written, so a buffer shared at the same offset
        // still works.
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
        out[outOff + 8] = (byte) (this.chainState[8] ^ in[inOff + 8]);
        this.chainState[8] = out[outOff + 8];
        out[outOff + 9] = (byte) (this.chainState[9] ^ in[inOff + 9]);
        this.chainState[9] = out[outOff + 9];
        out[outOff + 10] = (byte) (this.chainState[10] ^ in[inOff + 10]);
        this.chainState[10] = out[outOff + 10];
        out[outOff + 11] = (byte) (this.chainState[11] ^ in[inOff + 11]);
        this.chainState[11] = out[outOff + 11];
        out[outOff + 12] = (byte) (this.chainState[12] ^ in[inOff + 12]);
        this.chainState[12] = out[outOff + 12];
        out[outOff + 13] = (byte) (this.chainState[13] ^ in[inOff + 13]);
        this.chainState[13] = out[outOff + 13];
        out[outOff + 14] = (byte) (this.chainState[14] ^ in[inOff + 14]);
        this.chainState[14] = out[outOff + 14];
        out[outOff + 15] = (byte) (this.chainState[15] ^ in[inOff + 15]);
        // After the last byte, chainState no longer holds any keystream, only this ciphertext
        // block.
        this.chainState[15] = out[outOff + 15];
    }

    @Override
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Decryption also encrypts the chain value, because the keystream must match the one
        // produced when this block was encrypted.
        this.engine.encryptBlock(this.chainState, 0, this.chainState, 0);
        // Each ciphertext byte is read before its output byte is written, so in-place decryption works
        byte cipher0 = in[inOff];
        // With the example above, keystream 0xA5 XOR ciphertext 0xAA gives plaintext 0x0F.
        out[outOff] = (byte) (this.chainState[0] ^ cipher0);
        // The ciphertext, not the plaintext, is fed back, so the next keystream matches the
        // encryptor's.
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
        this.chainState[7] = cipher7;
        byte cipher8 = in[inOff + 8];
        out[outOff + 8] = (byte) (this.chainState[8] ^ cipher8);
        this.chainState[8] = cipher8;
        byte cipher9 = in[inOff + 9];
        out[outOff + 9] = (byte) (this.chainState[9] ^ cipher9);
        this.chainState[9] = cipher9;
        byte cipher10 = in[inOff + 10];
        out[outOff + 10] = (byte) (this.chainState[10] ^ cipher10);
        this.chainState[10] = cipher10;
        byte cipher11 = in[inOff + 11];
        out[outOff + 11] = (byte) (this.chainState[11] ^ cipher11);
        this.chainState[11] = cipher11;
        byte cipher12 = in[inOff + 12];
        out[outOff + 12] = (byte) (this.chainState[12] ^ cipher12);
        this.chainState[12] = cipher12;
        byte cipher13 = in[inOff + 13];
        out[outOff + 13] = (byte) (this.chainState[13] ^ cipher13);
        this.chainState[13] = cipher13;
        byte cipher14 = in[inOff + 14];
        out[outOff + 14] = (byte) (this.chainState[14] ^ cipher14);
        this.chainState[14] = cipher14;
        byte cipher15 = in[inOff + 15];
        out[outOff + 15] = (byte) (this.chainState[15] ^ cipher15);
        this.chainState[15] = cipher15;
    }
}
