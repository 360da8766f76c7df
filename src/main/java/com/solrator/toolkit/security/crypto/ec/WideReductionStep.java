package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Reduces fourteen 32-bit limbs modulo the prime of the curve.
 */
final class WideReductionStep implements FormulaSetH {

  // the curve this reduction step is configured to use
  final PrimeCurveGamma curve;


  /**
   * Creates the reduction step for the given curve.
   *
   * @param curve the curve to design the reduction for.
   */
  WideReductionStep(PrimeCurveGamma curve) {
    this.curve = curve;
  }


  /**
   * Converts the input limbs to a big-endian byte array and reduces the value modulo the curve prime.
   *
   * @param limb0 least significant limb.
   * @param limb1 limb.
   * @param limb2 limb.
   * @param limb3 limb.
   * @param limb4 limb.
   * @param limb5 limb.
   * @param limb6 limb.
   * @param limb7 limb.
   * @param limb8 limb.
   * @param limb9 limb.
   * @param limb10 limb.
   * @param limb11 limb.
   * @param limb12 limb.
   * @param limb13 most significant limb.
   * @param result the output field element to store the result.
   */
  @Override
  public void mod(long limb0, long limb1, long limb2, long limb3, long limb4, long limb5, long limb6, long limb7, long limb8, long limb9, long limb10, long limb11, long limb12,
      long limb13, FieldElement224 result) {
    // 56 bytes hold fourteen 4-byte limbs, most significant limb first. For example, limb13 =
    // 0x01020304 fills bytes 0..3 with 01 02 03 04. The byte casts keep only bits 0..31 of each
    // limb.
    byte[] bytes_mBE = new byte[56];

    // write the limbs big-endian, most significant limb first
    bytes_mBE[0] = (byte) (limb13 >>> 24);
    bytes_mBE[1] = (byte) (limb13 >>> 16);
    bytes_mBE[2] = (byte) (limb13 >>> 8);
    bytes_mBE[3] = (byte) limb13;
    bytes_mBE[4] = (byte) (limb12 >>> 24);
    bytes_mBE[5] = (byte) (limb12 >>> 16);
    bytes_mBE[6] = (byte) (limb12 >>> 8);
    bytes_mBE[7] = (byte) limb12;
    bytes_mBE[8] = (byte) (limb11 >>> 24);
    bytes_mBE[9] = (byte) (limb11 >>> 16);
    bytes_mBE[10] = (byte) (limb11 >>> 8);
    bytes_mBE[11] = (byte) limb11;
    bytes_mBE[12] = (byte) (limb10 >>> 24);
    bytes_mBE[13] = (byte) (limb10 >>> 16);
    bytes_mBE[14] = (byte) (limb10 >>> 8);
    bytes_mBE[15] = (byte) limb10;
    bytes_mBE[16] = (byte) (limb9 >>> 24);
    bytes_mBE[17] = (byte) (limb9 >>> 16);
    bytes_mBE[18] = (byte) (limb9 >>> 8);
    bytes_mBE[19] = (byte) limb9;
    bytes_mBE[20] = (byte) (limb8 >>> 24);
    bytes_mBE[21] = (byte) (limb8 >>> 16);
    bytes_mBE[22] = (byte) (limb8 >>> 8);
    bytes_mBE[23] = (byte) limb8;
    bytes_mBE[24] = (byte) (limb7 >>> 24);
    bytes_mBE[25] = (byte) (limb7 >>> 16);
    bytes_mBE[26] = (byte) (limb7 >>> 8);
    bytes_mBE[27] = (byte) limb7;
    bytes_mBE[28] = (byte) (limb6 >>> 24);
    bytes_mBE[29] = (byte) (limb6 >>> 16);
    bytes_mBE[30] = (byte) (limb6 >>> 8);
    bytes_mBE[31] = (byte) limb6;
    bytes_mBE[32] = (byte) (limb5 >>> 24);
    bytes_mBE[33] = (byte) (limb5 >>> 16);
    bytes_mBE[34] = (byte) (limb5 >>> 8);
    bytes_mBE[35] = (byte) limb5;
    bytes_mBE[36] = (byte) (limb4 >>> 24);
    bytes_mBE[37] = (byte) (limb4 >>> 16);
    bytes_mBE[38] = (byte) (limb4 >>> 8);
    bytes_mBE[39] = (byte) limb4;
    bytes_mBE[40] = (byte) (limb3 >>> 24);
    bytes_mBE[41] = (byte) (limb3 >>> 16);
    bytes_mBE[42] = (byte) (limb3 >>> 8);
    bytes_mBE[43] = (byte) limb3;
    bytes_mBE[44] = (byte) (limb2 >>> 24);
    bytes_mBE[45] = (byte) (limb2 >>> 16);
    bytes_mBE[46] = (byte) (limb2 >>> 8);
    bytes_mBE[47] = (byte) limb2;
    bytes_mBE[48] = (byte) (limb1 >>> 24);
    bytes_mBE[49] = (byte) (limb1 >>> 16);
    bytes_mBE[50] = (byte) (limb1 >>> 8);
    bytes_mBE[51] = (byte) limb1;
    bytes_mBE[52] = (byte) (limb0 >>> 24);
    bytes_mBE[53] = (byte) (limb0 >>> 16);
    bytes_mBE[54] = (byte) (limb0 >>> 8);
    bytes_mBE[55] = (byte) limb0;

    // Signum 1 reads the bytes as unsigned, so a set top bit does not make the value negative. mod
    // then returns a value in [0, prime).
    result.fromBigInteger(new BigInteger(1, bytes_mBE).mod(curve.prime));
  }
}
