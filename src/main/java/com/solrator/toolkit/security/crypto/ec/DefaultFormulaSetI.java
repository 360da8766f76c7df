/*
 * Reduces sixteen 32-bit words modulo curve.prime by building the whole number as a BigInteger
 * instead of folding words. The words are written big-endian into a 64-byte buffer, x15 first, so
 * x0 fills the last four bytes as the least significant word. BigInteger then does the reduction,
 * and output is filled from the result.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

final class DefaultFormulaSetI implements FormulaSetI
{

    DefaultFormulaSetI(PrimeCurveDelta curve)
    {
        this.curve = curve;
    }

	final PrimeCurveDelta curve;
	@Override
	public void mod(long x0, long x1, long x2, long x3, long x4, long x5, long x6, long x7, long x8, long x9, 
		long x10, long x11, long x12, long x13, long x14, long x15, Field256Element output)
	{
		// Only the low 32 bits of each argument are used: the byte cast keeps bits 24 to 31 of x
		// >>> 24, so x0 = 0x100000002 contributes just 2.
		byte bytes[] = new byte[64];
		bytes[0] = (byte)(int)(x15 >>> 24);
		bytes[1] = (byte)(int)(x15 >>> 16);
		bytes[2] = (byte)(int)(x15 >>> 8);
		bytes[3] = (byte)(int)x15;
		bytes[4] = (byte)(int)(x14 >>> 24);
		bytes[5] = (byte)(int)(x14 >>> 16);
		bytes[6] = (byte)(int)(x14 >>> 8);
		bytes[7] = (byte)(int)x14;
		bytes[8] = (byte)(int)(x13 >>> 24);
		bytes[9] = (byte)(int)(x13 >>> 16);
		bytes[10] = (byte)(int)(x13 >>> 8);
		bytes[11] = (byte)(int)x13;
		bytes[12] = (byte)(int)(x12 >>> 24);
		bytes[13] = (byte)(int)(x12 >>> 16);
		bytes[14] = (byte)(int)(x12 >>> 8);
		bytes[15] = (byte)(int)x12;
		bytes[16] = (byte)(int)(x11 >>> 24);
		bytes[17] = (byte)(int)(x11 >>> 16);
		bytes[18] = (byte)(int)(x11 >>> 8);
		bytes[19] = (byte)(int)x11;
		bytes[20] = (byte)(int)(x10 >>> 24);
		bytes[21] = (byte)(int)(x10 >>> 16);
		bytes[22] = (byte)(int)(x10 >>> 8);
		bytes[23] = (byte)(int)x10;
		bytes[24] = (byte)(int)(x9 >>> 24);
		bytes[25] = (byte)(int)(x9 >>> 16);
		bytes[26] = (byte)(int)(x9 >>> 8);
		bytes[27] = (byte)(int)x9;
		bytes[28] = (byte)(int)(x8 >>> 24);
		bytes[29] = (byte)(int)(x8 >>> 16);
		bytes[30] = (byte)(int)(x8 >>> 8);
		bytes[31] = (byte)(int)x8;
		bytes[32] = (byte)(int)(x7 >>> 24);
		bytes[33] = (byte)(int)(x7 >>> 16);
		bytes[34] = (byte)(int)(x7 >>> 8);
		bytes[35] = (byte)(int)x7;
		bytes[36] = (byte)(int)(x6 >>> 24);
		bytes[37] = (byte)(int)(x6 >>> 16);
		bytes[38] = (byte)(int)(x6 >>> 8);
		bytes[39] = (byte)(int)x6;
		bytes[40] = (byte)(int)(x5 >>> 24);
		bytes[41] = (byte)(int)(x5 >>> 16);
		bytes[42] = (byte)(int)(x5 >>> 8);
		bytes[43] = (byte)(int)x5;
		bytes[44] = (byte)(int)(x4 >>> 24);
		bytes[45] = (byte)(int)(x4 >>> 16);
		bytes[46] = (byte)(int)(x4 >>> 8);
		bytes[47] = (byte)(int)x4;
		bytes[48] = (byte)(int)(x3 >>> 24);
		bytes[49] = (byte)(int)(x3 >>> 16);
		bytes[50] = (byte)(int)(x3 >>> 8);
		bytes[51] = (byte)(int)x3;
		bytes[52] = (byte)(int)(x2 >>> 24);
		bytes[53] = (byte)(int)(x2 >>> 16);
		bytes[54] = (byte)(int)(x2 >>> 8);
		bytes[55] = (byte)(int)x2;
		bytes[56] = (byte)(int)(x1 >>> 24);
		bytes[57] = (byte)(int)(x1 >>> 16);
		bytes[58] = (byte)(int)(x1 >>> 8);
		bytes[59] = (byte)(int)x1;
		bytes[60] = (byte)(int)(x0 >>> 24);
		bytes[61] = (byte)(int)(x0 >>> 16);
		bytes[62] = (byte)(int)(x0 >>> 8);
		bytes[63] = (byte)(int)x0;
		// Signum 1 reads the bytes as an unsigned magnitude, so a leading byte of 0x80 or more
		// still gives a positive number.
		BigInteger x = new BigInteger(1, bytes);
		// With a positive prime, mod returns a value from 0 to prime - 1, so output needs no
		// further correction.
		x = x.mod(curve.prime);
		output.fromBigInteger(x);
	}
}
