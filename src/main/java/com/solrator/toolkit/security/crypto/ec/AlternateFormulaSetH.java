/*
 * Reduces fourteen 32-bit words x0 to x13, least significant first, modulo curve.modulus into a
 * seven-word output. The high words are folded into the low seven by fixed sums and differences,
 * with a signed carry rippling upward. The carry left at the top is then cancelled with whole
 * moduli, and one final subtraction brings the result below the modulus.
 */
package com.solrator.toolkit.security.crypto.ec;

final class AlternateFormulaSetH implements FormulaSetH
{

    AlternateFormulaSetH(PrimeCurveGamma curve)
    {
        this.curve = curve;
    }

	final PrimeCurveGamma curve;
	@Override
	public void mod(final long x0, final long x1, final long x2, final long x3, final long x4, final long x5, final long x6,
				final long x7, final long x8, final long x9, final long x10, final long x11, final long x12, final long x13,
		final FieldElement224 output)
	{
        long t1 = x7 + x11;
        long t2 = x8 + x12;
        long t3 = x9 + x13;
        // The arithmetic shift keeps the carry signed: t = -5 stores the word 0xfffffffb and
        // passes -1 upward as a borrow.
        long t = x0 - t1;
        long word0 = t & 0xffffffffL;
        t = x1 + ((t >> 32) - t2);
        long word1 = t & 0xffffffffL;
        t = x2 + ((t >> 32) - t3);
        long word2 = t & 0xffffffffL;
        t = x3 + ((t >> 32) + t1 - x10);
        long word3 = t & 0xffffffffL;
        t = x4 + ((t >> 32) + t2 - x11);
        long word4 = t & 0xffffffffL;
        t = x5 + ((t >> 32) + t3 - x12);
        long word5 = t & 0xffffffffL;
        t = x6 + ((t >> 32) + x10 - x13);
        long word6 = t & 0xffffffffL;
        FieldElement224.setWord0(output, word0);
        FieldElement224.setWord1(output, word1);
        FieldElement224.setWord2(output, word2);
        FieldElement224.setWord3(output, word3);
        FieldElement224.setWord4(output, word4);
        FieldElement224.setWord5(output, word5);
        FieldElement224.setWord6(output, word6);
		// fold the remaining carry back in by adding or subtracting the modulus
		long carry = t >> 32;
		// Each loop moves carry toward zero only on calls that return true.
		while (carry < 0L)
			if (FieldElement224.addModulus(output, curve.modulus))
				carry++;

		while (carry > 0L)
			if (FieldElement224.subtractModulus(output, curve.modulus))
				carry--;

		if (output.isGreaterOrEqual(curve.modulus))
			FieldElement224.subtractModulus(output, curve.modulus);
	}

}
