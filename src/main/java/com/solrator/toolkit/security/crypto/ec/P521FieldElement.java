/*
 * Holds a residue of up to 521 bits in seventeen little-endian limbs, sixteen of 32 bits and a top
 * one of 9 bits, and does arithmetic modulo the element owner.modulus. add, subtract and twice
 * change this element in place: a limb-wise carry or borrow pass is followed by at most one
 * subtraction or addition of the modulus. multiply and square build the full product of 33 words
 * column by column. They pass it to reduce, which folds the bits above bit 520 back onto the low
 * bits, subtracts the modulus as needed and writes into a result element that may be this or the
 * operand. BigInteger conversion uses a fixed 66-byte big-endian layout, and the arithmetic, along
 * with equals and isZero, assumes its inputs already lie in [0, modulus).
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Each method that takes a FieldElement2, the result argument of multiply and square included,
 * casts it to P521FieldElement, so every such argument must be one.
 */
final class P521FieldElement extends ModularElement {
  /**
   * Limbs in little-endian order: limbN holds bits 32N to 32N+31 of the value, each kept in [0,
   * 0xFFFFFFFF] inside a long so that limb products and carried sums keep every bit. Every method
   * reads limbs as if the upper 32 bits of each long are clear; comparisons, equals and hashCode
   * depend on it.
   */
  private long limb0, limb1, limb2, limb3, limb4, limb5, limb6, limb7, limb8, limb9;
  /**
   * limb16 holds only bits 512 to 520 and stays in [0, 0x1FF], so the seventeen limbs span exactly
   * 16 × 32 + 9 = 521 bits; the arithmetic masks it with 0x1FF and treats anything pushed above
   * its bit 8 as a carry out of the 521-bit range.
   */
  private long limb10, limb11, limb12, limb13, limb14, limb15, limb16;
  
  /**
   * Supplies modulus, the element that add, subtract, twice and reduce subtract or add back; it
   * must be set before any of them runs, and it is neither copied by assign nor compared by
   * equals.
   */
  final PrimeCurveIota owner;
  
  /**
   * Leaves every limb at the Java default of 0, so the new element has the value zero.
   */
  P521FieldElement (PrimeCurveIota owner) {
    super(owner);
    this.owner = owner;
  }

  /**
   * Loads value through fromBigInteger, which does no reduction: the limbs take the low-order bits
   * of value, so a value already in [0, modulus) is needed for the arithmetic to give reduced
   * results.
   */
  P521FieldElement(PrimeCurveIota owner, BigInteger value) {
    super(owner);
    this.owner = owner;
    fromBigInteger(value);
  }  

  /**
   * Copies the seventeen limbs of a, which must be a P521FieldElement because assign casts it; the
   * owner comes from the first argument, not from a.
   */
  P521FieldElement(PrimeCurveIota owner, FieldElement2 a) {
    super(owner);
    this.owner = owner;
    assign(a);
  }  
  
  /**
   * Adds a into this element in place. Both operands must already be below the modulus, so the raw
   * sum is below twice the modulus and at most one subtraction brings it back into [0, modulus).
   */
  @Override
  void add (FieldElement2 a) {
    // A carry out of bit 520 means the true sum is 2^521 plus the stored bits. subtractLimbs then
    // computes the stored bits minus the modulus modulo 2^521; its borrow is not used, and the
    // wrapped result equals the true sum minus the modulus.
    if (addLimbs((P521FieldElement)a)) {
      subtractLimbs(owner.modulus);
    } else {
      // Without a carry the sum fits in 521 bits but may still equal or exceed the modulus.
      if (isGreaterOrEqual(owner.modulus))
        subtractLimbs(owner.modulus);
    }
  }
  
  /**
   * Adds a's limbs into this element from limb0 upward, carrying between limbs, and truncates the
   * result to 521 bits. Returns true when the sum overflowed 521 bits, so the caller can cancel
   * the lost 2^521 with a modular correction.
   */
  private boolean addLimbs(P521FieldElement a) {
    long t = 0, c = 0;
    
    // Every limb is at most 0xFFFFFFFF, so t is at most 2^33 − 1 even with a carry and never
    // overflows a long; the mask keeps the low 32 bits as the new limb.
    limb0 = (t = limb0 + a.limb0) & 0xFFFFFFFFL;
    // t >>> 32 is the carry from the previous limb, 0 or 1. Example: limb0 = 0xFFFFFFFF plus
    // a.limb0 = 1 gives t = 0x100000000, so limb0 becomes 0 and 1 is carried into this sum.
    limb1 = (t = limb1 + a.limb1 + (t >>> 32)) & 0xFFFFFFFFL;
    limb2 = (t = limb2 + a.limb2 + (t >>> 32)) & 0xFFFFFFFFL;
    limb3 = (t = limb3 + a.limb3 + (t >>> 32)) & 0xFFFFFFFFL;
    limb4 = (t = limb4 + a.limb4 + (t >>> 32)) & 0xFFFFFFFFL;
    limb5 = (t = limb5 + a.limb5 + (t >>> 32)) & 0xFFFFFFFFL;
    limb6 = (t = limb6 + a.limb6 + (t >>> 32)) & 0xFFFFFFFFL;
    limb7 = (t = limb7 + a.limb7 + (t >>> 32)) & 0xFFFFFFFFL;
    
    limb8 = (t = limb8 + a.limb8 + (t >>> 32)) & 0xFFFFFFFFL;
    limb9 = (t = limb9 + a.limb9 + (t >>> 32)) & 0xFFFFFFFFL;
    limb10 = (t = limb10 + a.limb10 + (t >>> 32)) & 0xFFFFFFFFL;
    limb11 = (t = limb11 + a.limb11 + (t >>> 32)) & 0xFFFFFFFFL;  
    limb12 = (t = limb12 + a.limb12 + (t >>> 32)) & 0xFFFFFFFFL;
    limb13 = (t = limb13 + a.limb13 + (t >>> 32)) & 0xFFFFFFFFL;
    limb14 = (t = limb14 + a.limb14 + (t >>> 32)) & 0xFFFFFFFFL;
    limb15 = (t = limb15 + a.limb15 + (t >>> 32)) & 0xFFFFFFFFL;
    // The top limb keeps only nine bits. Example: 0x1FF + 0x001 with no incoming carry gives t =
    // 0x200, so limb16 becomes 0 and the carry out is 1.
    limb16 = (t = limb16 + a.limb16 + (t >>> 32)) & 0x1FFL;
    // Bits of t above bit 8 are the carry out of the 521-bit range; with both top limbs at most
    // 0x1FF plus a carry of 1, t is at most 0x3FF, so c is 0 or 1.
    c = t >>> 9;
    
    return (c > 0) ? true : false;
  } 
  
  /**
   * Subtracts a from this element in place; both must be below the modulus. Example: 3 − 5
   * borrows, leaving 2^521 − 2 in the limbs; adding the modulus gives 2^521 + modulus − 2, and
   * dropping the carry from addLimbs leaves modulus − 2.
   */
  @Override
  void subtract (FieldElement2 a) {    
    if (subtractLimbs((P521FieldElement)a)) {
      // The carry addLimbs returns is not used: it stands for the 2^521 that the borrow added, so
      // the truncated sum is already the correct result.
      addLimbs(owner.modulus);
    }    
  }
  
  /**
   * Subtracts a's limbs from this element with borrow propagation and keeps the low 521 bits of
   * the difference, which is the difference plus 2^521 when a is larger. Returns true exactly when
   * a borrow left the top limb, that is when this was below a before the call.
   */
  private boolean subtractLimbs(P521FieldElement a) {
    long t = 0, c = 0;
    
    // A negative t is masked to its two's-complement low word: limb0 = 0 minus a.limb0 = 1 gives t
    // = −1, so limb0 becomes 0xFFFFFFFF.
    limb0 = (t = limb0 - a.limb0) & 0xFFFFFFFFL;
    // The signed shift t >> 32 turns the previous difference into a borrow of −1 or 0, since each
    // t lies between −2^32 and 2^32 − 1; an unsigned shift would turn a borrow into a huge
    // positive carry.
    limb1 = (t = limb1 - a.limb1 + (t >> 32)) & 0xFFFFFFFFL;
    limb2 = (t = limb2 - a.limb2 + (t >> 32)) & 0xFFFFFFFFL;
    limb3 = (t = limb3 - a.limb3 + (t >> 32)) & 0xFFFFFFFFL;
    limb4 = (t = limb4 - a.limb4 + (t >> 32)) & 0xFFFFFFFFL;
    limb5 = (t = limb5 - a.limb5 + (t >> 32)) & 0xFFFFFFFFL;
    limb6 = (t = limb6 - a.limb6 + (t >> 32)) & 0xFFFFFFFFL;
    limb7 = (t = limb7 - a.limb7 + (t >> 32)) & 0xFFFFFFFFL;
    
    limb8 = (t = limb8 - a.limb8 +(t>> 32)) & 0xFFFFFFFFL;
    limb9 = (t = limb9 - a.limb9 +(t>> 32)) & 0xFFFFFFFFL;
    limb10 = (t = limb10 - a.limb10 +(t>> 32)) & 0xFFFFFFFFL;
    limb11 = (t = limb11 - a.limb11 +(t>> 32)) & 0xFFFFFFFFL;
    limb12 = (t = limb12 - a.limb12 +(t>> 32)) & 0xFFFFFFFFL;
    limb13 = (t = limb13 - a.limb13 +(t>> 32)) & 0xFFFFFFFFL;
    limb14 = (t = limb14 - a.limb14 +(t>> 32)) & 0xFFFFFFFFL;
    limb15 = (t = limb15 - a.limb15 +(t>> 32)) & 0xFFFFFFFFL;
    // The top limb keeps nine bits; its difference with an incoming borrow lies between −0x200 and
    // 0x1FF.
    limb16 = (t = limb16 - a.limb16 +(t>> 32)) & 0x1FFL;
    // The signed shift gives −1 when the full difference went negative and 0 otherwise.
    c = t >> 9;
    
    return (c < 0) ? true : false;
  }
  
  /**
   * Computes this × a modulo the modulus into result, leaving this and a unchanged. Word wk of the
   * product is the sum of the low halves of all limb products whose indices add to k, the high
   * halves of those whose indices add to k − 1, and the carry of the previous column. Every limb
   * of both operands is read into locals before reduce writes result, so result may be this or a.
   */
  @Override
  void multiply(FieldElement2 a, FieldElement2 result) {              
    // a must be a P521FieldElement; any other FieldElement2 makes this cast throw
    // ClassCastException.
    P521FieldElement e = (P521FieldElement)a;
    // Column 0
    long p0_0 = limb0 * e.limb0;
    // A product of two 32-bit limbs can reach 2^64 − 2^33 + 1, which is negative as a signed long;
    // its bits are only read through & 0xFFFFFFFFL and >>> 32, which treat the long as unsigned,
    // so the sign never matters.
    long w0 = p0_0 & 0xFFFFFFFFL;

    // Column 1
    long p1_0 = limb1 * e.limb0;
    // Products are split into halves rather than summed whole, because two full 64-bit products
    // would already overflow a long.
    long p0_1 = limb0 * e.limb1;
    // Column 1 adds the carry from column 0 to the low halves of limb1·a.limb0 and limb0·a.limb1;
    // the high halves of those two products move on to column 2.
    long s1 = (p0_0 >>> 32) + (p1_0 & 0xFFFFFFFFL) + (p0_1 & 0xFFFFFFFFL);
    long w1 = s1 & 0xFFFFFFFFL;

    // Column 2
    long p2_0 = limb2 * e.limb0;
    long p1_1 = limb1 * e.limb1;
    long p0_2 = limb0 * e.limb2;
    // The general pattern: carry of the previous column sum, high halves of the previous column's
    // products, low halves of this column's products. Even the widest column, 16, adds 33 terms
    // below 2^32 plus a small carry, which stays well below 2^39.
    long s2 = (s1 >>> 32) + (p1_0 >>> 32) + (p0_1 >>> 32) + (p2_0 & 0xFFFFFFFFL) + (p1_1 & 0xFFFFFFFFL) + (p0_2 & 0xFFFFFFFFL);
    long w2 = s2 & 0xFFFFFFFFL;

    // Column 3 onward repeats the same shape: one product for each pair of limb indices adding to
    // the column number, then the column sum sk and its low word wk.
    long p3_0 = limb3 * e.limb0;
    long p2_1 = limb2 * e.limb1;
    long p1_2 = limb1 * e.limb2;
    long p0_3 = limb0 * e.limb3;
    long s3 = (s2 >>> 32) + (p2_0 >>> 32) + (p1_1 >>> 32) + (p0_2 >>> 32)
        + (p3_0 & 0xFFFFFFFFL) + (p2_1 & 0xFFFFFFFFL) + (p1_2 & 0xFFFFFFFFL) + (p0_3 & 0xFFFFFFFFL);
    long w3 = s3 & 0xFFFFFFFFL;

    long p4_0 = limb4 * e.limb0;
    long p3_1 = limb3 * e.limb1;
    long p2_2 = limb2 * e.limb2;
    long p1_3 = limb1 * e.limb3;
    long p0_4 = limb0 * e.limb4;
    long s4 = (s3 >>> 32) + (p3_0 >>> 32) + (p2_1 >>> 32) + (p1_2 >>> 32) + (p0_3 >>> 32)
        + (p4_0 & 0xFFFFFFFFL) + (p3_1 & 0xFFFFFFFFL) + (p2_2 & 0xFFFFFFFFL) + (p1_3 & 0xFFFFFFFFL) + (p0_4 & 0xFFFFFFFFL);
    long w4 = s4 & 0xFFFFFFFFL;

    long p5_0 = limb5 * e.limb0;
    long p4_1 = limb4 * e.limb1;
    long p3_2 = limb3 * e.limb2;
    long p2_3 = limb2 * e.limb3;
    long p1_4 = limb1 * e.limb4;
    long p0_5 = limb0 * e.limb5;
    long s5 = (s4 >>> 32) + (p4_0 >>> 32) + (p3_1 >>> 32) + (p2_2 >>> 32) + (p1_3 >>> 32) + (p0_4 >>> 32)
        + (p5_0 & 0xFFFFFFFFL) + (p4_1 & 0xFFFFFFFFL) + (p3_2 & 0xFFFFFFFFL) + (p2_3 & 0xFFFFFFFFL)
        + (p1_4 & 0xFFFFFFFFL) + (p0_5 & 0xFFFFFFFFL);
    long w5 = s5 & 0xFFFFFFFFL;

    long p6_0 = limb6 * e.limb0;
    long p5_1 = limb5 * e.limb1;
    long p4_2 = limb4 * e.limb2;
    long p3_3 = limb3 * e.limb3;
    long p2_4 = limb2 * e.limb4;
    long p1_5 = limb1 * e.limb5;
    long p0_6 = limb0 * e.limb6;
    long s6 = (s5 >>> 32) + (p5_0 >>> 32) + (p4_1 >>> 32) + (p3_2 >>> 32) + (p2_3 >>> 32) + (p1_4 >>> 32)
        + (p0_5 >>> 32) + (p6_0 & 0xFFFFFFFFL) + (p5_1 & 0xFFFFFFFFL) + (p4_2 & 0xFFFFFFFFL) + (p3_3 & 0xFFFFFFFFL)
        + (p2_4 & 0xFFFFFFFFL) + (p1_5 & 0xFFFFFFFFL) + (p0_6 & 0xFFFFFFFFL);
    long w6 = s6 & 0xFFFFFFFFL;

    long p7_0 = limb7 * e.limb0;
    long p6_1 = limb6 * e.limb1;
    long p5_2 = limb5 * e.limb2;
    long p4_3 = limb4 * e.limb3;
    long p3_4 = limb3 * e.limb4;
    long p2_5 = limb2 * e.limb5;
    long p1_6 = limb1 * e.limb6;
    long p0_7 = limb0 * e.limb7;
    long s7 = (s6 >>> 32) + (p6_0 >>> 32) + (p5_1 >>> 32) + (p4_2 >>> 32) + (p3_3 >>> 32) + (p2_4 >>> 32)
        + (p1_5 >>> 32) + (p0_6 >>> 32) + (p7_0 & 0xFFFFFFFFL) + (p6_1 & 0xFFFFFFFFL) + (p5_2 & 0xFFFFFFFFL)
        + (p4_3 & 0xFFFFFFFFL) + (p3_4 & 0xFFFFFFFFL) + (p2_5 & 0xFFFFFFFFL) + (p1_6 & 0xFFFFFFFFL)
        + (p0_7 & 0xFFFFFFFFL);
    long w7 = s7 & 0xFFFFFFFFL;

    long p8_0 = limb8 * e.limb0;
    long p7_1 = limb7 * e.limb1;
    long p6_2 = limb6 * e.limb2;
    long p5_3 = limb5 * e.limb3;
    long p4_4 = limb4 * e.limb4;
    long p3_5 = limb3 * e.limb5;
    long p2_6 = limb2 * e.limb6;
    long p1_7 = limb1 * e.limb7;
    long p0_8 = limb0 * e.limb8;
    long s8 = (s7 >>> 32) + (p7_0 >>> 32) + (p6_1 >>> 32) + (p5_2 >>> 32) + (p4_3 >>> 32) + (p3_4 >>> 32)
        + (p2_5 >>> 32) + (p1_6 >>> 32) + (p0_7 >>> 32) + (p8_0 & 0xFFFFFFFFL) + (p7_1 & 0xFFFFFFFFL)
        + (p6_2 & 0xFFFFFFFFL) + (p5_3 & 0xFFFFFFFFL) + (p4_4 & 0xFFFFFFFFL) + (p3_5 & 0xFFFFFFFFL)
        + (p2_6 & 0xFFFFFFFFL) + (p1_7 & 0xFFFFFFFFL) + (p0_8 & 0xFFFFFFFFL);
    long w8 = s8 & 0xFFFFFFFFL;

    long p9_0 = limb9 * e.limb0;
    long p8_1 = limb8 * e.limb1;
    long p7_2 = limb7 * e.limb2;
    long p6_3 = limb6 * e.limb3;
    long p5_4 = limb5 * e.limb4;
    long p4_5 = limb4 * e.limb5;
    long p3_6 = limb3 * e.limb6;
    long p2_7 = limb2 * e.limb7;
    long p1_8 = limb1 * e.limb8;
    long p0_9 = limb0 * e.limb9;
    long s9 = (s8 >>> 32) + (p8_0 >>> 32) + (p7_1 >>> 32) + (p6_2 >>> 32) + (p5_3 >>> 32) + (p4_4 >>> 32)
        + (p3_5 >>> 32) + (p2_6 >>> 32) + (p1_7 >>> 32) + (p0_8 >>> 32) + (p9_0 & 0xFFFFFFFFL) + (p8_1 & 0xFFFFFFFFL)
        + (p7_2 & 0xFFFFFFFFL) + (p6_3 & 0xFFFFFFFFL) + (p5_4 & 0xFFFFFFFFL) + (p4_5 & 0xFFFFFFFFL)
        + (p3_6 & 0xFFFFFFFFL) + (p2_7 & 0xFFFFFFFFL) + (p1_8 & 0xFFFFFFFFL) + (p0_9 & 0xFFFFFFFFL);
    long w9 = s9 & 0xFFFFFFFFL;

    long p10_0 = limb10 * e.limb0;
    long p9_1 = limb9 * e.limb1;
    long p8_2 = limb8 * e.limb2;
    long p7_3 = limb7 * e.limb3;
    long p6_4 = limb6 * e.limb4;
    long p5_5 = limb5 * e.limb5;
    long p4_6 = limb4 * e.limb6;
    long p3_7 = limb3 * e.limb7;
    long p2_8 = limb2 * e.limb8;
    long p1_9 = limb1 * e.limb9;
    long p0_10 = limb0 * e.limb10;
    long s10 = (s9 >>> 32) + (p9_0 >>> 32) + (p8_1 >>> 32) + (p7_2 >>> 32) + (p6_3 >>> 32) + (p5_4 >>> 32)
        + (p4_5 >>> 32) + (p3_6 >>> 32) + (p2_7 >>> 32) + (p1_8 >>> 32) + (p0_9 >>> 32) + (p10_0 & 0xFFFFFFFFL)
        + (p9_1 & 0xFFFFFFFFL) + (p8_2 & 0xFFFFFFFFL) + (p7_3 & 0xFFFFFFFFL) + (p6_4 & 0xFFFFFFFFL)
        + (p5_5 & 0xFFFFFFFFL) + (p4_6 & 0xFFFFFFFFL) + (p3_7 & 0xFFFFFFFFL) + (p2_8 & 0xFFFFFFFFL)
        + (p1_9 & 0xFFFFFFFFL) + (p0_10 & 0xFFFFFFFFL);
    long w10 = s10 & 0xFFFFFFFFL;

    long p11_0 = limb11 * e.limb0;
    long p10_1 = limb10 * e.limb1;
    long p9_2 = limb9 * e.limb2;
    long p8_3 = limb8 * e.limb3;
    long p7_4 = limb7 * e.limb4;
    long p6_5 = limb6 * e.limb5;
    long p5_6 = limb5 * e.limb6;
    long p4_7 = limb4 * e.limb7;
    long p3_8 = limb3 * e.limb8;
    long p2_9 = limb2 * e.limb9;
    long p1_10 = limb1 * e.limb10;
    long p0_11 = limb0 * e.limb11;
    long s11 = (s10 >>> 32) + (p10_0 >>> 32) + (p9_1 >>> 32) + (p8_2 >>> 32) + (p7_3 >>> 32) + (p6_4 >>> 32)
        + (p5_5 >>> 32) + (p4_6 >>> 32) + (p3_7 >>> 32) + (p2_8 >>> 32) + (p1_9 >>> 32) + (p0_10 >>> 32)
        + (p11_0 & 0xFFFFFFFFL) + (p10_1 & 0xFFFFFFFFL) + (p9_2 & 0xFFFFFFFFL) + (p8_3 & 0xFFFFFFFFL)
        + (p7_4 & 0xFFFFFFFFL) + (p6_5 & 0xFFFFFFFFL) + (p5_6 & 0xFFFFFFFFL) + (p4_7 & 0xFFFFFFFFL)
        + (p3_8 & 0xFFFFFFFFL) + (p2_9 & 0xFFFFFFFFL) + (p1_10 & 0xFFFFFFFFL) + (p0_11 & 0xFFFFFFFFL);
    long w11 = s11 & 0xFFFFFFFFL;

    long p12_0 = limb12 * e.limb0;
    long p11_1 = limb11 * e.limb1;
    long p10_2 = limb10 * e.limb2;
    long p9_3 = limb9 * e.limb3;
    long p8_4 = limb8 * e.limb4;
    long p7_5 = limb7 * e.limb5;
    long p6_6 = limb6 * e.limb6;
    long p5_7 = limb5 * e.limb7;
    long p4_8 = limb4 * e.limb8;
    long p3_9 = limb3 * e.limb9;
    long p2_10 = limb2 * e.limb10;
    long p1_11 = limb1 * e.limb11;
    long p0_12 = limb0 * e.limb12;
    long s12 = (s11 >>> 32) + (p11_0 >>> 32) + (p10_1 >>> 32) + (p9_2 >>> 32) + (p8_3 >>> 32) + (p7_4 >>> 32)
        + (p6_5 >>> 32) + (p5_6 >>> 32) + (p4_7 >>> 32) + (p3_8 >>> 32) + (p2_9 >>> 32) + (p1_10 >>> 32)
        + (p0_11 >>> 32) + (p12_0 & 0xFFFFFFFFL) + (p11_1 & 0xFFFFFFFFL) + (p10_2 & 0xFFFFFFFFL)
        + (p9_3 & 0xFFFFFFFFL) + (p8_4 & 0xFFFFFFFFL) + (p7_5 & 0xFFFFFFFFL) + (p6_6 & 0xFFFFFFFFL)
        + (p5_7 & 0xFFFFFFFFL) + (p4_8 & 0xFFFFFFFFL) + (p3_9 & 0xFFFFFFFFL) + (p2_10 & 0xFFFFFFFFL)
        + (p1_11 & 0xFFFFFFFFL) + (p0_12 & 0xFFFFFFFFL);
    long w12 = s12 & 0xFFFFFFFFL;

    long p13_0 = limb13 * e.limb0;
    long p12_1 = limb12 * e.limb1;
    long p11_2 = limb11 * e.limb2;
    long p10_3 = limb10 * e.limb3;
    long p9_4 = limb9 * e.limb4;
    long p8_5 = limb8 * e.limb5;
    long p7_6 = limb7 * e.limb6;
    long p6_7 = limb6 * e.limb7;
    long p5_8 = limb5 * e.limb8;
    long p4_9 = limb4 * e.limb9;
    long p3_10 = limb3 * e.limb10;
    long p2_11 = limb2 * e.limb11;
    long p1_12 = limb1 * e.limb12;
    long p0_13 = limb0 * e.limb13;
    long s13 = (s12 >>> 32) + (p12_0 >>> 32) + (p11_1 >>> 32) + (p10_2 >>> 32) + (p9_3 >>> 32) + (p8_4 >>> 32)
        + (p7_5 >>> 32) + (p6_6 >>> 32) + (p5_7 >>> 32) + (p4_8 >>> 32) + (p3_9 >>> 32) + (p2_10 >>> 32)
        + (p1_11 >>> 32) + (p0_12 >>> 32) + (p13_0 & 0xFFFFFFFFL) + (p12_1 & 0xFFFFFFFFL) + (p11_2 & 0xFFFFFFFFL)
        + (p10_3 & 0xFFFFFFFFL) + (p9_4 & 0xFFFFFFFFL) + (p8_5 & 0xFFFFFFFFL) + (p7_6 & 0xFFFFFFFFL)
        + (p6_7 & 0xFFFFFFFFL) + (p5_8 & 0xFFFFFFFFL) + (p4_9 & 0xFFFFFFFFL) + (p3_10 & 0xFFFFFFFFL)
        + (p2_11 & 0xFFFFFFFFL) + (p1_12 & 0xFFFFFFFFL) + (p0_13 & 0xFFFFFFFFL);
    long w13 = s13 & 0xFFFFFFFFL;

    long p14_0 = limb14 * e.limb0;
    long p13_1 = limb13 * e.limb1;
    long p12_2 = limb12 * e.limb2;
    long p11_3 = limb11 * e.limb3;
    long p10_4 = limb10 * e.limb4;
    long p9_5 = limb9 * e.limb5;
    long p8_6 = limb8 * e.limb6;
    long p7_7 = limb7 * e.limb7;
    long p6_8 = limb6 * e.limb8;
    long p5_9 = limb5 * e.limb9;
    long p4_10 = limb4 * e.limb10;
    long p3_11 = limb3 * e.limb11;
    long p2_12 = limb2 * e.limb12;
    long p1_13 = limb1 * e.limb13;
    long p0_14 = limb0 * e.limb14;
    long s14 = (s13 >>> 32) + (p13_0 >>> 32) + (p12_1 >>> 32) + (p11_2 >>> 32) + (p10_3 >>> 32) + (p9_4 >>> 32)
        + (p8_5 >>> 32) + (p7_6 >>> 32) + (p6_7 >>> 32) + (p5_8 >>> 32) + (p4_9 >>> 32) + (p3_10 >>> 32)
        + (p2_11 >>> 32) + (p1_12 >>> 32) + (p0_13 >>> 32) + (p14_0 & 0xFFFFFFFFL) + (p13_1 & 0xFFFFFFFFL)
        + (p12_2 & 0xFFFFFFFFL) + (p11_3 & 0xFFFFFFFFL) + (p10_4 & 0xFFFFFFFFL) + (p9_5 & 0xFFFFFFFFL)
        + (p8_6 & 0xFFFFFFFFL) + (p7_7 & 0xFFFFFFFFL) + (p6_8 & 0xFFFFFFFFL) + (p5_9 & 0xFFFFFFFFL)
        + (p4_10 & 0xFFFFFFFFL) + (p3_11 & 0xFFFFFFFFL) + (p2_12 & 0xFFFFFFFFL) + (p1_13 & 0xFFFFFFFFL)
        + (p0_14 & 0xFFFFFFFFL);
    long w14 = s14 & 0xFFFFFFFFL;

    long p15_0 = limb15 * e.limb0;
    long p14_1 = limb14 * e.limb1;
    long p13_2 = limb13 * e.limb2;
    long p12_3 = limb12 * e.limb3;
    long p11_4 = limb11 * e.limb4;
    long p10_5 = limb10 * e.limb5;
    long p9_6 = limb9 * e.limb6;
    long p8_7 = limb8 * e.limb7;
    long p7_8 = limb7 * e.limb8;
    long p6_9 = limb6 * e.limb9;
    long p5_10 = limb5 * e.limb10;
    long p4_11 = limb4 * e.limb11;
    long p3_12 = limb3 * e.limb12;
    long p2_13 = limb2 * e.limb13;
    long p1_14 = limb1 * e.limb14;
    long p0_15 = limb0 * e.limb15;
    long s15 = (s14 >>> 32) + (p14_0 >>> 32) + (p13_1 >>> 32) + (p12_2 >>> 32) + (p11_3 >>> 32) + (p10_4 >>> 32)
        + (p9_5 >>> 32) + (p8_6 >>> 32) + (p7_7 >>> 32) + (p6_8 >>> 32) + (p5_9 >>> 32) + (p4_10 >>> 32)
        + (p3_11 >>> 32) + (p2_12 >>> 32) + (p1_13 >>> 32) + (p0_14 >>> 32) + (p15_0 & 0xFFFFFFFFL)
        + (p14_1 & 0xFFFFFFFFL) + (p13_2 & 0xFFFFFFFFL) + (p12_3 & 0xFFFFFFFFL) + (p11_4 & 0xFFFFFFFFL)
        + (p10_5 & 0xFFFFFFFFL) + (p9_6 & 0xFFFFFFFFL) + (p8_7 & 0xFFFFFFFFL) + (p7_8 & 0xFFFFFFFFL)
        + (p6_9 & 0xFFFFFFFFL) + (p5_10 & 0xFFFFFFFFL) + (p4_11 & 0xFFFFFFFFL) + (p3_12 & 0xFFFFFFFFL)
        + (p2_13 & 0xFFFFFFFFL) + (p1_14 & 0xFFFFFFFFL) + (p0_15 & 0xFFFFFFFFL);
    long w15 = s15 & 0xFFFFFFFFL;

    // Column 16 is the widest, with seventeen products from limb16·a.limb0 to limb0·a.limb16.
    // Products involving limb16 are below 2^41 because limb16 has nine bits, but they are split
    // the same way.
    long p16_0 = limb16 * e.limb0;
    long p15_1 = limb15 * e.limb1;
    long p14_2 = limb14 * e.limb2;
    long p13_3 = limb13 * e.limb3;
    long p12_4 = limb12 * e.limb4;
    long p11_5 = limb11 * e.limb5;
    long p10_6 = limb10 * e.limb6;
    long p9_7 = limb9 * e.limb7;
    long p8_8 = limb8 * e.limb8;
    long p7_9 = limb7 * e.limb9;
    long p6_10 = limb6 * e.limb10;
    long p5_11 = limb5 * e.limb11;
    long p4_12 = limb4 * e.limb12;
    long p3_13 = limb3 * e.limb13;
    long p2_14 = limb2 * e.limb14;
    long p1_15 = limb1 * e.limb15;
    long p0_16 = limb0 * e.limb16;
    long s16 = (s15 >>> 32) + (p15_0 >>> 32) + (p14_1 >>> 32) + (p13_2 >>> 32) + (p12_3 >>> 32) + (p11_4 >>> 32)
        + (p10_5 >>> 32) + (p9_6 >>> 32) + (p8_7 >>> 32) + (p7_8 >>> 32) + (p6_9 >>> 32) + (p5_10 >>> 32)
        + (p4_11 >>> 32) + (p3_12 >>> 32) + (p2_13 >>> 32) + (p1_14 >>> 32) + (p0_15 >>> 32) + (p16_0 & 0xFFFFFFFFL)
        + (p15_1 & 0xFFFFFFFFL) + (p14_2 & 0xFFFFFFFFL) + (p13_3 & 0xFFFFFFFFL) + (p12_4 & 0xFFFFFFFFL)
        + (p11_5 & 0xFFFFFFFFL) + (p10_6 & 0xFFFFFFFFL) + (p9_7 & 0xFFFFFFFFL) + (p8_8 & 0xFFFFFFFFL)
        + (p7_9 & 0xFFFFFFFFL) + (p6_10 & 0xFFFFFFFFL) + (p5_11 & 0xFFFFFFFFL) + (p4_12 & 0xFFFFFFFFL)
        + (p3_13 & 0xFFFFFFFFL) + (p2_14 & 0xFFFFFFFFL) + (p1_15 & 0xFFFFFFFFL) + (p0_16 & 0xFFFFFFFFL);
    long w16 = s16 & 0xFFFFFFFFL;

    // Past column 16 the products start at limb16·a.limb(k−16), so each later column has one
    // product fewer, down to two in column 31.
    long p16_1 = limb16 * e.limb1;
    long p15_2 = limb15 * e.limb2;
    long p14_3 = limb14 * e.limb3;
    long p13_4 = limb13 * e.limb4;
    long p12_5 = limb12 * e.limb5;
    long p11_6 = limb11 * e.limb6;
    long p10_7 = limb10 * e.limb7;
    long p9_8 = limb9 * e.limb8;
    long p8_9 = limb8 * e.limb9;
    long p7_10 = limb7 * e.limb10;
    long p6_11 = limb6 * e.limb11;
    long p5_12 = limb5 * e.limb12;
    long p4_13 = limb4 * e.limb13;
    long p3_14 = limb3 * e.limb14;
    long p2_15 = limb2 * e.limb15;
    long p1_16 = limb1 * e.limb16;
    long s17 = (s16 >>> 32) + (p16_0 >>> 32) + (p15_1 >>> 32) + (p14_2 >>> 32) + (p13_3 >>> 32) + (p12_4 >>> 32)
        + (p11_5 >>> 32) + (p10_6 >>> 32) + (p9_7 >>> 32) + (p8_8 >>> 32) + (p7_9 >>> 32) + (p6_10 >>> 32)
        + (p5_11 >>> 32) + (p4_12 >>> 32) + (p3_13 >>> 32) + (p2_14 >>> 32) + (p1_15 >>> 32) + (p0_16 >>> 32)
        + (p16_1 & 0xFFFFFFFFL) + (p15_2 & 0xFFFFFFFFL) + (p14_3 & 0xFFFFFFFFL) + (p13_4 & 0xFFFFFFFFL)
        + (p12_5 & 0xFFFFFFFFL) + (p11_6 & 0xFFFFFFFFL) + (p10_7 & 0xFFFFFFFFL) + (p9_8 & 0xFFFFFFFFL)
        + (p8_9 & 0xFFFFFFFFL) + (p7_10 & 0xFFFFFFFFL) + (p6_11 & 0xFFFFFFFFL) + (p5_12 & 0xFFFFFFFFL)
        + (p4_13 & 0xFFFFFFFFL) + (p3_14 & 0xFFFFFFFFL) + (p2_15 & 0xFFFFFFFFL) + (p1_16 & 0xFFFFFFFFL);
    long w17 = s17 & 0xFFFFFFFFL;

    long p16_2 = limb16 * e.limb2;
    long p15_3 = limb15 * e.limb3;
    long p14_4 = limb14 * e.limb4;
    long p13_5 = limb13 * e.limb5;
    long p12_6 = limb12 * e.limb6;
    long p11_7 = limb11 * e.limb7;
    long p10_8 = limb10 * e.limb8;
    long p9_9 = limb9 * e.limb9;
    long p8_10 = limb8 * e.limb10;
    long p7_11 = limb7 * e.limb11;
    long p6_12 = limb6 * e.limb12;
    long p5_13 = limb5 * e.limb13;
    long p4_14 = limb4 * e.limb14;
    long p3_15 = limb3 * e.limb15;
    long p2_16 = limb2 * e.limb16;
    long s18 = (s17 >>> 32) + (p16_1 >>> 32) + (p15_2 >>> 32) + (p14_3 >>> 32) + (p13_4 >>> 32) + (p12_5 >>> 32)
        + (p11_6 >>> 32) + (p10_7 >>> 32) + (p9_8 >>> 32) + (p8_9 >>> 32) + (p7_10 >>> 32) + (p6_11 >>> 32)
        + (p5_12 >>> 32) + (p4_13 >>> 32) + (p3_14 >>> 32) + (p2_15 >>> 32) + (p1_16 >>> 32) + (p16_2 & 0xFFFFFFFFL)
        + (p15_3 & 0xFFFFFFFFL) + (p14_4 & 0xFFFFFFFFL) + (p13_5 & 0xFFFFFFFFL) + (p12_6 & 0xFFFFFFFFL)
        + (p11_7 & 0xFFFFFFFFL) + (p10_8 & 0xFFFFFFFFL) + (p9_9 & 0xFFFFFFFFL) + (p8_10 & 0xFFFFFFFFL)
        + (p7_11 & 0xFFFFFFFFL) + (p6_12 & 0xFFFFFFFFL) + (p5_13 & 0xFFFFFFFFL) + (p4_14 & 0xFFFFFFFFL)
        + (p3_15 & 0xFFFFFFFFL) + (p2_16 & 0xFFFFFFFFL);
    long w18 = s18 & 0xFFFFFFFFL;

    long p16_3 = limb16 * e.limb3;
    long p15_4 = limb15 * e.limb4;
    long p14_5 = limb14 * e.limb5;
    long p13_6 = limb13 * e.limb6;
    long p12_7 = limb12 * e.limb7;
    long p11_8 = limb11 * e.limb8;
    long p10_9 = limb10 * e.limb9;
    long p9_10 = limb9 * e.limb10;
    long p8_11 = limb8 * e.limb11;
    long p7_12 = limb7 * e.limb12;
    long p6_13 = limb6 * e.limb13;
    long p5_14 = limb5 * e.limb14;
    long p4_15 = limb4 * e.limb15;
    long p3_16 = limb3 * e.limb16;
    long s19 = (s18 >>> 32) + (p16_2 >>> 32) + (p15_3 >>> 32) + (p14_4 >>> 32) + (p13_5 >>> 32) + (p12_6 >>> 32)
        + (p11_7 >>> 32) + (p10_8 >>> 32) + (p9_9 >>> 32) + (p8_10 >>> 32) + (p7_11 >>> 32) + (p6_12 >>> 32)
        + (p5_13 >>> 32) + (p4_14 >>> 32) + (p3_15 >>> 32) + (p2_16 >>> 32) + (p16_3 & 0xFFFFFFFFL)
        + (p15_4 & 0xFFFFFFFFL) + (p14_5 & 0xFFFFFFFFL) + (p13_6 & 0xFFFFFFFFL) + (p12_7 & 0xFFFFFFFFL)
        + (p11_8 & 0xFFFFFFFFL) + (p10_9 & 0xFFFFFFFFL) + (p9_10 & 0xFFFFFFFFL) + (p8_11 & 0xFFFFFFFFL)
        + (p7_12 & 0xFFFFFFFFL) + (p6_13 & 0xFFFFFFFFL) + (p5_14 & 0xFFFFFFFFL) + (p4_15 & 0xFFFFFFFFL)
        + (p3_16 & 0xFFFFFFFFL);
    long w19 = s19 & 0xFFFFFFFFL;

    long p16_4 = limb16 * e.limb4;
    long p15_5 = limb15 * e.limb5;
    long p14_6 = limb14 * e.limb6;
    long p13_7 = limb13 * e.limb7;
    long p12_8 = limb12 * e.limb8;
    long p11_9 = limb11 * e.limb9;
    long p10_10 = limb10 * e.limb10;
    long p9_11 = limb9 * e.limb11;
    long p8_12 = limb8 * e.limb12;
    long p7_13 = limb7 * e.limb13;
    long p6_14 = limb6 * e.limb14;
    long p5_15 = limb5 * e.limb15;
    long p4_16 = limb4 * e.limb16;
    long s20 = (s19 >>> 32) + (p16_3 >>> 32) + (p15_4 >>> 32) + (p14_5 >>> 32) + (p13_6 >>> 32) + (p12_7 >>> 32)
        + (p11_8 >>> 32) + (p10_9 >>> 32) + (p9_10 >>> 32) + (p8_11 >>> 32) + (p7_12 >>> 32) + (p6_13 >>> 32)
        + (p5_14 >>> 32) + (p4_15 >>> 32) + (p3_16 >>> 32) + (p16_4 & 0xFFFFFFFFL) + (p15_5 & 0xFFFFFFFFL)
        + (p14_6 & 0xFFFFFFFFL) + (p13_7 & 0xFFFFFFFFL) + (p12_8 & 0xFFFFFFFFL) + (p11_9 & 0xFFFFFFFFL)
        + (p10_10 & 0xFFFFFFFFL) + (p9_11 & 0xFFFFFFFFL) + (p8_12 & 0xFFFFFFFFL) + (p7_13 & 0xFFFFFFFFL)
        + (p6_14 & 0xFFFFFFFFL) + (p5_15 & 0xFFFFFFFFL) + (p4_16 & 0xFFFFFFFFL);
    long w20 = s20 & 0xFFFFFFFFL;

    long p16_5 = limb16 * e.limb5;
    long p15_6 = limb15 * e.limb6;
    long p14_7 = limb14 * e.limb7;
    long p13_8 = limb13 * e.limb8;
    long p12_9 = limb12 * e.limb9;
    long p11_10 = limb11 * e.limb10;
    long p10_11 = limb10 * e.limb11;
    long p9_12 = limb9 * e.limb12;
    long p8_13 = limb8 * e.limb13;
    long p7_14 = limb7 * e.limb14;
    long p6_15 = limb6 * e.limb15;
    long p5_16 = limb5 * e.limb16;
    long s21 = (s20 >>> 32) + (p16_4 >>> 32) + (p15_5 >>> 32) + (p14_6 >>> 32) + (p13_7 >>> 32) + (p12_8 >>> 32)
        + (p11_9 >>> 32) + (p10_10 >>> 32) + (p9_11 >>> 32) + (p8_12 >>> 32) + (p7_13 >>> 32) + (p6_14 >>> 32)
        + (p5_15 >>> 32) + (p4_16 >>> 32) + (p16_5 & 0xFFFFFFFFL) + (p15_6 & 0xFFFFFFFFL) + (p14_7 & 0xFFFFFFFFL)
        + (p13_8 & 0xFFFFFFFFL) + (p12_9 & 0xFFFFFFFFL) + (p11_10 & 0xFFFFFFFFL) + (p10_11 & 0xFFFFFFFFL)
        + (p9_12 & 0xFFFFFFFFL) + (p8_13 & 0xFFFFFFFFL) + (p7_14 & 0xFFFFFFFFL) + (p6_15 & 0xFFFFFFFFL)
        + (p5_16 & 0xFFFFFFFFL);
    long w21 = s21 & 0xFFFFFFFFL;

    long p16_6 = limb16 * e.limb6;
    long p15_7 = limb15 * e.limb7;
    long p14_8 = limb14 * e.limb8;
    long p13_9 = limb13 * e.limb9;
    long p12_10 = limb12 * e.limb10;
    long p11_11 = limb11 * e.limb11;
    long p10_12 = limb10 * e.limb12;
    long p9_13 = limb9 * e.limb13;
    long p8_14 = limb8 * e.limb14;
    long p7_15 = limb7 * e.limb15;
    long p6_16 = limb6 * e.limb16;
    long s22 = (s21 >>> 32) + (p16_5 >>> 32) + (p15_6 >>> 32) + (p14_7 >>> 32) + (p13_8 >>> 32) + (p12_9 >>> 32)
        + (p11_10 >>> 32) + (p10_11 >>> 32) + (p9_12 >>> 32) + (p8_13 >>> 32) + (p7_14 >>> 32) + (p6_15 >>> 32)
        + (p5_16 >>> 32) + (p16_6 & 0xFFFFFFFFL) + (p15_7 & 0xFFFFFFFFL) + (p14_8 & 0xFFFFFFFFL)
        + (p13_9 & 0xFFFFFFFFL) + (p12_10 & 0xFFFFFFFFL) + (p11_11 & 0xFFFFFFFFL) + (p10_12 & 0xFFFFFFFFL)
        + (p9_13 & 0xFFFFFFFFL) + (p8_14 & 0xFFFFFFFFL) + (p7_15 & 0xFFFFFFFFL) + (p6_16 & 0xFFFFFFFFL);
    long w22 = s22 & 0xFFFFFFFFL;

    long p16_7 = limb16 * e.limb7;
    long p15_8 = limb15 * e.limb8;
    long p14_9 = limb14 * e.limb9;
    long p13_10 = limb13 * e.limb10;
    long p12_11 = limb12 * e.limb11;
    long p11_12 = limb11 * e.limb12;
    long p10_13 = limb10 * e.limb13;
    long p9_14 = limb9 * e.limb14;
    long p8_15 = limb8 * e.limb15;
    long p7_16 = limb7 * e.limb16;
    long s23 = (s22 >>> 32) + (p16_6 >>> 32) + (p15_7 >>> 32) + (p14_8 >>> 32) + (p13_9 >>> 32) + (p12_10 >>> 32)
        + (p11_11 >>> 32) + (p10_12 >>> 32) + (p9_13 >>> 32) + (p8_14 >>> 32) + (p7_15 >>> 32) + (p6_16 >>> 32)
        + (p16_7 & 0xFFFFFFFFL) + (p15_8 & 0xFFFFFFFFL) + (p14_9 & 0xFFFFFFFFL) + (p13_10 & 0xFFFFFFFFL)
        + (p12_11 & 0xFFFFFFFFL) + (p11_12 & 0xFFFFFFFFL) + (p10_13 & 0xFFFFFFFFL) + (p9_14 & 0xFFFFFFFFL)
        + (p8_15 & 0xFFFFFFFFL) + (p7_16 & 0xFFFFFFFFL);
    long w23 = s23 & 0xFFFFFFFFL;

    long p16_8 = limb16 * e.limb8;
    long p15_9 = limb15 * e.limb9;
    long p14_10 = limb14 * e.limb10;
    long p13_11 = limb13 * e.limb11;
    long p12_12 = limb12 * e.limb12;
    long p11_13 = limb11 * e.limb13;
    long p10_14 = limb10 * e.limb14;
    long p9_15 = limb9 * e.limb15;
    long p8_16 = limb8 * e.limb16;
    long s24 = (s23 >>> 32) + (p16_7 >>> 32) + (p15_8 >>> 32) + (p14_9 >>> 32) + (p13_10 >>> 32) + (p12_11 >>> 32)
        + (p11_12 >>> 32) + (p10_13 >>> 32) + (p9_14 >>> 32) + (p8_15 >>> 32) + (p7_16 >>> 32) + (p16_8 & 0xFFFFFFFFL)
        + (p15_9 & 0xFFFFFFFFL) + (p14_10 & 0xFFFFFFFFL) + (p13_11 & 0xFFFFFFFFL) + (p12_12 & 0xFFFFFFFFL)
        + (p11_13 & 0xFFFFFFFFL) + (p10_14 & 0xFFFFFFFFL) + (p9_15 & 0xFFFFFFFFL) + (p8_16 & 0xFFFFFFFFL);
    long w24 = s24 & 0xFFFFFFFFL;

    long p16_9 = limb16 * e.limb9;
    long p15_10 = limb15 * e.limb10;
    long p14_11 = limb14 * e.limb11;
    long p13_12 = limb13 * e.limb12;
    long p12_13 = limb12 * e.limb13;
    long p11_14 = limb11 * e.limb14;
    long p10_15 = limb10 * e.limb15;
    long p9_16 = limb9 * e.limb16;
    long s25 = (s24 >>> 32) + (p16_8 >>> 32) + (p15_9 >>> 32) + (p14_10 >>> 32) + (p13_11 >>> 32) + (p12_12 >>> 32)
        + (p11_13 >>> 32) + (p10_14 >>> 32) + (p9_15 >>> 32) + (p8_16 >>> 32) + (p16_9 & 0xFFFFFFFFL)
        + (p15_10 & 0xFFFFFFFFL) + (p14_11 & 0xFFFFFFFFL) + (p13_12 & 0xFFFFFFFFL) + (p12_13 & 0xFFFFFFFFL)
        + (p11_14 & 0xFFFFFFFFL) + (p10_15 & 0xFFFFFFFFL) + (p9_16 & 0xFFFFFFFFL);
    long w25 = s25 & 0xFFFFFFFFL;

    long p16_10 = limb16 * e.limb10;
    long p15_11 = limb15 * e.limb11;
    long p14_12 = limb14 * e.limb12;
    long p13_13 = limb13 * e.limb13;
    long p12_14 = limb12 * e.limb14;
    long p11_15 = limb11 * e.limb15;
    long p10_16 = limb10 * e.limb16;
    long s26 = (s25 >>> 32) + (p16_9 >>> 32) + (p15_10 >>> 32) + (p14_11 >>> 32) + (p13_12 >>> 32)
        + (p12_13 >>> 32) + (p11_14 >>> 32) + (p10_15 >>> 32) + (p9_16 >>> 32) + (p16_10 & 0xFFFFFFFFL)
        + (p15_11 & 0xFFFFFFFFL) + (p14_12 & 0xFFFFFFFFL) + (p13_13 & 0xFFFFFFFFL) + (p12_14 & 0xFFFFFFFFL)
        + (p11_15 & 0xFFFFFFFFL) + (p10_16 & 0xFFFFFFFFL);
    long w26 = s26 & 0xFFFFFFFFL;

    long p16_11 = limb16 * e.limb11;
    long p15_12 = limb15 * e.limb12;
    long p14_13 = limb14 * e.limb13;
    long p13_14 = limb13 * e.limb14;
    long p12_15 = limb12 * e.limb15;
    long p11_16 = limb11 * e.limb16;
    long s27 = (s26 >>> 32) + (p16_10 >>> 32) + (p15_11 >>> 32) + (p14_12 >>> 32) + (p13_13 >>> 32)
        + (p12_14 >>> 32) + (p11_15 >>> 32) + (p10_16 >>> 32) + (p16_11 & 0xFFFFFFFFL) + (p15_12 & 0xFFFFFFFFL)
        + (p14_13 & 0xFFFFFFFFL) + (p13_14 & 0xFFFFFFFFL) + (p12_15 & 0xFFFFFFFFL) + (p11_16 & 0xFFFFFFFFL);
    long w27 = s27 & 0xFFFFFFFFL;

    long p16_12 = limb16 * e.limb12;
    long p15_13 = limb15 * e.limb13;
    long p14_14 = limb14 * e.limb14;
    long p13_15 = limb13 * e.limb15;
    long p12_16 = limb12 * e.limb16;
    long s28 = (s27 >>> 32) + (p16_11 >>> 32) + (p15_12 >>> 32) + (p14_13 >>> 32) + (p13_14 >>> 32)
        + (p12_15 >>> 32) + (p11_16 >>> 32) + (p16_12 & 0xFFFFFFFFL) + (p15_13 & 0xFFFFFFFFL)
        + (p14_14 & 0xFFFFFFFFL) + (p13_15 & 0xFFFFFFFFL) + (p12_16 & 0xFFFFFFFFL);
    long w28 = s28 & 0xFFFFFFFFL;

    long p16_13 = limb16 * e.limb13;
    long p15_14 = limb15 * e.limb14;
    long p14_15 = limb14 * e.limb15;
    long p13_16 = limb13 * e.limb16;
    long s29 = (s28 >>> 32) + (p16_12 >>> 32) + (p15_13 >>> 32) + (p14_14 >>> 32) + (p13_15 >>> 32)
        + (p12_16 >>> 32) + (p16_13 & 0xFFFFFFFFL) + (p15_14 & 0xFFFFFFFFL) + (p14_15 & 0xFFFFFFFFL)
        + (p13_16 & 0xFFFFFFFFL);
    long w29 = s29 & 0xFFFFFFFFL;

    long p16_14 = limb16 * e.limb14;
    long p15_15 = limb15 * e.limb15;
    long p14_16 = limb14 * e.limb16;
    long s30 = (s29 >>> 32) + (p16_13 >>> 32) + (p15_14 >>> 32) + (p14_15 >>> 32) + (p13_16 >>> 32)
        + (p16_14 & 0xFFFFFFFFL) + (p15_15 & 0xFFFFFFFFL) + (p14_16 & 0xFFFFFFFFL);
    long w30 = s30 & 0xFFFFFFFFL;

    long p16_15 = limb16 * e.limb15;
    long p15_16 = limb15 * e.limb16;
    // Column 31 holds the last two cross products; its low word becomes w31 and its carry,
    // together with their high halves, feeds word 32.
    long s31 = (s30 >>> 32) + (p16_14 >>> 32) + (p15_15 >>> 32) + (p14_16 >>> 32) + (p16_15 & 0xFFFFFFFFL)
        + (p15_16 & 0xFFFFFFFFL);

    // Word 32 collects bits 1024 upward: the carry of column 31, the high halves of its products,
    // and limb16·a.limb16, which is below 2^18 and so has no high half. The 33 words are passed to
    // reduce, which writes the reduced product into result.
    reduce(w0, w1, w2, w3, w4, w5, w6, w7, w8, w9,
                 w10, w11, w12, w13, w14, w15, w16, w17, w18, w19,
                 w20, w21, w22, w23, w24, w25, w26, w27, w28, w29,
                 w30, s31 & 0xFFFFFFFFL,
                 (s31 >>> 32) + (p16_15 >>> 32) + (p15_16 >>> 32) + (limb16 * e.limb16 & 0xFFFFFFFFL),
                 (P521FieldElement)result);    
  }
  
  /**
   * Computes this² modulo the modulus into result as multiply would with both factors equal, but
   * with about half the limb products: for i ≠ j, limbi·limbj and limbj·limbi are equal, so only
   * one is formed. Like multiply it reads every limb before reduce writes result, so result may be
   * this.
   */
  @Override
  void square (FieldElement2 result) {
    // Cross products are added once and doubled by the shift
    // Column 0
    long p0_0 = limb0 * limb0;
    // Column 0 holds only the diagonal product limb0², which is never doubled.
    long w0 = p0_0 & 0xFFFFFFFFL;

    // Column 1
    long p1_0 = limb1 * limb0;
    // limb1·limb0 occurs twice in the square, so its low half is shifted left by one; diagonal
    // terms limbi² occur once and are added outside the shift.
    long s1 = (p0_0 >>> 32) + ((p1_0 & 0xFFFFFFFFL) << 1);
    long w1 = s1 & 0xFFFFFFFFL;

    // Column 2
    long p2_0 = limb2 * limb0;
    long p1_1 = limb1 * limb1;
    // p1_1 is diagonal and enters unshifted, while the high half of p1_0 and the low half of p2_0
    // are both cross terms and are summed before being doubled together.
    long s2 = (s1 >>> 32) + (p1_1 & 0xFFFFFFFFL) + (((p1_0 >>> 32) + (p2_0 & 0xFFFFFFFFL)) << 1);
    long w2 = s2 & 0xFFFFFFFFL;

    long p3_0 = limb3 * limb0;
    long p2_1 = limb2 * limb1;
    // The high half of a diagonal product moves to the next column unshifted, like its low half.
    // Column 3 thus adds the carry of s2, the high half of p1_1, and twice the sum of p2_0's high
    // half and the low halves of p3_0 and p2_1.
    long s3 = (s2 >>> 32) + (p1_1 >>> 32) + (((p2_0 >>> 32) + (p3_0 & 0xFFFFFFFFL) + (p2_1 & 0xFFFFFFFFL)) << 1);
    long w3 = s3 & 0xFFFFFFFFL;

    long p4_0 = limb4 * limb0;
    long p3_1 = limb3 * limb1;
    long p2_2 = limb2 * limb2;
    // Even columns gain a diagonal limb(k/2)², added once; odd columns only take a diagonal's high
    // half.
    long s4 = (s3 >>> 32) + (p2_2 & 0xFFFFFFFFL)
        + (((p3_0 >>> 32) + (p2_1 >>> 32) + (p4_0 & 0xFFFFFFFFL) + (p3_1 & 0xFFFFFFFFL)) << 1);
    long w4 = s4 & 0xFFFFFFFFL;

    long p5_0 = limb5 * limb0;
    long p4_1 = limb4 * limb1;
    long p3_2 = limb3 * limb2;
    long s5 = (s4 >>> 32) + (p2_2 >>> 32) + (((p4_0 >>> 32) + (p3_1 >>> 32) + (p5_0 & 0xFFFFFFFFL)
        + (p4_1 & 0xFFFFFFFFL) + (p3_2 & 0xFFFFFFFFL)) << 1);
    long w5 = s5 & 0xFFFFFFFFL;

    long p6_0 = limb6 * limb0;
    long p5_1 = limb5 * limb1;
    long p4_2 = limb4 * limb2;
    long p3_3 = limb3 * limb3;
    long s6 = (s5 >>> 32) + (p3_3 & 0xFFFFFFFFL) + (((p5_0 >>> 32) + (p4_1 >>> 32) + (p3_2 >>> 32)
        + (p6_0 & 0xFFFFFFFFL) + (p5_1 & 0xFFFFFFFFL) + (p4_2 & 0xFFFFFFFFL)) << 1);
    long w6 = s6 & 0xFFFFFFFFL;

    long p7_0 = limb7 * limb0;
    long p6_1 = limb6 * limb1;
    long p5_2 = limb5 * limb2;
    long p4_3 = limb4 * limb3;
    long s7 = (s6 >>> 32) + (p3_3 >>> 32) + (((p6_0 >>> 32) + (p5_1 >>> 32) + (p4_2 >>> 32)
        + (p7_0 & 0xFFFFFFFFL) + (p6_1 & 0xFFFFFFFFL) + (p5_2 & 0xFFFFFFFFL) + (p4_3 & 0xFFFFFFFFL)) << 1);
    long w7 = s7 & 0xFFFFFFFFL;

    long p8_0 = limb8 * limb0;
    long p7_1 = limb7 * limb1;
    long p6_2 = limb6 * limb2;
    long p5_3 = limb5 * limb3;
    long p4_4 = limb4 * limb4;
    long s8 = (s7 >>> 32) + (p4_4 & 0xFFFFFFFFL) + (((p7_0 >>> 32) + (p6_1 >>> 32) + (p5_2 >>> 32) + (p4_3 >>> 32)
        + (p8_0 & 0xFFFFFFFFL) + (p7_1 & 0xFFFFFFFFL) + (p6_2 & 0xFFFFFFFFL) + (p5_3 & 0xFFFFFFFFL)) << 1);
    long w8 = s8 & 0xFFFFFFFFL;

    long p9_0 = limb9 * limb0;
    long p8_1 = limb8 * limb1;
    long p7_2 = limb7 * limb2;
    long p6_3 = limb6 * limb3;
    long p5_4 = limb5 * limb4;
    long s9 = (s8 >>> 32) + (p4_4 >>> 32) + (((p8_0 >>> 32) + (p7_1 >>> 32) + (p6_2 >>> 32) + (p5_3 >>> 32)
        + (p9_0 & 0xFFFFFFFFL) + (p8_1 & 0xFFFFFFFFL) + (p7_2 & 0xFFFFFFFFL) + (p6_3 & 0xFFFFFFFFL)
        + (p5_4 & 0xFFFFFFFFL)) << 1);
    long w9 = s9 & 0xFFFFFFFFL;

    long p10_0 = limb10 * limb0;
    long p9_1 = limb9 * limb1;
    long p8_2 = limb8 * limb2;
    long p7_3 = limb7 * limb3;
    long p6_4 = limb6 * limb4;
    long p5_5 = limb5 * limb5;
    long s10 = (s9 >>> 32) + (p5_5 & 0xFFFFFFFFL) + (((p9_0 >>> 32) + (p8_1 >>> 32) + (p7_2 >>> 32) + (p6_3 >>> 32)
        + (p5_4 >>> 32) + (p10_0 & 0xFFFFFFFFL) + (p9_1 & 0xFFFFFFFFL) + (p8_2 & 0xFFFFFFFFL) + (p7_3 & 0xFFFFFFFFL)
        + (p6_4 & 0xFFFFFFFFL)) << 1);
    long w10 = s10 & 0xFFFFFFFFL;

    long p11_0 = limb11 * limb0;
    long p10_1 = limb10 * limb1;
    long p9_2 = limb9 * limb2;
    long p8_3 = limb8 * limb3;
    long p7_4 = limb7 * limb4;
    long p6_5 = limb6 * limb5;
    long s11 = (s10 >>> 32) + (p5_5 >>> 32) + (((p10_0 >>> 32) + (p9_1 >>> 32) + (p8_2 >>> 32) + (p7_3 >>> 32)
        + (p6_4 >>> 32) + (p11_0 & 0xFFFFFFFFL) + (p10_1 & 0xFFFFFFFFL) + (p9_2 & 0xFFFFFFFFL) + (p8_3 & 0xFFFFFFFFL)
        + (p7_4 & 0xFFFFFFFFL) + (p6_5 & 0xFFFFFFFFL)) << 1);
    long w11 = s11 & 0xFFFFFFFFL;

    long p12_0 = limb12 * limb0;
    long p11_1 = limb11 * limb1;
    long p10_2 = limb10 * limb2;
    long p9_3 = limb9 * limb3;
    long p8_4 = limb8 * limb4;
    long p7_5 = limb7 * limb5;
    long p6_6 = limb6 * limb6;
    long s12 = (s11 >>> 32) + (p6_6 & 0xFFFFFFFFL) + (((p11_0 >>> 32) + (p10_1 >>> 32) + (p9_2 >>> 32)
        + (p8_3 >>> 32) + (p7_4 >>> 32) + (p6_5 >>> 32) + (p12_0 & 0xFFFFFFFFL) + (p11_1 & 0xFFFFFFFFL)
        + (p10_2 & 0xFFFFFFFFL) + (p9_3 & 0xFFFFFFFFL) + (p8_4 & 0xFFFFFFFFL) + (p7_5 & 0xFFFFFFFFL)) << 1);
    long w12 = s12 & 0xFFFFFFFFL;

    long p13_0 = limb13 * limb0;
    long p12_1 = limb12 * limb1;
    long p11_2 = limb11 * limb2;
    long p10_3 = limb10 * limb3;
    long p9_4 = limb9 * limb4;
    long p8_5 = limb8 * limb5;
    long p7_6 = limb7 * limb6;
    long s13 = (s12 >>> 32) + (p6_6 >>> 32) + (((p12_0 >>> 32) + (p11_1 >>> 32) + (p10_2 >>> 32)
        + (p9_3 >>> 32) + (p8_4 >>> 32) + (p7_5 >>> 32) + (p13_0 & 0xFFFFFFFFL) + (p12_1 & 0xFFFFFFFFL)
        + (p11_2 & 0xFFFFFFFFL) + (p10_3 & 0xFFFFFFFFL) + (p9_4 & 0xFFFFFFFFL) + (p8_5 & 0xFFFFFFFFL)
        + (p7_6 & 0xFFFFFFFFL)) << 1);
    long w13 = s13 & 0xFFFFFFFFL;

    long p14_0 = limb14 * limb0;
    long p13_1 = limb13 * limb1;
    long p12_2 = limb12 * limb2;
    long p11_3 = limb11 * limb3;
    long p10_4 = limb10 * limb4;
    long p9_5 = limb9 * limb5;
    long p8_6 = limb8 * limb6;
    long p7_7 = limb7 * limb7;
    long s14 = (s13 >>> 32) + (p7_7 & 0xFFFFFFFFL) + (((p13_0 >>> 32) + (p12_1 >>> 32) + (p11_2 >>> 32)
        + (p10_3 >>> 32) + (p9_4 >>> 32) + (p8_5 >>> 32) + (p7_6 >>> 32) + (p14_0 & 0xFFFFFFFFL)
        + (p13_1 & 0xFFFFFFFFL) + (p12_2 & 0xFFFFFFFFL) + (p11_3 & 0xFFFFFFFFL) + (p10_4 & 0xFFFFFFFFL)
        + (p9_5 & 0xFFFFFFFFL) + (p8_6 & 0xFFFFFFFFL)) << 1);
    long w14 = s14 & 0xFFFFFFFFL;

    long p15_0 = limb15 * limb0;
    long p14_1 = limb14 * limb1;
    long p13_2 = limb13 * limb2;
    long p12_3 = limb12 * limb3;
    long p11_4 = limb11 * limb4;
    long p10_5 = limb10 * limb5;
    long p9_6 = limb9 * limb6;
    long p8_7 = limb8 * limb7;
    long s15 = (s14 >>> 32) + (p7_7 >>> 32) + (((p14_0 >>> 32) + (p13_1 >>> 32) + (p12_2 >>> 32)
        + (p11_3 >>> 32) + (p10_4 >>> 32) + (p9_5 >>> 32) + (p8_6 >>> 32) + (p15_0 & 0xFFFFFFFFL)
        + (p14_1 & 0xFFFFFFFFL) + (p13_2 & 0xFFFFFFFFL) + (p12_3 & 0xFFFFFFFFL) + (p11_4 & 0xFFFFFFFFL)
        + (p10_5 & 0xFFFFFFFFL) + (p9_6 & 0xFFFFFFFFL) + (p8_7 & 0xFFFFFFFFL)) << 1);
    long w15 = s15 & 0xFFFFFFFFL;

    // Column 16 pairs limb16 with limb0 through limb9 with limb7, plus the diagonal limb8²; the
    // doubled bracket has sixteen terms below 2^32, so shifting it left cannot overflow.
    long p16_0 = limb16 * limb0;
    long p15_1 = limb15 * limb1;
    long p14_2 = limb14 * limb2;
    long p13_3 = limb13 * limb3;
    long p12_4 = limb12 * limb4;
    long p11_5 = limb11 * limb5;
    long p10_6 = limb10 * limb6;
    long p9_7 = limb9 * limb7;
    long p8_8 = limb8 * limb8;
    long s16 = (s15 >>> 32) + (p8_8 & 0xFFFFFFFFL) + (((p15_0 >>> 32) + (p14_1 >>> 32) + (p13_2 >>> 32)
        + (p12_3 >>> 32) + (p11_4 >>> 32) + (p10_5 >>> 32) + (p9_6 >>> 32) + (p8_7 >>> 32) + (p16_0 & 0xFFFFFFFFL)
        + (p15_1 & 0xFFFFFFFFL) + (p14_2 & 0xFFFFFFFFL) + (p13_3 & 0xFFFFFFFFL) + (p12_4 & 0xFFFFFFFFL)
        + (p11_5 & 0xFFFFFFFFL) + (p10_6 & 0xFFFFFFFFL) + (p9_7 & 0xFFFFFFFFL)) << 1);
    long w16 = s16 & 0xFFFFFFFFL;

    // From column 17 each column's cross products start with limb16, so the columns shrink toward
    // the top.
    long p16_1 = limb16 * limb1;
    long p15_2 = limb15 * limb2;
    long p14_3 = limb14 * limb3;
    long p13_4 = limb13 * limb4;
    long p12_5 = limb12 * limb5;
    long p11_6 = limb11 * limb6;
    long p10_7 = limb10 * limb7;
    long p9_8 = limb9 * limb8;
    long s17 = (s16 >>> 32) + (p8_8 >>> 32) + (((p16_0 >>> 32) + (p15_1 >>> 32) + (p14_2 >>> 32)
        + (p13_3 >>> 32) + (p12_4 >>> 32) + (p11_5 >>> 32) + (p10_6 >>> 32) + (p9_7 >>> 32) + (p16_1 & 0xFFFFFFFFL)
        + (p15_2 & 0xFFFFFFFFL) + (p14_3 & 0xFFFFFFFFL) + (p13_4 & 0xFFFFFFFFL) + (p12_5 & 0xFFFFFFFFL)
        + (p11_6 & 0xFFFFFFFFL) + (p10_7 & 0xFFFFFFFFL) + (p9_8 & 0xFFFFFFFFL)) << 1);
    long w17 = s17 & 0xFFFFFFFFL;

    long p16_2 = limb16 * limb2;
    long p15_3 = limb15 * limb3;
    long p14_4 = limb14 * limb4;
    long p13_5 = limb13 * limb5;
    long p12_6 = limb12 * limb6;
    long p11_7 = limb11 * limb7;
    long p10_8 = limb10 * limb8;
    long p9_9 = limb9 * limb9;
    long s18 = (s17 >>> 32) + (p9_9 & 0xFFFFFFFFL) + (((p16_1 >>> 32) + (p15_2 >>> 32) + (p14_3 >>> 32)
        + (p13_4 >>> 32) + (p12_5 >>> 32) + (p11_6 >>> 32) + (p10_7 >>> 32) + (p9_8 >>> 32) + (p16_2 & 0xFFFFFFFFL)
        + (p15_3 & 0xFFFFFFFFL) + (p14_4 & 0xFFFFFFFFL) + (p13_5 & 0xFFFFFFFFL) + (p12_6 & 0xFFFFFFFFL)
        + (p11_7 & 0xFFFFFFFFL) + (p10_8 & 0xFFFFFFFFL)) << 1);
    long w18 = s18 & 0xFFFFFFFFL;

    long p16_3 = limb16 * limb3;
    long p15_4 = limb15 * limb4;
    long p14_5 = limb14 * limb5;
    long p13_6 = limb13 * limb6;
    long p12_7 = limb12 * limb7;
    long p11_8 = limb11 * limb8;
    long p10_9 = limb10 * limb9;
    long s19 = (s18 >>> 32) + (p9_9 >>> 32) + (((p16_2 >>> 32) + (p15_3 >>> 32) + (p14_4 >>> 32)
        + (p13_5 >>> 32) + (p12_6 >>> 32) + (p11_7 >>> 32) + (p10_8 >>> 32) + (p16_3 & 0xFFFFFFFFL)
        + (p15_4 & 0xFFFFFFFFL) + (p14_5 & 0xFFFFFFFFL) + (p13_6 & 0xFFFFFFFFL) + (p12_7 & 0xFFFFFFFFL)
        + (p11_8 & 0xFFFFFFFFL) + (p10_9 & 0xFFFFFFFFL)) << 1);
    long w19 = s19 & 0xFFFFFFFFL;

    long p16_4 = limb16 * limb4;
    long p15_5 = limb15 * limb5;
    long p14_6 = limb14 * limb6;
    long p13_7 = limb13 * limb7;
    long p12_8 = limb12 * limb8;
    long p11_9 = limb11 * limb9;
    long p10_10 = limb10 * limb10;
    long s20 = (s19 >>> 32) + (p10_10 & 0xFFFFFFFFL) + (((p16_3 >>> 32) + (p15_4 >>> 32) + (p14_5 >>> 32)
        + (p13_6 >>> 32) + (p12_7 >>> 32) + (p11_8 >>> 32) + (p10_9 >>> 32) + (p16_4 & 0xFFFFFFFFL)
        + (p15_5 & 0xFFFFFFFFL) + (p14_6 & 0xFFFFFFFFL) + (p13_7 & 0xFFFFFFFFL) + (p12_8 & 0xFFFFFFFFL)
        + (p11_9 & 0xFFFFFFFFL)) << 1);
    long w20 = s20 & 0xFFFFFFFFL;

    long p16_5 = limb16 * limb5;
    long p15_6 = limb15 * limb6;
    long p14_7 = limb14 * limb7;
    long p13_8 = limb13 * limb8;
    long p12_9 = limb12 * limb9;
    long p11_10 = limb11 * limb10;
    long s21 = (s20 >>> 32) + (p10_10 >>> 32) + (((p16_4 >>> 32) + (p15_5 >>> 32) + (p14_6 >>> 32)
        + (p13_7 >>> 32) + (p12_8 >>> 32) + (p11_9 >>> 32) + (p16_5 & 0xFFFFFFFFL) + (p15_6 & 0xFFFFFFFFL)
        + (p14_7 & 0xFFFFFFFFL) + (p13_8 & 0xFFFFFFFFL) + (p12_9 & 0xFFFFFFFFL) + (p11_10 & 0xFFFFFFFFL)) << 1);
    long w21 = s21 & 0xFFFFFFFFL;

    long p16_6 = limb16 * limb6;
    long p15_7 = limb15 * limb7;
    long p14_8 = limb14 * limb8;
    long p13_9 = limb13 * limb9;
    long p12_10 = limb12 * limb10;
    long p11_11 = limb11 * limb11;
    long s22 = (s21 >>> 32) + (p11_11 & 0xFFFFFFFFL) + (((p16_5 >>> 32) + (p15_6 >>> 32) + (p14_7 >>> 32)
        + (p13_8 >>> 32) + (p12_9 >>> 32) + (p11_10 >>> 32) + (p16_6 & 0xFFFFFFFFL) + (p15_7 & 0xFFFFFFFFL)
        + (p14_8 & 0xFFFFFFFFL) + (p13_9 & 0xFFFFFFFFL) + (p12_10 & 0xFFFFFFFFL)) << 1);
    long w22 = s22 & 0xFFFFFFFFL;

    long p16_7 = limb16 * limb7;
    long p15_8 = limb15 * limb8;
    long p14_9 = limb14 * limb9;
    long p13_10 = limb13 * limb10;
    long p12_11 = limb12 * limb11;
    long s23 = (s22 >>> 32) + (p11_11 >>> 32) + (((p16_6 >>> 32) + (p15_7 >>> 32) + (p14_8 >>> 32)
        + (p13_9 >>> 32) + (p12_10 >>> 32) + (p16_7 & 0xFFFFFFFFL) + (p15_8 & 0xFFFFFFFFL) + (p14_9 & 0xFFFFFFFFL)
        + (p13_10 & 0xFFFFFFFFL) + (p12_11 & 0xFFFFFFFFL)) << 1);
    long w23 = s23 & 0xFFFFFFFFL;

    long p16_8 = limb16 * limb8;
    long p15_9 = limb15 * limb9;
    long p14_10 = limb14 * limb10;
    long p13_11 = limb13 * limb11;
    long p12_12 = limb12 * limb12;
    long s24 = (s23 >>> 32) + (p12_12 & 0xFFFFFFFFL) + (((p16_7 >>> 32) + (p15_8 >>> 32) + (p14_9 >>> 32)
        + (p13_10 >>> 32) + (p12_11 >>> 32) + (p16_8 & 0xFFFFFFFFL) + (p15_9 & 0xFFFFFFFFL) + (p14_10 & 0xFFFFFFFFL)
        + (p13_11 & 0xFFFFFFFFL)) << 1);
    long w24 = s24 & 0xFFFFFFFFL;

    long p16_9 = limb16 * limb9;
    long p15_10 = limb15 * limb10;
    long p14_11 = limb14 * limb11;
    long p13_12 = limb13 * limb12;
    long s25 = (s24 >>> 32) + (p12_12 >>> 32) + (((p16_8 >>> 32) + (p15_9 >>> 32) + (p14_10 >>> 32)
        + (p13_11 >>> 32) + (p16_9 & 0xFFFFFFFFL) + (p15_10 & 0xFFFFFFFFL) + (p14_11 & 0xFFFFFFFFL)
        + (p13_12 & 0xFFFFFFFFL)) << 1);
    long w25 = s25 & 0xFFFFFFFFL;

    long p16_10 = limb16 * limb10;
    long p15_11 = limb15 * limb11;
    long p14_12 = limb14 * limb12;
    long p13_13 = limb13 * limb13;
    long s26 = (s25 >>> 32) + (p13_13 & 0xFFFFFFFFL) + (((p16_9 >>> 32) + (p15_10 >>> 32) + (p14_11 >>> 32)
        + (p13_12 >>> 32) + (p16_10 & 0xFFFFFFFFL) + (p15_11 & 0xFFFFFFFFL) + (p14_12 & 0xFFFFFFFFL)) << 1);
    long w26 = s26 & 0xFFFFFFFFL;

    long p16_11 = limb16 * limb11;
    long p15_12 = limb15 * limb12;
    long p14_13 = limb14 * limb13;
    long s27 = (s26 >>> 32) + (p13_13 >>> 32) + (((p16_10 >>> 32) + (p15_11 >>> 32) + (p14_12 >>> 32)
        + (p16_11 & 0xFFFFFFFFL) + (p15_12 & 0xFFFFFFFFL) + (p14_13 & 0xFFFFFFFFL)) << 1);
    long w27 = s27 & 0xFFFFFFFFL;

    long p16_12 = limb16 * limb12;
    long p15_13 = limb15 * limb13;
    long p14_14 = limb14 * limb14;
    long s28 = (s27 >>> 32) + (p14_14 & 0xFFFFFFFFL) + (((p16_11 >>> 32) + (p15_12 >>> 32) + (p14_13 >>> 32)
        + (p16_12 & 0xFFFFFFFFL) + (p15_13 & 0xFFFFFFFFL)) << 1);
    long w28 = s28 & 0xFFFFFFFFL;

    long p16_13 = limb16 * limb13;
    long p15_14 = limb15 * limb14;
    long s29 = (s28 >>> 32) + (p14_14 >>> 32) + (((p16_12 >>> 32) + (p15_13 >>> 32) + (p16_13 & 0xFFFFFFFFL)
        + (p15_14 & 0xFFFFFFFFL)) << 1);
    long w29 = s29 & 0xFFFFFFFFL;

    long p16_14 = limb16 * limb14;
    long p15_15 = limb15 * limb15;
    long s30 = (s29 >>> 32) + (p15_15 & 0xFFFFFFFFL) + (((p16_13 >>> 32) + (p15_14 >>> 32)
        + (p16_14 & 0xFFFFFFFFL)) << 1);
    long w30 = s30 & 0xFFFFFFFFL;

    long p16_15 = limb16 * limb15;
    // Column 31 holds only the cross product limb16·limb15, doubled, plus the carry and the high
    // half of the diagonal limb15².
    long s31 = (s30 >>> 32) + (p15_15 >>> 32) + (((p16_14 >>> 32) + (p16_15 & 0xFFFFFFFFL)) << 1);

    // Word 32 adds the carry of column 31, twice the high half of limb16·limb15, and limb16²,
    // which is below 2^18 and fits in its low half; reduce then folds all 33 words into result.
    reduce(w0, w1, w2, w3, w4, w5, w6, w7, w8, w9,
            w10, w11, w12, w13, w14, w15, w16, w17, w18, w19,
            w20, w21, w22, w23, w24, w25, w26, w27, w28, w29,
            w30, s31 & 0xFFFFFFFFL,
            (s31 >>> 32) + ((p16_15 >>> 32) << 1) + (limb16 * limb16 & 0xFFFFFFFFL),
            (P521FieldElement)result);
  }
  
  /**
   * Reduces a product given as 33 words, p0 to p31 of 32 bits and p32 holding bits 1024 upward,
   * into r. Writing the product as L + H·2^521, with L its low 521 bits, the code stores L + H in
   * r; since 2^521 is congruent to 1 modulo 2^521 − 1, this keeps the value modulo that number.
   * Any carry past bit 520 and any result not below owner.modulus are then removed by subtracting
   * the modulus.
   */
  private void reduce(long p0, long p1, long p2, long p3, long p4, long p5, long p6, long p7, long p8, long p9,
                 long p10, long p11, long p12, long p13, long p14, long p15, long p16, long p17, long p18, long p19,
                 long p20, long p21, long p22, long p23, long p24, long p25, long p26, long p27, long p28, long p29,
                 long p30, long p31, long p32, P521FieldElement r) {
    // u is the running sum at each limb position; u >> 32 carries into the next position, and
    // after limb16, u >> 9 is the carry past bit 520.
    long u;
    
    // Word i of H consists of bits 9 and up of p(16+i) together with the low 9 bits of p(17+i)
    // moved to bits 23 to 31. Example: with p16 = 0x600 and p17 = 0, limb0 gains 0x600 >>> 9 = 3,
    // and the bits p16 leaves in limb16 are 0x600 & 0x1FF = 0.
    r.limb0 = (u = p0 + ((p16 >>> 9) + ((p17 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    // Every input is non-negative, so the signed shifts here give the same results as unsigned
    // ones.
    r.limb1 = (u = p1 + ((u >> 32) + (p17 >> 9) + ((p18 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb2 = (u = p2 + ((u >> 32) + (p18 >> 9) + ((p19 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb3 = (u = p3 + ((u >> 32) + (p19 >> 9) + ((p20 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb4 = (u = p4 + ((u >> 32) + (p20 >> 9) + ((p21 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb5 = (u = p5 + ((u >> 32) + (p21 >> 9) + ((p22 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb6 = (u = p6 + ((u >> 32) + (p22 >> 9) + ((p23 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb7 = (u = p7 + ((u >> 32) + (p23 >> 9) + ((p24 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb8 = (u = p8 + ((u >> 32) + (p24 >> 9) + ((p25 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb9 = (u = p9 + ((u >> 32) + (p25 >> 9) + ((p26 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb10 = (u = p10 + ((u >> 32) + (p26 >> 9) + ((p27 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb11 = (u = p11 + ((u >> 32) + (p27 >> 9) + ((p28 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb12 = (u = p12 + ((u >> 32) + (p28 >> 9) + ((p29 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb13 = (u = p13 + ((u >> 32) + (p29 >> 9) + ((p30 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    r.limb14 = (u = p14 + ((u >> 32) + (p30 >> 9) + ((p31 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    // The last full word of H takes its top nine bits from p32.
    r.limb15 = (u = p15 + ((u >> 32) + (p31 >> 9) + ((p32 << 23) & 0xFFFFFFFFL))) & 0xFFFFFFFFL;
    // limb16 combines the low nine bits of p16, which belong to L, the carry, and the bits of p32
    // above bit 8, which form the top word of H.
    r.limb16 = (u = (p16 & 0x1FFL) + (u >> 32) + (p32 >> 9)) & 0x1FFL;

    // When both factors were below 2^521 the product is below 2^1042, so L and H are each below
    // 2^521, their sum is below 2^522 and carry is 0 or 1.
    long carry = u >> 9;
    
    // Each pass subtracts the modulus from the 521-bit limbs. If they were below the modulus the
    // subtraction borrows, which uses up one 2^521 of carry; otherwise the stored value drops by
    // the modulus and the loop runs again.
    while (carry > 0) {
      // The borrow flag is the only signal that 2^521 has been consumed, so carry is decremented
      // on it and not on every pass.
      if (r.subtractLimbs(owner.modulus))
        carry--;
    }
    
    // isGreaterOrEqual also returns true on equality, so a result equal to the modulus becomes 0. This
    // keeps the result in [0, modulus), the form that equals and isZero rely on.
    if (r.isGreaterOrEqual(owner.modulus))
      r.subtractLimbs(owner.modulus);
  }
  
  /**
   * Doubles this element in place by shifting all 521 bits left by one, carrying bit 31 of each
   * limb into bit 0 of the next. The value must already be below the modulus, so the double is
   * below twice the modulus and one subtraction is enough.
   */
  @Override
  void twice () {
    // limb0 and limb1 are read without a mask and the rest with one; since limbs never exceed
    // 0xFFFFFFFF, both give the same value.
    long a0 = limb0;
    limb0 = (a0 << 1) & 0xFFFFFFFFL;
    long a1 = limb1;
    // a0 >>> 31 is the bit shifted out of the lower limb. Example: limb0 = 0x80000001 becomes
    // 0x00000002 and passes 1 into limb1.
    limb1 = ((a1 << 1) | (a0 >>> 31)) & 0xFFFFFFFFL;
    long a2 = limb2 & 0xFFFFFFFFL;
    limb2 = ((a2 << 1) | (a1 >>> 31)) & 0xFFFFFFFFL;
    long a3 = limb3 & 0xFFFFFFFFL;
    limb3 = ((a3 << 1) | (a2 >>> 31)) & 0xFFFFFFFFL;
    long a4 = limb4 & 0xFFFFFFFFL;
    limb4 = ((a4 << 1) | (a3 >>> 31)) & 0xFFFFFFFFL;
    long a5 = limb5 & 0xFFFFFFFFL;
    limb5 = ((a5 << 1) | (a4 >>> 31)) & 0xFFFFFFFFL;
    long a6 = limb6 & 0xFFFFFFFFL;
    limb6 = ((a6 << 1) | (a5 >>> 31)) & 0xFFFFFFFFL;
    long a7 = limb7 & 0xFFFFFFFFL;
    limb7 = ((a7 << 1) | (a6 >>> 31)) & 0xFFFFFFFFL;
    long a8 = limb8 & 0xFFFFFFFFL;
    limb8 = ((a8 << 1) | (a7 >>> 31)) & 0xFFFFFFFFL;
    long a9 = limb9 & 0xFFFFFFFFL;
    limb9 = ((a9 << 1) | (a8 >>> 31)) & 0xFFFFFFFFL;
    long a10 = limb10 & 0xFFFFFFFFL;
    limb10 = ((a10 << 1) | (a9 >>> 31)) & 0xFFFFFFFFL;
    long a11 = limb11 & 0xFFFFFFFFL;
    limb11 = ((a11 << 1) | (a10 >>> 31)) & 0xFFFFFFFFL;
    long a12 = limb12 & 0xFFFFFFFFL;
    limb12 = ((a12 << 1) | (a11 >>> 31)) & 0xFFFFFFFFL;
    long a13 = limb13 & 0xFFFFFFFFL;
    limb13 = ((a13 << 1) | (a12 >>> 31)) & 0xFFFFFFFFL;
    long a14 = limb14 & 0xFFFFFFFFL;
    limb14 = ((a14 << 1) | (a13 >>> 31)) & 0xFFFFFFFFL;
    long a15 = limb15 & 0xFFFFFFFFL;
    limb15 = ((a15 << 1) | (a14 >>> 31)) & 0xFFFFFFFFL;
    // a16 keeps the old top limb so its bit 8, bit 520 of the value, can still be tested after
    // limb16 is overwritten.
    long a16 = limb16 & 0x1FFL;
    // Masking to 0x1FF drops the old bit 8, which after doubling stands for 2^521.
    limb16 = ((a16 << 1) | (a15 >>> 31)) & 0x1FFL;
    
    // The top bit shifted out of the 521-bit range
    if ((a16 & 0x100) != 0) {
      // The true double is 2^521 plus the stored bits; subtractLimbs works modulo 2^521, so its
      // unused borrow cancels that 2^521 and leaves the double minus the modulus.
      subtractLimbs(owner.modulus);
    } else {
      // If not below the modulus, subtract it
      if (isGreaterOrEqual(owner.modulus))
        subtractLimbs(owner.modulus);
    }
  }
  
  /**
   * Compares the seventeen limbs only, so two elements are equal exactly when they hold the same
   * representation; owner is not compared, so elements of two owners with equal limbs are equal.
   */
  @Override
  public boolean equals (Object o) {    
    if (this == o)
      return true;
    
    // Any object that is not a P521FieldElement, null included, is unequal.
    if (o == null || !(o instanceof P521FieldElement))
      return false;
    
    P521FieldElement n = (P521FieldElement)o;
    
    // The && chain stops at the first limb that differs.
    return (limb0 == n.limb0) && (limb1 == n.limb1) && (limb2 == n.limb2) && (limb3 == n.limb3) &&
            (limb4 == n.limb4) && (limb5 == n.limb5) && (limb6 == n.limb6) && (limb7 == n.limb7) &&
            (limb8 == n.limb8) && (limb9 == n.limb9) && (limb10 == n.limb10) && (limb11 == n.limb11) && 
            (limb12 == n.limb12) && (limb13 == n.limb13) && (limb14 == n.limb14) && (limb15 == n.limb15)
             && (limb16 == n.limb16);
  }
  
  /**
   * Combines all seventeen limbs with the usual 31-multiplier fold starting from 7, so elements
   * that are equal by limbs always get the same hash.
   */
  @Override
  public int hashCode () {
    int hash = 7;

    // The cast keeps the low 32 bits, which is the whole limb; a limb with bit 31 set contributes
    // a negative int, and the arithmetic wraps silently.
    hash = 31 * hash + (int)limb0;
    hash = 31 * hash + (int)limb1;
    hash = 31 * hash + (int)limb2;
    hash = 31 * hash + (int)limb3;
    hash = 31 * hash + (int)limb4;
    hash = 31 * hash + (int)limb5;
    hash = 31 * hash + (int)limb6;
    hash = 31 * hash + (int)limb7;
    hash = 31 * hash + (int)limb8;
    hash = 31 * hash + (int)limb9;
    hash = 31 * hash + (int)limb10;
    hash = 31 * hash + (int)limb11;
    hash = 31 * hash + (int)limb12;
    hash = 31 * hash + (int)limb13;
    hash = 31 * hash + (int)limb14;
    hash = 31 * hash + (int)limb15;
    hash = 31 * hash + (int)limb16;
    
    return hash;
  }
  
  /**
   * Tests the limbs for all zeros, so it recognises zero only in reduced form; a value left equal
   * to the modulus would not count as zero.
   */
  @Override
  boolean isZero() {
    return ( (limb0 == 0) && (limb1 == 0) && (limb2 == 0) && (limb3 == 0) &&
            (limb4 == 0) && (limb5 == 0) && (limb6 == 0) && (limb7 == 0) &&
            (limb8 == 0) && (limb9 == 0) && (limb10 == 0) && (limb11 == 0) && 
            (limb12 == 0) && (limb13 == 0) && (limb14 == 0) && (limb15 == 0)
             && (limb16 == 0)); 
  }

  /**
   * Compares this with a as 521-bit unsigned numbers from limb16 down to limb0; the first limb
   * that differs decides the answer, and only when all seventeen match does the final test return
   * true.
   */
  @Override
  boolean isGreaterOrEqual(FieldElement2 a) {
    P521FieldElement m = (P521FieldElement)a;
    
    // Limbs are non-negative longs, so the signed comparisons order them as unsigned 32-bit words.
    // Example: limb16 = 5 against m.limb16 = 4 returns true at once, whatever the lower limbs
    // hold.
    if (limb16 == m.limb16) {
      if (limb15 == m.limb15) {
        if (limb14 == m.limb14) {
          if (limb13 == m.limb13) {
            if (limb12 == m.limb12) {
              if (limb11 == m.limb11) {
                if (limb10 == m.limb10) {
                  if (limb9 == m.limb9) {
                    if (limb8 == m.limb8) {
                      if (limb7 == m.limb7) {
                        if (limb6 == m.limb6) {
                          if (limb5 == m.limb5) {
                            if (limb4 == m.limb4) {
                              if (limb3 == m.limb3) {
                                if (limb2 == m.limb2) {
                                  if (limb1 == m.limb1) {
                                    // With limb1 to limb16 all equal, limb0 decides, and equal
                                    // limb0 counts as greater or equal.
                                    return ((limb0 < m.limb0) ? false : true);  
                                  } else
                                    return (limb1 > m.limb1);
                                } else
                                  return (limb2 > m.limb2);
                              } else
                                return (limb3 > m.limb3);
                            } else
                              return (limb4 > m.limb4);
                          } else
                            return (limb5 > m.limb5);
                        } else
                          return (limb6 > m.limb6);
                      } else
                        return (limb7 > m.limb7);
                    } else
                      return (limb8 > m.limb8);
                  } else
                    return (limb9 > m.limb9);
                } else
                  return (limb10 > m.limb10);
              } else
                return (limb11 > m.limb11);
            } else
              return (limb12 > m.limb12);
          } else
            return (limb13 > m.limb13);
        } else
          return (limb14 > m.limb14);
      } else
        return (limb15 > m.limb15);
    } else 
      return (limb16 > m.limb16);
  }

  /**
   * Copies the limb values of a into this element; since they are primitives, later changes to
   * either element do not affect the other. owner stays as it was.
   */
  @Override
  void assign(FieldElement2 a) {
    P521FieldElement m = (P521FieldElement)a;
    
    this.limb0 = m.limb0;
    this.limb1 = m.limb1;
    this.limb2 = m.limb2;
    this.limb3 = m.limb3;
    this.limb4 = m.limb4;
    this.limb5 = m.limb5;
    this.limb6 = m.limb6;
    this.limb7 = m.limb7;
    this.limb8 = m.limb8;
    this.limb9 = m.limb9;
    this.limb10 = m.limb10;
    this.limb11 = m.limb11;
    this.limb12 = m.limb12;
    this.limb13 = m.limb13;
    this.limb14 = m.limb14;
    this.limb15 = m.limb15;
    this.limb16 = m.limb16;
  }
  
  /**
   * Loads a into the limbs as a 66-byte big-endian number, the 528 bits that cover the 521-bit
   * range. It does not reduce a modulo the modulus.
   */
  @Override
  void fromBigInteger(BigInteger a) {
    // toByteArray gives the minimal big-endian two's-complement form, which for a non-negative
    // value may start with a zero sign byte; a value of exactly 521 bits yields 66 bytes.
    byte [] input = a.toByteArray();
    byte [] input2;
    int len = input.length;
    
    // Longer arrays keep only their low-order 66 bytes; the higher bytes are dropped.
    if (len > 66) {
      input2 = new byte[66];
      System.arraycopy(input, len - 66, input2, 0, 66);
      input = input2;
    } else if (len < 66){
      input2 = new byte[66];
      System.arraycopy(input, 0, input2, 66 - len, len);
      input = input2;
    }
    
    // limb16 takes all 16 bits of bytes 0 and 1 without masking to 0x1FF, so a must fit in 521
    // bits for limb16 to stay in its range.
    limb16 = (((input[0] & 0xFF) << 8) | (input[1] & 0xFF)) & 0xFFFFFFFFL;
    // input[2] << 24 is computed as an int, so a byte of 0x80 or above gives a negative int that
    // widens to a long with its upper 32 bits set; the final mask clears them. Example: bytes
    // 0x80, 0x00, 0x00, 0x01 give the int 0x80000001, the long 0xFFFFFFFF80000001, then
    // 0x80000001.
    limb15 = (input[2] << 24) | ((input[3] & 0xFF) << 16); limb15 |= ((input[4] & 0xFF) << 8) | (input[5] & 0xFF); limb15 = limb15 & 0xFFFFFFFFL;
    limb14 = (input[6] << 24) | ((input[7] & 0xFF) << 16); limb14 |= ((input[8] & 0xFF) << 8) | (input[9] & 0xFF); limb14 = limb14 & 0xFFFFFFFFL;
    limb13 = (input[10] << 24) | ((input[11] & 0xFF) << 16); limb13 |= ((input[12] & 0xFF) << 8) | (input[13] & 0xFF); limb13 = limb13 & 0xFFFFFFFFL;   
    limb12 = (input[14] << 24) | ((input[15] & 0xFF) << 16); limb12 |= ((input[16] & 0xFF) << 8) | (input[17] & 0xFF); limb12 = limb12 & 0xFFFFFFFFL;
    limb11 = (input[18] << 24) | ((input[19] & 0xFF) << 16); limb11 |= ((input[20] & 0xFF) << 8) | (input[21] & 0xFF); limb11 = limb11 & 0xFFFFFFFFL;
    limb10 = (input[22] << 24) | ((input[23] & 0xFF) << 16); limb10 |= ((input[24] & 0xFF) << 8) | (input[25] & 0xFF); limb10 = limb10 & 0xFFFFFFFFL;
    limb9 = (input[26] << 24) | ((input[27] & 0xFF) << 16); limb9 |= ((input[28] & 0xFF) << 8) | (input[29] & 0xFF); limb9 = limb9 & 0xFFFFFFFFL;
    limb8 = (input[30] << 24) | ((input[31] & 0xFF) << 16); limb8 |= ((input[32] & 0xFF) << 8) | (input[33] & 0xFF); limb8 = limb8 & 0xFFFFFFFFL;
    limb7 = (input[34] << 24) | ((input[35] & 0xFF) << 16); limb7 |= ((input[36] & 0xFF) << 8) | (input[37] & 0xFF); limb7 = limb7 & 0xFFFFFFFFL;    
    limb6 = (input[38] << 24) | ((input[39] & 0xFF) << 16); limb6 |= ((input[40] & 0xFF) << 8) | (input[41] & 0xFF); limb6 = limb6 & 0xFFFFFFFFL;
    limb5 = (input[42] << 24) | ((input[43] & 0xFF) << 16); limb5 |= ((input[44] & 0xFF) << 8) | (input[45] & 0xFF); limb5 = limb5 & 0xFFFFFFFFL;
    limb4 = (input[46] << 24) | ((input[47] & 0xFF) << 16); limb4 |= ((input[48] & 0xFF) << 8) | (input[49] & 0xFF); limb4 = limb4 & 0xFFFFFFFFL;
    limb3 = (input[50] << 24) | ((input[51] & 0xFF) << 16); limb3 |= ((input[52] & 0xFF) << 8) | (input[53] & 0xFF); limb3 = limb3 & 0xFFFFFFFFL;
    limb2 = (input[54] << 24) | ((input[55] & 0xFF) << 16); limb2 |= ((input[56] & 0xFF) << 8) | (input[57] & 0xFF); limb2 = limb2 & 0xFFFFFFFFL;
    limb1 = (input[58] << 24) | ((input[59] & 0xFF) << 16); limb1 |= ((input[60] & 0xFF) << 8) | (input[61] & 0xFF); limb1 = limb1 & 0xFFFFFFFFL;
    // limb0 comes from the last four bytes, the least significant ones of the big-endian array.
    limb0 = (input[62] << 24) | ((input[63] & 0xFF) << 16); limb0 |= ((input[64] & 0xFF) << 8) | (input[65] & 0xFF); limb0 = limb0 & 0xFFFFFFFFL;
  }
  
  /**
   * Sets the value to one: limb0 = 1 and every higher limb 0.
   */
  @Override
  void setOne () {
    limb0 = 1;
    limb1 = limb2 = limb3 = limb4 = limb5 = limb6 = limb7 = limb8 = 
    limb9 = limb10 = limb11 = limb12 = limb13 = limb14 = limb15 = limb16 = 0;   
  }
  
  /**
   * Writes the limbs as 66 big-endian bytes, mirroring the layout fromBigInteger reads, so a value
   * in range survives the round trip unchanged.
   */
  @Override
  BigInteger toBigInteger () {
    byte [] bytes = new byte[66];
    
    // limb16 fills two bytes; with limb16 at most 0x1FF, byte 0 is 0 or 1.
    bytes[0] = (byte)(limb16 >>> 8); bytes[1]  = (byte)(limb16);
    // Each (byte) cast keeps the low 8 bits, so shifts of 24, 16, 8 and 0 split a limb into four
    // bytes, most significant first.
    bytes[2] = (byte)(limb15 >>> 24); bytes[3]  = (byte)(limb15 >>> 16); bytes[4]  = (byte)(limb15 >>> 8); bytes[5]  = (byte)(limb15);
    bytes[6] = (byte)(limb14 >>> 24); bytes[7]  = (byte)(limb14 >>> 16); bytes[8]  = (byte)(limb14 >>> 8); bytes[9]  = (byte)(limb14);
    bytes[10] = (byte)(limb13 >>> 24); bytes[11] = (byte)(limb13 >>> 16); bytes[12] = (byte)(limb13 >>> 8); bytes[13] = (byte)(limb13);
    bytes[14] = (byte)(limb12 >>> 24); bytes[15] = (byte)(limb12 >>> 16); bytes[16] = (byte)(limb12 >>> 8); bytes[17] = (byte)(limb12);
    bytes[18] = (byte)(limb11 >>> 24); bytes[19] = (byte)(limb11 >>> 16); bytes[20] = (byte)(limb11 >>> 8); bytes[21] = (byte)(limb11);
    bytes[22] = (byte)(limb10 >>> 24); bytes[23] = (byte)(limb10 >>> 16); bytes[24] = (byte)(limb10 >>> 8); bytes[25] = (byte)(limb10);
    bytes[26] = (byte)(limb9 >>> 24); bytes[27] = (byte)(limb9 >>> 16); bytes[28] = (byte)(limb9 >>> 8); bytes[29] = (byte)(limb9);
    bytes[30] = (byte)(limb8 >>> 24); bytes[31] = (byte)(limb8 >>> 16); bytes[32] = (byte)(limb8 >>> 8); bytes[33] = (byte)(limb8);
    bytes[34] = (byte)(limb7 >>> 24); bytes[35] = (byte)(limb7 >>> 16); bytes[36] = (byte)(limb7 >>> 8); bytes[37] = (byte)(limb7);
    bytes[38] = (byte)(limb6 >>> 24); bytes[39] = (byte)(limb6 >>> 16); bytes[40] = (byte)(limb6 >>> 8); bytes[41] = (byte)(limb6);
    bytes[42] = (byte)(limb5 >>> 24); bytes[43] = (byte)(limb5 >>> 16); bytes[44] = (byte)(limb5 >>> 8); bytes[45] = (byte)(limb5);
    bytes[46] = (byte)(limb4 >>> 24); bytes[47] = (byte)(limb4 >>> 16); bytes[48] = (byte)(limb4 >>> 8); bytes[49] = (byte)(limb4);
    bytes[50] = (byte)(limb3 >>> 24); bytes[51] = (byte)(limb3 >>> 16); bytes[52] = (byte)(limb3 >>> 8); bytes[53] = (byte)(limb3);
    bytes[54] = (byte)(limb2 >>> 24); bytes[55] = (byte)(limb2 >>> 16); bytes[56] = (byte)(limb2 >>> 8); bytes[57] = (byte)(limb2);
    bytes[58] = (byte)(limb1 >>> 24); bytes[59] = (byte)(limb1 >>> 16); bytes[60] = (byte)(limb1 >>> 8); bytes[61] = (byte)(limb1);
    bytes[62] = (byte)(limb0 >>> 24); bytes[63] = (byte)(limb0 >>> 16); bytes[64] = (byte)(limb0 >>> 8); bytes[65] = (byte)(limb0);
    
    // Signum 1 makes the array be read as a magnitude, so a set top bit in byte 0 is not taken as
    // a sign and the result is never negative.
    return new BigInteger(1, bytes);
  }
}
