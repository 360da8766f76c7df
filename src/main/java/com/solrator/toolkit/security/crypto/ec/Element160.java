/*
 * Holds a value below 2^160 as five 32-bit limbs kept in the low halves of long fields, word0
 * least significant, and does arithmetic on it modulo the curve's modulus and prime. Addition,
 * subtraction and doubling run limb by limb with a carry or borrow, then correct the result with
 * one subtraction or addition of curve.modulus. Multiplication and squaring build the full product
 * as ten 32-bit limbs, then reduceProduct turns them into a BigInteger, takes it mod curve.prime
 * and loads the result into the target element. fromBigInteger and toBigInteger convert through
 * 20-byte big-endian arrays.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

final class Element160 extends ModularElement
{
    /**
     * Typed as PrimeCurveAlpha so that modulus, used as an Element160 in the carry helpers, and
     * prime are reachable here.
     */
    final PrimeCurveAlpha curve;
    /**
     * Every limb keeps only its low 32 bits set; the helpers mask each result with 0xffffffffL so
     * that the high half of the long is free for carries.
     */
    private long word0;
    private long word1;
    private long word2;
    private long word3;
    private long word4;

    /**
     * All limbs start at zero, the Java default for long fields, so this element is zero until it
     * is assigned.
     */
    Element160(final PrimeCurveAlpha curve)
    {
        super(curve);
        this.curve = curve;
    }

    Element160(final PrimeCurveAlpha curve, final BigInteger i)
    {
        super(curve);
        this.curve = curve;
        fromBigInteger(i);
    }

    Element160(final PrimeCurveAlpha curve, final FieldElement2 element)
    {
        super(curve);
        this.curve = curve;
        assign(element);
    }

    @Override
    void add(final FieldElement2 element2)
    {
        if (addWithCarry((Element160)element2))
        {
            // A carry out of the top limb means the true sum reached 2^160; subtracting the
            // modulus while dropping the final borrow wraps back to sum minus modulus. With both
            // operands already below the modulus, one correction is enough.
            subtractWithCarry(curve.modulus);
        }
        else if (isGreaterOrEqual(curve.modulus))
        {
            // Without a carry the sum fits in 160 bits but may still be at or above the modulus;
            // an equal sum becomes zero here.
            subtractWithCarry(curve.modulus);
        }
    }

    /**
     * Returns true when the sum overflows 160 bits. Example: word0 = 0xffffffff plus 1 gives
     * 0x100000000, so word0 becomes 0 and carry >>> 32 adds 1 into word1.
     */
    private boolean addWithCarry(final Element160 e2)
    {
        long carry = 0L;
        word0 = (carry = (word0 + e2.word0)) & 0xffffffffL;
        word1 = (carry = (word1 + e2.word1 + (carry >>> 32))) & 0xffffffffL;
        word2 = (carry = (word2 + e2.word2 + (carry >>> 32))) & 0xffffffffL;
        word3 = (carry = (word3 + e2.word3 + (carry >>> 32))) & 0xffffffffL;
        word4 = (carry = (word4 + e2.word4 + (carry >>> 32))) & 0xffffffffL;

        return (carry >>> 32) > 0L;
    }

    @Override
    void subtract(final FieldElement2 element2)
    {
        if (subtractWithCarry((Element160)element2))
        {
            addWithCarry(curve.modulus);
        }
    }

    /**
     * Returns true when the difference went below zero; the limbs then hold the difference plus
     * 2^160, which subtract fixes by adding the modulus back.
     */
    private boolean subtractWithCarry(final Element160 e2)
    {
        long carry = 0L;
        word0 = (carry = (word0 - e2.word0)) & 0xffffffffL;
        // The signed shift turns a negative running difference into a borrow of -1. Example: 3 - 5
        // in word0 leaves 0xfffffffe and carry -2, so -1 is taken from word1.
        word1 = (carry = (word1 - e2.word1 + (carry >> 32))) & 0xffffffffL;
        word2 = (carry = (word2 - e2.word2 + (carry >> 32))) & 0xffffffffL;
        word3 = (carry = (word3 - e2.word3 + (carry >> 32))) & 0xffffffffL;
        word4 = (carry = (word4 - e2.word4 + (carry >> 32))) & 0xffffffffL;

        return (carry >> 32) < 0L;
    }

    @Override
    void multiply(final FieldElement2 element2, final FieldElement2 result)
    {
        final Element160 e1 = this;
        final Element160 e2 = (Element160) element2;
        // Schoolbook product: column k adds the low halves of every wordi times wordj with i plus
        // j equal to k, the high halves from column k-1 and the carry of the previous sum. Each
        // 32-by-32-bit product is below 2^64 and is split with >>> so it is read unsigned.
        final long w1 = (e1.word0 * e2.word0);
        final long rw0 = w1 & 0xffffffffL;
        final long w2 = (e1.word1 * e2.word0);
        final long w3 = (e1.word0 * e2.word1);
        // Column 1 sums the high half of w1 and the low halves of w2 and w3; at most ten terms
        // below 2^32 go into any column, so no sum overflows a long.
        final long w4 = (w1 >>> 32) + (w2 &0xffffffffL) + (w3 &0xffffffffL);
        final long rw1 = w4 & 0xffffffffL;
        final long w5 = (e1.word2* e2.word0);
        final long w6 = (e1.word1 * e2.word1);
        final long w7 = (e1.word0 * e2.word2);

        final long w8 = (w4 >>> 32) + (w2 >>> 32) + (w3 >>> 32) + (w5 &0xffffffffL) + (w6 &0xffffffffL) + (w7 &0xffffffffL);
        final long rw2 = w8 &0xffffffffL;
        final long w9 = (e1.word3 * e2.word0);
        final long w10 = (e1.word2 * e2.word1);
        final long w11 = (e1.word1 * e2.word2);
        final long w12 = (e1.word0 * e2.word3);
        final long w13 = (w8 >>> 32) + (w5 >>> 32) + (w6 >>> 32) + (w7 >>> 32) + (w9 &0xffffffffL) + (w10 &0xffffffffL) + (w11 &0xffffffffL) + (w12 &0xffffffffL);
        final long rw3 = w13 & 0xffffffffL;
        final long w14 = (e1.word4 * e2.word0);
        final long w15 = (e1.word3 * e2.word1);
        final long w16 = (e1.word2 * e2.word2);
        final long w17 = (e1.word1 * e2.word3);
        final long w18 = (e1.word0 * e2.word4);
        final long w19 = (w13 >>> 32) + (w9 >>> 32) + (w10 >>> 32) + (w11 >>> 32) + (w12 >>> 32) + (w14 &0xffffffffL) + (w15&0xffffffffL) + (w16 &0xffffffffL) + (w17 &0xffffffffL) + (w18 &0xffffffffL);
        final long rw4 = w19 & 0xffffffffL;
        final long w20 = (e1.word4 * e2.word1);
        final long w21 = (e1.word3 * e2.word2);
        final long w22 = (e1.word2 * e2.word3);
        final long w23 = (e1.word1 * e2.word4);
        final long w24 = (w19 >>> 32) + (w14 >>> 32) + (w15 >>> 32) + (w16 >>> 32) + (w17 >>> 32) + (w18 >>> 32) + (w20 &0xffffffffL) + (w21 &0xffffffffL) + (w22 &0xffffffffL) + (w23 &0xffffffffL);
        final long rw5 = w24 & 0xffffffffL;
        final long w25 = (e1.word4* e2.word2);
        final long w26 = (e1.word3 * e2.word3);
        final long w27 = (e1.word2 * e2.word4);

        final long w28 = (w24 >>> 32) + (w20 >>> 32) + (w21 >>> 32) + (w22 >>> 32) + (w23 >>> 32) + (w25 &0xffffffffL) + (w26 &0xffffffffL) + (w27 &0xffffffffL);
        final long rw6 = w28 &0xffffffffL;
        final long w29 = (e1.word4 * e2.word3);
        final long w30 = (e1.word3 * e2.word4);

        final long w31 = (w28 >>> 32) + (w25 >>> 32) + (w26 >>> 32) + (w27 >>> 32) + (w29 &0xffffffffL) + (w30 &0xffffffffL);
        final long rw7 = w31 & 0xffffffffL;
        final long w32 = (e1.word4 * e2.word4);
        final long w33 = (w31 >>> 32) + (w29 >>> 32) + (w30 >>> 32) + (w32 &0xffffffffL);
        final long rw8 = (w33 &0xffffffffL);
        // The top limb takes the last carry plus the high half of word4 times word4; the full
        // product is below 2^320, so this stays within 32 bits.
        final long rw9 = (w33 >>> 32) + (w32 >>> 32);

        // Writes only into result; this element's limbs are left as they were.
        reduceProduct(rw0, rw1, rw2, rw3, rw4, rw5, rw6, rw7, rw8, rw9, (Element160)result);
    }

    @Override
    void square(final FieldElement2 target)
    {
        // Store word values to stack.
        final long w0 = word0;
        final long w1 = word1;
        final long w2 = word2;
        final long w3 = word3;
        final long w4 = word4;

        final long x1 = (word0 * word0);
        final long rx0 = x1 & 0xffffffffL;
        final long x2 = (w1 * w0);
        // Squaring computes each cross product wordi times wordj once and doubles its share with
        // << 1. Example: column 1 is the high half of x1 plus twice the low half of x2.
        final long x3 = (x1 >>> 32) + ((x2 &0xffffffffL) << 1);
        final long rx1 = x3 & 0xffffffffL;
        final long x4 = (w2* w0);
        final long x5 = (w1 * w1);

        final long x6 = (x3 >>> 32) + (x5 &0xffffffffL) + ((x2 >>> 32) + (x4 &0xffffffffL) << 1);
        final long rx2 = x6 &0xffffffffL;
        final long x7 = (w3 * w0);
        final long x8 = (w2 * w1);

        final long x9 = (x6 >>> 32) + (x5 >>> 32) + ((x4 >>> 32) + (x7 &0xffffffffL)+ (x8 &0xffffffffL) << 1);
        final long rx3 = x9 & 0xffffffffL;
        final long x10 = (w4 * w0);
        final long x11 = (w3 * w1);
        final long x12 = (w2 * w2);

        final long x13 = (x9 >>> 32) + (x12 &0xffffffffL) + ((x7 >>> 32) + (x8 >>> 32) + (x10 &0xffffffffL) + (x11 &0xffffffffL)  << 1);
        final long rx4 = x13 & 0xffffffffL;
        final long x14 = (w4* w1);
        final long x15 = (w3 * w2);

        final long x16 = (x13 >>> 32) + (x12 >>> 32) + ((x10 >>> 32) + (x11 >>> 32) + (x14 &0xffffffffL) + (x15 &0xffffffffL)   << 1);
        final long rx5 = x16 &0xffffffffL;
        final long x17 = (w4 * w2);
        final long x18 = (w3 * w3);

        final long x19 = (x16 >>> 32) + (x18 &0xffffffffL) + ((x14 >>> 32) + (x15 >>> 32) + (x17 &0xffffffffL) << 1);
        final long rx6 = x19 & 0xffffffffL;
        final long x20 = (w4 * w3);

        final long x21 = (x19 >>> 32) + (x18 >>> 32)  + ((x17 >>> 32) + (x20 &0xffffffffL) << 1);
        final long rx7 = x21 &0xffffffffL;
        final long x22 = (w4 * w4);

        // Only x20's high half is doubled here; the high half of x17 was already doubled in column
        // 7.
        final long x23 = (x21 >>> 32) + (x22 &0xffffffffL) + (x20 >>> 32 << 1);
        final long rx8 = (x23 &0xffffffffL);
        final long rx9 = (x23 >>> 32) + (x22 >>> 32) ;

        reduceProduct(rx0, rx1, rx2, rx3, rx4, rx5, rx6, rx7, rx8, rx9, (Element160)target);
    }

    /**
     * Takes the ten product limbs, w0 least significant, reduces them mod curve.prime and stores
     * the result in result.
     */
    private void reduceProduct(final long w0, long w1, long w2, long w3, long w4, long w5, long w6,
                               long w7, long w8, long w9, final Element160 result) {
        // Forty bytes hold ten 4-byte limbs, most significant first, because BigInteger(int,
        // byte[]) reads the array big-endian.
        final byte[] data = new byte[40];
        data[0] = (byte) (w9 >>> 24);
        data[1] = (byte) (w9 >>> 16);
        data[2] = (byte) (w9 >>> 8);
        data[3] = (byte) (w9);

        data[4] = (byte) (w8 >>> 24);
        data[5] = (byte) (w8 >>> 16);
        data[6] = (byte) (w8 >>> 8);
        data[7] = (byte) (w8);

        data[8] = (byte) (w7 >>> 24);
        data[9] = (byte) (w7 >>> 16);
        data[10] = (byte) (w7 >>> 8);
        data[11] = (byte) (w7);

        data[12] = (byte) (w6 >>> 24);
        data[13] = (byte) (w6 >>> 16);
        data[14] = (byte) (w6 >>> 8);
        data[15] = (byte) (w6);

        data[16] = (byte) (w5 >>> 24);
        data[17] = (byte) (w5 >>> 16);
        data[18] = (byte) (w5 >>> 8);
        data[19] = (byte) (w5);

        data[20] = (byte) (w4 >>> 24);
        data[21] = (byte) (w4 >>> 16);
        data[22] = (byte) (w4 >>> 8);
        data[23] = (byte) (w4);

        data[24] = (byte) (w3 >>> 24);
        data[25] = (byte) (w3 >>> 16);
        data[26] = (byte) (w3 >>> 8);
        data[27] = (byte) (w3);

        data[28] = (byte) (w2 >>> 24);
        data[29] = (byte) (w2 >>> 16);
        data[30] = (byte) (w2 >>> 8);
        data[31] = (byte) (w2);

        data[32] = (byte) (w1 >>> 24);
        data[33] = (byte) (w1 >>> 16);
        data[34] = (byte) (w1 >>> 8);
        data[35] = (byte) (w1);

        data[36] = (byte) (w0 >>> 24);
        data[37] = (byte) (w0 >>> 16);
        data[38] = (byte) (w0 >>> 8);
        data[39] = (byte) (w0);

        // Signum 1 makes the bytes an unsigned magnitude, so a high bit in data[0] does not turn
        // the value negative.
        result.fromBigInteger(new BigInteger(1, data).mod(curve.prime));
    }

    @Override
    void twice()
    {
        final long temp = word0;
        // Each limb takes its own bits shifted left one place plus bit 31 of the limb below,
        // doubling the 160-bit value in place.
        word0 = (temp << 1)   & 0xffffffffL;

        final long temp1 = word1;
        word1 = ((temp1 << 1) | (temp >>> 31))   & 0xffffffffL;

        final long temp2 = word2;
        word2 = ((temp2 << 1) | (temp1 >>> 31))   & 0xffffffffL;

        final long temp3 = word3;

        word3 = ((temp3 << 1) | (temp2 >>> 31))   & 0xffffffffL;

        final long temp4 = word4;
        word4 = ((temp4 << 1) | (temp3 >>> 31))   & 0xffffffffL;
        // Bit 31 of the old word4 is bit 159 of the value and is lost by the shift; subtracting
        // the modulus with wraparound then gives twice the value minus the modulus.
        if ((temp4 & 0x80000000L) != 0L)
        {
            subtractWithCarry(curve.modulus);
        }
        else if (isGreaterOrEqual(curve.modulus))
        {
            subtractWithCarry(curve.modulus);
        }
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean ret = false;
        if (this == obj)
        {
            ret = true;
        }
        else if (obj != null && obj instanceof Element160)
        {
            final Element160 e = (Element160)obj;
            ret = (word0 == e.word0)
                    && (word1 == e.word1)
                    && (word2 == e.word2)
                    && (word3 == e.word3)
                    && (word4 == e.word4);
        }

        return ret;
    }

    @Override
    public int hashCode()
    {
        // The (int) cast keeps the limb's whole 32 bits, so elements that are equal by limbs
        // always hash the same.
        int result = 7;
        result = 31 * result + (int)word0;
        result = 31 * result + (int)word1;
        result = 31 * result + (int)word2;
        result = 31 * result + (int)word3;
        result = 31 * result + (int)word4;
        return result;
    }

    @Override
    boolean isZero()
    {
        return word0 == 0L && word1 == 0L && word2 == 0L && word3 == 0L && word4 == 0L;
    }

    /**
     * Equal values return true, which the reduction checks rely on to map p to 0.
     */
    @Override
    boolean isGreaterOrEqual(final FieldElement2 e)
    {
        // Compares from the most significant limb down and decides at the first limb that differs;
        // limbs are non-negative longs, so the signed comparison is correct.
        final Element160 e2 = (Element160)e;
        if (word4 == e2.word4)
        {
            if (word3 == e2.word3)
            {
                if (word2 == e2.word2)
                {
                    if (word1 == e2.word1)
                    {
                        return word0 >= e2.word0;
                    }
                    else
                    {
                        return word1 > e2.word1;
                    }
                }
                else
                {
                    return word2 > e2.word2;
                }
            }
            else
            {
                return word3 > e2.word3;
            }
        }
        else
        {
            return word4 > e2.word4;
        }
    }

    @Override
    void assign(final FieldElement2 element)
    {
        final Element160 e = (Element160)element;
        word0 = e.word0;
        word1 = e.word1;
        word2 = e.word2;
        word3 = e.word3;
        word4 = e.word4;
    }

    @Override
    void fromBigInteger(final BigInteger i)
    {
        // toByteArray is big-endian two's complement and may carry a leading sign byte, giving 21
        // bytes for values with bit 159 set.
        byte[] data = i.toByteArray();
        // Longer arrays keep only their last 20 bytes, which drops the sign byte and any bits
        // above 160.
        if (data.length > 20)
        {
            final byte[] temp = new byte[20];
            System.arraycopy(data, data.length - 20, temp, 0, 20);
            data = temp;
        }
        else if (data.length < 20)
        {
            // Shorter arrays are right-aligned into 20 zero bytes. Example: the value 1 arrives as
            // one byte and ends up in data[19], so word0 becomes 1.
            final byte[] temp = new byte[20];
            System.arraycopy(data, 0, temp, 20 - data.length, data.length);
            data = temp;
        }

        // data[0] << 24 is sign-extended as an int; widening to long and masking with 0xffffffffL
        // leaves exactly the 32 limb bits.
        word4 =
            ((data[0] << 24
           | (data[1] & 0xff) << 16
           | (data[2] &0xff) << 8
           | (data[3] &0xff))  & 0xffffffffL);

        word3 =
            ((data[4] << 24
          | (data[5] & 0xff) << 16
          | (data[6] &0xff) << 8
          |  (data[7] &0xff))  & 0xffffffffL);

        word2 =
        ((data[8] << 24
       | (data[9] & 0xff) << 16
       | (data[10] &0xff) << 8
       | (data[11] &0xff))  & 0xffffffffL);

        word1 =
        ((data[12] << 24
       | (data[13] & 0xff) << 16
       | (data[14] &0xff) << 8
       | (data[15] &0xff))  & 0xffffffffL);

        word0 =
        ((data[16] << 24
       | (data[17] & 0xff) << 16
       | (data[18] &0xff) << 8
       | (data[19] &0xff))  & 0xffffffffL);
    }

    @Override
    void setOne()
    {
        word0 = 1L;
        word1 = word2 = word3 = word4 = 0L;
    }

    @Override
    BigInteger toBigInteger()
    {
        // Writes the limbs most significant first, the reverse of fromBigInteger, so a value below
        // 2^160 survives a round trip.
        final byte[] data = new byte[20];

        data[0] = (byte) (word4 >>> 24);
        data[1] = (byte) (word4 >>> 16);
        data[2] = (byte) (word4 >>> 8);
        data[3] = (byte) (word4);

        data[4] = (byte) (word3 >>> 24);
        data[5] = (byte) (word3 >>> 16);
        data[6] = (byte) (word3 >>> 8);
        data[7] = (byte) (word3);

        data[8] = (byte) (word2 >>> 24);
        data[9] = (byte) (word2 >>> 16);
        data[10] = (byte) (word2 >>> 8);
        data[11] = (byte) (word2);

        data[12] = (byte) (word1 >>> 24);
        data[13] = (byte) (word1 >>> 16);
        data[14] = (byte) (word1 >>> 8);
        data[15] = (byte) (word1);

        data[16] = (byte) (word0 >>> 24);
        data[17] = (byte) (word0 >>> 16);
        data[18] = (byte) (word0 >>> 8);
        data[19] = (byte) (word0);

        return new BigInteger(1, data);
    }
}
