/*
 * Loop form of the OpenPGP-style cipher feedback step that processes the engine's full block size
 * per call, whatever that size is.
 */
package com.solrator.toolkit.security.crypto.cipher;

final class OpenPgpCfbVariableMechanism extends OpenPgpCfbBlockMechanism
{
	OpenPgpCfbVariableMechanism(final BlockCipher engine)
	{
		super(engine);
	}

	@Override
    void encryptBlock(final byte [] input, final int inOff, final byte [] output, final int outOff)
	{
		this.engine.encryptBlock(this.feedbackRegister, 0, this.feedbackRegister, 0);
		// The block size sets the byte count; the register, input and output must each span at
		// least that many bytes.
		final int outputLen = this.engine.getBlockSize();
		for (int i = 0; i < outputLen; ++ i)
			output[outOff + i] = (this.feedbackRegister[i] ^= input[inOff + i]);
	}

	@Override
    void decryptBlock(final byte [] input, final int inOff, final byte [] output, final int outOff)
	{
		this.engine.encryptBlock(this.feedbackRegister, 0, this.feedbackRegister, 0);
		final int outputLen = this.engine.getBlockSize();
		for (int i = 0; i < outputLen; ++ i)
		{	
			final byte nextByte = input[inOff + i];
			output[outOff + i] = (byte)(this.feedbackRegister[i] ^ nextByte);		// ciphertext byte feeds back into the register
			this.feedbackRegister[i] = nextByte;
		}
	}

}
