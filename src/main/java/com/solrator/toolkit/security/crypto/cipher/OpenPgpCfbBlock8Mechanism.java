/*
 * Performs the same OpenPGP-style cipher feedback step as the 16-byte variant, unrolled for
 * engines whose block is 8 bytes. Per call it encrypts the feedback register in place with the
 * engine's forward direction and XORs eight input bytes against it. The eight ciphertext bytes
 * stay in the register to drive the next call, so calls must follow stream order.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class OpenPgpCfbBlock8Mechanism extends OpenPgpCfbBlockMechanism
{
	OpenPgpCfbBlock8Mechanism(final BlockCipher engine)
	{
		super(engine);
	}

	/**
	 * Encrypting stores plaintext XOR keystream in the register, so register and output hold the
	 * same ciphertext bytes afterwards.
	 */
	@Override
    void encryptBlock(final byte [] input, final int inOff, final byte [] output, final int outOff)
	{
		// Decryption also uses the forward direction here, since feedback modes only ever encrypt
		// the register.
		this.engine.encryptBlock(this.feedbackRegister, 0, this.feedbackRegister, 0);
		output[outOff + 0] = (this.feedbackRegister[0] ^= input[inOff + 0]);
		output[outOff + 1] = (this.feedbackRegister[1] ^= input[inOff + 1]);
		output[outOff + 2] = (this.feedbackRegister[2] ^= input[inOff + 2]);
		output[outOff + 3] = (this.feedbackRegister[3] ^= input[inOff + 3]);
		output[outOff + 4] = (this.feedbackRegister[4] ^= input[inOff + 4]);
		output[outOff + 5] = (this.feedbackRegister[5] ^= input[inOff + 5]);
		output[outOff + 6] = (this.feedbackRegister[6] ^= input[inOff + 6]);
		output[outOff + 7] = (this.feedbackRegister[7] ^= input[inOff + 7]);
	}

	/**
	 * Recovers plaintext from the same keystream, then copies the ciphertext into the register so
	 * the next call matches the encrypting side.
	 */
	@Override
    void decryptBlock(final byte [] input, final int inOff, final byte [] output, final int outOff)
	{
		// Output is the encrypted register XOR the ciphertext; the ciphertext then becomes the new register content.
		this.engine.encryptBlock(this.feedbackRegister, 0, this.feedbackRegister, 0);
		// Saving each input byte first keeps in-place decryption correct when the input and output
		// arrays overlap.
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
	}

}
