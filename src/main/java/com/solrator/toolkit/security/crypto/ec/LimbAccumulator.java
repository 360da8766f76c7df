package com.solrator.toolkit.security.crypto.ec;

/**
 * Accumulator for EC curve implementations.
 */
final class LimbAccumulator implements FormulaSet {

  // the curve this accumulator is configured to use
  final PrimeCurveBeta curve;

  /**
   * Creates the accumulator.
   *
   * @param curve the curve whose prime is used for the reduction.
   */
  LimbAccumulator(PrimeCurveBeta curve) {
    this.curve = curve;
  }


  /**
   * Performs the complex series of additions and field subtractions required to perform field square and multiply
   * operations for NIST P-192.
   *
   * @param t0 low limb of summand.
   * @param t1 low limb of summand.
   * @param t2 low limb of summand.
   * @param t3 low limb of summand.
   * @param t4 low limb of summand.
   * @param t5 low limb of summand.
   * @param t6 high limb of summand.
   * @param t7 high limb of summand.
   * @param t8 high limb of summand.
   * @param t9 high limb of summand.
   * @param t10 high limb of summand.
   * @param t11 high limb of summand.
   * @param result the field element receiving the result.
   */
  @Override
  public void mod(long t0, long t1, long t2, long t3, long t4, long t5, long t6, long t7, long t8, long t9, long t10, long t11, Element192 result) {
    // Folds the high limbs t6..t11 back in using 2^192 ≡ 2^64 + 1 mod the P-192 prime. For
    // example, t6 sits at 2^192, so it is added into limb0 and limb2.
    long temp;
    long carry;

    // sums of high limbs used more than once
    long t10$t6 = t6 + t10;
    long t11$t7 = t7 + t11;

    // add up the limbs, propagating the carry from each 32-bit limb into the next
    result.limb0 = (temp = t0 + t10$t6) & 0xffffffffL;
    // The shift is arithmetic, so a negative intermediate sum borrows from the next limb instead
    // of wrapping.
    result.limb1 = (temp = t1 + ((temp >> 32) + t11$t7)) & 0xffffffffL;
    result.limb2 = (temp = t2 + ((temp >> 32) + t10$t6 + t8)) & 0xffffffffL;
    result.limb3 = (temp = t3 + ((temp >> 32) + t11$t7 + t9)) & 0xffffffffL;
    result.limb4 = (temp = t4 + ((temp >> 32) + t8 + t10)) & 0xffffffffL;
    result.limb5 = (temp = t5 + ((temp >> 32) + t9 + t11)) & 0xffffffffL;
    // The bits above limb5 count multiples of 2^192. Each add or subtract of p that carries out of
    // the top limb removes one of them.
    carry = temp >> 32;

    // walk a negative carry up to 0
    while (carry < 0) {
      if (result.addWithCarry(curve.modulus)) {
        carry++;
      }
    }

    // walk a positive carry down to 0
    while (carry > 0) {
      if (result.subtractWithCarry(curve.modulus)) {
        carry--;
      }
    }

    // subtract p once more if the result is still too large
    if (result.isGreaterOrEqual(curve.modulus)) {
      // After the carry loops the value is below 2^192, and therefore below 2p, so one subtraction
      // completes the reduction.
      result.subtractWithCarry(curve.modulus);
    }
  }
}
