package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Implements the FormulaSet interface for the modular reduction of a 384-bit value,
 * given as twelve 32-bit words, by the modulus of the owner.
 */
final class ModularReducer implements FormulaSet
{
   /**
    * Owner of the formula set, which supplies the modulus.
    */
   final PrimeCurveBeta owner;

   /**
    * Construct the modular reducer, FormulaSet implementation.
    *
    * @param owner The owner of the modular reduction formula set.
    */
   ModularReducer(PrimeCurveBeta owner)
   {
      // The owner supplies the modulus that every reduction divides by.
      this.owner = owner;
   }

   /**
    * Perform 384-bit modular reduction. This version uses the mod of
    * java.math.BigInteger.
    */
   @Override
   public void mod(long w0, long w1, long w2, long w3, long w4, long w5,
         long w6, long w7, long w8, long w9, long w10, long w11,
         Element192 result)
   {
      /* The most significant word of (w11, w10, w9, w8, w7, w6,
       *  w5, w4, w3, w2, w1, w0) is w11. */

      /* Construct the value w11 || w10 || w9 || w8 || w7 || w6 ||
       *  w5 || w4 || w3 || w2 || w1 || w0 */
      byte[] x = new byte[48];
      // Only the low 32 bits of each long are written, most significant word first, as the
      // big-endian bytes that BigInteger expects. Any bits above 32 are dropped.
      x[0] = (byte)(w11 >>> 24);
      x[1] = (byte)(w11 >>> 16);
      x[2] = (byte)(w11 >>> 8);
      x[3] = (byte)w11;

      x[4] = (byte)(w10 >>> 24);
      x[5] = (byte)(w10 >>> 16);
      x[6] = (byte)(w10 >>> 8);
      x[7] = (byte)w10;

      x[8] = (byte)(w9 >>> 24);
      x[9] = (byte)(w9 >>> 16);
      x[10] = (byte)(w9 >>> 8);
      x[11] = (byte)w9;

	   x[12] = (byte)(w8 >>> 24);
      x[13] = (byte)(w8 >>> 16);
      x[14] = (byte)(w8 >>> 8);
      x[15] = (byte)w8;

      x[16] = (byte)(w7 >>> 24);
      x[17] = (byte)(w7 >>> 16);
      x[18] = (byte)(w7 >>> 8);
      x[19] = (byte)w7;

      x[20] = (byte)(w6 >>> 24);
      x[21] = (byte)(w6 >>> 16);
      x[22] = (byte)(w6 >>> 8);
      x[23] = (byte)w6;

	   x[24] = (byte)(w5 >>> 24);
      x[25] = (byte)(w5 >>> 16);
      x[26] = (byte)(w5 >>> 8);
      x[27] = (byte)w5;

      x[28] = (byte)(w4 >>> 24);
      x[29] = (byte)(w4 >>> 16);
      x[30] = (byte)(w4 >>> 8);
      x[31] = (byte)w4;

      x[32] = (byte)(w3 >>> 24);
      x[33] = (byte)(w3 >>> 16);
      x[34] = (byte)(w3 >>> 8);
      x[35] = (byte)w3;

      x[36] = (byte)(w2 >>> 24);
      x[37] = (byte)(w2 >>> 16);
      x[38] = (byte)(w2 >>> 8);
      x[39] = (byte)w2;

      x[40] = (byte)(w1 >>> 24);
      x[41] = (byte)(w1 >>> 16);
      x[42] = (byte)(w1 >>> 8);
      x[43] = (byte)w1;

      x[44] = (byte)(w0 >>> 24);
      x[45] = (byte)(w0 >>> 16);
      x[46] = (byte)(w0 >>> 8);
      x[47] = (byte)w0;

      // The signum of 1 makes BigInteger read the 48 bytes as a non-negative magnitude, even when
      // the top bit of w11 is set.
      BigInteger xbi = new BigInteger(1, x);

      // the modulo reduction
      result.fromBigInteger(xbi.mod(this.owner.prime));
   }
}
