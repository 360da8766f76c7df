/*
 * Reduces sixteen 32-bit words x0 to x15, least significant first, modulo curve.modulus into an
 * eight-word output. Words 8 to 15 are folded into the low eight through sums, doubled terms and
 * differences, with a signed carry passed from each word to the next. The carry left above word 7
 * is then cancelled with whole moduli, and a last conditional subtraction follows.
 */
package com.solrator.toolkit.security.crypto.ec;

final class AlternateFormulaSetI implements FormulaSetI
{

    AlternateFormulaSetI(PrimeCurveDelta curve)
    {
        this.curve = curve;
    }

	final PrimeCurveDelta curve;
	@Override
	public void mod(long x0, long x1, long x2, long x3, long x4, long x5, long x6, long x7, long x8, long x9, long x10, 
		long x11, long x12, long x13, long x14, long x15, Field256Element output)
	{
        // t1 to t7 are sums of adjacent high words, and each is reused by several of the word
        // formulas below.
        long t1 = x8 + x9;
        long t2 = x9 + x10;
        long t3 = x10 + x11;
        long t4 = x11 + x12;
        long t5 = x12 + x13;
        long t6 = x13 + x14;
        long t7 = x14 + x15;
        long t = x0 + (t1 - (t4 + t6));
        long word0 = t & 0xffffffffL;
        t = x1 + (t >> 32) + t2 - (t5 + t7);
        long word1 = t & 0xffffffffL;
        t = x2 + (t >> 32) + t3 - (t6 + x15);
        long word2 = t & 0xffffffffL;
        // The shift doubles a pair sum, so t4 << 1 adds x11 and x12 twice each.
        t = x3 + (t >> 32) + (t4 << 1) + x13 - (x15 + t1);
        long word3 = t & 0xffffffffL;
        t = x4 + (t >> 32) + (t5 << 1) + x14 - t2;
        long word4 = t & 0xffffffffL;
        t = x5 + (t >> 32) + (t6 << 1) + x15 - t3;
        long word5 = t & 0xffffffffL;
        t = x6 + (t >> 32) + (t7 << 1) + t6 - t1;
        long word6 = t & 0xffffffffL;
        t = x7 + (t >> 32) + (x15 << 1) + x15 + x8 - (t3 + t5);
        long word7 = t & 0xffffffffL;
        Field256Element.setWord0(output, word0);
        Field256Element.setWord1(output, word1);
        Field256Element.setWord2(output, word2);
        Field256Element.setWord3(output, word3);
        Field256Element.setWord4(output, word4);
        Field256Element.setWord5(output, word5);
        Field256Element.setWord6(output, word6);
        Field256Element.setWord7(output, word7);
		// fold the remaining carry back in by adding or subtracting the modulus
		long carry = t >> 32;
		while (carry < 0L)
			if (Field256Element.applyAddRaw(output, curve.modulus))
				carry++;

		while (carry > 0L)
			if (Field256Element.applySubtractRaw(output, curve.modulus))
				carry--;

		if (output.isGreaterOrEqual(curve.modulus))
			Field256Element.applySubtractRaw(output, curve.modulus);
	}
}
