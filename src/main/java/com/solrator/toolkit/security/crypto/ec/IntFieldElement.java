/*
 * Implements modular arithmetic for a prime curve's field on values split into ten 32-bit limbs:
 * addition, subtraction, doubling, multiplication, squaring, comparison and conversion to and from
 * BigInteger. Addition, subtraction and doubling work directly on the limbs and correct the result
 * with at most one subtraction or addition of curve.modulus, so they need both operands already
 * below the modulus. Multiplication and squaring build the full 640-bit product column by column
 * as twenty 32-bit words. reduceProduct then packs those words into bytes, lets BigInteger reduce
 * them modulo curve.prime, and loads the result into the target through fromBigInteger. add,
 * subtract and twice update the receiver, while multiply and square write a separate target
 * element, and the casts require every operand, target and curve.modulus to be an IntFieldElement.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/*
 * Prime field element of up to 320 bits, held as ten 32-bit limbs stored in longs,
 * least significant limb first.
 */
final class IntFieldElement extends ModularElement {
    /**
     * Each limb holds an unsigned 32-bit value in the low half of a long, with the upper 32 bits
     * zero. That headroom lets a limb sum plus carry, or a limb difference minus borrow, fit in
     * one long without overflow.
     */
    private long limb0;
    private long limb1;
    private long limb2;
    private long limb3;
    private long limb4;
    private long limb5;
    private long limb6;
    private long limb7;
    private long limb8;
    private long limb9;
    /**
     * Supplies curve.modulus, used as an IntFieldElement for limb-level corrections, and
     * curve.prime, used as a BigInteger by reduceProduct.
     */
    final PrimeCurveEpsilon curve;

    /**
     * Leaves every limb at its default of zero, so the new element holds the field's zero.
     */
    IntFieldElement(final PrimeCurveEpsilon curve) {
        super(curve);
        this.curve = curve;
    }

    /**
     * Loads the value through fromBigInteger, which keeps only the low 320 bits and does not
     * reduce modulo the prime. The arithmetic methods expect values already below the modulus.
     */
    IntFieldElement(final PrimeCurveEpsilon curve, final BigInteger value) {
        super(curve);
        this.curve = curve;
        fromBigInteger(value);
    }

    /**
     * Copies the limbs of element through assign; element must be an IntFieldElement or the cast
     * in assign fails.
     */
    IntFieldElement(final PrimeCurveEpsilon curve, final FieldElement2 element) {
        super(curve);
        this.curve = curve;
        assign(element);
    }

    /**
     * With both operands below the modulus the sum is below twice the modulus, so one subtraction
     * is enough. When addLimbs reports a carry out of limb9, the true sum is at least 2^320 and
     * above the modulus. Subtracting from the wrapped limbs then borrows past the top, and that
     * borrow cancels the lost 2^320. Without a carry, one comparison decides. With a toy modulus
     * of 13, 9 + 7 = 16 passes the comparison and becomes 3.
     */
    @Override
    void add(final FieldElement2 element) {
        if (addLimbs((IntFieldElement) element)) {
            subtractLimbs(curve.modulus);
        }
        else if (isGreaterOrEqual(curve.modulus)) {
            subtractLimbs(curve.modulus);
        }
    }

    //assumes limb values are not larger than 32-bits
    private boolean addLimbs(final IntFieldElement addend) {
        // Ripple-carry addition from limb0 upward. Each step adds two 32-bit limbs and the
        // incoming carry, at most 2^33 - 1, keeps the low 32 bits and passes bit 32 up through the
        // unsigned shift. For example, limb0 = 0xffffffff plus 1 gives 0x100000000, so limb0
        // becomes 0 and 1 carries into limb1.
        long carry = 0L;
        carry = limb0 + addend.limb0;
        limb0 = carry & 0xffffffffL;
        carry = limb1 + addend.limb1 + (carry >>> 32);
        limb1 = carry & 0xffffffffL;
        carry = limb2 + addend.limb2 + (carry >>> 32);
        limb2 = carry & 0xffffffffL;
        carry = limb3 + addend.limb3 + (carry >>> 32);
        limb3 = carry & 0xffffffffL;
        carry = limb4 + addend.limb4 + (carry >>> 32);
        limb4 = carry & 0xffffffffL;
        carry = limb5 + addend.limb5 + (carry >>> 32);
        limb5 = carry & 0xffffffffL;
        carry = limb6 + addend.limb6 + (carry >>> 32);
        limb6 = carry & 0xffffffffL;
        carry = limb7 + addend.limb7 + (carry >>> 32);
        limb7 = carry & 0xffffffffL;
        carry = limb8 + addend.limb8 + (carry >>> 32);
        limb8 = carry & 0xffffffffL;
        carry = limb9 + addend.limb9 + (carry >>> 32);
        limb9 = carry & 0xffffffffL;
        // True when a carry leaves limb9, meaning the exact sum reached 2^320 and the limbs now
        // hold the sum minus 2^320.
        return (carry >>> 32) > 0L;
    }

    /**
     * Expects both operands below the modulus, so the exact difference lies strictly between minus
     * the modulus and the modulus, and one addition of the modulus is enough to restore it.
     */
    @Override
    void subtract(final FieldElement2 element) {
        // If the difference went negative, adding curve.modulus back brings it into range. The
        // carry that addLimbs then reports is ignored because it cancels the 2^320 wrap left by
        // the borrow.
        if (subtractLimbs((IntFieldElement) element)) {
            addLimbs(curve.modulus);
        }
    }

    //assumes limb values are not larger than 32-bits
    private boolean subtractLimbs(final IntFieldElement subtrahend) {
        // Ripple-borrow subtraction. A negative step result such as 0 - 1 = -1 masks to 0xffffffff
        // for the limb, and the arithmetic shift -1 >> 32 yields -1, which subtracts one from the
        // next limb. An unsigned shift would turn that borrow into a large positive number. Each
        // step stays between -2^32 and 2^32 - 1, so the shift yields only -1 or 0.
        long carry = 0L;
        carry = limb0 - subtrahend.limb0;
        limb0 = carry & 0xffffffffL;
        carry = limb1 - subtrahend.limb1 + (carry >> 32);
        limb1 = carry & 0xffffffffL;
        carry = limb2 - subtrahend.limb2 + (carry >> 32);
        limb2 = carry & 0xffffffffL;
        carry = limb3 - subtrahend.limb3 + (carry >> 32);
        limb3 = carry & 0xffffffffL;
        carry = limb4 - subtrahend.limb4 + (carry >> 32);
        limb4 = carry & 0xffffffffL;
        carry = limb5 - subtrahend.limb5 + (carry >> 32);
        limb5 = carry & 0xffffffffL;
        carry = limb6 - subtrahend.limb6 + (carry >> 32);
        limb6 = carry & 0xffffffffL;
        carry = limb7 - subtrahend.limb7 + (carry >> 32);
        limb7 = carry & 0xffffffffL;
        carry = limb8 - subtrahend.limb8 + (carry >> 32);
        limb8 = carry & 0xffffffffL;
        carry = limb9 - subtrahend.limb9 + (carry >> 32);
        limb9 = carry & 0xffffffffL;
        // True when a borrow remains past limb9, meaning the subtrahend was larger and the limbs
        // now hold the difference plus 2^320.
        return (carry >> 32) < 0L;
    }

    //assumes limb values are not larger than 32-bits
    @Override
    void multiply(final FieldElement2 multiplicand, final FieldElement2 product) {
        // Computes the full product by scanning columns: column k collects every a_i * b_j with i
        // + j = k. The low half of each 64-bit partial product is added to carry for this column,
        // and its high half is added to high for the next column. Each column emits one 32-bit
        // result word.
        final IntFieldElement multiplicand2 = (IntFieldElement) multiplicand;
        //load both operands' limbs into locals
        final long a0 = limb0;
        final long a1 = limb1;
        final long a2 = limb2;
        final long a3 = limb3;
        final long a4 = limb4;
        final long a5 = limb5;
        final long a6 = limb6;
        final long a7 = limb7;
        final long a8 = limb8;
        final long a9 = limb9;
        final long b0 = multiplicand2.limb0;
        final long b1 = multiplicand2.limb1;
        final long b2 = multiplicand2.limb2;
        final long b3 = multiplicand2.limb3;
        final long b4 = multiplicand2.limb4;
        final long b5 = multiplicand2.limb5;
        final long b6 = multiplicand2.limb6;
        final long b7 = multiplicand2.limb7;
        final long b8 = multiplicand2.limb8;
        final long b9 = multiplicand2.limb9;
        // carry holds the current column's sum of low halves plus the carry-in. With at most ten
        // low halves below 2^32 and a carry-in below about 2^37, it stays far below 2^63.
        long carry = 0;
        //high halves of the current column's products, added into the next column
        long high = 0L;
        long temp;
        //least significant word
        temp = a0 * b0;
        // Column 0 has the single product a0 * b0. Its low half is r0 directly and its high half
        // seeds the carry into column 1.
        final long r0 = temp & 0xffffffffL;
        carry >>>= 32;
        carry += temp >>> 32;
        // Both limbs are below 2^32, so their product is below 2^64 but can set the sign bit of a
        // Java long. The mask and the unsigned shift read it as an unsigned 64-bit value, where a
        // signed shift would smear the sign into the high half.
        temp = a1 * b0;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a0 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        // Closing a column: the low 32 bits of carry become the result word, the rest shifts down,
        // and the deferred high halves join it as the next column's starting sum. For example,
        // carry = 0x100000005 gives r1 = 5 and passes 1 plus high onward.
        final long r1 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        // Column 2 sums the pairs (2,0), (1,1) and (0,2). The order within a column does not
        // matter because all the terms are only added.
        temp = a2 * b0;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a1 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a0 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r2 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a3 * b0;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a2 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a1 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a0 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r3 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a4 * b0;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a3 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a2 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a1 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a0 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r4 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a5 * b0;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a4 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a3 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a2 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a1 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a0 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r5 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a6 * b0;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a5 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a4 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a3 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a2 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a1 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a0 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r6 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a7 * b0;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a6 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a5 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a4 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a3 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a2 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a1 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a0 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r7 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a8 * b0;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a7 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a6 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a5 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a4 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a3 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a2 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a1 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a0 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r8 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        // Column 9 holds the most terms, ten products, and r9 is the last word below 2^320.
        temp = a9 * b0;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a8 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a7 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a6 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a5 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a4 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a3 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a2 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a1 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a0 * b9;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r9 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        //overflow words
        temp = a9 * b1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a8 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a7 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a6 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a5 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a4 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a3 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a2 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a1 * b9;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r10 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a9 * b2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a8 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a7 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a6 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a5 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a4 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a3 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a2 * b9;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r11 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a9 * b3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a8 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a7 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a6 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a5 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a4 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a3 * b9;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r12 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a9 * b4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a8 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a7 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a6 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a5 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a4 * b9;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r13 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a9 * b5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a8 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a7 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a6 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a5 * b9;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r14 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a9 * b6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a8 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a7 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a6 * b9;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r15 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a9 * b7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a8 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a7 * b9;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r16 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = a9 * b8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        temp = a8 * b9;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r17 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        // The last column has the single product a9 * b9. Its high half is added straight into the
        // final carry instead of going through high.
        temp = a9 * b9;
        carry += temp & 0xffffffffL;
        final long r18 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += temp >>> 32;
        // Two values below 2^320 multiply to less than 2^640, so the top word fits in 32 bits and
        // no carry is left over.
        final long r19 = carry;
        // The twenty words, least significant first, go to reduceProduct, which reduces them and
        // overwrites product.
        reduceProduct(r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12, r13, r14, r15, r16, r17, r18, r19, (IntFieldElement) product);
    }

    //assumes limb values are not larger than 32-bits
    @Override
    void square(final FieldElement2 zee) {
        // Uses the same column scan as multiply but exploits symmetry. Each cross product limbI *
        // limbJ with i different from j appears twice in a square, so it is computed once and
        // doubled. Each diagonal limbI * limbI is added once. Column 2, for instance, is 2 * limb2
        // * limb0 + limb1 * limb1. This takes 55 multiplications instead of 100. zee may be this,
        // since limbs are written only in reduceProduct after every read.
        long carry = 0L;
        //high halves of the current column's products, added into the next column
        long high = 0L;
        long temp;
        //least significant word
        temp = limb0 * limb0;
        final long r0 = temp & 0xffffffffL;
        carry >>>= 32;
        carry += temp >>> 32;
        temp = limb1 * limb0;
        // The halves are doubled after splitting because doubling the whole product could need 65
        // bits. The doubled low half, below 2^33, stays in carry and its extra bit moves on at the
        // next shift. The doubled high half, below 2^33, goes to the next column.
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        final long r1 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb2 * limb0;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        // Even columns add the diagonal square once, undoubled.
        temp = limb1 * limb1;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r2 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb3 * limb0;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb2 * limb1;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        final long r3 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb4 * limb0;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb3 * limb1;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb2 * limb2;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r4 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb5 * limb0;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb4 * limb1;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb3 * limb2;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        final long r5 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb6 * limb0;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb5 * limb1;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb4 * limb2;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb3 * limb3;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r6 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb7 * limb0;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb6 * limb1;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb5 * limb2;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb4 * limb3;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        final long r7 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb8 * limb0;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb7 * limb1;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb6 * limb2;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb5 * limb3;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb4 * limb4;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r8 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        // Column 9 is odd, so it has five doubled cross pairs and no diagonal term.
        temp = limb9 * limb0;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb8 * limb1;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb7 * limb2;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb6 * limb3;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb5 * limb4;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        final long r9 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        //overflow words
        temp = limb9 * limb1;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb8 * limb2;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb7 * limb3;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb6 * limb4;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb5 * limb5;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r10 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb9 * limb2;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb8 * limb3;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb7 * limb4;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb6 * limb5;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        final long r11 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb9 * limb3;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb8 * limb4;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb7 * limb5;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb6 * limb6;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r12 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb9 * limb4;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb8 * limb5;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb7 * limb6;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        final long r13 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb9 * limb5;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb8 * limb6;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb7 * limb7;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r14 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb9 * limb6;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb8 * limb7;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        final long r15 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb9 * limb7;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        temp = limb8 * limb8;
        carry += temp & 0xffffffffL;
        high += temp >>> 32;
        final long r16 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        high = 0L;
        temp = limb9 * limb8;
        carry += ((temp & 0xffffffffL) << 1);
        high += (temp >>> 32) << 1;
        final long r17 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += high;
        // limb9 squared is alone in column 18. Its high half goes straight into the final carry.
        temp = limb9 * limb9;
        carry += temp & 0xffffffffL;
        final long r18 = carry & 0xffffffffL;
        carry >>>= 32;
        carry += temp >>> 32;
        // As in multiply, the square of a value below 2^320 is below 2^640, so r19 holds the
        // complete top word.
        final long r19 = carry;
        reduceProduct(r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12, r13, r14, r15, r16, r17, r18, r19, (IntFieldElement) zee);
    }

    //assumes limb values are not larger than 32-bits
    private void reduceProduct(final long r0, final long r1, final long r2, final long r3, final long r4, final long r5, final long r6, final long r7, final long r8, final long r9, final long r10, final long r11, final long r12, final long r13, final long r14, final long r15, final long r16, final long r17, final long r18, final long r19, final IntFieldElement product) {
        // Packs the twenty words into 80 big-endian bytes, r19 first and r0 last, each as four
        // bytes from high to low. For example, r0 = 0x01020304 fills bytes 76 to 79 with 01 02 03
        // 04. Only the low 32 bits of each word reach the array, because the byte casts drop
        // everything higher.
        final byte[] product2 = new byte[80];
        product2[0] = (byte) (r19 >>> 24);
        product2[1] = (byte) (r19 >>> 16);
        product2[2] = (byte) (r19 >>> 8);
        product2[3] = (byte) r19;
        product2[4] = (byte) (r18 >>> 24);
        product2[5] = (byte) (r18 >>> 16);
        product2[6] = (byte) (r18 >>> 8);
        product2[7] = (byte) r18;
        product2[8] = (byte) (r17 >>> 24);
        product2[9] = (byte) (r17 >>> 16);
        product2[10] = (byte) (r17 >>> 8);
        product2[11] = (byte) r17;
        product2[12] = (byte) (r16 >>> 24);
        product2[13] = (byte) (r16 >>> 16);
        product2[14] = (byte) (r16 >>> 8);
        product2[15] = (byte) r16;
        product2[16] = (byte) (r15 >>> 24);
        product2[17] = (byte) (r15 >>> 16);
        product2[18] = (byte) (r15 >>> 8);
        product2[19] = (byte) r15;
        product2[20] = (byte) (r14 >>> 24);
        product2[21] = (byte) (r14 >>> 16);
        product2[22] = (byte) (r14 >>> 8);
        product2[23] = (byte) r14;
        product2[24] = (byte) (r13 >>> 24);
        product2[25] = (byte) (r13 >>> 16);
        product2[26] = (byte) (r13 >>> 8);
        product2[27] = (byte) r13;
        product2[28] = (byte) (r12 >>> 24);
        product2[29] = (byte) (r12 >>> 16);
        product2[30] = (byte) (r12 >>> 8);
        product2[31] = (byte) r12;
        product2[32] = (byte) (r11 >>> 24);
        product2[33] = (byte) (r11 >>> 16);
        product2[34] = (byte) (r11 >>> 8);
        product2[35] = (byte) r11;
        product2[36] = (byte) (r10 >>> 24);
        product2[37] = (byte) (r10 >>> 16);
        product2[38] = (byte) (r10 >>> 8);
        product2[39] = (byte) r10;
        product2[40] = (byte) (r9 >>> 24);
        product2[41] = (byte) (r9 >>> 16);
        product2[42] = (byte) (r9 >>> 8);
        product2[43] = (byte) r9;
        product2[44] = (byte) (r8 >>> 24);
        product2[45] = (byte) (r8 >>> 16);
        product2[46] = (byte) (r8 >>> 8);
        product2[47] = (byte) r8;
        product2[48] = (byte) (r7 >>> 24);
        product2[49] = (byte) (r7 >>> 16);
        product2[50] = (byte) (r7 >>> 8);
        product2[51] = (byte) r7;
        product2[52] = (byte) (r6 >>> 24);
        product2[53] = (byte) (r6 >>> 16);
        product2[54] = (byte) (r6 >>> 8);
        product2[55] = (byte) r6;
        product2[56] = (byte) (r5 >>> 24);
        product2[57] = (byte) (r5 >>> 16);
        product2[58] = (byte) (r5 >>> 8);
        product2[59] = (byte) r5;
        product2[60] = (byte) (r4 >>> 24);
        product2[61] = (byte) (r4 >>> 16);
        product2[62] = (byte) (r4 >>> 8);
        product2[63] = (byte) r4;
        product2[64] = (byte) (r3 >>> 24);
        product2[65] = (byte) (r3 >>> 16);
        product2[66] = (byte) (r3 >>> 8);
        product2[67] = (byte) r3;
        product2[68] = (byte) (r2 >>> 24);
        product2[69] = (byte) (r2 >>> 16);
        product2[70] = (byte) (r2 >>> 8);
        product2[71] = (byte) r2;
        product2[72] = (byte) (r1 >>> 24);
        product2[73] = (byte) (r1 >>> 16);
        product2[74] = (byte) (r1 >>> 8);
        product2[75] = (byte) r1;
        product2[76] = (byte) (r0 >>> 24);
        product2[77] = (byte) (r0 >>> 16);
        product2[78] = (byte) (r0 >>> 8);
        product2[79] = (byte) r0;
        // BigInteger with signum 1 treats the 640-bit array as non-negative, and mod with a
        // positive modulus gives a result from zero up to prime minus one. fromBigInteger then
        // overwrites all ten limbs, so the target's previous contents do not matter.
        product.fromBigInteger(new BigInteger(1, product2).mod(curve.prime));
    }

    @Override
    void twice() {
        // Doubles in place with a one-bit left shift across the limbs. Each new limb is its own
        // bits shifted left by one and masked to 32 bits, with bit 31 of the original lower limb
        // shifted in as bit 0. For example, limb0 = 0x80000001 becomes 0x00000002, and its top bit
        // becomes bit 0 of limb1.
        long doubleLimb = 0L;
        //original value of the next lower limb, whose top bit shifts in
        long previousLimb;
        doubleLimb = limb0 & 0xffffffffL;
        limb0 = 0xffffffffL & (doubleLimb << 1);
        // Keeps the pre-shift value, because the field has already been overwritten and the next
        // limb needs its bit 31.
        previousLimb = doubleLimb;
        doubleLimb = limb1;
        limb1 = 0xffffffffL & ((doubleLimb << 1) | (previousLimb >>> 31));
        previousLimb = doubleLimb;
        doubleLimb = limb2 & 0xffffffffL;
        limb2 = 0xffffffffL & ((doubleLimb << 1) | (previousLimb >>> 31));
        previousLimb = doubleLimb;
        doubleLimb = limb3 & 0xffffffffL;
        limb3 = 0xffffffffL & ((doubleLimb << 1) | (previousLimb >>> 31));
        previousLimb = doubleLimb;
        doubleLimb = limb4 & 0xffffffffL;
        limb4 = 0xffffffffL & ((doubleLimb << 1) | (previousLimb >>> 31));
        previousLimb = doubleLimb;
        doubleLimb = limb5 & 0xffffffffL;
        limb5 = 0xffffffffL & ((doubleLimb << 1) | (previousLimb >>> 31));
        previousLimb = doubleLimb;
        doubleLimb = limb6 & 0xffffffffL;
        limb6 = 0xffffffffL & ((doubleLimb << 1) | (previousLimb >>> 31));
        previousLimb = doubleLimb;
        doubleLimb = limb7 & 0xffffffffL;
        limb7 = 0xffffffffL & ((doubleLimb << 1) | (previousLimb >>> 31));
        previousLimb = doubleLimb;
        doubleLimb = limb8 & 0xffffffffL;
        limb8 = 0xffffffffL & ((doubleLimb << 1) | (previousLimb >>> 31));
        previousLimb = doubleLimb;
        doubleLimb = limb9 & 0xffffffffL;
        limb9 = 0xffffffffL & ((doubleLimb << 1) | (previousLimb >>> 31));
        // If bit 31 of the original limb9 was shifted out, the exact double is at least 2^320.
        // Subtracting the modulus from the wrapped limbs borrows past the top and cancels the lost
        // 2^320. Otherwise one comparison and subtraction is enough, since a value below the
        // modulus doubles to less than twice the modulus.
        if ((doubleLimb & 0x80000000L) != 0L) {
            subtractLimbs(curve.modulus);
        }
        else if (isGreaterOrEqual(curve.modulus)) {
            subtractLimbs(curve.modulus);
        }
    }

    @Override
    public boolean equals(final Object other) {
        // Compares limb values only. The curve field and superclass state are not consulted, so
        // elements with the same limbs compare equal. For two elements both held below the
        // modulus, equal limbs mean equal field values.
        if (this == other) {
            return true;
        }
        else if (other == null || !(other instanceof IntFieldElement)) {
            return false;
        }
        else {
            final IntFieldElement element = (IntFieldElement) other;
            return limb0 == element.limb0 && limb1 == element.limb1 && limb2 == element.limb2 && limb3 == element.limb3 && limb4 == element.limb4 && limb5 == element.limb5 && limb6 == element.limb6 && limb7 == element.limb7 && limb8 == element.limb8 && limb9 == element.limb9;
        }
    }

    @Override
    public int hashCode() {
        // Combines the ten limbs with multiplier 31, starting from 7. The int cast keeps a limb's
        // low 32 bits, which is its whole value, so elements that are equal by equals get the same
        // hash.
        int hash = 7;
        hash = 31 * hash + (int) limb0;
        hash = 31 * hash + (int) limb1;
        hash = 31 * hash + (int) limb2;
        hash = 31 * hash + (int) limb3;
        hash = 31 * hash + (int) limb4;
        hash = 31 * hash + (int) limb5;
        hash = 31 * hash + (int) limb6;
        hash = 31 * hash + (int) limb7;
        hash = 31 * hash + (int) limb8;
        hash = 31 * hash + (int) limb9;
        return hash;
    }

    @Override
    boolean isZero() {
        // Tests the stored limbs directly, so the result reflects the representation rather than
        // any reduction modulo the prime.
        return limb0 == 0L && limb1 == 0L && limb2 == 0L && limb3 == 0L && limb4 == 0L && limb5 == 0L && limb6 == 0L && limb7 == 0L && limb8 == 0L && limb9 == 0L;
    }

    @Override
    boolean isGreaterOrEqual(final FieldElement2 element) {
        // Compares from the most significant limb down, and the first differing limb decides.
        // Because limbs are non-negative longs below 2^32, signed comparison gives the unsigned
        // order. For example, equal limb9 values with limb8 at 5 against 3 return true without
        // looking at lower limbs.
        final IntFieldElement element2 = (IntFieldElement) element;
        if (limb9 == element2.limb9) {
            if (limb8 == element2.limb8) {
                if (limb7 == element2.limb7) {
                    if (limb6 == element2.limb6) {
                        if (limb5 == element2.limb5) {
                            if (limb4 == element2.limb4) {
                                if (limb3 == element2.limb3) {
                                    if (limb2 == element2.limb2) {
                                        if (limb1 == element2.limb1) {
                                            // All higher limbs match, so limb0 decides, and full
                                            // equality counts as greater-or-equal.
                                            if (limb0 < element2.limb0) {
                                                return false;
                                            }
                                            else {
                                                return true;
                                            }
                                        }
                                        else {
                                            return limb1 > element2.limb1;
                                        }
                                    }
                                    else {
                                        return limb2 > element2.limb2;
                                    }
                                }
                                else {
                                    return limb3 > element2.limb3;
                                }
                            }
                            else {
                                return limb4 > element2.limb4;
                            }
                        }
                        else {
                            return limb5 > element2.limb5;
                        }
                    }
                    else {
                        return limb6 > element2.limb6;
                    }
                }
                else {
                    return limb7 > element2.limb7;
                }
            }
            else {
                return limb8 > element2.limb8;
            }
        }
        else {
            return limb9 > element2.limb9;
        }
    }

    @Override
    void assign(final FieldElement2 zee) {
        // Copies the ten limb values only. This element keeps its own curve, and zee must be an
        // IntFieldElement.
        final IntFieldElement zee2 = (IntFieldElement) zee;
        limb0 = zee2.limb0;
        limb1 = zee2.limb1;
        limb2 = zee2.limb2;
        limb3 = zee2.limb3;
        limb4 = zee2.limb4;
        limb5 = zee2.limb5;
        limb6 = zee2.limb6;
        limb7 = zee2.limb7;
        limb8 = zee2.limb8;
        limb9 = zee2.limb9;
    }

    //assumes limb values are not larger than 32-bits
    @Override
    void fromBigInteger(final BigInteger integer) {
        // Keeps the low 320 bits of integer. toByteArray gives the minimal big-endian
        // two's-complement bytes. Longer results keep their last 40 bytes, and shorter ones are
        // left-padded with zero bytes. For example, 2^319 encodes as 41 bytes, 00 80 00 and so on,
        // and truncation drops the leading sign byte. The value 5 becomes a single byte placed at
        // index 39, giving limb0 = 5.
        final int size = 40;
        byte[] bytes = integer.toByteArray();
        if (bytes.length > size) {
            final byte[] bytes2 = new byte[size];
            System.arraycopy(bytes, bytes.length - size, bytes2, 0, size);
            bytes = bytes2;
        }
        else if (bytes.length < size) {
            final byte[] bytes2 = new byte[size];
            System.arraycopy(bytes, 0, bytes2, size - bytes.length, bytes.length);
            bytes = bytes2;
        }
        //big-endian bytes, most significant limb first
        limb9 = (long) (bytes[0] << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff) & 0xffffffffL;
        limb8 = (long) (bytes[4] << 24 | (bytes[5] & 0xff) << 16 | (bytes[6] & 0xff) << 8 | bytes[7] & 0xff) & 0xffffffffL;
        limb7 = (long) (bytes[8] << 24 | (bytes[9] & 0xff) << 16 | (bytes[10] & 0xff) << 8 | bytes[11] & 0xff) & 0xffffffffL;
        limb6 = (long) (bytes[12] << 24 | (bytes[13] & 0xff) << 16 | (bytes[14] & 0xff) << 8 | bytes[15] & 0xff) & 0xffffffffL;
        limb5 = (long) (bytes[16] << 24 | (bytes[17] & 0xff) << 16 | (bytes[18] & 0xff) << 8 | bytes[19] & 0xff) & 0xffffffffL;
        limb4 = (long) (bytes[20] << 24 | (bytes[21] & 0xff) << 16 | (bytes[22] & 0xff) << 8 | bytes[23] & 0xff) & 0xffffffffL;
        limb3 = (long) (bytes[24] << 24 | (bytes[25] & 0xff) << 16 | (bytes[26] & 0xff) << 8 | bytes[27] & 0xff) & 0xffffffffL;
        limb2 = (long) (bytes[28] << 24 | (bytes[29] & 0xff) << 16 | (bytes[30] & 0xff) << 8 | bytes[31] & 0xff) & 0xffffffffL;
        limb1 = (long) (bytes[32] << 24 | (bytes[33] & 0xff) << 16 | (bytes[34] & 0xff) << 8 | bytes[35] & 0xff) & 0xffffffffL;
        limb0 = (long) (bytes[36] << 24 | (bytes[37] & 0xff) << 16 | (bytes[38] & 0xff) << 8 | bytes[39] & 0xff) & 0xffffffffL;
    }

    @Override
    void setOne() {
        // Sets the value to the integer 1, the multiplicative identity.
        limb0 = 1L;
        limb1 = 0L;
        limb2 = 0L;
        limb3 = 0L;
        limb4 = 0L;
        limb5 = 0L;
        limb6 = 0L;
        limb7 = 0L;
        limb8 = 0L;
        limb9 = 0L;
    }

    @Override
    BigInteger toBigInteger() {
        // Reverses fromBigInteger: limb9 is written first and each limb's four bytes go high to
        // low into 40 bytes. Signum 1 makes the result non-negative even when bit 31 of limb9 is
        // set, so limb9 = 0x80000000 with the rest zero yields 2^319.
        final int size = 40;
        final byte[] bytes = new byte[size];
        bytes[0] = (byte) (limb9 >>> (3 * 8));
        bytes[1] = (byte) (limb9 >>> (2 * 8));
        bytes[2] = (byte) (limb9 >>> (1 * 8));
        bytes[3] = (byte) limb9;
        bytes[0 + 4] = (byte) (limb8 >>> (3 * 8));
        bytes[1 + 4] = (byte) (limb8 >>> (2 * 8));
        bytes[2 + 4] = (byte) (limb8 >>> (1 * 8));
        bytes[3 + 4] = (byte) limb8;
        bytes[0 + 8] = (byte) (limb7 >>> (3 * 8));
        bytes[1 + 8] = (byte) (limb7 >>> (2 * 8));
        bytes[2 + 8] = (byte) (limb7 >>> (1 * 8));
        bytes[3 + 8] = (byte) limb7;
        bytes[0 + 12] = (byte) (limb6 >>> (3 * 8));
        bytes[1 + 12] = (byte) (limb6 >>> (2 * 8));
        bytes[2 + 12] = (byte) (limb6 >>> (1 * 8));
        bytes[3 + 12] = (byte) limb6;
        bytes[0 + 16] = (byte) (limb5 >>> (3 * 8));
        bytes[1 + 16] = (byte) (limb5 >>> (2 * 8));
        bytes[2 + 16] = (byte) (limb5 >>> (1 * 8));
        bytes[3 + 16] = (byte) limb5;
        bytes[0 + 20] = (byte) (limb4 >>> (3 * 8));
        bytes[1 + 20] = (byte) (limb4 >>> (2 * 8));
        bytes[2 + 20] = (byte) (limb4 >>> (1 * 8));
        bytes[3 + 20] = (byte) limb4;
        bytes[0 + 24] = (byte) (limb3 >>> (3 * 8));
        bytes[1 + 24] = (byte) (limb3 >>> (2 * 8));
        bytes[2 + 24] = (byte) (limb3 >>> (1 * 8));
        bytes[3 + 24] = (byte) limb3;
        bytes[0 + 28] = (byte) (limb2 >>> (3 * 8));
        bytes[1 + 28] = (byte) (limb2 >>> (2 * 8));
        bytes[2 + 28] = (byte) (limb2 >>> (1 * 8));
        bytes[3 + 28] = (byte) limb2;
        bytes[0 + 32] = (byte) (limb1 >>> (3 * 8));
        bytes[1 + 32] = (byte) (limb1 >>> (2 * 8));
        bytes[2 + 32] = (byte) (limb1 >>> (1 * 8));
        bytes[3 + 32] = (byte) limb1;
        bytes[0 + 36] = (byte) (limb0 >>> (3 * 8));
        bytes[1 + 36] = (byte) (limb0 >>> (2 * 8));
        bytes[2 + 36] = (byte) (limb0 >>> (1 * 8));
        bytes[3 + 36] = (byte) limb0;
        return new BigInteger(1, bytes);
    }
}
