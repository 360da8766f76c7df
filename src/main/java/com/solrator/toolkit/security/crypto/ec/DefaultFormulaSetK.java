/*
 * Reduces twenty-four 32-bit words modulo curve.prime through BigInteger rather than limb
 * arithmetic. The words are packed big-endian into a 96-byte buffer with x23 first and x0 last,
 * read as a non-negative integer and reduced with BigInteger.mod. The remainder is then written
 * into the twelve-limb output by fromBigInteger, so there is no carry handling and no final
 * conditional subtraction.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

final class DefaultFormulaSetK implements FormulaSetK
{

    DefaultFormulaSetK(PrimeCurveZeta curve)
    {
        this.curve = curve;
    }

	/**
	 * Only the curve's prime is read from this field, and only in mod.
	 */
	final PrimeCurveZeta curve;
	/**
	 * Arguments are 32-bit words, with x0 least significant; any bits above bit 31 are dropped
	 * when the bytes are cut, so no carry from them reaches the result.
	 */
	@Override
	public void mod(long x0, long x1, long x2, long x3, long x4, long x5, long x6, long x7, long x8, long x9, long x10, 
		long x11, long x12, long x13, long x14, long x15, long x16, long x17, long x18, long x19, long x20, long x21, 
		long x22, long x23, P384FieldElement output)
	{
		// Ninety-six bytes hold exactly 24 words of four bytes each, so the number can reach 768
		// bits before reduction.
		byte bytes[] = new byte[96];
		// Each word takes four bytes, most significant first: x23 = 0x01020304 puts 1, 2, 3 and 4
		// at indexes 0 to 3.
		bytes[0] = (byte)(int)(x23 >>> 24);
		bytes[1] = (byte)(int)(x23 >>> 16);
		bytes[2] = (byte)(int)(x23 >>> 8);
		bytes[3] = (byte)(int)x23;
		bytes[4] = (byte)(int)(x22 >>> 24);
		bytes[5] = (byte)(int)(x22 >>> 16);
		bytes[6] = (byte)(int)(x22 >>> 8);
		bytes[7] = (byte)(int)x22;
		bytes[8] = (byte)(int)(x21 >>> 24);
		bytes[9] = (byte)(int)(x21 >>> 16);
		bytes[10] = (byte)(int)(x21 >>> 8);
		bytes[11] = (byte)(int)x21;
		bytes[12] = (byte)(int)(x20 >>> 24);
		bytes[13] = (byte)(int)(x20 >>> 16);
		bytes[14] = (byte)(int)(x20 >>> 8);
		bytes[15] = (byte)(int)x20;
		bytes[16] = (byte)(int)(x19 >>> 24);
		bytes[17] = (byte)(int)(x19 >>> 16);
		bytes[18] = (byte)(int)(x19 >>> 8);
		bytes[19] = (byte)(int)x19;
		bytes[20] = (byte)(int)(x18 >>> 24);
		bytes[21] = (byte)(int)(x18 >>> 16);
		bytes[22] = (byte)(int)(x18 >>> 8);
		bytes[23] = (byte)(int)x18;
		bytes[24] = (byte)(int)(x17 >>> 24);
		bytes[25] = (byte)(int)(x17 >>> 16);
		bytes[26] = (byte)(int)(x17 >>> 8);
		bytes[27] = (byte)(int)x17;
		bytes[28] = (byte)(int)(x16 >>> 24);
		bytes[29] = (byte)(int)(x16 >>> 16);
		bytes[30] = (byte)(int)(x16 >>> 8);
		bytes[31] = (byte)(int)x16;
		bytes[32] = (byte)(int)(x15 >>> 24);
		bytes[33] = (byte)(int)(x15 >>> 16);
		bytes[34] = (byte)(int)(x15 >>> 8);
		bytes[35] = (byte)(int)x15;
		bytes[36] = (byte)(int)(x14 >>> 24);
		bytes[37] = (byte)(int)(x14 >>> 16);
		bytes[38] = (byte)(int)(x14 >>> 8);
		bytes[39] = (byte)(int)x14;
		bytes[40] = (byte)(int)(x13 >>> 24);
		bytes[41] = (byte)(int)(x13 >>> 16);
		bytes[42] = (byte)(int)(x13 >>> 8);
		bytes[43] = (byte)(int)x13;
		bytes[44] = (byte)(int)(x12 >>> 24);
		bytes[45] = (byte)(int)(x12 >>> 16);
		bytes[46] = (byte)(int)(x12 >>> 8);
		bytes[47] = (byte)(int)x12;
		bytes[48] = (byte)(int)(x11 >>> 24);
		bytes[49] = (byte)(int)(x11 >>> 16);
		bytes[50] = (byte)(int)(x11 >>> 8);
		bytes[51] = (byte)(int)x11;
		bytes[52] = (byte)(int)(x10 >>> 24);
		bytes[53] = (byte)(int)(x10 >>> 16);
		bytes[54] = (byte)(int)(x10 >>> 8);
		bytes[55] = (byte)(int)x10;
		bytes[56] = (byte)(int)(x9 >>> 24);
		bytes[57] = (byte)(int)(x9 >>> 16);
		bytes[58] = (byte)(int)(x9 >>> 8);
		bytes[59] = (byte)(int)x9;
		bytes[60] = (byte)(int)(x8 >>> 24);
		bytes[61] = (byte)(int)(x8 >>> 16);
		bytes[62] = (byte)(int)(x8 >>> 8);
		bytes[63] = (byte)(int)x8;
		bytes[64] = (byte)(int)(x7 >>> 24);
		bytes[65] = (byte)(int)(x7 >>> 16);
		bytes[66] = (byte)(int)(x7 >>> 8);
		bytes[67] = (byte)(int)x7;
		bytes[68] = (byte)(int)(x6 >>> 24);
		bytes[69] = (byte)(int)(x6 >>> 16);
		bytes[70] = (byte)(int)(x6 >>> 8);
		bytes[71] = (byte)(int)x6;
		bytes[72] = (byte)(int)(x5 >>> 24);
		bytes[73] = (byte)(int)(x5 >>> 16);
		bytes[74] = (byte)(int)(x5 >>> 8);
		bytes[75] = (byte)(int)x5;
		bytes[76] = (byte)(int)(x4 >>> 24);
		bytes[77] = (byte)(int)(x4 >>> 16);
		bytes[78] = (byte)(int)(x4 >>> 8);
		bytes[79] = (byte)(int)x4;
		bytes[80] = (byte)(int)(x3 >>> 24);
		bytes[81] = (byte)(int)(x3 >>> 16);
		bytes[82] = (byte)(int)(x3 >>> 8);
		bytes[83] = (byte)(int)x3;
		bytes[84] = (byte)(int)(x2 >>> 24);
		bytes[85] = (byte)(int)(x2 >>> 16);
		bytes[86] = (byte)(int)(x2 >>> 8);
		bytes[87] = (byte)(int)x2;
		bytes[88] = (byte)(int)(x1 >>> 24);
		bytes[89] = (byte)(int)(x1 >>> 16);
		bytes[90] = (byte)(int)(x1 >>> 8);
		bytes[91] = (byte)(int)x1;
		// x0 lands in the last four bytes, the least significant position of the big-endian
		// buffer.
		bytes[92] = (byte)(int)(x0 >>> 24);
		bytes[93] = (byte)(int)(x0 >>> 16);
		bytes[94] = (byte)(int)(x0 >>> 8);
		bytes[95] = (byte)(int)x0;
		// Signum 1 makes the bytes an unsigned magnitude, so a top byte such as 0xff does not turn
		// the value negative.
		BigInteger x = new BigInteger(1, bytes);
		// With a positive prime the remainder lies in 0 to prime - 1, which is the range output is
		// expected to hold.
		x = x.mod(curve.prime);
		output.fromBigInteger(x);
	}

}
