/*
 * Runs counter mode over a 16-byte block cipher. init stores the cipher and copies the IV into the
 * counter. processBlock encrypts the counter to make keystream, XORs it with one full block, then
 * steps the counter. processPartialBlock does the same for a final short block, without stepping
 * the counter. Encryption and decryption are the same XOR, so one path serves both. init must run
 * before either process method.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.SecureUtils;

final class CounterModeCipher
{
	/**
	 * Only the first 16 bytes of iv are copied, so it must hold at least 16. The cipher is kept by
	 * reference for later calls.
	 */
	void init(BlockCipher cipher, byte[] iv, boolean incrementAtStart)
	{
		this.cipher = cipher;
		System.arraycopy(iv, 0, counter, 0, 16);
		
		// optionally advance the initial counter block by one
		if(incrementAtStart)
		{
			// Big-endian increment of bytes 12 to 15 only: 00 00 00 FF becomes 00 00 01 00. All FF
			// wraps to zeros without carrying into byte 11, so the counter cycles modulo 2^32.
			counter[15]++;
			if (0 == counter[15])
			{
				counter[14]++;
				if (0 == counter[14])
				{
					counter[13]++;
					if (0 == counter[13])
					{
						counter[12]++;
					}
				}
			}
		}
	}
	
	/**
	 * Reads exactly 16 bytes from in and writes 16 to out. The keystream comes from the counter
	 * value before it is stepped.
	 */
	void processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		cipher.encryptBlock(counter, 0, keystream, 0);
		
		// perform a 16 byte XOR (with unrolled loop)
		// to generate the output
		out[outOff + 0] = (byte)(in[inOff + 0] ^ keystream[0]);
		out[outOff + 1] = (byte)(in[inOff + 1] ^ keystream[1]);
		out[outOff + 2] = (byte)(in[inOff + 2] ^ keystream[2]);
		out[outOff + 3] = (byte)(in[inOff + 3] ^ keystream[3]);
		out[outOff + 4] = (byte)(in[inOff + 4] ^ keystream[4]);
		out[outOff + 5] = (byte)(in[inOff + 5] ^ keystream[5]);
		out[outOff + 6] = (byte)(in[inOff + 6] ^ keystream[6]);
		out[outOff + 7] = (byte)(in[inOff + 7] ^ keystream[7]);
		out[outOff + 8] = (byte)(in[inOff + 8] ^ keystream[8]);
		out[outOff + 9] = (byte)(in[inOff + 9] ^ keystream[9]);
		out[outOff + 10] = (byte)(in[inOff + 10] ^ keystream[10]);
		out[outOff + 11] = (byte)(in[inOff + 11] ^ keystream[11]);
		out[outOff + 12] = (byte)(in[inOff + 12] ^ keystream[12]);
		out[outOff + 13] = (byte)(in[inOff + 13] ^ keystream[13]);
		out[outOff + 14] = (byte)(in[inOff + 14] ^ keystream[14]);
		out[outOff + 15] = (byte)(in[inOff + 15] ^ keystream[15]);
		
		// increment the counter
		counter[15]++;
		if (0 == counter[15])
		{
			counter[14]++;
			if (0 == counter[14])
			{
				counter[13]++;
				if (0 == counter[13])
				{
					counter[12]++;
				}
			}
		}
	}
	
	/**
	 * The counter is still encrypted when len is 0, but nothing is written. For len 3, the switch
	 * enters at case 3 and falls through to write bytes 2, 1 and 0.
	 */
	void processPartialBlock(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		cipher.encryptBlock(counter, 0, keystream, 0);
		
		// unrolled loop proceeds directly to the given length;
		// any length outside 0..15 processes the full block
		switch(len)
		{
		case 0:break;
		// Default falls into case 16, so a len above 16 or below 0 writes a full block.
		default:
		case 16:out[outOff + 15] = (byte)(in[inOff + 15] ^ keystream[15]);
		case 15:out[outOff + 14] = (byte)(in[inOff + 14] ^ keystream[14]);
		case 14:out[outOff + 13] = (byte)(in[inOff + 13] ^ keystream[13]);
		case 13:out[outOff + 12] = (byte)(in[inOff + 12] ^ keystream[12]);
		case 12:out[outOff + 11] = (byte)(in[inOff + 11] ^ keystream[11]);
		case 11:out[outOff + 10] = (byte)(in[inOff + 10] ^ keystream[10]);
		case 10:out[outOff + 9] = (byte)(in[inOff + 9] ^ keystream[9]);
		case 9:out[outOff + 8] = (byte)(in[inOff + 8] ^ keystream[8]);
		case 8:out[outOff + 7] = (byte)(in[inOff + 7] ^ keystream[7]);
		case 7:out[outOff + 6] = (byte)(in[inOff + 6] ^ keystream[6]);
		case 6:out[outOff + 5] = (byte)(in[inOff + 5] ^ keystream[5]);
		case 5:out[outOff + 4] = (byte)(in[inOff + 4] ^ keystream[4]);
		case 4:out[outOff + 3] = (byte)(in[inOff + 3] ^ keystream[3]);
		case 3:out[outOff + 2] = (byte)(in[inOff + 2] ^ keystream[2]);
		case 2:out[outOff + 1] = (byte)(in[inOff + 1] ^ keystream[1]);
		case 1:out[outOff + 0] = (byte)(in[inOff + 0] ^ keystream[0]);
		}
		
		// don't need to increment counter, since this is the end
		SecureUtils.wipe(keystream);
	}
	
	/**
	 * Counter block. After init, only bytes 12 to 15 change.
	 */
	private byte[] counter = new byte[16];
	/**
	 * Scratch space for the cipher output, overwritten on each process call.
	 */
	private byte[] keystream = new byte[16];
	private BlockCipher cipher;
};
