/*
 * Holds an element of a prime field whose modulus fits in 224 bits, as seven unsigned 32-bit limbs
 * kept in longs, and implements the ModularElement operations on them. Addition, subtraction and
 * doubling work limb by limb with carry or borrow, then correct with a single add or subtract of
 * curve.modulus, so they assume both operands are already below the modulus. Multiplication and
 * squaring build the full 448-bit product column by column as fourteen limbs and pass them, with a
 * result element, to curve.formula.mod. BigInteger conversion uses a 28-byte big-endian layout,
 * and the static limb setters and carry-returning helpers give the package's reduction formulas
 * direct access to the limbs.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

final class FieldElement224 extends ModularElement {
    /**
     * Limbs hold the value as the sum of wordN times 2^(32N), with word0 least significant; the
     * carry, compare and hash logic all assume each limb stays below 2^32.
     */
    private long word0;
    private long word1;
    private long word2;
    private long word3;
    private long word4;
    private long word5;
    private long word6;
    /**
     * Supplies the modulus that add, subtract and twice correct by, and the formula object that
     * multiply and square use to turn their 14-limb product into result.
     */
    final PrimeCurveGamma curve;

    /**
     * All limbs keep Java's default of 0, so the new element is zero.
     */
    FieldElement224(PrimeCurveGamma curve) {
        super(curve);
        this.curve = curve;
    }

    FieldElement224(PrimeCurveGamma curve, BigInteger x) {
        super(curve);
        this.curve = curve;
        // The curve field is set first because fromBigInteger only fills the limbs; the value is
        // stored without reduction modulo the modulus.
        this.fromBigInteger(x);
    }

    FieldElement224(PrimeCurveGamma curve, FieldElement2 other) {
        super(curve);
        this.curve = curve;
        // Copies only the limbs; other must be a FieldElement224 or the cast in assign throws
        // ClassCastException.
        this.assign(other);
    }

    /**
     * With both operands below the modulus p the sum is below 2p, so one subtraction of p is
     * always enough.
     */
    @Override
    void add(FieldElement2 other) {
        // reduce by the modulus on overflow or when the sum is not below it
        if (this.addRaw((FieldElement224)other)) {
            // On carry the true sum is 2^224 plus the stored limbs; subtracting p wraps back below
            // 2^224, and the borrow lost there cancels the lost carry, leaving sum minus p.
            this.subtractRaw(this.curve.modulus);
        } else if (this.isGreaterOrEqual(this.curve.modulus)) {
            this.subtractRaw(this.curve.modulus);
        }

    }

    private boolean addRaw(FieldElement224 fieldElement224) {
        // Each limb sum is at most 2(2^32 - 1) + 1, below 2^33, so sumN >>> 32 is a carry of 0 or
        // 1; for example 0xFFFFFFFF + 0x00000001 gives sum0 = 0x100000000, word0 = 0 and a carry
        // of 1 into word1.
        long sum0 = this.word0 + fieldElement224.word0;
        this.word0 = sum0 & 4294967295L;
        long sum1 = this.word1 + fieldElement224.word1 + (sum0 >>> 32);
        this.word1 = sum1 & 4294967295L;
        long sum2 = this.word2 + fieldElement224.word2 + (sum1 >>> 32);
        this.word2 = sum2 & 4294967295L;
        long sum3 = this.word3 + fieldElement224.word3 + (sum2 >>> 32);
        this.word3 = sum3 & 4294967295L;
        long sum4 = this.word4 + fieldElement224.word4 + (sum3 >>> 32);
        this.word4 = sum4 & 4294967295L;
        long sum5 = this.word5 + fieldElement224.word5 + (sum4 >>> 32);
        this.word5 = sum5 & 4294967295L;
        long sum6 = this.word6 + fieldElement224.word6 + (sum5 >>> 32);
        this.word6 = sum6 & 4294967295L;
        // True when the sum reached 2^224; the stored limbs then hold the sum minus 2^224.
        return sum6 >>> 32 > 0L;
    }

    /**
     * With operands below p, a borrow leaves a - b + 2^224 stored; adding p yields a - b + p +
     * 2^224, and dropping the carry from that add leaves a - b + p, which is in range.
     */
    @Override
    void subtract(FieldElement2 other) {
        // add the modulus back on borrow
        if (this.subtractRaw((FieldElement224)other)) {
            this.addRaw(this.curve.modulus);
        }

    }

    private boolean subtractRaw(FieldElement224 fieldElement224) {
        // The arithmetic shift turns a negative difference into a borrow of -1 and a non-negative
        // one into 0; for example 0 - 1 = -1 stores 0xFFFFFFFF and passes -1 into the next limb.
        long diff0 = this.word0 - fieldElement224.word0;
        this.word0 = diff0 & 4294967295L;
        long diff1 = this.word1 - fieldElement224.word1 + (diff0 >> 32);
        this.word1 = diff1 & 4294967295L;
        long diff2 = this.word2 - fieldElement224.word2 + (diff1 >> 32);
        this.word2 = diff2 & 4294967295L;
        long diff3 = this.word3 - fieldElement224.word3 + (diff2 >> 32);
        this.word3 = diff3 & 4294967295L;
        long diff4 = this.word4 - fieldElement224.word4 + (diff3 >> 32);
        this.word4 = diff4 & 4294967295L;
        long diff5 = this.word5 - fieldElement224.word5 + (diff4 >> 32);
        this.word5 = diff5 & 4294967295L;
        long diff6 = this.word6 - fieldElement224.word6 + (diff5 >> 32);
        this.word6 = diff6 & 4294967295L;
        // True when the top limb still borrowed, meaning the stored limbs are the difference plus
        // 2^224.
        return diff6 >> 32 < 0L;
    }

    /**
     * Every limb of this and other is read into locals before the mod call and none is read after
     * it, so result may be this or other.
     */
    @Override
    void multiply(FieldElement2 other, FieldElement2 result) {
        FieldElement224 fieldElement224 = (FieldElement224)other;
        // A limb product can reach (2^32 - 1)^2 = 2^64 - 2^33 + 1, above Long.MAX_VALUE, so
        // products are only read as unsigned through >>> 32 and the low mask, never by sign.
        long p00 = this.word0 * fieldElement224.word0;
        long r0 = p00 & 4294967295L;
        long p10 = this.word1 * fieldElement224.word0;
        long p01 = this.word0 * fieldElement224.word1;
        // Column k adds the carry from column k-1, the high halves of column k-1's products and
        // the low halves of column k's products; no column has more than fourteen such terms, each
        // below 2^32, so a column stays below 2^36 and never overflows.
        long col1 = (p00 >>> 32) + (p10 & 4294967295L) + (p01 & 4294967295L);
        long r1 = col1 & 4294967295L;
        long p20 = this.word2 * fieldElement224.word0;
        long p11 = this.word1 * fieldElement224.word1;
        long p02 = this.word0 * fieldElement224.word2;
        long col2 = (col1 >>> 32) + (p10 >>> 32) + (p01 >>> 32) + (p20 & 4294967295L) + (p11 & 4294967295L) + (p02 & 4294967295L);
        long r2 = col2 & 4294967295L;
        long p30 = this.word3 * fieldElement224.word0;
        long p21 = this.word2 * fieldElement224.word1;
        long p12 = this.word1 * fieldElement224.word2;
        long p03 = this.word0 * fieldElement224.word3;
        long col3 = (col2 >>> 32) + (p20 >>> 32) + (p11 >>> 32) + (p02 >>> 32) + (p30 & 4294967295L) + (p21 & 4294967295L)
                + (p12 & 4294967295L) + (p03 & 4294967295L);
        long r3 = col3 & 4294967295L;
        long p40 = this.word4 * fieldElement224.word0;
        long p31 = this.word3 * fieldElement224.word1;
        long p22 = this.word2 * fieldElement224.word2;
        long p13 = this.word1 * fieldElement224.word3;
        long p04 = this.word0 * fieldElement224.word4;
        long col4 = (col3 >>> 32) + (p30 >>> 32) + (p21 >>> 32) + (p12 >>> 32) + (p03 >>> 32) + (p40 & 4294967295L)
                + (p31 & 4294967295L) + (p22 & 4294967295L) + (p13 & 4294967295L) + (p04 & 4294967295L);
        long r4 = col4 & 4294967295L;
        long p50 = this.word5 * fieldElement224.word0;
        long p41 = this.word4 * fieldElement224.word1;
        long p32 = this.word3 * fieldElement224.word2;
        long p23 = this.word2 * fieldElement224.word3;
        long p14 = this.word1 * fieldElement224.word4;
        long p05 = this.word0 * fieldElement224.word5;
        long col5 = (col4 >>> 32) + (p40 >>> 32) + (p31 >>> 32) + (p22 >>> 32) + (p13 >>> 32) + (p04 >>> 32)
                + (p50 & 4294967295L) + (p41 & 4294967295L) + (p32 & 4294967295L) + (p23 & 4294967295L)
                + (p14 & 4294967295L) + (p05 & 4294967295L);
        long r5 = col5 & 4294967295L;
        long p60 = this.word6 * fieldElement224.word0;
        long p51 = this.word5 * fieldElement224.word1;
        long p42 = this.word4 * fieldElement224.word2;
        long p33 = this.word3 * fieldElement224.word3;
        long p24 = this.word2 * fieldElement224.word4;
        long p15 = this.word1 * fieldElement224.word5;
        long p06 = this.word0 * fieldElement224.word6;
        long col6 = (col5 >>> 32) + (p50 >>> 32) + (p41 >>> 32) + (p32 >>> 32) + (p23 >>> 32) + (p14 >>> 32)
                + (p05 >>> 32) + (p60 & 4294967295L) + (p51 & 4294967295L) + (p42 & 4294967295L) + (p33 & 4294967295L)
                + (p24 & 4294967295L) + (p15 & 4294967295L) + (p06 & 4294967295L);
        long r6 = col6 & 4294967295L;
        long p61 = this.word6 * fieldElement224.word1;
        long p52 = this.word5 * fieldElement224.word2;
        long p43 = this.word4 * fieldElement224.word3;
        long p34 = this.word3 * fieldElement224.word4;
        long p25 = this.word2 * fieldElement224.word5;
        long p16 = this.word1 * fieldElement224.word6;
        long col7 = (col6 >>> 32) + (p60 >>> 32) + (p51 >>> 32) + (p42 >>> 32) + (p33 >>> 32) + (p24 >>> 32)
                + (p15 >>> 32) + (p06 >>> 32) + (p61 & 4294967295L) + (p52 & 4294967295L) + (p43 & 4294967295L)
                + (p34 & 4294967295L) + (p25 & 4294967295L) + (p16 & 4294967295L);
        long r7 = col7 & 4294967295L;
        long p62 = this.word6 * fieldElement224.word2;
        long p53 = this.word5 * fieldElement224.word3;
        long p44 = this.word4 * fieldElement224.word4;
        long p35 = this.word3 * fieldElement224.word5;
        long p26 = this.word2 * fieldElement224.word6;
        long col8 = (col7 >>> 32) + (p61 >>> 32) + (p52 >>> 32) + (p43 >>> 32) + (p34 >>> 32) + (p25 >>> 32)
                + (p16 >>> 32) + (p62 & 4294967295L) + (p53 & 4294967295L) + (p44 & 4294967295L) + (p35 & 4294967295L)
                + (p26 & 4294967295L);
        long r8 = col8 & 4294967295L;
        long p63 = this.word6 * fieldElement224.word3;
        long p54 = this.word5 * fieldElement224.word4;
        long p45 = this.word4 * fieldElement224.word5;
        long p36 = this.word3 * fieldElement224.word6;
        long col9 = (col8 >>> 32) + (p62 >>> 32) + (p53 >>> 32) + (p44 >>> 32) + (p35 >>> 32) + (p26 >>> 32)
                + (p63 & 4294967295L) + (p54 & 4294967295L) + (p45 & 4294967295L) + (p36 & 4294967295L);
        long r9 = col9 & 4294967295L;
        long p64 = this.word6 * fieldElement224.word4;
        long p55 = this.word5 * fieldElement224.word5;
        long p46 = this.word4 * fieldElement224.word6;
        long col10 = (col9 >>> 32) + (p63 >>> 32) + (p54 >>> 32) + (p45 >>> 32) + (p36 >>> 32) + (p64 & 4294967295L)
                + (p55 & 4294967295L) + (p46 & 4294967295L);
        long r10 = col10 & 4294967295L;
        long p65 = this.word6 * fieldElement224.word5;
        long p56 = this.word5 * fieldElement224.word6;
        long col11 = (col10 >>> 32) + (p64 >>> 32) + (p55 >>> 32) + (p46 >>> 32) + (p65 & 4294967295L) + (p56 & 4294967295L);
        long r11 = col11 & 4294967295L;
        long p66 = this.word6 * fieldElement224.word6;
        long col12 = (col11 >>> 32) + (p65 >>> 32) + (p56 >>> 32) + (p66 & 4294967295L);
        // The 14th limb joins the carry out of column 12 with the high half of word6 * word6;
        // limbs go least significant first, and because both inputs are below 2^224 the whole
        // product is below 2^448.
        this.curve.formula.mod(r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, col12 & 4294967295L,
                (col12 >>> 32) + (p66 >>> 32), (FieldElement224)result);
    }

    /**
     * Same column scheme as multiply, but each cross product wordI * wordJ with I != J appears
     * twice in a square, so it is computed once and its halves are summed inside the group that is
     * doubled with << 1, while each diagonal product wordI * wordI is added once.
     */
    @Override
    void square(FieldElement2 result) {
        long p00 = this.word0 * this.word0;
        long r0 = p00 & 4294967295L;
        long p10 = this.word1 * this.word0;
        // For example col1 = high(p00) + 2 * low(word1 * word0), matching multiply's high(p00) +
        // low(p10) + low(p01) since both cross products are equal there.
        long col1 = (p00 >>> 32) + ((p10 & 4294967295L) << 1);
        long r1 = col1 & 4294967295L;
        long p20 = this.word2 * this.word0;
        long p11 = this.word1 * this.word1;
        long col2 = (col1 >>> 32) + (p11 & 4294967295L) + (((p10 >>> 32) + (p20 & 4294967295L)) << 1);
        long r2 = col2 & 4294967295L;
        long p30 = this.word3 * this.word0;
        long p21 = this.word2 * this.word1;
        long col3 = (col2 >>> 32) + (p11 >>> 32) + (((p20 >>> 32) + (p30 & 4294967295L) + (p21 & 4294967295L)) << 1);
        long r3 = col3 & 4294967295L;
        long p40 = this.word4 * this.word0;
        long p31 = this.word3 * this.word1;
        long p22 = this.word2 * this.word2;
        long col4 = (col3 >>> 32) + (p22 & 4294967295L)
                + (((p30 >>> 32) + (p21 >>> 32) + (p40 & 4294967295L) + (p31 & 4294967295L)) << 1);
        long r4 = col4 & 4294967295L;
        long p50 = this.word5 * this.word0;
        long p41 = this.word4 * this.word1;
        long p32 = this.word3 * this.word2;
        long col5 = (col4 >>> 32) + (p22 >>> 32)
                + (((p40 >>> 32) + (p31 >>> 32) + (p50 & 4294967295L) + (p41 & 4294967295L) + (p32 & 4294967295L)) << 1);
        long r5 = col5 & 4294967295L;
        long p60 = this.word6 * this.word0;
        long p51 = this.word5 * this.word1;
        long p42 = this.word4 * this.word2;
        long p33 = this.word3 * this.word3;
        long col6 = (col5 >>> 32) + (p33 & 4294967295L) + (((p50 >>> 32) + (p41 >>> 32) + (p32 >>> 32)
                + (p60 & 4294967295L) + (p51 & 4294967295L) + (p42 & 4294967295L)) << 1);
        long r6 = col6 & 4294967295L;
        long p61 = this.word6 * this.word1;
        long p52 = this.word5 * this.word2;
        long p43 = this.word4 * this.word3;
        long col7 = (col6 >>> 32) + (p33 >>> 32) + (((p60 >>> 32) + (p51 >>> 32) + (p42 >>> 32) + (p61 & 4294967295L)
                + (p52 & 4294967295L) + (p43 & 4294967295L)) << 1);
        long r7 = col7 & 4294967295L;
        long p62 = this.word6 * this.word2;
        long p53 = this.word5 * this.word3;
        long p44 = this.word4 * this.word4;
        long col8 = (col7 >>> 32) + (p44 & 4294967295L)
                + (((p61 >>> 32) + (p52 >>> 32) + (p43 >>> 32) + (p62 & 4294967295L) + (p53 & 4294967295L)) << 1);
        long r8 = col8 & 4294967295L;
        long p63 = this.word6 * this.word3;
        long p54 = this.word5 * this.word4;
        long col9 = (col8 >>> 32) + (p44 >>> 32)
                + (((p62 >>> 32) + (p53 >>> 32) + (p63 & 4294967295L) + (p54 & 4294967295L)) << 1);
        long r9 = col9 & 4294967295L;
        long p64 = this.word6 * this.word4;
        long p55 = this.word5 * this.word5;
        long col10 = (col9 >>> 32) + (p55 & 4294967295L) + (((p63 >>> 32) + (p54 >>> 32) + (p64 & 4294967295L)) << 1);
        long r10 = col10 & 4294967295L;
        long p65 = this.word6 * this.word5;
        long col11 = (col10 >>> 32) + (p55 >>> 32) + (((p64 >>> 32) + (p65 & 4294967295L)) << 1);
        long r11 = col11 & 4294967295L;
        long p66 = this.word6 * this.word6;
        // Column 12 takes the doubled high half of word6 * word5 and the low half of word6 *
        // word6, and the last limb again joins its carry with the high half of word6 * word6.
        long col12 = (col11 >>> 32) + (p66 & 4294967295L) + ((p65 >>> 32) << 1);
        this.curve.formula.mod(r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, col12 & 4294967295L,
                (col12 >>> 32) + (p66 >>> 32), (FieldElement224)result);
    }

    /**
     * Doubles in place by a one-bit left shift across the limbs, then corrects like add; this must
     * be below the modulus for one subtraction to suffice.
     */
    @Override
    void twice() {
        long old0 = this.word0;
        // Bit 31 of each old limb moves into bit 0 of the next; for example word0 = 0x80000001
        // becomes 0x00000002 and sends 1 into word1.
        this.word0 = old0 << 1 & 4294967295L;
        long old1 = this.word1;
        this.word1 = (old1 << 1 | old0 >>> 31) & 4294967295L;
        long old2 = this.word2 & 4294967295L;
        this.word2 = (old2 << 1 | old1 >>> 31) & 4294967295L;
        long old3 = this.word3 & 4294967295L;
        this.word3 = (old3 << 1 | old2 >>> 31) & 4294967295L;
        long old4 = this.word4 & 4294967295L;
        this.word4 = (old4 << 1 | old3 >>> 31) & 4294967295L;
        long old5 = this.word5 & 4294967295L;
        this.word5 = (old5 << 1 | old4 >>> 31) & 4294967295L;
        long old6 = this.word6 & 4294967295L;
        this.word6 = (old6 << 1 | old5 >>> 31) & 4294967295L;
        // Bit 31 of old6 is bit 223 of the value, shifted out as bit 224, so this is the same
        // overflow case add handles by wrapping through one subtraction.
        if ((old6 & 0x80000000L) != 0L) {
            this.subtractRaw(this.curve.modulus);
        } else if (this.isGreaterOrEqual(this.curve.modulus)) {
            this.subtractRaw(this.curve.modulus);
        }

    }

    /**
     * Equality depends on the seven limbs only; the curve of either element is not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!(object instanceof FieldElement224)) {
            return false;
        }
        FieldElement224 fieldElement224 = (FieldElement224)object;
        if (this.word0 != fieldElement224.word0) {
            return false;
        }
        if (this.word1 != fieldElement224.word1) {
            return false;
        }
        if (this.word2 != fieldElement224.word2) {
            return false;
        }
        if (this.word3 != fieldElement224.word3) {
            return false;
        }
        if (this.word4 != fieldElement224.word4) {
            return false;
        }
        if (this.word5 != fieldElement224.word5) {
            return false;
        }
        if (this.word6 != fieldElement224.word6) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the low 32 bits of each limb, least significant first, with multiplier 31 from a
        // start of 7; equal limbs give equal hashes, which keeps it consistent with equals.
        int n = 7;
        n = 31 * n + (int)this.word0;
        n = 31 * n + (int)this.word1;
        n = 31 * n + (int)this.word2;
        n = 31 * n + (int)this.word3;
        n = 31 * n + (int)this.word4;
        n = 31 * n + (int)this.word5;
        n = 31 * n + (int)this.word6;
        return n;
    }

    @Override
    boolean isZero() {
        // True only for the all-zero limb pattern, so it matches the field's zero only for values
        // stored in reduced form.
        return this.word0 == 0L && this.word1 == 0L && this.word2 == 0L && this.word3 == 0L && this.word4 == 0L && this.word5 == 0L && this.word6 == 0L;
    }

    // true when this value is greater than or equal to the other
    @Override
    boolean isGreaterOrEqual(FieldElement2 other) {
        // Compares from the most significant limb down and the first unequal limb decides; for
        // example equal word6 with word5 of 3 against 2 returns true without looking lower, and
        // seven equal limbs return true.
        FieldElement224 fieldElement224 = (FieldElement224)other;
        if (this.word6 == fieldElement224.word6) {
            if (this.word5 == fieldElement224.word5) {
                if (this.word4 == fieldElement224.word4) {
                    if (this.word3 == fieldElement224.word3) {
                        if (this.word2 == fieldElement224.word2) {
                            if (this.word1 == fieldElement224.word1) {
                                return this.word0 >= fieldElement224.word0;
                            }
                            return this.word1 > fieldElement224.word1;
                        }
                        return this.word2 > fieldElement224.word2;
                    }
                    return this.word3 > fieldElement224.word3;
                }
                return this.word4 > fieldElement224.word4;
            }
            return this.word5 > fieldElement224.word5;
        }
        return this.word6 > fieldElement224.word6;
    }

    @Override
    void assign(FieldElement2 other) {
        // Copies limbs only; this keeps its own curve, and a non-FieldElement224 argument throws
        // ClassCastException at the cast.
        FieldElement224 fieldElement224 = (FieldElement224)other;
        this.word0 = fieldElement224.word0;
        this.word1 = fieldElement224.word1;
        this.word2 = fieldElement224.word2;
        this.word3 = fieldElement224.word3;
        this.word4 = fieldElement224.word4;
        this.word5 = fieldElement224.word5;
        this.word6 = fieldElement224.word6;
    }

    @Override
    void fromBigInteger(BigInteger bigInteger) {
        // toByteArray is big-endian two's complement and as short as possible, so its length
        // varies with the value and is normalized to exactly 28 bytes below.
        byte[] byArray = bigInteger.toByteArray();
        // A value using all 224 bits gets a leading 0x00 sign byte and 29 bytes, which keeping the
        // last 28 drops; a wider non-negative value loses its high bytes, leaving it modulo 2^224.
        if (byArray.length > 28) {
            byte[] byArray2 = new byte[28];
            System.arraycopy(byArray, byArray.length - 28, byArray2, 0, 28);
            byArray = byArray2;
        } else if (byArray.length < 28) {
            byte[] byArray3 = new byte[28];
            System.arraycopy(byArray, 0, byArray3, 28 - byArray.length, byArray.length);
            byArray = byArray3;
        }
        // Bytes 0 to 3 form the most significant limb word6; byArray[0] << 24 is an int that goes
        // negative when that byte's top bit is set, and the long cast sign-extends it, so the mask
        // on the next line clears the upper 32 bits.
        this.word6 = (long)(byArray[0] << 24 | (byArray[1] & 0xFF) << 16 | (byArray[2] & 0xFF) << 8 | (byArray[3] & 0xFF));
        this.word6 &= 4294967295L;
        this.word5 = (long)(byArray[4] << 24 | (byArray[5] & 0xFF) << 16 | (byArray[6] & 0xFF) << 8 | (byArray[7] & 0xFF));
        this.word5 &= 4294967295L;
        this.word4 = (long)(byArray[8] << 24 | (byArray[9] & 0xFF) << 16 | (byArray[10] & 0xFF) << 8 | (byArray[11] & 0xFF));
        this.word4 &= 4294967295L;
        this.word3 = (long)(byArray[12] << 24 | (byArray[13] & 0xFF) << 16 | (byArray[14] & 0xFF) << 8 | (byArray[15] & 0xFF));
        this.word3 &= 4294967295L;
        this.word2 = (long)(byArray[16] << 24 | (byArray[17] & 0xFF) << 16 | (byArray[18] & 0xFF) << 8 | (byArray[19] & 0xFF));
        this.word2 &= 4294967295L;
        this.word1 = (long)(byArray[20] << 24 | (byArray[21] & 0xFF) << 16 | (byArray[22] & 0xFF) << 8 | (byArray[23] & 0xFF));
        this.word1 &= 4294967295L;
        this.word0 = (long)(byArray[24] << 24 | (byArray[25] & 0xFF) << 16 | (byArray[26] & 0xFF) << 8 | (byArray[27] & 0xFF));
        this.word0 &= 4294967295L;
    }

    @Override
    void setOne() {
        this.word0 = 1L;
        this.word1 = 0L;
        this.word2 = 0L;
        this.word3 = 0L;
        this.word4 = 0L;
        this.word5 = 0L;
        this.word6 = 0L;
    }

    /**
     * Writes the limbs back in the big-endian order fromBigInteger reads, with the byte cast
     * keeping the low 8 bits of each shift.
     */
    @Override
    BigInteger toBigInteger() {
        byte[] byArray = new byte[28];
        byArray[0] = (byte)(this.word6 >>> 24);
        byArray[1] = (byte)(this.word6 >>> 16);
        byArray[2] = (byte)(this.word6 >>> 8);
        byArray[3] = (byte)this.word6;
        byArray[4] = (byte)(this.word5 >>> 24);
        byArray[5] = (byte)(this.word5 >>> 16);
        byArray[6] = (byte)(this.word5 >>> 8);
        byArray[7] = (byte)this.word5;
        byArray[8] = (byte)(this.word4 >>> 24);
        byArray[9] = (byte)(this.word4 >>> 16);
        byArray[10] = (byte)(this.word4 >>> 8);
        byArray[11] = (byte)this.word4;
        byArray[12] = (byte)(this.word3 >>> 24);
        byArray[13] = (byte)(this.word3 >>> 16);
        byArray[14] = (byte)(this.word3 >>> 8);
        byArray[15] = (byte)this.word3;
        byArray[16] = (byte)(this.word2 >>> 24);
        byArray[17] = (byte)(this.word2 >>> 16);
        byArray[18] = (byte)(this.word2 >>> 8);
        byArray[19] = (byte)this.word2;
        byArray[20] = (byte)(this.word1 >>> 24);
        byArray[21] = (byte)(this.word1 >>> 16);
        byArray[22] = (byte)(this.word1 >>> 8);
        byArray[23] = (byte)this.word1;
        byArray[24] = (byte)(this.word0 >>> 24);
        byArray[25] = (byte)(this.word0 >>> 16);
        byArray[26] = (byte)(this.word0 >>> 8);
        byArray[27] = (byte)this.word0;
        // Signum 1 reads the bytes as unsigned, so the result stays non-negative even when the top
        // byte is 0x80 or more.
        return new BigInteger(1, byArray);
    }

    /**
     * These set one limb of an element directly, for the reduction formulas of this package.
     */
    static long setWord0(FieldElement224 element, long value) {
        // The value is stored unmasked and returned so a formula can assign a limb inside a larger
        // expression; it must already be below 2^32 for the carry and compare logic elsewhere to
        // hold.
        element.word0 = value;
        return value;
    }

    static long setWord1(FieldElement224 element, long value) {
        element.word1 = value;
        return value;
    }

    static long setWord2(FieldElement224 element, long value) {
        element.word2 = value;
        return value;
    }

    static long setWord3(FieldElement224 element, long value) {
        element.word3 = value;
        return value;
    }

    static long setWord4(FieldElement224 element, long value) {
        element.word4 = value;
        return value;
    }

    static long setWord5(FieldElement224 element, long value) {
        element.word5 = value;
        return value;
    }

    static long setWord6(FieldElement224 element, long value) {
        element.word6 = value;
        return value;
    }

    /**
     * These expose the unreduced add and subtract of the modulus element, carry and borrow flag
     * included, so the reduction formulas can fold a carry back in.
     */
    static boolean addModulus(FieldElement224 target, FieldElement224 modulus) {
        // True when the 224-bit sum carried out, so target then holds the sum minus 2^224; nothing
        // is reduced here.
        return target.addRaw(modulus);
    }

    static boolean subtractModulus(FieldElement224 target, FieldElement224 modulus) {
        // True when the difference went negative, so target then holds it plus 2^224; no
        // correction is applied here.
        return target.subtractRaw(modulus);
    }
}
