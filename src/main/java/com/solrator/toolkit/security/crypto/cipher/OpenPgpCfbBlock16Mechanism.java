/*
 * Performs one 16-byte step of OpenPGP-style cipher feedback per call, unrolled for an engine
 * whose block is 16 bytes. Each call first encrypts the inherited feedback register in place with
 * the engine's forward direction, for decryption as well. It then XORs the register with the input
 * so that the register ends up holding the ciphertext block, which becomes the keystream source
 * for the next call. Calls on one instance must therefore follow stream order. The caller must
 * supply 16 readable input bytes and 16 writable output bytes at the given offsets.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class OpenPgpCfbBlock16Mechanism extends OpenPgpCfbBlockMechanism
{
	OpenPgpCfbBlock16Mechanism(final BlockCipher engine)
	{
		super(engine);
	}

	/**
	 * Each compound XOR leaves the ciphertext byte in the register and copies it to the output;
	 * e.g. register byte 0x5A after encryption and plaintext 0x0F give 0x55 in both places.
	 */
	@Override
    void encryptBlock(final byte [] input, final int inOff, final byte [] output, final int outOff)
	{
		// Encrypting the register over itself turns what it holds, the previous ciphertext block
		// once chaining has begun, into this block's keystream.
		this.engine.encryptBlock(this.feedbackRegister, 0, this.feedbackRegister, 0);
		// Each input byte is read before its output byte is written, so in-place use with the same
		// array and offset still gives correct results.
		output[outOff + 0] = (this.feedbackRegister[0] ^= input[inOff + 0]);
		output[outOff + 1] = (this.feedbackRegister[1] ^= input[inOff + 1]);
		output[outOff + 2] = (this.feedbackRegister[2] ^= input[inOff + 2]);
		output[outOff + 3] = (this.feedbackRegister[3] ^= input[inOff + 3]);
		output[outOff + 4] = (this.feedbackRegister[4] ^= input[inOff + 4]);
		output[outOff + 5] = (this.feedbackRegister[5] ^= input[inOff + 5]);
		output[outOff + 6] = (this.feedbackRegister[6] ^= input[inOff + 6]);
		output[outOff + 7] = (this.feedbackRegister[7] ^= input[inOff + 7]);
		output[outOff + 8] = (this.feedbackRegister[8] ^= input[inOff + 8]);
		output[outOff + 9] = (this.feedbackRegister[9] ^= input[inOff + 9]);
		output[outOff +10] = (this.feedbackRegister[10] ^= input[inOff + 10]);
		output[outOff +11] = (this.feedbackRegister[11] ^= input[inOff + 11]);
		output[outOff +12] = (this.feedbackRegister[12] ^= input[inOff + 12]);
		output[outOff +13] = (this.feedbackRegister[13] ^= input[inOff + 13]);
		output[outOff +14] = (this.feedbackRegister[14] ^= input[inOff + 14]);
		output[outOff +15] = (this.feedbackRegister[15] ^= input[inOff + 15]);
	}

	/**
	 * Mirrors encryptBlock: keystream 0x5A XOR ciphertext 0x55 gives plaintext 0x0F, and 0x55 is
	 * stored back so both sides keep identical registers.
	 */
	@Override
    void decryptBlock(final byte [] input, final int inOff, final byte [] output, final int outOff)
	{
		// Output is the encrypted register XOR the ciphertext; the ciphertext then becomes the new register content.
		this.engine.encryptBlock(this.feedbackRegister, 0, this.feedbackRegister, 0);
		// The ciphertext byte is saved before the output write because, with in-place use, that
		// write would overwrite the byte the register still needs.
		final byte nextByte0 = input[inOff + 0];
		output[outOff + 0] = (byte)(this.feedbackRegister[0] ^ nextByte0);
		this.feedbackRegister[0] = nextByte0;
		final byte nextByte1 = input[inOff + 1];
		output[outOff + 1] = (byte)(this.feedbackRegister[1] ^ nextByte1);
		this.feedbackRegister[1] = nextByte1;
		final byte nextByte2 = input[inOff + 2];
		output[outOff + 2] = (byte)(this.feedbackRegister[2] ^ nextByte2);
		this.feedbackRegister[2] = nextByte2;
		final byte nextByte3 = input[inOff + 3];
		output[outOff + 3] = (byte)(this.feedbackRegister[3] ^ nextByte3);
		this.feedbackRegister[3] = nextByte3;
		final byte nextByte4 = input[inOff + 4];
		output[outOff + 4] = (byte)(this.feedbackRegister[4] ^ nextByte4);
		this.feedbackRegister[4] = nextByte4;
		final byte nextByte5 = input[inOff + 5];
		output[outOff + 5] = (byte)(this.feedbackRegister[5] ^ nextByte5);
		this.feedbackRegister[5] = nextByte5;
		final byte nextByte6 = input[inOff + 6];
		output[outOff + 6] = (byte)(this.feedbackRegister[6] ^ nextByte6);
		this.feedbackRegister[6] = nextByte6;
		final byte nextByte7 = input[inOff + 7];
		output[outOff + 7] = (byte)(this.feedbackRegister[7] ^ nextByte7);
		this.feedbackRegister[7] = nextByte7;
		final byte nextByte8 = input[inOff + 8];
		output[outOff + 8] = (byte)(this.feedbackRegister[8] ^ nextByte8);
		this.feedbackRegister[8] = nextByte8;
		final byte nextByte9 = input[inOff + 9];
		output[outOff + 9] = (byte)(this.feedbackRegister[9] ^ nextByte9);
		this.feedbackRegister[9] = nextByte9;
		final byte nextByte10 = input[inOff + 10];
		output[outOff +10] = (byte)(this.feedbackRegister[10] ^ nextByte10);
		this.feedbackRegister[10] = nextByte10;
		final byte nextByte11 = input[inOff + 11];
		output[outOff +11] = (byte)(this.feedbackRegister[11] ^ nextByte11);
		this.feedbackRegister[11] = nextByte11;
		final byte nextByte12 = input[inOff + 12];
		output[outOff +12] = (byte)(this.feedbackRegister[12] ^ nextByte12);
		this.feedbackRegister[12] = nextByte12;
		final byte nextByte13 = input[inOff + 13];
		output[outOff +13] = (byte)(this.feedbackRegister[13] ^ nextByte13);
		this.feedbackRegister[13] = nextByte13;
		final byte nextByte14 = input[inOff + 14];
		output[outOff +14] = (byte)(this.feedbackRegister[14] ^ nextByte14);
		this.feedbackRegister[14] = nextByte14;
		final byte nextByte15 = input[inOff + 15];
		output[outOff +15] = (byte)(this.feedbackRegister[15] ^ nextByte15);
		this.feedbackRegister[15] = nextByte15;
	}

}
