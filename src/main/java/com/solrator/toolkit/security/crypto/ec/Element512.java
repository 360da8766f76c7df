/*
 * Holds a residue modulo a prime of up to 512 bits as sixteen unsigned 32-bit digits and
 * implements the ModularElement arithmetic on them, casting every operand to Element512. Addition,
 * subtraction and doubling run limb by limb with a carry or borrow and then apply at most one
 * correction by the context's limb-form modulus, so they keep results below that modulus only when
 * their inputs already are. Multiplication and squaring instead form the full 1024-bit product
 * column by column in local variables and pass its 32 digits to reduceProduct, which reduces them
 * through BigInteger modulo the context's prime and loads the remainder into a target element.
 * fromBigInteger and toBigInteger convert between the limbs and a 64-byte big-endian form. The
 * mutating operations write into this element, except multiply, which writes into its out
 * argument, and square, which writes into its argument.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * The value is limb0 + limb1 * 2^32 + ... + limb15 * 2^480. Every writer masks each limb to
 * 0..0xffffffff, and the carry, comparison and byte-packing code below relies on that range: a
 * limb with bits above 32 would leak into the wrong digit or compare wrongly. Instances are
 * mutable and are updated in place by the arithmetic methods, so a caller that needs the old value
 * must copy it first with assign or the copying constructor.
 */
final class Element512 extends ModularElement {
    /**
     * Each limb is an unsigned 32-bit digit held in a long, so the sum of two limbs plus a carry
     * fits without overflow, and the product of two limbs keeps all 64 of its bits, read back as
     * unsigned with >>> 32 and & 0xffffffffL. limb0 is the least significant digit and limb15 the
     * most significant.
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
    private long limb10;
    private long limb11;
    private long limb12;
    private long limb13;
    private long limb14;
    private long limb15;

    /** The curve whose prime and modulus element this element computes with. */
    final PrimeCurveEta context;

    /**
     * Fields start at zero under Java's default initialisation, so an element built here has the
     * value 0 until it is assigned, loaded from a BigInteger or set to one.
     */
    Element512(PrimeCurveEta context) {
        super(context);
        this.context = context;
    }

    /**
     * Loads the limbs through fromBigInteger, which keeps only the low 512 bits of a nonnegative
     * value and does no reduction modulo the prime; a caller wanting a reduced element must pass a
     * value already below it.
     */
    Element512(PrimeCurveEta context, BigInteger value) {
        super(context);
        this.context = context;
        fromBigInteger(value);
    }

    /**
     * Copies the sixteen limbs of other through assign; the new element gets the given context,
     * not other's, and other must be an Element512 or the cast in assign throws
     * ClassCastException.
     */
    Element512(PrimeCurveEta context, FieldElement2 other) {
        super(context);
        this.context = context;
        assign(other);
    }

    /**
     * Requires both operands to be below the modulus, so their sum is below twice the modulus and
     * one subtraction is enough to bring it back into range. With a toy modulus of 7, adding 5 and
     * 4 gives 9, which is not below 7, so one subtraction leaves 2.
     */
    @Override
    void add(FieldElement2 other) {
        Element512 o = (Element512) other;
        boolean carry = addLimbs(o);
        // If there is a carry or the sum is not below the modulus, reduce.
        if (carry) {
            // A carry means the true sum reached 2^512 and the limbs hold sum - 2^512. Subtracting
            // the modulus then borrows past the top limb and wraps modulo 2^512, which leaves
            // exactly sum - modulus, below 2^512 because the sum was below twice the modulus.
            subtractLimbs(context.modulus);
        } else if (isGreaterOrEqual(context.modulus)) {
            subtractLimbs(context.modulus);
        }
    }

    /**
     * Adds o into this limb by limb from the bottom: each column sum is below 2^33, its low 32
     * bits become the new limb and sum >>> 32, either 0 or 1, is the carry into the next column.
     * For example, limb0 = 0xffffffff plus o.limb0 = 1 gives s0 = 0x100000000, so limb0 becomes 0
     * and 1 is added to the limb1 column. o is only read, so it may be the context's modulus or
     * this element.
     */
    private boolean addLimbs(Element512 o) {
        long carry = 0L;
        long s0, s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12, s13, s14, s15;
        limb0 = (s0 = limb0 + o.limb0) & 0xffffffffL;
        limb1 = (s1 = limb1 + o.limb1 + (s0 >>> 32)) & 0xffffffffL;
        limb2 = (s2 = limb2 + o.limb2 + (s1 >>> 32)) & 0xffffffffL;
        limb3 = (s3 = limb3 + o.limb3 + (s2 >>> 32)) & 0xffffffffL;
        limb4 = (s4 = limb4 + o.limb4 + (s3 >>> 32)) & 0xffffffffL;
        limb5 = (s5 = limb5 + o.limb5 + (s4 >>> 32)) & 0xffffffffL;
        limb6 = (s6 = limb6 + o.limb6 + (s5 >>> 32)) & 0xffffffffL;
        limb7 = (s7 = limb7 + o.limb7 + (s6 >>> 32)) & 0xffffffffL;
        limb8 = (s8 = limb8 + o.limb8 + (s7 >>> 32)) & 0xffffffffL;
        limb9 = (s9 = limb9 + o.limb9 + (s8 >>> 32)) & 0xffffffffL;
        limb10 = (s10 = limb10 + o.limb10 + (s9 >>> 32)) & 0xffffffffL;
        limb11 = (s11 = limb11 + o.limb11 + (s10 >>> 32)) & 0xffffffffL;
        limb12 = (s12 = limb12 + o.limb12 + (s11 >>> 32)) & 0xffffffffL;
        limb13 = (s13 = limb13 + o.limb13 + (s12 >>> 32)) & 0xffffffffL;
        limb14 = (s14 = limb14 + o.limb14 + (s13 >>> 32)) & 0xffffffffL;
        limb15 = (s15 = limb15 + o.limb15 + (s14 >>> 32)) & 0xffffffffL;
        // A carry out of limb15 means the true sum reached 2^512 and the stored limbs hold that
        // sum minus 2^512; callers must either correct for it or discard it on purpose.
        return (s15 >>> 32) > 0L;
    }

    /**
     * Requires both operands to be below the modulus, so the difference lies between -modulus and
     * modulus and a single addition of the modulus after a borrow brings it back into range.
     * Subtracting 2 from 1 leaves all limbs 0xffffffff, that is 2^512 - 1, and adding the modulus
     * gives modulus - 1 once the carry past 2^512 is dropped.
     */
    @Override
    void subtract(FieldElement2 other) {
        Element512 o = (Element512) other;
        boolean borrow = subtractLimbs(o);
        if (borrow) {
            // After a borrow the limbs hold a - b + 2^512. Adding the modulus, which is larger
            // than b - a, always carries out of limb15, and the boolean result is ignored so that
            // this carry is dropped, leaving a - b + modulus.
            addLimbs(context.modulus);
        }
    }

    /**
     * Subtracts o from this limb by limb from the bottom. Each column difference lies in [-2^32,
     * 2^32), and the signed shift s >> 32 turns it into a borrow of 0 or -1 that is added into the
     * next column. For example, limb0 = 0 minus o.limb0 = 1 gives s0 = -1, so limb0 becomes
     * 0xffffffff and -1 moves up into the limb1 column. The >>> used in addLimbs would turn that
     * -1 into a huge positive carry.
     */
    private boolean subtractLimbs(Element512 o) {
        long borrow = 0L;
        long s0, s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12, s13, s14, s15;
        limb0 = (s0 = limb0 - o.limb0) & 0xffffffffL;
        limb1 = (s1 = limb1 - o.limb1 + (s0 >> 32)) & 0xffffffffL;
        limb2 = (s2 = limb2 - o.limb2 + (s1 >> 32)) & 0xffffffffL;
        limb3 = (s3 = limb3 - o.limb3 + (s2 >> 32)) & 0xffffffffL;
        limb4 = (s4 = limb4 - o.limb4 + (s3 >> 32)) & 0xffffffffL;
        limb5 = (s5 = limb5 - o.limb5 + (s4 >> 32)) & 0xffffffffL;
        limb6 = (s6 = limb6 - o.limb6 + (s5 >> 32)) & 0xffffffffL;
        limb7 = (s7 = limb7 - o.limb7 + (s6 >> 32)) & 0xffffffffL;
        limb8 = (s8 = limb8 - o.limb8 + (s7 >> 32)) & 0xffffffffL;
        limb9 = (s9 = limb9 - o.limb9 + (s8 >> 32)) & 0xffffffffL;
        limb10 = (s10 = limb10 - o.limb10 + (s9 >> 32)) & 0xffffffffL;
        limb11 = (s11 = limb11 - o.limb11 + (s10 >> 32)) & 0xffffffffL;
        limb12 = (s12 = limb12 - o.limb12 + (s11 >> 32)) & 0xffffffffL;
        limb13 = (s13 = limb13 - o.limb13 + (s12 >> 32)) & 0xffffffffL;
        limb14 = (s14 = limb14 - o.limb14 + (s13 >> 32)) & 0xffffffffL;
        limb15 = (s15 = limb15 - o.limb15 + (s14 >> 32)) & 0xffffffffL;
        // A negative final borrow means o was larger than this, and the limbs now hold the
        // difference plus 2^512.
        return (s15 >> 32) < 0L;
    }

    /**
     * Computes this * other modulo the prime into out without changing this or other. Column k of
     * the 1024-bit product gathers three kinds of term: the carry s(k-1) >>> 32, the high halves
     * of every column k-1 partial product, and the low halves of every column k partial product.
     * Splitting each 64-bit partial product this way keeps every column sum far below 2^63. All
     * limbs are read into locals before reduceProduct writes anything, so out may be this or
     * other.
     */
    @Override
    void multiply(FieldElement2 other, FieldElement2 out) {
        // Throws ClassCastException when other is not an Element512.
        Element512 o = (Element512) other;
        // Column-wise product on 32-bit digits: p<i>_<j> is limb<i> * o.limb<j>,
        // s<k> the column sum including carries, r<k> the resulting digit.
        long p0_0 = limb0 * o.limb0;
        // The lowest digit has no incoming carry and only one partial product, so it is the low
        // half of p0_0.
        long r0 = p0_0 & 0xffffffffL;

        // A product of two limbs can reach (2^32 - 1)^2 = 0xfffffffe00000001, which is above
        // Long.MAX_VALUE, so such a long is negative. Its 64 bits are still the exact unsigned
        // product, which is why the halves are taken with >>> 32 and & 0xffffffffL and never with
        // >> or division.
        long p1_0 = limb1 * o.limb0;
        long p0_1 = limb0 * o.limb1;
        // With limb0 = o.limb0 = 0xffffffff, p0_0 is 0xfffffffe00000001, so r0 is 1 and the high
        // half 0xfffffffe enters this column next to the low halves of p1_0 and p0_1.
        long s1 = (p0_0 >>> 32) + (p1_0 & 0xffffffffL) + (p0_1 & 0xffffffffL);
        long r1 = s1 & 0xffffffffL;

        long p2_0 = limb2 * o.limb0;
        long p1_1 = limb1 * o.limb1;
        long p0_2 = limb0 * o.limb2;
        // From here on the previous column's carry s1 >>> 32 also joins, and the high halves of
        // the column-1 products p1_0 and p0_1 move up into this column beside the low halves of
        // the three column-2 products.
        long s2 = (s1 >>> 32) + (p1_0 >>> 32) + (p0_1 >>> 32)
                + (p2_0 & 0xffffffffL) + (p1_1 & 0xffffffffL) + (p0_2 & 0xffffffffL);
        long r2 = s2 & 0xffffffffL;

        long p3_0 = limb3 * o.limb0;
        long p2_1 = limb2 * o.limb1;
        long p1_2 = limb1 * o.limb2;
        long p0_3 = limb0 * o.limb3;
        long s3 = (s2 >>> 32) + (p2_0 >>> 32) + (p1_1 >>> 32) + (p0_2 >>> 32)
                + (p3_0 & 0xffffffffL) + (p2_1 & 0xffffffffL) + (p1_2 & 0xffffffffL) + (p0_3 & 0xffffffffL);
        long r3 = s3 & 0xffffffffL;

        long p4_0 = limb4 * o.limb0;
        long p3_1 = limb3 * o.limb1;
        long p2_2 = limb2 * o.limb2;
        long p1_3 = limb1 * o.limb3;
        long p0_4 = limb0 * o.limb4;
        // Column k up to 15 has k + 1 partial products, so the sum grows by one high half and one
        // low half per column; the column-4 sum is a carry plus four high halves and five low
        // halves.
        long s4 = (s3 >>> 32) + (p3_0 >>> 32) + (p2_1 >>> 32) + (p1_2 >>> 32) + (p0_3 >>> 32)
                + (p4_0 & 0xffffffffL) + (p3_1 & 0xffffffffL) + (p2_2 & 0xffffffffL) + (p1_3 & 0xffffffffL)
                + (p0_4 & 0xffffffffL);
        long r4 = s4 & 0xffffffffL;

        long p5_0 = limb5 * o.limb0;
        long p4_1 = limb4 * o.limb1;
        long p3_2 = limb3 * o.limb2;
        long p2_3 = limb2 * o.limb3;
        long p1_4 = limb1 * o.limb4;
        long p0_5 = limb0 * o.limb5;
        long s5 = (s4 >>> 32) + (p4_0 >>> 32) + (p3_1 >>> 32) + (p2_2 >>> 32) + (p1_3 >>> 32) + (p0_4 >>> 32)
                + (p5_0 & 0xffffffffL) + (p4_1 & 0xffffffffL) + (p3_2 & 0xffffffffL) + (p2_3 & 0xffffffffL)
                + (p1_4 & 0xffffffffL) + (p0_5 & 0xffffffffL);
        long r5 = s5 & 0xffffffffL;

        long p6_0 = limb6 * o.limb0;
        long p5_1 = limb5 * o.limb1;
        long p4_2 = limb4 * o.limb2;
        long p3_3 = limb3 * o.limb3;
        long p2_4 = limb2 * o.limb4;
        long p1_5 = limb1 * o.limb5;
        long p0_6 = limb0 * o.limb6;
        long s6 = (s5 >>> 32) + (p5_0 >>> 32) + (p4_1 >>> 32) + (p3_2 >>> 32) + (p2_3 >>> 32) + (p1_4 >>> 32)
                + (p0_5 >>> 32) + (p6_0 & 0xffffffffL) + (p5_1 & 0xffffffffL) + (p4_2 & 0xffffffffL)
                + (p3_3 & 0xffffffffL) + (p2_4 & 0xffffffffL) + (p1_5 & 0xffffffffL) + (p0_6 & 0xffffffffL);
        long r6 = s6 & 0xffffffffL;

        long p7_0 = limb7 * o.limb0;
        long p6_1 = limb6 * o.limb1;
        long p5_2 = limb5 * o.limb2;
        long p4_3 = limb4 * o.limb3;
        long p3_4 = limb3 * o.limb4;
        long p2_5 = limb2 * o.limb5;
        long p1_6 = limb1 * o.limb6;
        long p0_7 = limb0 * o.limb7;
        long s7 = (s6 >>> 32) + (p6_0 >>> 32) + (p5_1 >>> 32) + (p4_2 >>> 32) + (p3_3 >>> 32) + (p2_4 >>> 32)
                + (p1_5 >>> 32) + (p0_6 >>> 32) + (p7_0 & 0xffffffffL) + (p6_1 & 0xffffffffL) + (p5_2 & 0xffffffffL)
                + (p4_3 & 0xffffffffL) + (p3_4 & 0xffffffffL) + (p2_5 & 0xffffffffL) + (p1_6 & 0xffffffffL)
                + (p0_7 & 0xffffffffL);
        long r7 = s7 & 0xffffffffL;

        long p8_0 = limb8 * o.limb0;
        long p7_1 = limb7 * o.limb1;
        long p6_2 = limb6 * o.limb2;
        long p5_3 = limb5 * o.limb3;
        long p4_4 = limb4 * o.limb4;
        long p3_5 = limb3 * o.limb5;
        long p2_6 = limb2 * o.limb6;
        long p1_7 = limb1 * o.limb7;
        long p0_8 = limb0 * o.limb8;
        long s8 = (s7 >>> 32) + (p7_0 >>> 32) + (p6_1 >>> 32) + (p5_2 >>> 32) + (p4_3 >>> 32) + (p3_4 >>> 32)
                + (p2_5 >>> 32) + (p1_6 >>> 32) + (p0_7 >>> 32) + (p8_0 & 0xffffffffL) + (p7_1 & 0xffffffffL)
                + (p6_2 & 0xffffffffL) + (p5_3 & 0xffffffffL) + (p4_4 & 0xffffffffL) + (p3_5 & 0xffffffffL)
                + (p2_6 & 0xffffffffL) + (p1_7 & 0xffffffffL) + (p0_8 & 0xffffffffL);
        long r8 = s8 & 0xffffffffL;

        long p9_0 = limb9 * o.limb0;
        long p8_1 = limb8 * o.limb1;
        long p7_2 = limb7 * o.limb2;
        long p6_3 = limb6 * o.limb3;
        long p5_4 = limb5 * o.limb4;
        long p4_5 = limb4 * o.limb5;
        long p3_6 = limb3 * o.limb6;
        long p2_7 = limb2 * o.limb7;
        long p1_8 = limb1 * o.limb8;
        long p0_9 = limb0 * o.limb9;
        long s9 = (s8 >>> 32) + (p8_0 >>> 32) + (p7_1 >>> 32) + (p6_2 >>> 32) + (p5_3 >>> 32) + (p4_4 >>> 32)
                + (p3_5 >>> 32) + (p2_6 >>> 32) + (p1_7 >>> 32) + (p0_8 >>> 32) + (p9_0 & 0xffffffffL)
                + (p8_1 & 0xffffffffL) + (p7_2 & 0xffffffffL) + (p6_3 & 0xffffffffL) + (p5_4 & 0xffffffffL)
                + (p4_5 & 0xffffffffL) + (p3_6 & 0xffffffffL) + (p2_7 & 0xffffffffL) + (p1_8 & 0xffffffffL)
                + (p0_9 & 0xffffffffL);
        long r9 = s9 & 0xffffffffL;

        long p10_0 = limb10 * o.limb0;
        long p9_1 = limb9 * o.limb1;
        long p8_2 = limb8 * o.limb2;
        long p7_3 = limb7 * o.limb3;
        long p6_4 = limb6 * o.limb4;
        long p5_5 = limb5 * o.limb5;
        long p4_6 = limb4 * o.limb6;
        long p3_7 = limb3 * o.limb7;
        long p2_8 = limb2 * o.limb8;
        long p1_9 = limb1 * o.limb9;
        long p0_10 = limb0 * o.limb10;
        long s10 = (s9 >>> 32) + (p9_0 >>> 32) + (p8_1 >>> 32) + (p7_2 >>> 32) + (p6_3 >>> 32) + (p5_4 >>> 32)
                + (p4_5 >>> 32) + (p3_6 >>> 32) + (p2_7 >>> 32) + (p1_8 >>> 32) + (p0_9 >>> 32)
                + (p10_0 & 0xffffffffL) + (p9_1 & 0xffffffffL) + (p8_2 & 0xffffffffL) + (p7_3 & 0xffffffffL)
                + (p6_4 & 0xffffffffL) + (p5_5 & 0xffffffffL) + (p4_6 & 0xffffffffL) + (p3_7 & 0xffffffffL)
                + (p2_8 & 0xffffffffL) + (p1_9 & 0xffffffffL) + (p0_10 & 0xffffffffL);
        long r10 = s10 & 0xffffffffL;

        long p11_0 = limb11 * o.limb0;
        long p10_1 = limb10 * o.limb1;
        long p9_2 = limb9 * o.limb2;
        long p8_3 = limb8 * o.limb3;
        long p7_4 = limb7 * o.limb4;
        long p6_5 = limb6 * o.limb5;
        long p5_6 = limb5 * o.limb6;
        long p4_7 = limb4 * o.limb7;
        long p3_8 = limb3 * o.limb8;
        long p2_9 = limb2 * o.limb9;
        long p1_10 = limb1 * o.limb10;
        long p0_11 = limb0 * o.limb11;
        long s11 = (s10 >>> 32) + (p10_0 >>> 32) + (p9_1 >>> 32) + (p8_2 >>> 32) + (p7_3 >>> 32) + (p6_4 >>> 32)
                + (p5_5 >>> 32) + (p4_6 >>> 32) + (p3_7 >>> 32) + (p2_8 >>> 32) + (p1_9 >>> 32) + (p0_10 >>> 32)
                + (p11_0 & 0xffffffffL) + (p10_1 & 0xffffffffL) + (p9_2 & 0xffffffffL) + (p8_3 & 0xffffffffL)
                + (p7_4 & 0xffffffffL) + (p6_5 & 0xffffffffL) + (p5_6 & 0xffffffffL) + (p4_7 & 0xffffffffL)
                + (p3_8 & 0xffffffffL) + (p2_9 & 0xffffffffL) + (p1_10 & 0xffffffffL) + (p0_11 & 0xffffffffL);
        long r11 = s11 & 0xffffffffL;

        long p12_0 = limb12 * o.limb0;
        long p11_1 = limb11 * o.limb1;
        long p10_2 = limb10 * o.limb2;
        long p9_3 = limb9 * o.limb3;
        long p8_4 = limb8 * o.limb4;
        long p7_5 = limb7 * o.limb5;
        long p6_6 = limb6 * o.limb6;
        long p5_7 = limb5 * o.limb7;
        long p4_8 = limb4 * o.limb8;
        long p3_9 = limb3 * o.limb9;
        long p2_10 = limb2 * o.limb10;
        long p1_11 = limb1 * o.limb11;
        long p0_12 = limb0 * o.limb12;
        long s12 = (s11 >>> 32) + (p11_0 >>> 32) + (p10_1 >>> 32) + (p9_2 >>> 32) + (p8_3 >>> 32) + (p7_4 >>> 32)
                + (p6_5 >>> 32) + (p5_6 >>> 32) + (p4_7 >>> 32) + (p3_8 >>> 32) + (p2_9 >>> 32) + (p1_10 >>> 32)
                + (p0_11 >>> 32) + (p12_0 & 0xffffffffL) + (p11_1 & 0xffffffffL) + (p10_2 & 0xffffffffL)
                + (p9_3 & 0xffffffffL) + (p8_4 & 0xffffffffL) + (p7_5 & 0xffffffffL) + (p6_6 & 0xffffffffL)
                + (p5_7 & 0xffffffffL) + (p4_8 & 0xffffffffL) + (p3_9 & 0xffffffffL) + (p2_10 & 0xffffffffL)
                + (p1_11 & 0xffffffffL) + (p0_12 & 0xffffffffL);
        long r12 = s12 & 0xffffffffL;

        long p13_0 = limb13 * o.limb0;
        long p12_1 = limb12 * o.limb1;
        long p11_2 = limb11 * o.limb2;
        long p10_3 = limb10 * o.limb3;
        long p9_4 = limb9 * o.limb4;
        long p8_5 = limb8 * o.limb5;
        long p7_6 = limb7 * o.limb6;
        long p6_7 = limb6 * o.limb7;
        long p5_8 = limb5 * o.limb8;
        long p4_9 = limb4 * o.limb9;
        long p3_10 = limb3 * o.limb10;
        long p2_11 = limb2 * o.limb11;
        long p1_12 = limb1 * o.limb12;
        long p0_13 = limb0 * o.limb13;
        long s13 = (s12 >>> 32) + (p12_0 >>> 32) + (p11_1 >>> 32) + (p10_2 >>> 32) + (p9_3 >>> 32) + (p8_4 >>> 32)
                + (p7_5 >>> 32) + (p6_6 >>> 32) + (p5_7 >>> 32) + (p4_8 >>> 32) + (p3_9 >>> 32) + (p2_10 >>> 32)
                + (p1_11 >>> 32) + (p0_12 >>> 32) + (p13_0 & 0xffffffffL) + (p12_1 & 0xffffffffL)
                + (p11_2 & 0xffffffffL) + (p10_3 & 0xffffffffL) + (p9_4 & 0xffffffffL) + (p8_5 & 0xffffffffL)
                + (p7_6 & 0xffffffffL) + (p6_7 & 0xffffffffL) + (p5_8 & 0xffffffffL) + (p4_9 & 0xffffffffL)
                + (p3_10 & 0xffffffffL) + (p2_11 & 0xffffffffL) + (p1_12 & 0xffffffffL) + (p0_13 & 0xffffffffL);
        long r13 = s13 & 0xffffffffL;

        long p14_0 = limb14 * o.limb0;
        long p13_1 = limb13 * o.limb1;
        long p12_2 = limb12 * o.limb2;
        long p11_3 = limb11 * o.limb3;
        long p10_4 = limb10 * o.limb4;
        long p9_5 = limb9 * o.limb5;
        long p8_6 = limb8 * o.limb6;
        long p7_7 = limb7 * o.limb7;
        long p6_8 = limb6 * o.limb8;
        long p5_9 = limb5 * o.limb9;
        long p4_10 = limb4 * o.limb10;
        long p3_11 = limb3 * o.limb11;
        long p2_12 = limb2 * o.limb12;
        long p1_13 = limb1 * o.limb13;
        long p0_14 = limb0 * o.limb14;
        long s14 = (s13 >>> 32) + (p13_0 >>> 32) + (p12_1 >>> 32) + (p11_2 >>> 32) + (p10_3 >>> 32) + (p9_4 >>> 32)
                + (p8_5 >>> 32) + (p7_6 >>> 32) + (p6_7 >>> 32) + (p5_8 >>> 32) + (p4_9 >>> 32) + (p3_10 >>> 32)
                + (p2_11 >>> 32) + (p1_12 >>> 32) + (p0_13 >>> 32) + (p14_0 & 0xffffffffL) + (p13_1 & 0xffffffffL)
                + (p12_2 & 0xffffffffL) + (p11_3 & 0xffffffffL) + (p10_4 & 0xffffffffL) + (p9_5 & 0xffffffffL)
                + (p8_6 & 0xffffffffL) + (p7_7 & 0xffffffffL) + (p6_8 & 0xffffffffL) + (p5_9 & 0xffffffffL)
                + (p4_10 & 0xffffffffL) + (p3_11 & 0xffffffffL) + (p2_12 & 0xffffffffL) + (p1_13 & 0xffffffffL)
                + (p0_14 & 0xffffffffL);
        long r14 = s14 & 0xffffffffL;

        long p15_0 = limb15 * o.limb0;
        long p14_1 = limb14 * o.limb1;
        long p13_2 = limb13 * o.limb2;
        long p12_3 = limb12 * o.limb3;
        long p11_4 = limb11 * o.limb4;
        long p10_5 = limb10 * o.limb5;
        long p9_6 = limb9 * o.limb6;
        long p8_7 = limb8 * o.limb7;
        long p7_8 = limb7 * o.limb8;
        long p6_9 = limb6 * o.limb9;
        long p5_10 = limb5 * o.limb10;
        long p4_11 = limb4 * o.limb11;
        long p3_12 = limb3 * o.limb12;
        long p2_13 = limb2 * o.limb13;
        long p1_14 = limb1 * o.limb14;
        long p0_15 = limb0 * o.limb15;
        // This is the widest column: a small carry, 15 high halves and 16 low halves, each below
        // 2^32, so s15 stays under 2^38 and the long sum cannot overflow.
        long s15 = (s14 >>> 32) + (p14_0 >>> 32) + (p13_1 >>> 32) + (p12_2 >>> 32) + (p11_3 >>> 32)
                + (p10_4 >>> 32) + (p9_5 >>> 32) + (p8_6 >>> 32) + (p7_7 >>> 32) + (p6_8 >>> 32) + (p5_9 >>> 32)
                + (p4_10 >>> 32) + (p3_11 >>> 32) + (p2_12 >>> 32) + (p1_13 >>> 32) + (p0_14 >>> 32)
                + (p15_0 & 0xffffffffL) + (p14_1 & 0xffffffffL) + (p13_2 & 0xffffffffL) + (p12_3 & 0xffffffffL)
                + (p11_4 & 0xffffffffL) + (p10_5 & 0xffffffffL) + (p9_6 & 0xffffffffL) + (p8_7 & 0xffffffffL)
                + (p7_8 & 0xffffffffL) + (p6_9 & 0xffffffffL) + (p5_10 & 0xffffffffL) + (p4_11 & 0xffffffffL)
                + (p3_12 & 0xffffffffL) + (p2_13 & 0xffffffffL) + (p1_14 & 0xffffffffL) + (p0_15 & 0xffffffffL);
        // r15 is the last digit whose column still gets a product involving limb0 or o.limb0; from
        // column 16 the index pairs must both stay within 0..15, so each column loses one product.
        long r15 = s15 & 0xffffffffL;

        // Column 16 pairs limb i with o.limb(16 - i) for i from 15 down to 1, giving 15 products,
        // one fewer than column 15; the columns keep shrinking by one until column 30, which has
        // only p15_15.
        long p15_1 = limb15 * o.limb1;
        long p14_2 = limb14 * o.limb2;
        long p13_3 = limb13 * o.limb3;
        long p12_4 = limb12 * o.limb4;
        long p11_5 = limb11 * o.limb5;
        long p10_6 = limb10 * o.limb6;
        long p9_7 = limb9 * o.limb7;
        long p8_8 = limb8 * o.limb8;
        long p7_9 = limb7 * o.limb9;
        long p6_10 = limb6 * o.limb10;
        long p5_11 = limb5 * o.limb11;
        long p4_12 = limb4 * o.limb12;
        long p3_13 = limb3 * o.limb13;
        long p2_14 = limb2 * o.limb14;
        long p1_15 = limb1 * o.limb15;
        long s16 = (s15 >>> 32) + (p15_0 >>> 32) + (p14_1 >>> 32) + (p13_2 >>> 32) + (p12_3 >>> 32)
                + (p11_4 >>> 32) + (p10_5 >>> 32) + (p9_6 >>> 32) + (p8_7 >>> 32) + (p7_8 >>> 32) + (p6_9 >>> 32)
                + (p5_10 >>> 32) + (p4_11 >>> 32) + (p3_12 >>> 32) + (p2_13 >>> 32) + (p1_14 >>> 32)
                + (p0_15 >>> 32) + (p15_1 & 0xffffffffL) + (p14_2 & 0xffffffffL) + (p13_3 & 0xffffffffL)
                + (p12_4 & 0xffffffffL) + (p11_5 & 0xffffffffL) + (p10_6 & 0xffffffffL) + (p9_7 & 0xffffffffL)
                + (p8_8 & 0xffffffffL) + (p7_9 & 0xffffffffL) + (p6_10 & 0xffffffffL) + (p5_11 & 0xffffffffL)
                + (p4_12 & 0xffffffffL) + (p3_13 & 0xffffffffL) + (p2_14 & 0xffffffffL) + (p1_15 & 0xffffffffL);
        long r16 = s16 & 0xffffffffL;

        long p15_2 = limb15 * o.limb2;
        long p14_3 = limb14 * o.limb3;
        long p13_4 = limb13 * o.limb4;
        long p12_5 = limb12 * o.limb5;
        long p11_6 = limb11 * o.limb6;
        long p10_7 = limb10 * o.limb7;
        long p9_8 = limb9 * o.limb8;
        long p8_9 = limb8 * o.limb9;
        long p7_10 = limb7 * o.limb10;
        long p6_11 = limb6 * o.limb11;
        long p5_12 = limb5 * o.limb12;
        long p4_13 = limb4 * o.limb13;
        long p3_14 = limb3 * o.limb14;
        long p2_15 = limb2 * o.limb15;
        long s17 = (s16 >>> 32) + (p15_1 >>> 32) + (p14_2 >>> 32) + (p13_3 >>> 32) + (p12_4 >>> 32)
                + (p11_5 >>> 32) + (p10_6 >>> 32) + (p9_7 >>> 32) + (p8_8 >>> 32) + (p7_9 >>> 32) + (p6_10 >>> 32)
                + (p5_11 >>> 32) + (p4_12 >>> 32) + (p3_13 >>> 32) + (p2_14 >>> 32) + (p1_15 >>> 32)
                + (p15_2 & 0xffffffffL) + (p14_3 & 0xffffffffL) + (p13_4 & 0xffffffffL) + (p12_5 & 0xffffffffL)
                + (p11_6 & 0xffffffffL) + (p10_7 & 0xffffffffL) + (p9_8 & 0xffffffffL) + (p8_9 & 0xffffffffL)
                + (p7_10 & 0xffffffffL) + (p6_11 & 0xffffffffL) + (p5_12 & 0xffffffffL) + (p4_13 & 0xffffffffL)
                + (p3_14 & 0xffffffffL) + (p2_15 & 0xffffffffL);
        long r17 = s17 & 0xffffffffL;

        long p15_3 = limb15 * o.limb3;
        long p14_4 = limb14 * o.limb4;
        long p13_5 = limb13 * o.limb5;
        long p12_6 = limb12 * o.limb6;
        long p11_7 = limb11 * o.limb7;
        long p10_8 = limb10 * o.limb8;
        long p9_9 = limb9 * o.limb9;
        long p8_10 = limb8 * o.limb10;
        long p7_11 = limb7 * o.limb11;
        long p6_12 = limb6 * o.limb12;
        long p5_13 = limb5 * o.limb13;
        long p4_14 = limb4 * o.limb14;
        long p3_15 = limb3 * o.limb15;
        long s18 = (s17 >>> 32) + (p15_2 >>> 32) + (p14_3 >>> 32) + (p13_4 >>> 32) + (p12_5 >>> 32)
                + (p11_6 >>> 32) + (p10_7 >>> 32) + (p9_8 >>> 32) + (p8_9 >>> 32) + (p7_10 >>> 32) + (p6_11 >>> 32)
                + (p5_12 >>> 32) + (p4_13 >>> 32) + (p3_14 >>> 32) + (p2_15 >>> 32) + (p15_3 & 0xffffffffL)
                + (p14_4 & 0xffffffffL) + (p13_5 & 0xffffffffL) + (p12_6 & 0xffffffffL) + (p11_7 & 0xffffffffL)
                + (p10_8 & 0xffffffffL) + (p9_9 & 0xffffffffL) + (p8_10 & 0xffffffffL) + (p7_11 & 0xffffffffL)
                + (p6_12 & 0xffffffffL) + (p5_13 & 0xffffffffL) + (p4_14 & 0xffffffffL) + (p3_15 & 0xffffffffL);
        long r18 = s18 & 0xffffffffL;

        long p15_4 = limb15 * o.limb4;
        long p14_5 = limb14 * o.limb5;
        long p13_6 = limb13 * o.limb6;
        long p12_7 = limb12 * o.limb7;
        long p11_8 = limb11 * o.limb8;
        long p10_9 = limb10 * o.limb9;
        long p9_10 = limb9 * o.limb10;
        long p8_11 = limb8 * o.limb11;
        long p7_12 = limb7 * o.limb12;
        long p6_13 = limb6 * o.limb13;
        long p5_14 = limb5 * o.limb14;
        long p4_15 = limb4 * o.limb15;
        long s19 = (s18 >>> 32) + (p15_3 >>> 32) + (p14_4 >>> 32) + (p13_5 >>> 32) + (p12_6 >>> 32)
                + (p11_7 >>> 32) + (p10_8 >>> 32) + (p9_9 >>> 32) + (p8_10 >>> 32) + (p7_11 >>> 32) + (p6_12 >>> 32)
                + (p5_13 >>> 32) + (p4_14 >>> 32) + (p3_15 >>> 32) + (p15_4 & 0xffffffffL) + (p14_5 & 0xffffffffL)
                + (p13_6 & 0xffffffffL) + (p12_7 & 0xffffffffL) + (p11_8 & 0xffffffffL) + (p10_9 & 0xffffffffL)
                + (p9_10 & 0xffffffffL) + (p8_11 & 0xffffffffL) + (p7_12 & 0xffffffffL) + (p6_13 & 0xffffffffL)
                + (p5_14 & 0xffffffffL) + (p4_15 & 0xffffffffL);
        long r19 = s19 & 0xffffffffL;

        long p15_5 = limb15 * o.limb5;
        long p14_6 = limb14 * o.limb6;
        long p13_7 = limb13 * o.limb7;
        long p12_8 = limb12 * o.limb8;
        long p11_9 = limb11 * o.limb9;
        long p10_10 = limb10 * o.limb10;
        long p9_11 = limb9 * o.limb11;
        long p8_12 = limb8 * o.limb12;
        long p7_13 = limb7 * o.limb13;
        long p6_14 = limb6 * o.limb14;
        long p5_15 = limb5 * o.limb15;
        long s20 = (s19 >>> 32) + (p15_4 >>> 32) + (p14_5 >>> 32) + (p13_6 >>> 32) + (p12_7 >>> 32)
                + (p11_8 >>> 32) + (p10_9 >>> 32) + (p9_10 >>> 32) + (p8_11 >>> 32) + (p7_12 >>> 32)
                + (p6_13 >>> 32) + (p5_14 >>> 32) + (p4_15 >>> 32) + (p15_5 & 0xffffffffL) + (p14_6 & 0xffffffffL)
                + (p13_7 & 0xffffffffL) + (p12_8 & 0xffffffffL) + (p11_9 & 0xffffffffL) + (p10_10 & 0xffffffffL)
                + (p9_11 & 0xffffffffL) + (p8_12 & 0xffffffffL) + (p7_13 & 0xffffffffL) + (p6_14 & 0xffffffffL)
                + (p5_15 & 0xffffffffL);
        long r20 = s20 & 0xffffffffL;

        long p15_6 = limb15 * o.limb6;
        long p14_7 = limb14 * o.limb7;
        long p13_8 = limb13 * o.limb8;
        long p12_9 = limb12 * o.limb9;
        long p11_10 = limb11 * o.limb10;
        long p10_11 = limb10 * o.limb11;
        long p9_12 = limb9 * o.limb12;
        long p8_13 = limb8 * o.limb13;
        long p7_14 = limb7 * o.limb14;
        long p6_15 = limb6 * o.limb15;
        long s21 = (s20 >>> 32) + (p15_5 >>> 32) + (p14_6 >>> 32) + (p13_7 >>> 32) + (p12_8 >>> 32)
                + (p11_9 >>> 32) + (p10_10 >>> 32) + (p9_11 >>> 32) + (p8_12 >>> 32) + (p7_13 >>> 32)
                + (p6_14 >>> 32) + (p5_15 >>> 32) + (p15_6 & 0xffffffffL) + (p14_7 & 0xffffffffL)
                + (p13_8 & 0xffffffffL) + (p12_9 & 0xffffffffL) + (p11_10 & 0xffffffffL) + (p10_11 & 0xffffffffL)
                + (p9_12 & 0xffffffffL) + (p8_13 & 0xffffffffL) + (p7_14 & 0xffffffffL) + (p6_15 & 0xffffffffL);
        long r21 = s21 & 0xffffffffL;

        long p15_7 = limb15 * o.limb7;
        long p14_8 = limb14 * o.limb8;
        long p13_9 = limb13 * o.limb9;
        long p12_10 = limb12 * o.limb10;
        long p11_11 = limb11 * o.limb11;
        long p10_12 = limb10 * o.limb12;
        long p9_13 = limb9 * o.limb13;
        long p8_14 = limb8 * o.limb14;
        long p7_15 = limb7 * o.limb15;
        long s22 = (s21 >>> 32) + (p15_6 >>> 32) + (p14_7 >>> 32) + (p13_8 >>> 32) + (p12_9 >>> 32)
                + (p11_10 >>> 32) + (p10_11 >>> 32) + (p9_12 >>> 32) + (p8_13 >>> 32) + (p7_14 >>> 32)
                + (p6_15 >>> 32) + (p15_7 & 0xffffffffL) + (p14_8 & 0xffffffffL) + (p13_9 & 0xffffffffL)
                + (p12_10 & 0xffffffffL) + (p11_11 & 0xffffffffL) + (p10_12 & 0xffffffffL) + (p9_13 & 0xffffffffL)
                + (p8_14 & 0xffffffffL) + (p7_15 & 0xffffffffL);
        long r22 = s22 & 0xffffffffL;

        long p15_8 = limb15 * o.limb8;
        long p14_9 = limb14 * o.limb9;
        long p13_10 = limb13 * o.limb10;
        long p12_11 = limb12 * o.limb11;
        long p11_12 = limb11 * o.limb12;
        long p10_13 = limb10 * o.limb13;
        long p9_14 = limb9 * o.limb14;
        long p8_15 = limb8 * o.limb15;
        long s23 = (s22 >>> 32) + (p15_7 >>> 32) + (p14_8 >>> 32) + (p13_9 >>> 32) + (p12_10 >>> 32)
                + (p11_11 >>> 32) + (p10_12 >>> 32) + (p9_13 >>> 32) + (p8_14 >>> 32) + (p7_15 >>> 32)
                + (p15_8 & 0xffffffffL) + (p14_9 & 0xffffffffL) + (p13_10 & 0xffffffffL) + (p12_11 & 0xffffffffL)
                + (p11_12 & 0xffffffffL) + (p10_13 & 0xffffffffL) + (p9_14 & 0xffffffffL) + (p8_15 & 0xffffffffL);
        long r23 = s23 & 0xffffffffL;

        long p15_9 = limb15 * o.limb9;
        long p14_10 = limb14 * o.limb10;
        long p13_11 = limb13 * o.limb11;
        long p12_12 = limb12 * o.limb12;
        long p11_13 = limb11 * o.limb13;
        long p10_14 = limb10 * o.limb14;
        long p9_15 = limb9 * o.limb15;
        long s24 = (s23 >>> 32) + (p15_8 >>> 32) + (p14_9 >>> 32) + (p13_10 >>> 32) + (p12_11 >>> 32)
                + (p11_12 >>> 32) + (p10_13 >>> 32) + (p9_14 >>> 32) + (p8_15 >>> 32) + (p15_9 & 0xffffffffL)
                + (p14_10 & 0xffffffffL) + (p13_11 & 0xffffffffL) + (p12_12 & 0xffffffffL) + (p11_13 & 0xffffffffL)
                + (p10_14 & 0xffffffffL) + (p9_15 & 0xffffffffL);
        long r24 = s24 & 0xffffffffL;

        long p15_10 = limb15 * o.limb10;
        long p14_11 = limb14 * o.limb11;
        long p13_12 = limb13 * o.limb12;
        long p12_13 = limb12 * o.limb13;
        long p11_14 = limb11 * o.limb14;
        long p10_15 = limb10 * o.limb15;
        long s25 = (s24 >>> 32) + (p15_9 >>> 32) + (p14_10 >>> 32) + (p13_11 >>> 32) + (p12_12 >>> 32)
                + (p11_13 >>> 32) + (p10_14 >>> 32) + (p9_15 >>> 32) + (p15_10 & 0xffffffffL)
                + (p14_11 & 0xffffffffL) + (p13_12 & 0xffffffffL) + (p12_13 & 0xffffffffL) + (p11_14 & 0xffffffffL)
                + (p10_15 & 0xffffffffL);
        long r25 = s25 & 0xffffffffL;

        long p15_11 = limb15 * o.limb11;
        long p14_12 = limb14 * o.limb12;
        long p13_13 = limb13 * o.limb13;
        long p12_14 = limb12 * o.limb14;
        long p11_15 = limb11 * o.limb15;
        long s26 = (s25 >>> 32) + (p15_10 >>> 32) + (p14_11 >>> 32) + (p13_12 >>> 32) + (p12_13 >>> 32)
                + (p11_14 >>> 32) + (p10_15 >>> 32) + (p15_11 & 0xffffffffL) + (p14_12 & 0xffffffffL)
                + (p13_13 & 0xffffffffL) + (p12_14 & 0xffffffffL) + (p11_15 & 0xffffffffL);
        long r26 = s26 & 0xffffffffL;

        long p15_12 = limb15 * o.limb12;
        long p14_13 = limb14 * o.limb13;
        long p13_14 = limb13 * o.limb14;
        long p12_15 = limb12 * o.limb15;
        long s27 = (s26 >>> 32) + (p15_11 >>> 32) + (p14_12 >>> 32) + (p13_13 >>> 32) + (p12_14 >>> 32)
                + (p11_15 >>> 32) + (p15_12 & 0xffffffffL) + (p14_13 & 0xffffffffL) + (p13_14 & 0xffffffffL)
                + (p12_15 & 0xffffffffL);
        long r27 = s27 & 0xffffffffL;

        long p15_13 = limb15 * o.limb13;
        long p14_14 = limb14 * o.limb14;
        long p13_15 = limb13 * o.limb15;
        long s28 = (s27 >>> 32) + (p15_12 >>> 32) + (p14_13 >>> 32) + (p13_14 >>> 32) + (p12_15 >>> 32)
                + (p15_13 & 0xffffffffL) + (p14_14 & 0xffffffffL) + (p13_15 & 0xffffffffL);
        long r28 = s28 & 0xffffffffL;

        long p15_14 = limb15 * o.limb14;
        long p14_15 = limb14 * o.limb15;
        long s29 = (s28 >>> 32) + (p15_13 >>> 32) + (p14_14 >>> 32) + (p13_15 >>> 32) + (p15_14 & 0xffffffffL)
                + (p14_15 & 0xffffffffL);
        long r29 = s29 & 0xffffffffL;

        long p15_15 = limb15 * o.limb15;
        // Column 30 has no new partial products except p15_15, so it takes the carry, the high
        // halves of the two column-29 products and the low half of p15_15.
        long s30 = (s29 >>> 32) + (p15_14 >>> 32) + (p14_15 >>> 32) + (p15_15 & 0xffffffffL);
        // The top digit r31 is the carry out of column 30 plus the high half of p15_15. The full
        // product of two values below 2^512 is below 2^1024, so this digit fits in 32 bits, and
        // the 32 digits describe the product exactly before reduction.
        reduceProduct(r0, r1, r2, r3, r4, r5, r6, r7,
                      r8, r9, r10, r11, r12, r13, r14, r15,
                      r16, r17, r18, r19, r20, r21, r22, r23,
                      r24, r25, r26, r27, r28, r29, s30 & 0xffffffffL,
                      (s30 >>> 32) + (p15_15 >>> 32),
                      (Element512) out);
    }

    /**
     * Squares this modulo the prime and stores the result into the argument, not into this; this
     * changes only when the argument is this. A cross product limb i * limb j with i > j occurs
     * twice in a square, so it is computed once and its halves are doubled, cutting the partial
     * products from 256 to 136. All limbs are read before reduceProduct writes, so passing this is
     * allowed.
     */
    @Override
    void square(FieldElement2 other) {
        // Column-wise squaring: each cross product limb<i> * limb<j> (i > j) is
        // computed once and counted twice; the squares limb<i> * limb<i> once.
        long p0_0 = limb0 * limb0;
        // The lowest digit comes only from the low half of limb0 squared.
        long r0 = p0_0 & 0xffffffffL;

        long p1_0 = limb1 * limb0;
        // Column 1 holds the high half of limb0 * limb0 and twice the low half of limb1 * limb0.
        // With limb0 = 3 and limb1 = 5, p0_0 = 9 and p1_0 = 15, so r0 = 9 and s1 = 30, matching (5
        // * 2^32 + 3)^2 = 25 * 2^64 + 30 * 2^32 + 9.
        long s1 = (p0_0 >>> 32) + ((p1_0 & 0xffffffffL) << 1);
        long r1 = s1 & 0xffffffffL;

        long p2_0 = limb2 * limb0;
        long p1_1 = limb1 * limb1;
        // In a + b << 1 the + binds tighter than <<, so the whole parenthesised group of
        // cross-product halves is doubled, while the carry and the halves of the square term p1_1
        // are added once. Adding a term inside the group would count it twice.
        long s2 = (s1 >>> 32) + (p1_1 & 0xffffffffL) + ((p1_0 >>> 32) + (p2_0 & 0xffffffffL) << 1);
        long r2 = s2 & 0xffffffffL;

        long p3_0 = limb3 * limb0;
        long p2_1 = limb2 * limb1;
        // Odd columns have no new square term; they receive only the high half of the previous
        // column's square, here p1_1, outside the doubled group.
        long s3 = (s2 >>> 32) + (p1_1 >>> 32)
                + ((p2_0 >>> 32) + (p3_0 & 0xffffffffL) + (p2_1 & 0xffffffffL) << 1);
        long r3 = s3 & 0xffffffffL;

        long p4_0 = limb4 * limb0;
        long p3_1 = limb3 * limb1;
        long p2_2 = limb2 * limb2;
        // Even columns gain the low half of a new square, limb(k/2) * limb(k/2), which is added
        // once outside the doubled group.
        long s4 = (s3 >>> 32) + (p2_2 & 0xffffffffL)
                + ((p3_0 >>> 32) + (p2_1 >>> 32) + (p4_0 & 0xffffffffL) + (p3_1 & 0xffffffffL) << 1);
        long r4 = s4 & 0xffffffffL;

        long p5_0 = limb5 * limb0;
        long p4_1 = limb4 * limb1;
        long p3_2 = limb3 * limb2;
        long s5 = (s4 >>> 32) + (p2_2 >>> 32) + ((p4_0 >>> 32) + (p3_1 >>> 32) + (p5_0 & 0xffffffffL)
                + (p4_1 & 0xffffffffL) + (p3_2 & 0xffffffffL) << 1);
        long r5 = s5 & 0xffffffffL;

        long p6_0 = limb6 * limb0;
        long p5_1 = limb5 * limb1;
        long p4_2 = limb4 * limb2;
        long p3_3 = limb3 * limb3;
        long s6 = (s5 >>> 32) + (p3_3 & 0xffffffffL) + ((p5_0 >>> 32) + (p4_1 >>> 32) + (p3_2 >>> 32)
                + (p6_0 & 0xffffffffL) + (p5_1 & 0xffffffffL) + (p4_2 & 0xffffffffL) << 1);
        long r6 = s6 & 0xffffffffL;

        long p7_0 = limb7 * limb0;
        long p6_1 = limb6 * limb1;
        long p5_2 = limb5 * limb2;
        long p4_3 = limb4 * limb3;
        long s7 = (s6 >>> 32) + (p3_3 >>> 32) + ((p6_0 >>> 32) + (p5_1 >>> 32) + (p4_2 >>> 32)
                + (p7_0 & 0xffffffffL) + (p6_1 & 0xffffffffL) + (p5_2 & 0xffffffffL) + (p4_3 & 0xffffffffL) << 1);
        long r7 = s7 & 0xffffffffL;

        long p8_0 = limb8 * limb0;
        long p7_1 = limb7 * limb1;
        long p6_2 = limb6 * limb2;
        long p5_3 = limb5 * limb3;
        long p4_4 = limb4 * limb4;
        long s8 = (s7 >>> 32) + (p4_4 & 0xffffffffL) + ((p7_0 >>> 32) + (p6_1 >>> 32) + (p5_2 >>> 32)
                + (p4_3 >>> 32) + (p8_0 & 0xffffffffL) + (p7_1 & 0xffffffffL) + (p6_2 & 0xffffffffL)
                + (p5_3 & 0xffffffffL) << 1);
        long r8 = s8 & 0xffffffffL;

        long p9_0 = limb9 * limb0;
        long p8_1 = limb8 * limb1;
        long p7_2 = limb7 * limb2;
        long p6_3 = limb6 * limb3;
        long p5_4 = limb5 * limb4;
        long s9 = (s8 >>> 32) + (p4_4 >>> 32) + ((p8_0 >>> 32) + (p7_1 >>> 32) + (p6_2 >>> 32)
                + (p5_3 >>> 32) + (p9_0 & 0xffffffffL) + (p8_1 & 0xffffffffL) + (p7_2 & 0xffffffffL)
                + (p6_3 & 0xffffffffL) + (p5_4 & 0xffffffffL) << 1);
        long r9 = s9 & 0xffffffffL;

        long p10_0 = limb10 * limb0;
        long p9_1 = limb9 * limb1;
        long p8_2 = limb8 * limb2;
        long p7_3 = limb7 * limb3;
        long p6_4 = limb6 * limb4;
        long p5_5 = limb5 * limb5;
        long s10 = (s9 >>> 32) + (p5_5 & 0xffffffffL) + ((p9_0 >>> 32) + (p8_1 >>> 32) + (p7_2 >>> 32)
                + (p6_3 >>> 32) + (p5_4 >>> 32) + (p10_0 & 0xffffffffL) + (p9_1 & 0xffffffffL)
                + (p8_2 & 0xffffffffL) + (p7_3 & 0xffffffffL) + (p6_4 & 0xffffffffL) << 1);
        long r10 = s10 & 0xffffffffL;

        long p11_0 = limb11 * limb0;
        long p10_1 = limb10 * limb1;
        long p9_2 = limb9 * limb2;
        long p8_3 = limb8 * limb3;
        long p7_4 = limb7 * limb4;
        long p6_5 = limb6 * limb5;
        long s11 = (s10 >>> 32) + (p5_5 >>> 32) + ((p10_0 >>> 32) + (p9_1 >>> 32) + (p8_2 >>> 32)
                + (p7_3 >>> 32) + (p6_4 >>> 32) + (p11_0 & 0xffffffffL) + (p10_1 & 0xffffffffL)
                + (p9_2 & 0xffffffffL) + (p8_3 & 0xffffffffL) + (p7_4 & 0xffffffffL) + (p6_5 & 0xffffffffL) << 1);
        long r11 = s11 & 0xffffffffL;

        long p12_0 = limb12 * limb0;
        long p11_1 = limb11 * limb1;
        long p10_2 = limb10 * limb2;
        long p9_3 = limb9 * limb3;
        long p8_4 = limb8 * limb4;
        long p7_5 = limb7 * limb5;
        long p6_6 = limb6 * limb6;
        long s12 = (s11 >>> 32) + (p6_6 & 0xffffffffL) + ((p11_0 >>> 32) + (p10_1 >>> 32) + (p9_2 >>> 32)
                + (p8_3 >>> 32) + (p7_4 >>> 32) + (p6_5 >>> 32) + (p12_0 & 0xffffffffL) + (p11_1 & 0xffffffffL)
                + (p10_2 & 0xffffffffL) + (p9_3 & 0xffffffffL) + (p8_4 & 0xffffffffL) + (p7_5 & 0xffffffffL) << 1);
        long r12 = s12 & 0xffffffffL;

        long p13_0 = limb13 * limb0;
        long p12_1 = limb12 * limb1;
        long p11_2 = limb11 * limb2;
        long p10_3 = limb10 * limb3;
        long p9_4 = limb9 * limb4;
        long p8_5 = limb8 * limb5;
        long p7_6 = limb7 * limb6;
        long s13 = (s12 >>> 32) + (p6_6 >>> 32) + ((p12_0 >>> 32) + (p11_1 >>> 32) + (p10_2 >>> 32)
                + (p9_3 >>> 32) + (p8_4 >>> 32) + (p7_5 >>> 32) + (p13_0 & 0xffffffffL) + (p12_1 & 0xffffffffL)
                + (p11_2 & 0xffffffffL) + (p10_3 & 0xffffffffL) + (p9_4 & 0xffffffffL) + (p8_5 & 0xffffffffL)
                + (p7_6 & 0xffffffffL) << 1);
        long r13 = s13 & 0xffffffffL;

        long p14_0 = limb14 * limb0;
        long p13_1 = limb13 * limb1;
        long p12_2 = limb12 * limb2;
        long p11_3 = limb11 * limb3;
        long p10_4 = limb10 * limb4;
        long p9_5 = limb9 * limb5;
        long p8_6 = limb8 * limb6;
        long p7_7 = limb7 * limb7;
        long s14 = (s13 >>> 32) + (p7_7 & 0xffffffffL) + ((p13_0 >>> 32) + (p12_1 >>> 32) + (p11_2 >>> 32)
                + (p10_3 >>> 32) + (p9_4 >>> 32) + (p8_5 >>> 32) + (p7_6 >>> 32) + (p14_0 & 0xffffffffL)
                + (p13_1 & 0xffffffffL) + (p12_2 & 0xffffffffL) + (p11_3 & 0xffffffffL) + (p10_4 & 0xffffffffL)
                + (p9_5 & 0xffffffffL) + (p8_6 & 0xffffffffL) << 1);
        long r14 = s14 & 0xffffffffL;

        long p15_0 = limb15 * limb0;
        long p14_1 = limb14 * limb1;
        long p13_2 = limb13 * limb2;
        long p12_3 = limb12 * limb3;
        long p11_4 = limb11 * limb4;
        long p10_5 = limb10 * limb5;
        long p9_6 = limb9 * limb6;
        long p8_7 = limb8 * limb7;
        // Column 15 has eight cross products and no square, so the doubled group holds seven high
        // halves and eight low halves, under 2^37 once doubled, and the whole sum stays well
        // inside a long.
        long s15 = (s14 >>> 32) + (p7_7 >>> 32) + ((p14_0 >>> 32) + (p13_1 >>> 32) + (p12_2 >>> 32)
                + (p11_3 >>> 32) + (p10_4 >>> 32) + (p9_5 >>> 32) + (p8_6 >>> 32) + (p15_0 & 0xffffffffL)
                + (p14_1 & 0xffffffffL) + (p13_2 & 0xffffffffL) + (p12_3 & 0xffffffffL) + (p11_4 & 0xffffffffL)
                + (p10_5 & 0xffffffffL) + (p9_6 & 0xffffffffL) + (p8_7 & 0xffffffffL) << 1);
        long r15 = s15 & 0xffffffffL;

        long p15_1 = limb15 * limb1;
        long p14_2 = limb14 * limb2;
        long p13_3 = limb13 * limb3;
        long p12_4 = limb12 * limb4;
        long p11_5 = limb11 * limb5;
        long p10_6 = limb10 * limb6;
        long p9_7 = limb9 * limb7;
        long p8_8 = limb8 * limb8;
        // From column 16 the cross products start at limb15 * limb1, because indices above 15 do
        // not exist, so the doubled group shrinks as the columns climb.
        long s16 = (s15 >>> 32) + (p8_8 & 0xffffffffL) + ((p15_0 >>> 32) + (p14_1 >>> 32) + (p13_2 >>> 32)
                + (p12_3 >>> 32) + (p11_4 >>> 32) + (p10_5 >>> 32) + (p9_6 >>> 32) + (p8_7 >>> 32)
                + (p15_1 & 0xffffffffL) + (p14_2 & 0xffffffffL) + (p13_3 & 0xffffffffL) + (p12_4 & 0xffffffffL)
                + (p11_5 & 0xffffffffL) + (p10_6 & 0xffffffffL) + (p9_7 & 0xffffffffL) << 1);
        long r16 = s16 & 0xffffffffL;

        long p15_2 = limb15 * limb2;
        long p14_3 = limb14 * limb3;
        long p13_4 = limb13 * limb4;
        long p12_5 = limb12 * limb5;
        long p11_6 = limb11 * limb6;
        long p10_7 = limb10 * limb7;
        long p9_8 = limb9 * limb8;
        long s17 = (s16 >>> 32) + (p8_8 >>> 32) + ((p15_1 >>> 32) + (p14_2 >>> 32) + (p13_3 >>> 32)
                + (p12_4 >>> 32) + (p11_5 >>> 32) + (p10_6 >>> 32) + (p9_7 >>> 32) + (p15_2 & 0xffffffffL)
                + (p14_3 & 0xffffffffL) + (p13_4 & 0xffffffffL) + (p12_5 & 0xffffffffL) + (p11_6 & 0xffffffffL)
                + (p10_7 & 0xffffffffL) + (p9_8 & 0xffffffffL) << 1);
        long r17 = s17 & 0xffffffffL;

        long p15_3 = limb15 * limb3;
        long p14_4 = limb14 * limb4;
        long p13_5 = limb13 * limb5;
        long p12_6 = limb12 * limb6;
        long p11_7 = limb11 * limb7;
        long p10_8 = limb10 * limb8;
        long p9_9 = limb9 * limb9;
        long s18 = (s17 >>> 32) + (p9_9 & 0xffffffffL) + ((p15_2 >>> 32) + (p14_3 >>> 32) + (p13_4 >>> 32)
                + (p12_5 >>> 32) + (p11_6 >>> 32) + (p10_7 >>> 32) + (p9_8 >>> 32) + (p15_3 & 0xffffffffL)
                + (p14_4 & 0xffffffffL) + (p13_5 & 0xffffffffL) + (p12_6 & 0xffffffffL) + (p11_7 & 0xffffffffL)
                + (p10_8 & 0xffffffffL) << 1);
        long r18 = s18 & 0xffffffffL;

        long p15_4 = limb15 * limb4;
        long p14_5 = limb14 * limb5;
        long p13_6 = limb13 * limb6;
        long p12_7 = limb12 * limb7;
        long p11_8 = limb11 * limb8;
        long p10_9 = limb10 * limb9;
        long s19 = (s18 >>> 32) + (p9_9 >>> 32) + ((p15_3 >>> 32) + (p14_4 >>> 32) + (p13_5 >>> 32)
                + (p12_6 >>> 32) + (p11_7 >>> 32) + (p10_8 >>> 32) + (p15_4 & 0xffffffffL) + (p14_5 & 0xffffffffL)
                + (p13_6 & 0xffffffffL) + (p12_7 & 0xffffffffL) + (p11_8 & 0xffffffffL) + (p10_9 & 0xffffffffL) << 1);
        long r19 = s19 & 0xffffffffL;

        long p15_5 = limb15 * limb5;
        long p14_6 = limb14 * limb6;
        long p13_7 = limb13 * limb7;
        long p12_8 = limb12 * limb8;
        long p11_9 = limb11 * limb9;
        long p10_10 = limb10 * limb10;
        long s20 = (s19 >>> 32) + (p10_10 & 0xffffffffL) + ((p15_4 >>> 32) + (p14_5 >>> 32) + (p13_6 >>> 32)
                + (p12_7 >>> 32) + (p11_8 >>> 32) + (p10_9 >>> 32) + (p15_5 & 0xffffffffL) + (p14_6 & 0xffffffffL)
                + (p13_7 & 0xffffffffL) + (p12_8 & 0xffffffffL) + (p11_9 & 0xffffffffL) << 1);
        long r20 = s20 & 0xffffffffL;

        long p15_6 = limb15 * limb6;
        long p14_7 = limb14 * limb7;
        long p13_8 = limb13 * limb8;
        long p12_9 = limb12 * limb9;
        long p11_10 = limb11 * limb10;
        long s21 = (s20 >>> 32) + (p10_10 >>> 32) + ((p15_5 >>> 32) + (p14_6 >>> 32) + (p13_7 >>> 32)
                + (p12_8 >>> 32) + (p11_9 >>> 32) + (p15_6 & 0xffffffffL) + (p14_7 & 0xffffffffL)
                + (p13_8 & 0xffffffffL) + (p12_9 & 0xffffffffL) + (p11_10 & 0xffffffffL) << 1);
        long r21 = s21 & 0xffffffffL;

        long p15_7 = limb15 * limb7;
        long p14_8 = limb14 * limb8;
        long p13_9 = limb13 * limb9;
        long p12_10 = limb12 * limb10;
        long p11_11 = limb11 * limb11;
        long s22 = (s21 >>> 32) + (p11_11 & 0xffffffffL) + ((p15_6 >>> 32) + (p14_7 >>> 32) + (p13_8 >>> 32)
                + (p12_9 >>> 32) + (p11_10 >>> 32) + (p15_7 & 0xffffffffL) + (p14_8 & 0xffffffffL)
                + (p13_9 & 0xffffffffL) + (p12_10 & 0xffffffffL) << 1);
        long r22 = s22 & 0xffffffffL;

        long p15_8 = limb15 * limb8;
        long p14_9 = limb14 * limb9;
        long p13_10 = limb13 * limb10;
        long p12_11 = limb12 * limb11;
        long s23 = (s22 >>> 32) + (p11_11 >>> 32) + ((p15_7 >>> 32) + (p14_8 >>> 32) + (p13_9 >>> 32)
                + (p12_10 >>> 32) + (p15_8 & 0xffffffffL) + (p14_9 & 0xffffffffL) + (p13_10 & 0xffffffffL)
                + (p12_11 & 0xffffffffL) << 1);
        long r23 = s23 & 0xffffffffL;

        long p15_9 = limb15 * limb9;
        long p14_10 = limb14 * limb10;
        long p13_11 = limb13 * limb11;
        long p12_12 = limb12 * limb12;
        long s24 = (s23 >>> 32) + (p12_12 & 0xffffffffL) + ((p15_8 >>> 32) + (p14_9 >>> 32) + (p13_10 >>> 32)
                + (p12_11 >>> 32) + (p15_9 & 0xffffffffL) + (p14_10 & 0xffffffffL) + (p13_11 & 0xffffffffL) << 1);
        long r24 = s24 & 0xffffffffL;

        long p15_10 = limb15 * limb10;
        long p14_11 = limb14 * limb11;
        long p13_12 = limb13 * limb12;
        long s25 = (s24 >>> 32) + (p12_12 >>> 32) + ((p15_9 >>> 32) + (p14_10 >>> 32) + (p13_11 >>> 32)
                + (p15_10 & 0xffffffffL) + (p14_11 & 0xffffffffL) + (p13_12 & 0xffffffffL) << 1);
        long r25 = s25 & 0xffffffffL;

        long p15_11 = limb15 * limb11;
        long p14_12 = limb14 * limb12;
        long p13_13 = limb13 * limb13;
        long s26 = (s25 >>> 32) + (p13_13 & 0xffffffffL)
                + ((p15_10 >>> 32) + (p14_11 >>> 32) + (p13_12 >>> 32) + (p15_11 & 0xffffffffL)
                + (p14_12 & 0xffffffffL) << 1);
        long r26 = s26 & 0xffffffffL;

        long p15_12 = limb15 * limb12;
        long p14_13 = limb14 * limb13;
        long s27 = (s26 >>> 32) + (p13_13 >>> 32)
                + ((p15_11 >>> 32) + (p14_12 >>> 32) + (p15_12 & 0xffffffffL) + (p14_13 & 0xffffffffL) << 1);
        long r27 = s27 & 0xffffffffL;

        long p15_13 = limb15 * limb13;
        long p14_14 = limb14 * limb14;
        long s28 = (s27 >>> 32) + (p14_14 & 0xffffffffL)
                + ((p15_12 >>> 32) + (p14_13 >>> 32) + (p15_13 & 0xffffffffL) << 1);
        long r28 = s28 & 0xffffffffL;

        long p15_14 = limb15 * limb14;
        long s29 = (s28 >>> 32) + (p14_14 >>> 32) + ((p15_13 >>> 32) + (p15_14 & 0xffffffffL) << 1);
        long r29 = s29 & 0xffffffffL;

        long p15_15 = limb15 * limb15;
        // The final column doubles the high half of the cross product p15_14 and adds the low half
        // of p15_15 once; >>> binds tighter than <<, so the high half is taken before doubling.
        long s30 = (s29 >>> 32) + (p15_15 & 0xffffffffL) + (p15_14 >>> 32 << 1);
        // The top digit is the carry out of column 30 plus the high half of p15_15; the square of
        // a value below 2^512 is below 2^1024, so it fits in 32 bits.
        reduceProduct(r0, r1, r2, r3, r4, r5, r6, r7,
                      r8, r9, r10, r11, r12, r13, r14, r15,
                      r16, r17, r18, r19, r20, r21, r22, r23,
                      r24, r25, r26, r27, r28, r29, s30 & 0xffffffffL,
                      (s30 >>> 32) + (p15_15 >>> 32),
                      (Element512) other);
    }

    // Packs the 32 product digits (r0 least significant) big-endian and
    // stores the product reduced modulo the field modulus in out.
    private void reduceProduct(long r0, long r1, long r2, long r3,
                               long r4, long r5, long r6, long r7,
                               long r8, long r9, long r10, long r11,
                               long r12, long r13, long r14, long r15,
                               long r16, long r17, long r18, long r19,
                               long r20, long r21, long r22, long r23,
                               long r24, long r25, long r26, long r27,
                               long r28, long r29, long r30, long r31,
                               Element512 out) {
        // 32 digits of 4 bytes give 128 bytes, enough for any product of two 512-bit values. The
        // most significant digit r31 is written first, at data[0], so the array is big-endian as
        // BigInteger expects.
        final byte data[] = new byte[128];

        // Each digit is split into four bytes by shifting right 24, 16, 8 and 0 bits; the byte
        // cast keeps the low 8 bits, so any digit bits above 32 would be lost.
        data[0] = (byte) (r31 >>> 24);
        data[1] = (byte) (r31 >>> 16);
        data[2] = (byte) (r31 >>> 8);
        data[3] = (byte) r31;

        data[4] = (byte) (r30 >>> 24);
        data[5] = (byte) (r30 >>> 16);
        data[6] = (byte) (r30 >>> 8);
        data[7] = (byte) r30;

        data[8] = (byte) (r29 >>> 24);
        data[9] = (byte) (r29 >>> 16);
        data[10] = (byte) (r29 >>> 8);
        data[11] = (byte) r29;

        data[12] = (byte) (r28 >>> 24);
        data[13] = (byte) (r28 >>> 16);
        data[14] = (byte) (r28 >>> 8);
        data[15] = (byte) r28;

        data[16] = (byte) (r27 >>> 24);
        data[17] = (byte) (r27 >>> 16);
        data[18] = (byte) (r27 >>> 8);
        data[19] = (byte) r27;

        data[20] = (byte) (r26 >>> 24);
        data[21] = (byte) (r26 >>> 16);
        data[22] = (byte) (r26 >>> 8);
        data[23] = (byte) r26;

        data[24] = (byte) (r25 >>> 24);
        data[25] = (byte) (r25 >>> 16);
        data[26] = (byte) (r25 >>> 8);
        data[27] = (byte) r25;

        data[28] = (byte) (r24 >>> 24);
        data[29] = (byte) (r24 >>> 16);
        data[30] = (byte) (r24 >>> 8);
        data[31] = (byte) r24;

        data[32] = (byte) (r23 >>> 24);
        data[33] = (byte) (r23 >>> 16);
        data[34] = (byte) (r23 >>> 8);
        data[35] = (byte) r23;

        data[36] = (byte) (r22 >>> 24);
        data[37] = (byte) (r22 >>> 16);
        data[38] = (byte) (r22 >>> 8);
        data[39] = (byte) r22;

        data[40] = (byte) (r21 >>> 24);
        data[41] = (byte) (r21 >>> 16);
        data[42] = (byte) (r21 >>> 8);
        data[43] = (byte) r21;

        data[44] = (byte) (r20 >>> 24);
        data[45] = (byte) (r20 >>> 16);
        data[46] = (byte) (r20 >>> 8);
        data[47] = (byte) r20;

        data[48] = (byte) (r19 >>> 24);
        data[49] = (byte) (r19 >>> 16);
        data[50] = (byte) (r19 >>> 8);
        data[51] = (byte) r19;

        data[52] = (byte) (r18 >>> 24);
        data[53] = (byte) (r18 >>> 16);
        data[54] = (byte) (r18 >>> 8);
        data[55] = (byte) r18;

        data[56] = (byte) (r17 >>> 24);
        data[57] = (byte) (r17 >>> 16);
        data[58] = (byte) (r17 >>> 8);
        data[59] = (byte) r17;

        data[60] = (byte) (r16 >>> 24);
        data[61] = (byte) (r16 >>> 16);
        data[62] = (byte) (r16 >>> 8);
        data[63] = (byte) r16;

        data[64] = (byte) (r15 >>> 24);
        data[65] = (byte) (r15 >>> 16);
        data[66] = (byte) (r15 >>> 8);
        data[67] = (byte) r15;

        data[68] = (byte) (r14 >>> 24);
        data[69] = (byte) (r14 >>> 16);
        data[70] = (byte) (r14 >>> 8);
        data[71] = (byte) r14;

        data[72] = (byte) (r13 >>> 24);
        data[73] = (byte) (r13 >>> 16);
        data[74] = (byte) (r13 >>> 8);
        data[75] = (byte) r13;

        data[76] = (byte) (r12 >>> 24);
        data[77] = (byte) (r12 >>> 16);
        data[78] = (byte) (r12 >>> 8);
        data[79] = (byte) r12;

        data[80] = (byte) (r11 >>> 24);
        data[81] = (byte) (r11 >>> 16);
        data[82] = (byte) (r11 >>> 8);
        data[83] = (byte) r11;

        data[84] = (byte) (r10 >>> 24);
        data[85] = (byte) (r10 >>> 16);
        data[86] = (byte) (r10 >>> 8);
        data[87] = (byte) r10;

        data[88] = (byte) (r9 >>> 24);
        data[89] = (byte) (r9 >>> 16);
        data[90] = (byte) (r9 >>> 8);
        data[91] = (byte) r9;

        data[92] = (byte) (r8 >>> 24);
        data[93] = (byte) (r8 >>> 16);
        data[94] = (byte) (r8 >>> 8);
        data[95] = (byte) r8;

        data[96] = (byte) (r7 >>> 24);
        data[97] = (byte) (r7 >>> 16);
        data[98] = (byte) (r7 >>> 8);
        data[99] = (byte) r7;

        data[100] = (byte) (r6 >>> 24);
        data[101] = (byte) (r6 >>> 16);
        data[102] = (byte) (r6 >>> 8);
        data[103] = (byte) r6;

        data[104] = (byte) (r5 >>> 24);
        data[105] = (byte) (r5 >>> 16);
        data[106] = (byte) (r5 >>> 8);
        data[107] = (byte) r5;

        data[108] = (byte) (r4 >>> 24);
        data[109] = (byte) (r4 >>> 16);
        data[110] = (byte) (r4 >>> 8);
        data[111] = (byte) r4;

        data[112] = (byte) (r3 >>> 24);
        data[113] = (byte) (r3 >>> 16);
        data[114] = (byte) (r3 >>> 8);
        data[115] = (byte) r3;

        data[116] = (byte) (r2 >>> 24);
        data[117] = (byte) (r2 >>> 16);
        data[118] = (byte) (r2 >>> 8);
        data[119] = (byte) r2;

        data[120] = (byte) (r1 >>> 24);
        data[121] = (byte) (r1 >>> 16);
        data[122] = (byte) (r1 >>> 8);
        data[123] = (byte) r1;

        data[124] = (byte) (r0 >>> 24);
        data[125] = (byte) (r0 >>> 16);
        data[126] = (byte) (r0 >>> 8);
        data[127] = (byte) r0;

        // Signum 1 reads the bytes as an unsigned magnitude, so a set top bit in data[0] is not
        // taken as a sign.
        BigInteger reduction = new BigInteger(1, data);
        // BigInteger.mod returns a value in [0, prime) and throws ArithmeticException when the
        // prime is not positive. This reduction uses the BigInteger prime from the context, while
        // add, subtract and twice use the context's limb-form modulus.
        BigInteger reduced = reduction.mod(context.prime);
        // The remainder is below the prime, so for a prime of at most 512 bits fromBigInteger
        // keeps all of it; out may be the element whose limbs produced the digits, because they
        // were all copied into parameters first.
        out.fromBigInteger(reduced);
    }

    /**
     * Doubles the value in place by shifting the 512-bit number left one bit, then subtracts the
     * modulus at most once. Like add, it requires the value to start below the modulus so that
     * twice it is below twice the modulus.
     */
    @Override
    void twice() {
        // Each new limb is its own bits shifted left one place plus bit 31 of the old next-lower
        // limb, and the mask drops the bit shifted past position 31. With limb0 = 0x80000001 and
        // limb1 = 2, limb0 becomes 2 and limb1 becomes 5. Every t is read before its limb is
        // overwritten, so the next limb still sees the old bit.
        long t0 = limb0;
        limb0 = t0 << 1 & 0xffffffffL;
        long t1 = limb1;
        limb1 = (t1 << 1 | t0 >>> 31) & 0xffffffffL;
        long t2 = limb2 & 0xffffffffL;
        limb2 = (t2 << 1 | t1 >>> 31) & 0xffffffffL;
        long t3 = limb3 & 0xffffffffL;
        limb3 = (t3 << 1 | t2 >>> 31) & 0xffffffffL;
        long t4 = limb4 & 0xffffffffL;
        limb4 = (t4 << 1 | t3 >>> 31) & 0xffffffffL;
        long t5 = limb5 & 0xffffffffL;
        limb5 = (t5 << 1 | t4 >>> 31) & 0xffffffffL;
        long t6 = limb6 & 0xffffffffL;
        limb6 = (t6 << 1 | t5 >>> 31) & 0xffffffffL;
        long t7 = limb7 & 0xffffffffL;
        limb7 = (t7 << 1 | t6 >>> 31) & 0xffffffffL;
        long t8 = limb8 & 0xffffffffL;
        limb8 = (t8 << 1 | t7 >>> 31) & 0xffffffffL;
        long t9 = limb9 & 0xffffffffL;
        limb9 = (t9 << 1 | t8 >>> 31) & 0xffffffffL;
        long t10 = limb10 & 0xffffffffL;
        limb10 = (t10 << 1 | t9 >>> 31) & 0xffffffffL;
        long t11 = limb11 & 0xffffffffL;
        limb11 = (t11 << 1 | t10 >>> 31) & 0xffffffffL;
        long t12 = limb12 & 0xffffffffL;
        limb12 = (t12 << 1 | t11 >>> 31) & 0xffffffffL;
        long t13 = limb13 & 0xffffffffL;
        limb13 = (t13 << 1 | t12 >>> 31) & 0xffffffffL;
        long t14 = limb14 & 0xffffffffL;
        limb14 = (t14 << 1 | t13 >>> 31) & 0xffffffffL;
        long t15 = limb15 & 0xffffffffL;
        limb15 = (t15 << 1 | t14 >>> 31) & 0xffffffffL;
        // Bit 31 of the old limb15 is the bit shifted past 2^512, so the limbs hold 2x - 2^512.
        // Subtracting the modulus then borrows and wraps modulo 2^512, leaving exactly 2x -
        // modulus, the same reasoning as the carry case in add.
        if ((t15 & 0x80000000L) != 0L) {
            // Something overflowed the field. Reduce.
            subtractLimbs(context.modulus);
        } else if (isGreaterOrEqual(context.modulus)) {
            // With no bit lost, the doubled value is compared against the modulus and reduced once
            // if it reached it.
            subtractLimbs(context.modulus);
        }
    }

    /**
     * Two elements are equal when both are Element512 and all sixteen limbs match. The context is
     * not compared, so equal limbs under different curves count as equal, and a value stored
     * unreduced does not equal its reduced form.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || !(obj instanceof Element512)) {
            return false;
        }
        Element512 e = (Element512) obj;

        // The non-short-circuit & evaluates all sixteen comparisons whatever the position of the
        // first mismatch, instead of returning at the first differing limb as && would.
        return (this.limb0 == e.limb0) &
                   (this.limb1 == e.limb1) &
                   (this.limb2 == e.limb2) &
                   (this.limb3 == e.limb3) &
                   (this.limb4 == e.limb4) &
                   (this.limb5 == e.limb5) &
                   (this.limb6 == e.limb6) &
                   (this.limb7 == e.limb7) &
                   (this.limb8 == e.limb8) &
                   (this.limb9 == e.limb9) &
                   (this.limb10 == e.limb10) &
                   (this.limb11 == e.limb11) &
                   (this.limb12 == e.limb12) &
                   (this.limb13 == e.limb13) &
                   (this.limb14 == e.limb14) &
                   (this.limb15 == e.limb15);
    }

    /**
     * Hashes only the limbs, the same state equals compares, so equal elements always get equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        int result = 7;
        // The int cast keeps the low 32 bits, which is the whole limb under the class range, and
        // int multiplication wraps silently on overflow, which is harmless for a hash.
        result = 31 * result + (int) limb0;
        result = 31 * result + (int) limb1;
        result = 31 * result + (int) limb2;
        result = 31 * result + (int) limb3;
        result = 31 * result + (int) limb4;
        result = 31 * result + (int) limb5;
        result = 31 * result + (int) limb6;
        result = 31 * result + (int) limb7;
        result = 31 * result + (int) limb8;
        result = 31 * result + (int) limb9;
        result = 31 * result + (int) limb10;
        result = 31 * result + (int) limb11;
        result = 31 * result + (int) limb12;
        result = 31 * result + (int) limb13;
        result = 31 * result + (int) limb14;
        result = 31 * result + (int) limb15;
        return result;
    }

    /**
     * Tests the stored limbs only, with non-short-circuit & so every limb is checked; a value
     * equal to the modulus that was never reduced is not reported as zero.
     */
    @Override
    boolean isZero() {
        return (limb0 == 0) & (limb1 == 0) & (limb2 == 0) 
                   & (limb3 == 0)  & (limb4 == 0)  & (limb5 == 0) 
                   & (limb6 == 0)  & (limb7 == 0)  & (limb8 == 0) 
                   & (limb9 == 0)  & (limb10 == 0) & (limb11 == 0)
                   & (limb12 == 0) & (limb13 == 0) & (limb14 == 0)
                   & (limb15 == 0);
    }

    /**
     * Compares the two 512-bit values as unsigned numbers by scanning from limb15 down to the
     * first limb that differs, and that limb decides. Limbs are nonnegative longs below 2^32, so a
     * signed long comparison orders them as unsigned digits. If limb15 is equal and limb14 is 3
     * against 2, the result is true without looking at lower limbs.
     */
    @Override
    boolean isGreaterOrEqual(FieldElement2 other) {
        Element512 o = (Element512) other;
        // Start computation with highest limbs.
        if (limb15 == o.limb15) {
            if (limb14 == o.limb14) {
                if (limb13 == o.limb13) {
                    if (limb12 == o.limb12) {
                        if (limb11 == o.limb11) {
                            if (limb10 == o.limb10) {
                                if (limb9 == o.limb9) {
                                    if (limb8 == o.limb8) {
                                        if (limb7 == o.limb7) {
                                            if (limb6 == o.limb6) {
                                                if (limb5 == o.limb5) {
                                                    if (limb4 == o.limb4) {
                                                        if (limb3 == o.limb3) {
                                                            if (limb2 == o.limb2) {
                                                                if (limb1 == o.limb1) {
                                                                    // Every higher limb matched, so >= on the lowest
                                                                    // limb makes equal values return true.
                                                                    return limb0 >= o.limb0;
                                                                } else {
                                                                    return limb1 > o.limb1;
                                                                }
                                                            } else {
                                                                return limb2 > o.limb2;
                                                            }
                                                        } else {
                                                            return limb3 > o.limb3;
                                                        }
                                                    } else {
                                                        return limb4 > o.limb4;
                                                    }
                                                } else {
                                                    return limb5 > o.limb5;
                                                }
                                            } else {
                                                return limb6 > o.limb6;
                                            }
                                        } else {
                                            return limb7 > o.limb7;
                                        }
                                    } else {
                                        return limb8 > o.limb8;
                                    }
                                } else {
                                    return limb9 > o.limb9;
                                }
                            } else {
                                return limb10 > o.limb10;
                            }
                        } else {
                            return limb11 > o.limb11;
                        }
                    } else {
                        return limb12 > o.limb12;
                    }
                } else {
                    return limb13 > o.limb13;
                }
            } else {
                return limb14 > o.limb14;
            }
        } else {
            // The top limbs differ, so they alone decide the order.
            return limb15 > o.limb15;
        }
    }

    /**
     * Copies the sixteen limbs only; this element keeps its own context, and other must be an
     * Element512 or the cast throws ClassCastException.
     */
    @Override
    void assign(FieldElement2 other) {
        Element512 o = (Element512) other;
        this.limb0 = o.limb0;
        this.limb1 = o.limb1;
        this.limb2 = o.limb2;
        this.limb3 = o.limb3;
        this.limb4 = o.limb4;
        this.limb5 = o.limb5;
        this.limb6 = o.limb6;
        this.limb7 = o.limb7;
        this.limb8 = o.limb8;
        this.limb9 = o.limb9;
        this.limb10 = o.limb10;
        this.limb11 = o.limb11;
        this.limb12 = o.limb12;
        this.limb13 = o.limb13;
        this.limb14 = o.limb14;
        this.limb15 = o.limb15;
    }

    /**
     * Loads a nonnegative value by forcing its toByteArray form to exactly 64 big-endian bytes,
     * then packing each group of four bytes into a limb from limb15 down to limb0. Bits above 512
     * are dropped and nothing is reduced modulo the prime.
     */
    @Override
    void fromBigInteger(BigInteger o) {
        // toByteArray gives the minimal big-endian two's-complement form, which adds a leading
        // zero sign byte when the top bit of the magnitude is set; a 512-bit value with bit 511
        // set therefore comes back as 65 bytes.
        byte[] data = o.toByteArray();
        // Longer arrays keep only their last 64 bytes, the low 512 bits; for the 65-byte case
        // above this drops exactly the zero sign byte.
        if (data.length > 64) {
            byte r[] = new byte[64];
            int i = data.length - 64;
            int j = 0;
            for (; i < data.length; i++, j++) {
                r[j] = data[i];
            }
            data = r;
        } else if (data.length < 64) {
            byte r[] = new byte[64];
            int i = 0;
            int j = 64 - data.length;
            for (; i < data.length; i++, j++) {
                r[j] = data[i];
            }
            data = r;
        }
        // data[0] << 24 is a sign-extended int, so the combined int is negative when that byte's
        // top bit is set; widening to long and masking with 0xFFFFFFFFl restores the unsigned
        // digit. Bytes 0x80, 0x00, 0x00, 0x01 give the int 0x80000001, which becomes the limb
        // 2147483649.
        limb15 = ((data[0] << 24) |
                  ((data[1] & 0xFF) << 16) |
                  ((data[2] & 0xFF) << 8) |
                  (data[3] & 0xFF)) & 0xFFFFFFFFl;

        // Each later group of four bytes fills the next lower limb, ending with data[60..63] in
        // limb0, so the byte order matches toBigInteger and reduceProduct.
        limb14 = ((data[4] << 24) |
                  ((data[5] & 0xFF) << 16) |
                  ((data[6] & 0xFF) << 8) |
                  (data[7] & 0xFF)) & 0xFFFFFFFFl;

        limb13 = ((data[8] << 24) |
                  ((data[9] & 0xFF) << 16) |
                  ((data[10] & 0xFF) << 8) |
                  (data[11] & 0xFF)) & 0xFFFFFFFFl;
        limb12 = ((data[12] << 24) |
                  ((data[13] & 0xFF) << 16) |
                  ((data[14] & 0xFF) << 8) |
                  (data[15] & 0xFF)) & 0xFFFFFFFFl;
        limb11 = ((data[16] << 24) |
                  ((data[17] & 0xFF) << 16) |
                  ((data[18] & 0xFF) << 8) |
                  (data[19] & 0xFF)) & 0xFFFFFFFFl;
        limb10 = ((data[20] << 24) |
                  ((data[21] & 0xFF) << 16) |
                  ((data[22] & 0xFF) << 8) |
                  (data[23] & 0xFF)) & 0xFFFFFFFFl;
        limb9 = ((data[24] << 24) |
                  ((data[25] & 0xFF) << 16) |
                  ((data[26] & 0xFF) << 8) |
                  (data[27] & 0xFF)) & 0xFFFFFFFFl;
        limb8 = ((data[28] << 24) |
                  ((data[29] & 0xFF) << 16) |
                  ((data[30] & 0xFF) << 8) |
                  (data[31] & 0xFF)) & 0xFFFFFFFFl;
        limb7 = ((data[32] << 24) |
                  ((data[33] & 0xFF) << 16) |
                  ((data[34] & 0xFF) << 8) |
                  (data[35] & 0xFF)) & 0xFFFFFFFFl;
        limb6 = ((data[36] << 24) |
                  ((data[37] & 0xFF) << 16) |
                  ((data[38] & 0xFF) << 8) |
                  (data[39] & 0xFF)) & 0xFFFFFFFFl;
        limb5 = ((data[40] << 24) |
                  ((data[41] & 0xFF) << 16) |
                  ((data[42] & 0xFF) << 8) |
                  (data[43] & 0xFF)) & 0xFFFFFFFFl;
        limb4 = ((data[44] << 24) |
                  ((data[45] & 0xFF) << 16) |
                  ((data[46] & 0xFF) << 8) |
                  (data[47] & 0xFF)) & 0xFFFFFFFFl;
        limb3 = ((data[48] << 24) |
                  ((data[49] & 0xFF) << 16) |
                  ((data[50] & 0xFF) << 8) |
                  (data[51] & 0xFF)) & 0xFFFFFFFFl;
        limb2 = ((data[52] << 24) |
                  ((data[53] & 0xFF) << 16) |
                  ((data[54] & 0xFF) << 8) |
                  (data[55] & 0xFF)) & 0xFFFFFFFFl;
        limb1 = ((data[56] << 24) |
                  ((data[57] & 0xFF) << 16) |
                  ((data[58] & 0xFF) << 8) |
                  (data[59] & 0xFF)) & 0xFFFFFFFFl;
        limb0 = ((data[60] << 24) |
                  ((data[61] & 0xFF) << 16) |
                  ((data[62] & 0xFF) << 8) |
                  (data[63] & 0xFF)) & 0xFFFFFFFFl;
    }

    /**
     * Writes the literal value 1 into the limbs, with limb0 = 1 and every other limb 0; no context
     * value is involved, so it is correct for any modulus above 1.
     */
    @Override
    void setOne() {
        this.limb0 = 1;
        this.limb15 = 0;
        this.limb14 = 0;
        this.limb13 = 0;
        this.limb12 = 0;
        this.limb11 = 0;
        this.limb10 = 0;
        this.limb9 = 0;
        this.limb8 = 0;
        this.limb7 = 0;
        this.limb6 = 0;
        this.limb5 = 0;
        this.limb4 = 0;
        this.limb3 = 0;
        this.limb2 = 0;
        this.limb1 = 0;
    }

    /**
     * Inverts fromBigInteger for limbs in range: the limbs are written as 64 big-endian bytes,
     * limb15 first, and read back as an unsigned magnitude.
     */
    @Override
    BigInteger toBigInteger() {
        byte[] data = new byte[64];

        // Shifts of 24, 16, 8 and 0 bits with byte casts split a limb into its four bytes, most
        // significant first; only the low 32 bits of the limb are written.
        data[0] = (byte) (limb15 >>> 24);
        data[1] = (byte) (limb15 >>> 16);
        data[2] = (byte) (limb15 >>> 8);
        data[3] = (byte) (limb15);

        data[4] = (byte) (limb14 >>> 24);
        data[5] = (byte) (limb14 >>> 16);
        data[6] = (byte) (limb14 >>> 8);
        data[7] = (byte) (limb14);

        data[8] = (byte) (limb13 >>> 24);
        data[9] = (byte) (limb13 >>> 16);
        data[10] = (byte) (limb13 >>> 8);
        data[11] = (byte) (limb13);

        data[12] = (byte) (limb12 >>> 24);
        data[13] = (byte) (limb12 >>> 16);
        data[14] = (byte) (limb12 >>> 8);
        data[15] = (byte) (limb12);

        data[16] = (byte) (limb11 >>> 24);
        data[17] = (byte) (limb11 >>> 16);
        data[18] = (byte) (limb11 >>> 8);
        data[19] = (byte) (limb11);

        data[20] = (byte) (limb10 >>> 24);
        data[21] = (byte) (limb10 >>> 16);
        data[22] = (byte) (limb10 >>> 8);
        data[23] = (byte) (limb10);

        data[24] = (byte) (limb9 >>> 24);
        data[25] = (byte) (limb9 >>> 16);
        data[26] = (byte) (limb9 >>> 8);
        data[27] = (byte) (limb9);

        data[28] = (byte) (limb8 >>> 24);
        data[29] = (byte) (limb8 >>> 16);
        data[30] = (byte) (limb8 >>> 8);
        data[31] = (byte) (limb8);

        data[32] = (byte) (limb7 >>> 24);
        data[33] = (byte) (limb7 >>> 16);
        data[34] = (byte) (limb7 >>> 8);
        data[35] = (byte) (limb7);

        data[36] = (byte) (limb6 >>> 24);
        data[37] = (byte) (limb6 >>> 16);
        data[38] = (byte) (limb6 >>> 8);
        data[39] = (byte) (limb6);

        data[40] = (byte) (limb5 >>> 24);
        data[41] = (byte) (limb5 >>> 16);
        data[42] = (byte) (limb5 >>> 8);
        data[43] = (byte) (limb5);

        data[44] = (byte) (limb4 >>> 24);
        data[45] = (byte) (limb4 >>> 16);
        data[46] = (byte) (limb4 >>> 8);
        data[47] = (byte) (limb4);

        data[48] = (byte) (limb3 >>> 24);
        data[49] = (byte) (limb3 >>> 16);
        data[50] = (byte) (limb3 >>> 8);
        data[51] = (byte) (limb3);

        data[52] = (byte) (limb2 >>> 24);
        data[53] = (byte) (limb2 >>> 16);
        data[54] = (byte) (limb2 >>> 8);
        data[55] = (byte) (limb2);

        data[56] = (byte) (limb1 >>> 24);
        data[57] = (byte) (limb1 >>> 16);
        data[58] = (byte) (limb1 >>> 8);
        data[59] = (byte) (limb1);

        data[60] = (byte) (limb0 >>> 24);
        data[61] = (byte) (limb0 >>> 16);
        data[62] = (byte) (limb0 >>> 8);
        data[63] = (byte) (limb0);
        // Signum 1 keeps the result nonnegative even when the top bit of limb15 is set, so it
        // always equals limb0 + limb1 * 2^32 + ... + limb15 * 2^480.
        return new BigInteger(1, data);
    }
}
