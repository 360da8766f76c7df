/*
 * Reduces twenty-four 32-bit words x0 to x23, least significant first, modulo curve.modulus into a
 * twelve-limb output. Each limb i adds x_i, the signed carry from limb i-1 and a fixed mix of
 * words 12 to 23, so the high half is folded into the low half in one upward pass. The carry left
 * above limb 11 is then cancelled with whole moduli, and a last comparison subtracts the modulus
 * once if the result still reaches it.
 */
package com.solrator.toolkit.security.crypto.ec;

final class AlternateFormulaSetK implements FormulaSetK
{

    AlternateFormulaSetK(PrimeCurveZeta curve)
    {
        this.curve = curve;
    }

	final PrimeCurveZeta curve;
	@Override
	public void mod(final long x0, final long x1, final long x2, final long x3, final long x4, final long x5, final long x6,
				final long x7, final long x8, final long x9, final long x10, final long x11, final long x12, final long x13,
				final long x14, final long x15, final long x16, final long x17, final long x18, final long x19,
				final long x20, final long x21, final long x22, final long x23, final P384FieldElement output)
	{
        long t = x0 + (x12 + x21 + x20 - x23);
        long word0 = t & 0xffffffffL;
        // t >> 32 is an arithmetic shift, so a negative partial sum hands a borrow to the next
        // limb: t = -1 stores 0xffffffff and carries -1.
        t = x1 + (t >> 32) + x13 + x22 + x23 - x12 - x20;
        long word1 = t & 0xffffffffL;
        t = x2 + (t >> 32) + x14 + x23 - x13 - x21;
        long word2 = t & 0xffffffffL;
        t = x3 + (t >> 32) + x15 + x12 + x20 + x21 - x14 - x22 - x23;
        long word3 = t & 0xffffffffL;
        // x23 is subtracted twice and x21 is added twice through the shift, so these terms carry
        // weight two in limb 4.
        t = x4 + (t >> 32) + (x21 << 1) + x16 + x13 + x12 + x20 + x22 - x15 - x23 - x23;
        long word4 = t & 0xffffffffL;
        t = x5 + (t >> 32) + (x22 << 1) + x17 + x14 + x13 + x21 + x23 - x16;
        long word5 = t & 0xffffffffL;
        t = x6 + (t >> 32) + (x23 << 1) + x18 + x15 + x14 + x22 - x17;
        long word6 = t & 0xffffffffL;
        t = x7 + (t >> 32) + x19 + x16 + x15 + x23 - x18;
        long word7 = t & 0xffffffffL;
        t = x8 + (t >> 32) + x20 + x17 + x16 - x19;
        long word8 = t & 0xffffffffL;
        t = x9 + (t >> 32) + x21 + x18 + x17 - x20;
        long word9 = t & 0xffffffffL;
        t = x10 + (t >> 32) + x22 + x19 + x18 - x21;
        long word10 = t & 0xffffffffL;
        t = x11 + (t >> 32) + x23 + x20 + x19 - x22;
        long word11 = t & 0xffffffffL;
        P384FieldElement.setLimb0(output, word0);
        P384FieldElement.setLimb1(output, word1);
        P384FieldElement.setLimb2(output, word2);
        P384FieldElement.setLimb3(output, word3);
        P384FieldElement.setLimb4(output, word4);
        P384FieldElement.setLimb5(output, word5);
        P384FieldElement.setLimb6(output, word6);
        P384FieldElement.setLimb7(output, word7);
        P384FieldElement.setLimb8(output, word8);
        P384FieldElement.setLimb9(output, word9);
        P384FieldElement.setLimb10(output, word10);
        P384FieldElement.setLimb11(output, word11);
		// fold the remaining carry back in by adding or subtracting the modulus
		long carry = t >> 32;
		// Carry moves toward zero only on calls that return true, and once it reaches zero the
		// other loop does not run.
		while (carry < 0L)
			if (P384FieldElement.addModulus(output, curve.modulus))
				carry++;

		while (carry > 0L)
			if (P384FieldElement.subtractModulus(output, curve.modulus))
				carry--;

		if (output.isGreaterOrEqual(curve.modulus))
			P384FieldElement.subtractModulus(output, curve.modulus);
	}
}
