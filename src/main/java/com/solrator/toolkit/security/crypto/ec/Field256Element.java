/*
 * Implements arithmetic on 256-bit integers modulo context.modulus, keeping each value in eight
 * long fields that each hold a 32-bit unsigned word. Addition, subtraction and doubling work in
 * place on this element. They bring the result back into range with at most one subtraction or
 * addition of the modulus, which assumes both inputs already lie in [0, modulus). Multiplication
 * and squaring build the full 16-word product in local variables and pass it, with a result
 * element, to context.formula.mod. Conversion to and from BigInteger goes through a 32-byte
 * big-endian array, and static setters and raw add and subtract wrappers give package code direct
 * access to the words and to unreduced carry and borrow.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

final class Field256Element extends ModularElement {
   // 256-bit value held as eight 32-bit words, least significant first
   private long word0;
   private long word1;
   private long word2;
   private long word3;
   private long word4;
   private long word5;
   private long word6;
   private long word7;
   /**
    * Supplies modulus, used for reduction in add, subtract and twice, and formula, whose mod
    * method finishes multiply and square.
    */
   final PrimeCurveDelta context;

   /**
    * Leaves every word at Java's default of 0, so the element starts as zero.
    */
   Field256Element(PrimeCurveDelta context) {
      super(context);
      this.context = context;
   }

   /**
    * Loads value through fromBigInteger, which keeps only its low 256 bits and does not reduce it
    * modulo the modulus.
    */
   Field256Element(PrimeCurveDelta context, BigInteger value) {
      super(context);
      this.context = context;
      this.fromBigInteger(value);
   }

   /**
    * Copies the eight words of source; assign casts source, so anything other than a
    * Field256Element throws ClassCastException.
    */
   Field256Element(PrimeCurveDelta context, FieldElement2 source) {
      super(context);
      this.context = context;
      this.assign(source);
   }

   /**
    * Adds operand in place; with both values below the modulus the raw sum is below twice the
    * modulus, so one subtraction is enough to bring it back into range.
    */
   @Override
   void add(FieldElement2 operand) {
      // reduce by subtracting the modulus on carry out or when the sum is not below it
      if (this.addRaw((Field256Element)operand)) {
         // A carry means the true sum is 2^256 or more; subtracting the modulus with 256-bit
         // wraparound leaves the exact remainder, because the borrow this produces cancels the
         // lost carry.
         this.subtractRaw(this.context.modulus);
      } else if (this.isGreaterOrEqual(this.context.modulus)) {
         // Without a carry the sum may still reach the modulus; with a modulus of 7 for
         // illustration, 5 + 4 = 9 is not below 7 and becomes 2.
         this.subtractRaw(this.context.modulus);
      }

   }

   /**
    * Adds other into this word by word, least significant first; each column sum is at most 2(2^32
    * − 1) + 1 = 2^33 − 1, so >>> 32 gives a carry of 0 or 1 and the mask keeps the low 32 bits.
    * Returns true when a carry leaves word7, meaning the stored result wrapped modulo 2^256.
    */
   private boolean addRaw(Field256Element other) {
      boolean carried = false;
      long carryOut = 0L;
      long sum0;
      // Three carry variables rotate so each column reads the carry of the column before it; for
      // example 0xFFFFFFFF + 1 gives 0x100000000, leaving word0 = 0 and a carry of 1.
      long carryA = (sum0 = this.word0 + other.word0) >>> 32;
      this.word0 = sum0 & 4294967295L;
      long sum1;
      long carryB = (sum1 = this.word1 + other.word1 + carryA) >>> 32;
      this.word1 = sum1 & 4294967295L;
      long sum2;
      long carryC = (sum2 = this.word2 + other.word2 + carryB) >>> 32;
      this.word2 = sum2 & 4294967295L;
      long sum3;
      carryA = (sum3 = this.word3 + other.word3 + carryC) >>> 32;
      this.word3 = sum3 & 4294967295L;
      long sum4;
      carryB = (sum4 = this.word4 + other.word4 + carryA) >>> 32;
      this.word4 = sum4 & 4294967295L;
      long sum5;
      carryC = (sum5 = this.word5 + other.word5 + carryB) >>> 32;
      this.word5 = sum5 & 4294967295L;
      long sum6;
      carryA = (sum6 = this.word6 + other.word6 + carryC) >>> 32;
      this.word6 = sum6 & 4294967295L;
      long sum7;
      carryOut = (sum7 = this.word7 + other.word7 + carryA) >>> 32;
      this.word7 = sum7 & 4294967295L;
      // carryOut is 0 or 1 at this point, so the test only maps it to the returned flag.
      if (carryOut <= 0L) {
         return carried;
      } else {
         carried = true;
         return carried;
      }
   }

   /**
    * Subtracts operand in place; with both inputs below the modulus, a borrow means the true
    * difference is negative by less than the modulus, so adding the modulus once restores the
    * range.
    */
   @Override
   void subtract(FieldElement2 operand) {
      // on borrow out, add the modulus back
      if (this.subtractRaw((Field256Element)operand)) {
         // The carry that addRaw returns here is dropped because it cancels the earlier wrap: with
         // a modulus of 7 for illustration, 2 − 5 wraps to 2^256 − 3, and adding 7 carries out and
         // leaves 4.
         this.addRaw(this.context.modulus);
      }

   }

   /**
    * Subtracts other from this, using an arithmetic shift >> 32 to get a borrow of −1 or 0: each
    * column value lies in [−2^32, 2^32), so its sign fills the upper half. Masking keeps the
    * two's-complement low word, so 0 − 1 gives −1, which is stored as 0xFFFFFFFF with a borrow of
    * −1.
    */
   private boolean subtractRaw(Field256Element other) {
      boolean borrowed = false;
      long borrowOut = 0L;
      long diff0;
      long borrowA = (diff0 = this.word0 - other.word0) >> 32;
      this.word0 = diff0 & 4294967295L;
      long diff1;
      // The borrow is added rather than subtracted because it is already −1 or 0.
      long borrowB = (diff1 = this.word1 - other.word1 + borrowA) >> 32;
      this.word1 = diff1 & 4294967295L;
      long diff2;
      long borrowC = (diff2 = this.word2 - other.word2 + borrowB) >> 32;
      this.word2 = diff2 & 4294967295L;
      long diff3;
      borrowA = (diff3 = this.word3 - other.word3 + borrowC) >> 32;
      this.word3 = diff3 & 4294967295L;
      long diff4;
      borrowB = (diff4 = this.word4 - other.word4 + borrowA) >> 32;
      this.word4 = diff4 & 4294967295L;
      long diff5;
      borrowC = (diff5 = this.word5 - other.word5 + borrowB) >> 32;
      this.word5 = diff5 & 4294967295L;
      long diff6;
      borrowA = (diff6 = this.word6 - other.word6 + borrowC) >> 32;
      this.word6 = diff6 & 4294967295L;
      long diff7;
      borrowOut = (diff7 = this.word7 - other.word7 + borrowA) >> 32;
      this.word7 = diff7 & 4294967295L;
      // A negative final borrow means other was larger, and the stored words hold the difference
      // plus 2^256.
      if (borrowOut >= 0L) {
         return borrowed;
      } else {
         borrowed = true;
         return borrowed;
      }
   }

   // schoolbook product, column by column; the 512-bit result is reduced into result
   @Override
   void multiply(FieldElement2 operand, FieldElement2 result) {
      // Each product of two 32-bit words fits in 64 unsigned bits but can exceed Long.MAX_VALUE;
      // the bits are still exact, so >>> 32 and the 32-bit mask recover the unsigned high and low
      // halves.
      Field256Element other = (Field256Element)operand;
      long p00 = this.word0 * other.word0;
      long r0 = p00 & 4294967295L;
      long p10 = this.word1 * other.word0;
      long p01 = this.word0 * other.word1;
      // Column k sums the low halves of the products whose indices add to k, the high halves of
      // those adding to k − 1, and the carry from the column before; at most 17 terms, each below
      // 2^32, so the long never overflows.
      long acc1 = (p00 >>> 32) + (p10 & 4294967295L) + (p01 & 4294967295L);
      long r1 = acc1 & 4294967295L;
      long p20 = this.word2 * other.word0;
      long p11 = this.word1 * other.word1;
      long p02 = this.word0 * other.word2;
      long acc2 = (acc1 >>> 32) + (p10 >>> 32) + (p01 >>> 32) + (p20 & 4294967295L) + (p11 & 4294967295L) + (p02 & 4294967295L);
      long r2 = acc2 & 4294967295L;
      long p30 = this.word3 * other.word0;
      long p21 = this.word2 * other.word1;
      long p12 = this.word1 * other.word2;
      long p03 = this.word0 * other.word3;
      long acc3 = (acc2 >>> 32) + (p20 >>> 32) + (p11 >>> 32) + (p02 >>> 32) + (p30 & 4294967295L) + (p21 & 4294967295L) + (p12 & 4294967295L) + (p03 & 4294967295L);
      long r3 = acc3 & 4294967295L;
      long p40 = this.word4 * other.word0;
      long p31 = this.word3 * other.word1;
      long p22 = this.word2 * other.word2;
      long p13 = this.word1 * other.word3;
      long p04 = this.word0 * other.word4;
      long acc4 = (acc3 >>> 32) + (p30 >>> 32) + (p21 >>> 32) + (p12 >>> 32) + (p03 >>> 32) + (p40 & 4294967295L) + (p31 & 4294967295L) + (p22 & 4294967295L) + (p13 & 4294967295L) + (p04 & 4294967295L);
      long r4 = acc4 & 4294967295L;
      long p50 = this.word5 * other.word0;
      long p41 = this.word4 * other.word1;
      long p32 = this.word3 * other.word2;
      long p23 = this.word2 * other.word3;
      long p14 = this.word1 * other.word4;
      long p05 = this.word0 * other.word5;
      long acc5 = (acc4 >>> 32) + (p40 >>> 32) + (p31 >>> 32) + (p22 >>> 32) + (p13 >>> 32) + (p04 >>> 32) + (p50 & 4294967295L) + (p41 & 4294967295L) + (p32 & 4294967295L) + (p23 & 4294967295L) + (p14 & 4294967295L) + (p05 & 4294967295L);
      long r5 = acc5 & 4294967295L;
      long p60 = this.word6 * other.word0;
      long p51 = this.word5 * other.word1;
      long p42 = this.word4 * other.word2;
      long p33 = this.word3 * other.word3;
      long p24 = this.word2 * other.word4;
      long p15 = this.word1 * other.word5;
      long p06 = this.word0 * other.word6;
      long acc6 = (acc5 >>> 32) + (p50 >>> 32) + (p41 >>> 32) + (p32 >>> 32) + (p23 >>> 32) + (p14 >>> 32) + (p05 >>> 32) + (p60 & 4294967295L) + (p51 & 4294967295L) + (p42 & 4294967295L) + (p33 & 4294967295L) + (p24 & 4294967295L) + (p15 & 4294967295L) + (p06 & 4294967295L);
      long r6 = acc6 & 4294967295L;
      long p70 = this.word7 * other.word0;
      long p61 = this.word6 * other.word1;
      long p52 = this.word5 * other.word2;
      long p43 = this.word4 * other.word3;
      long p34 = this.word3 * other.word4;
      long p25 = this.word2 * other.word5;
      long p16 = this.word1 * other.word6;
      long p07 = this.word0 * other.word7;
      // Column 7 is the widest, with eight low halves, seven high halves and the carry, and its
      // carry into column 8 stays below 32.
      long acc7 = (acc6 >>> 32) + (p60 >>> 32) + (p51 >>> 32) + (p42 >>> 32) + (p33 >>> 32) + (p24 >>> 32) + (p15 >>> 32) + (p06 >>> 32) + (p70 & 4294967295L) + (p61 & 4294967295L) + (p52 & 4294967295L) + (p43 & 4294967295L) + (p34 & 4294967295L) + (p25 & 4294967295L) + (p16 & 4294967295L) + (p07 & 4294967295L);
      long r7 = acc7 & 4294967295L;
      long p71 = this.word7 * other.word1;
      long p62 = this.word6 * other.word2;
      long p53 = this.word5 * other.word3;
      long p44 = this.word4 * other.word4;
      long p35 = this.word3 * other.word5;
      long p26 = this.word2 * other.word6;
      long p17 = this.word1 * other.word7;
      long acc8 = (acc7 >>> 32) + (p70 >>> 32) + (p61 >>> 32) + (p52 >>> 32) + (p43 >>> 32) + (p34 >>> 32) + (p25 >>> 32) + (p16 >>> 32) + (p07 >>> 32) + (p71 & 4294967295L) + (p62 & 4294967295L) + (p53 & 4294967295L) + (p44 & 4294967295L) + (p35 & 4294967295L) + (p26 & 4294967295L) + (p17 & 4294967295L);
      long r8 = acc8 & 4294967295L;
      long p72 = this.word7 * other.word2;
      long p63 = this.word6 * other.word3;
      long p54 = this.word5 * other.word4;
      long p45 = this.word4 * other.word5;
      long p36 = this.word3 * other.word6;
      long p27 = this.word2 * other.word7;
      long acc9 = (acc8 >>> 32) + (p71 >>> 32) + (p62 >>> 32) + (p53 >>> 32) + (p44 >>> 32) + (p35 >>> 32) + (p26 >>> 32) + (p17 >>> 32) + (p72 & 4294967295L) + (p63 & 4294967295L) + (p54 & 4294967295L) + (p45 & 4294967295L) + (p36 & 4294967295L) + (p27 & 4294967295L);
      long r9 = acc9 & 4294967295L;
      long p73 = this.word7 * other.word3;
      long p64 = this.word6 * other.word4;
      long p55 = this.word5 * other.word5;
      long p46 = this.word4 * other.word6;
      long p37 = this.word3 * other.word7;
      long acc10 = (acc9 >>> 32) + (p72 >>> 32) + (p63 >>> 32) + (p54 >>> 32) + (p45 >>> 32) + (p36 >>> 32) + (p27 >>> 32) + (p73 & 4294967295L) + (p64 & 4294967295L) + (p55 & 4294967295L) + (p46 & 4294967295L) + (p37 & 4294967295L);
      long r10 = acc10 & 4294967295L;
      long p74 = this.word7 * other.word4;
      long p65 = this.word6 * other.word5;
      long p56 = this.word5 * other.word6;
      long p47 = this.word4 * other.word7;
      long acc11 = (acc10 >>> 32) + (p73 >>> 32) + (p64 >>> 32) + (p55 >>> 32) + (p46 >>> 32) + (p37 >>> 32) + (p74 & 4294967295L) + (p65 & 4294967295L) + (p56 & 4294967295L) + (p47 & 4294967295L);
      long r11 = acc11 & 4294967295L;
      long p75 = this.word7 * other.word5;
      long p66 = this.word6 * other.word6;
      long p57 = this.word5 * other.word7;
      long acc12 = (acc11 >>> 32) + (p74 >>> 32) + (p65 >>> 32) + (p56 >>> 32) + (p47 >>> 32) + (p75 & 4294967295L) + (p66 & 4294967295L) + (p57 & 4294967295L);
      long r12 = acc12 & 4294967295L;
      long p76 = this.word7 * other.word6;
      long p67 = this.word6 * other.word7;
      long acc13 = (acc12 >>> 32) + (p75 >>> 32) + (p66 >>> 32) + (p57 >>> 32) + (p76 & 4294967295L) + (p67 & 4294967295L);
      long r13 = acc13 & 4294967295L;
      long p77 = this.word7 * other.word7;
      long acc14 = (acc13 >>> 32) + (p76 >>> 32) + (p67 >>> 32) + (p77 & 4294967295L);
      long r14 = acc14 & 4294967295L;
      // The sixteenth word is the column-14 carry plus the high half of p77; because a
      // 256-by-256-bit product is below 2^512, it is below 2^32. All input words are read into
      // locals before this call, so result may be this or operand.
      this.context.formula.mod(r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12, r13, r14, (acc14 >>> 32) + (p77 >>> 32), (Field256Element)result);
   }

   // squaring: cross products are computed once and doubled
   @Override
   void square(FieldElement2 result) {
      // Uses the same column layout as multiply with this as both inputs; because pij equals pji,
      // each column adds its diagonal square once and doubles the sum of its remaining halves with
      // << 1.
      long p00 = this.word0 * this.word0;
      long r0 = p00 & 4294967295L;
      long p10 = this.word1 * this.word0;
      // Column 1 holds only the cross product of word0 and word1, which appears twice in the full
      // product and so is doubled.
      long acc1 = (p00 >>> 32) + ((p10 & 4294967295L) << 1);
      long r1 = acc1 & 4294967295L;
      long p20 = this.word2 * this.word0;
      long p11 = this.word1 * this.word1;
      // Column 2 adds the carry and the low half of p11 once, and twice the sum of the high half
      // of p10 and the low half of p20.
      long acc2 = (acc1 >>> 32) + (p11 & 4294967295L) + ((p10 >>> 32) + (p20 & 4294967295L) << 1);
      long r2 = acc2 & 4294967295L;
      long p30 = this.word3 * this.word0;
      long p21 = this.word2 * this.word1;
      long acc3 = (acc2 >>> 32) + (p11 >>> 32) + ((p20 >>> 32) + (p30 & 4294967295L) + (p21 & 4294967295L) << 1);
      long r3 = acc3 & 4294967295L;
      long p40 = this.word4 * this.word0;
      long p31 = this.word3 * this.word1;
      long p22 = this.word2 * this.word2;
      long acc4 = (acc3 >>> 32) + (p22 & 4294967295L) + ((p30 >>> 32) + (p21 >>> 32) + (p40 & 4294967295L) + (p31 & 4294967295L) << 1);
      long r4 = acc4 & 4294967295L;
      long p50 = this.word5 * this.word0;
      long p41 = this.word4 * this.word1;
      long p32 = this.word3 * this.word2;
      long acc5 = (acc4 >>> 32) + (p22 >>> 32) + ((p40 >>> 32) + (p31 >>> 32) + (p50 & 4294967295L) + (p41 & 4294967295L) + (p32 & 4294967295L) << 1);
      long r5 = acc5 & 4294967295L;
      long p60 = this.word6 * this.word0;
      long p51 = this.word5 * this.word1;
      long p42 = this.word4 * this.word2;
      long p33 = this.word3 * this.word3;
      long acc6 = (acc5 >>> 32) + (p33 & 4294967295L) + ((p50 >>> 32) + (p41 >>> 32) + (p32 >>> 32) + (p60 & 4294967295L) + (p51 & 4294967295L) + (p42 & 4294967295L) << 1);
      long r6 = acc6 & 4294967295L;
      long p70 = this.word7 * this.word0;
      long p61 = this.word6 * this.word1;
      long p52 = this.word5 * this.word2;
      long p43 = this.word4 * this.word3;
      long acc7 = (acc6 >>> 32) + (p33 >>> 32) + ((p60 >>> 32) + (p51 >>> 32) + (p42 >>> 32) + (p70 & 4294967295L) + (p61 & 4294967295L) + (p52 & 4294967295L) + (p43 & 4294967295L) << 1);
      long r7 = acc7 & 4294967295L;
      long p71 = this.word7 * this.word1;
      long p62 = this.word6 * this.word2;
      long p53 = this.word5 * this.word3;
      long p44 = this.word4 * this.word4;
      long acc8 = (acc7 >>> 32) + (p44 & 4294967295L) + ((p70 >>> 32) + (p61 >>> 32) + (p52 >>> 32) + (p43 >>> 32) + (p71 & 4294967295L) + (p62 & 4294967295L) + (p53 & 4294967295L) << 1);
      long r8 = acc8 & 4294967295L;
      long p72 = this.word7 * this.word2;
      long p63 = this.word6 * this.word3;
      long p54 = this.word5 * this.word4;
      long acc9 = (acc8 >>> 32) + (p44 >>> 32) + ((p71 >>> 32) + (p62 >>> 32) + (p53 >>> 32) + (p72 & 4294967295L) + (p63 & 4294967295L) + (p54 & 4294967295L) << 1);
      long r9 = acc9 & 4294967295L;
      long p73 = this.word7 * this.word3;
      long p64 = this.word6 * this.word4;
      long p55 = this.word5 * this.word5;
      long acc10 = (acc9 >>> 32) + (p55 & 4294967295L) + ((p72 >>> 32) + (p63 >>> 32) + (p54 >>> 32) + (p73 & 4294967295L) + (p64 & 4294967295L) << 1);
      long r10 = acc10 & 4294967295L;
      long p74 = this.word7 * this.word4;
      long p65 = this.word6 * this.word5;
      long acc11 = (acc10 >>> 32) + (p55 >>> 32) + ((p73 >>> 32) + (p64 >>> 32) + (p74 & 4294967295L) + (p65 & 4294967295L) << 1);
      long r11 = acc11 & 4294967295L;
      long p75 = this.word7 * this.word5;
      long p66 = this.word6 * this.word6;
      long acc12 = (acc11 >>> 32) + (p66 & 4294967295L) + ((p74 >>> 32) + (p65 >>> 32) + (p75 & 4294967295L) << 1);
      long r12 = acc12 & 4294967295L;
      long p76 = this.word7 * this.word6;
      long acc13 = (acc12 >>> 32) + (p66 >>> 32) + ((p75 >>> 32) + (p76 & 4294967295L) << 1);
      long r13 = acc13 & 4294967295L;
      long p77 = this.word7 * this.word7;
      // Shift operators bind left to right, so p76 >>> 32 << 1 doubles the high half of p76.
      long acc14 = (acc13 >>> 32) + (p77 & 4294967295L) + (p76 >>> 32 << 1);
      // As in multiply, every word is read before formula.mod runs, so result may be this element.
      this.context.formula.mod(r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12, r13, acc14 & 4294967295L, (acc14 >>> 32) + (p77 >>> 32), (Field256Element)result);
   }

   /**
    * Doubles in place by shifting the 256-bit value left one bit; each word takes bit 31 of the
    * word below as its new bit 0, so word0 = 0x80000000 becomes 0 and sets bit 0 of word1.
    */
   @Override
   void twice() {
      long w0 = this.word0;
      this.word0 = w0 << 1 & 4294967295L;
      long w1 = this.word1;
      this.word1 = (w1 << 1 | w0 >>> 31) & 4294967295L;
      // Words are kept below 2^32, so masking the old values changes nothing, while the mask after
      // each shift drops the bit pushed past bit 31.
      long w2 = this.word2 & 4294967295L;
      this.word2 = (w2 << 1 | w1 >>> 31) & 4294967295L;
      long w3 = this.word3 & 4294967295L;
      this.word3 = (w3 << 1 | w2 >>> 31) & 4294967295L;
      long w4 = this.word4 & 4294967295L;
      this.word4 = (w4 << 1 | w3 >>> 31) & 4294967295L;
      long w5 = this.word5 & 4294967295L;
      this.word5 = (w5 << 1 | w4 >>> 31) & 4294967295L;
      long w6 = this.word6 & 4294967295L;
      this.word6 = (w6 << 1 | w5 >>> 31) & 4294967295L;
      long w7 = this.word7 & 4294967295L;
      this.word7 = (w7 << 1 | w6 >>> 31) & 4294967295L;
      // Bit 31 of the old word7 is the bit shifted out, so the doubled value is at least 2^256;
      // subtracting the modulus with wraparound then gives the remainder, provided the input was
      // below the modulus.
      if ((w7 & 2147483648L) != 0L) {
         this.subtractRaw(this.context.modulus);
      } else if (this.isGreaterOrEqual(this.context.modulus)) {
         this.subtractRaw(this.context.modulus);
      }

   }

   /**
    * Compares the eight words only, not the context, so two elements holding the same number under
    * different contexts count as equal; the first word that differs, starting at word0, returns
    * false.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj != null && obj instanceof Field256Element) {
         Field256Element other = (Field256Element)obj;
         return this.word0 != other.word0 ? false : (this.word1 != other.word1 ? false : (this.word2 != other.word2 ? false : (this.word3 != other.word3 ? false : (this.word4 != other.word4 ? false : (this.word5 != other.word5 ? false : (this.word6 != other.word6 ? false : this.word7 == other.word7))))));
      } else {
         return false;
      }
   }

   /**
    * Folds each word's low 32 bits, taken by the int cast, into a 31-based rolling hash seeded
    * with 7; equal words give equal hashes, matching equals.
    */
   @Override
   public int hashCode() {
      int hash = 7;
      hash = 31 * hash + (int)this.word0;
      hash = 31 * hash + (int)this.word1;
      hash = 31 * hash + (int)this.word2;
      hash = 31 * hash + (int)this.word3;
      hash = 31 * hash + (int)this.word4;
      hash = 31 * hash + (int)this.word5;
      hash = 31 * hash + (int)this.word6;
      hash = 31 * hash + (int)this.word7;
      return hash;
   }

   /**
    * Tests the stored words as they are, with no reduction first.
    */
   @Override
   boolean isZero() {
      return this.word0 == 0L && this.word1 == 0L && this.word2 == 0L && this.word3 == 0L && this.word4 == 0L && this.word5 == 0L && this.word6 == 0L && this.word7 == 0L;
   }

   // true when this value is greater than or equal to the other
   @Override
   boolean isGreaterOrEqual(FieldElement2 operand) {
      // Compares from the most significant word down and decides at the first word that differs;
      // every word is a non-negative long below 2^32, so signed comparison matches unsigned order,
      // and equal values reach word0 and return true.
      Field256Element other = (Field256Element)operand;
      if (this.word7 == other.word7) {
         if (this.word6 == other.word6) {
            if (this.word5 == other.word5) {
               if (this.word4 == other.word4) {
                  if (this.word3 == other.word3) {
                     if (this.word2 == other.word2) {
                        if (this.word1 == other.word1) {
                           if (this.word0 < other.word0) {
                              return false;
                           } else {
                              return true;
                           }
                        } else {
                           return this.word1 > other.word1;
                        }
                     } else {
                        return this.word2 > other.word2;
                     }
                  } else {
                     return this.word3 > other.word3;
                  }
               } else {
                  return this.word4 > other.word4;
               }
            } else {
               return this.word5 > other.word5;
            }
         } else {
            return this.word6 > other.word6;
         }
      } else {
         return this.word7 > other.word7;
      }
   }

   /**
    * Copies all eight words from source, which must be a Field256Element; the context is not
    * copied.
    */
   @Override
   void assign(FieldElement2 source) {
      Field256Element other = (Field256Element)source;
      this.word0 = other.word0;
      this.word1 = other.word1;
      this.word2 = other.word2;
      this.word3 = other.word3;
      this.word4 = other.word4;
      this.word5 = other.word5;
      this.word6 = other.word6;
      this.word7 = other.word7;
   }

   /**
    * Loads value as a 32-byte big-endian array: toByteArray gives minimal two's-complement bytes,
    * so a longer array keeps only its last 32 bytes and a shorter one is zero-padded at the front.
    * For 2^255, toByteArray yields 33 bytes with a leading 0x00, which is cut off, leaving word7 =
    * 0x80000000. No reduction modulo the modulus is applied.
    */
   @Override
   void fromBigInteger(BigInteger value) {
      byte[] bytes = value.toByteArray();
      byte[] padded;
      if (bytes.length > 32) {
         padded = new byte[32];
         System.arraycopy(bytes, bytes.length - 32, padded, 0, 32);
         bytes = padded;
      } else if (bytes.length < 32) {
         padded = new byte[32];
         System.arraycopy(bytes, 0, padded, 32 - bytes.length, bytes.length);
         bytes = padded;
      }

      // The cast sign-extends bytes[0], but the final mask clears everything above bit 31; the
      // other bytes are masked with 255 before shifting.
      this.word7 = ((long)bytes[0] << 24 | ((long)bytes[1] & 255L) << 16 | ((long)bytes[2] & 255L) << 8 | (long)bytes[3] & 255L) & 4294967295L;
      this.word6 = ((long)bytes[4] << 24 | ((long)bytes[5] & 255L) << 16 | ((long)bytes[6] & 255L) << 8 | (long)bytes[7] & 255L) & 4294967295L;
      this.word5 = ((long)bytes[8] << 24 | ((long)bytes[9] & 255L) << 16 | ((long)bytes[10] & 255L) << 8 | (long)bytes[11] & 255L) & 4294967295L;
      this.word4 = ((long)bytes[12] << 24 | ((long)bytes[13] & 255L) << 16 | ((long)bytes[14] & 255L) << 8 | (long)bytes[15] & 255L) & 4294967295L;
      this.word3 = ((long)bytes[16] << 24 | ((long)bytes[17] & 255L) << 16 | ((long)bytes[18] & 255L) << 8 | (long)bytes[19] & 255L) & 4294967295L;
      this.word2 = ((long)bytes[20] << 24 | ((long)bytes[21] & 255L) << 16 | ((long)bytes[22] & 255L) << 8 | (long)bytes[23] & 255L) & 4294967295L;
      this.word1 = ((long)bytes[24] << 24 | ((long)bytes[25] & 255L) << 16 | ((long)bytes[26] & 255L) << 8 | (long)bytes[27] & 255L) & 4294967295L;
      this.word0 = ((long)bytes[28] << 24 | ((long)bytes[29] & 255L) << 16 | ((long)bytes[30] & 255L) << 8 | (long)bytes[31] & 255L) & 4294967295L;
   }

   /**
    * Sets the integer 1, with word0 = 1 and every other word 0; no context value is involved.
    */
   @Override
   void setOne() {
      this.word0 = 1L;
      this.word7 = this.word6 = this.word5 = this.word4 = this.word3 = this.word2 = this.word1 = 0L;
   }

   /**
    * Writes the words big-endian, word7 first, into 32 bytes; each (byte) cast keeps the low eight
    * bits of its shift, and signum 1 keeps the result non-negative even when bit 31 of word7 is
    * set.
    */
   @Override
   BigInteger toBigInteger() {
      byte[] bytes = new byte[32];
      bytes[0] = (byte)((int)(this.word7 >>> 24));
      bytes[1] = (byte)((int)(this.word7 >>> 16));
      bytes[2] = (byte)((int)(this.word7 >>> 8));
      bytes[3] = (byte)((int)this.word7);
      bytes[4] = (byte)((int)(this.word6 >>> 24));
      bytes[5] = (byte)((int)(this.word6 >>> 16));
      bytes[6] = (byte)((int)(this.word6 >>> 8));
      bytes[7] = (byte)((int)this.word6);
      bytes[8] = (byte)((int)(this.word5 >>> 24));
      bytes[9] = (byte)((int)(this.word5 >>> 16));
      bytes[10] = (byte)((int)(this.word5 >>> 8));
      bytes[11] = (byte)((int)this.word5);
      bytes[12] = (byte)((int)(this.word4 >>> 24));
      bytes[13] = (byte)((int)(this.word4 >>> 16));
      bytes[14] = (byte)((int)(this.word4 >>> 8));
      bytes[15] = (byte)((int)this.word4);
      bytes[16] = (byte)((int)(this.word3 >>> 24));
      bytes[17] = (byte)((int)(this.word3 >>> 16));
      bytes[18] = (byte)((int)(this.word3 >>> 8));
      bytes[19] = (byte)((int)this.word3);
      bytes[20] = (byte)((int)(this.word2 >>> 24));
      bytes[21] = (byte)((int)(this.word2 >>> 16));
      bytes[22] = (byte)((int)(this.word2 >>> 8));
      bytes[23] = (byte)((int)this.word2);
      bytes[24] = (byte)((int)(this.word1 >>> 24));
      bytes[25] = (byte)((int)(this.word1 >>> 16));
      bytes[26] = (byte)((int)(this.word1 >>> 8));
      bytes[27] = (byte)((int)this.word1);
      bytes[28] = (byte)((int)(this.word0 >>> 24));
      bytes[29] = (byte)((int)(this.word0 >>> 16));
      bytes[30] = (byte)((int)(this.word0 >>> 8));
      bytes[31] = (byte)((int)this.word0);
      return new BigInteger(1, bytes);
   }

   /**
    * Stores one raw word with no masking or reduction and returns the value written, so a caller
    * can store and reuse it in one expression; the arithmetic above relies on each word staying
    * below 2^32.
    */
   static long setWord0(Field256Element element, long value) {
      element.word0 = value;
      return value;
   }

   static long setWord1(Field256Element element, long value) {
      element.word1 = value;
      return value;
   }

   static long setWord2(Field256Element element, long value) {
      element.word2 = value;
      return value;
   }

   static long setWord3(Field256Element element, long value) {
      element.word3 = value;
      return value;
   }

   static long setWord4(Field256Element element, long value) {
      element.word4 = value;
      return value;
   }

   static long setWord5(Field256Element element, long value) {
      element.word5 = value;
      return value;
   }

   static long setWord6(Field256Element element, long value) {
      element.word6 = value;
      return value;
   }

   static long setWord7(Field256Element element, long value) {
      element.word7 = value;
      return value;
   }

   /**
    * Gives package code addRaw: it adds with no reduction and returns true on a carry out of
    * word7.
    */
   static boolean applyAddRaw(Field256Element target, Field256Element other) {
      return target.addRaw(other);
   }

   /**
    * Gives package code subtractRaw: it subtracts with no reduction and returns true on a borrow,
    * leaving the difference plus 2^256 in target.
    */
   static boolean applySubtractRaw(Field256Element target, Field256Element other) {
      return target.subtractRaw(other);
   }
}
