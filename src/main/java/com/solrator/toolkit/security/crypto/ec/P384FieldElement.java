/*
 * Holds a residue modulo the modulus of a PrimeCurveZeta context as twelve 32-bit limbs in long
 * fields, and does the modular arithmetic on them in place. Addition, subtraction and doubling run
 * a carry or borrow chain across the limbs. For operands below context.modulus, they then add or
 * subtract the modulus once to bring the result back below it. Multiplication and squaring build
 * the full 768-bit product column by column in locals and hand the 24 words to
 * context.formula.mod, which writes into a target element. BigInteger conversion goes through
 * 48-byte big-endian arrays, and static setters let reduction code write limbs directly.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

final class P384FieldElement extends ModularElement {

    /**
     * Selects the low 32 bits of a long. It clears the carry out of a limb after each add or
     * subtract step, and takes the low half of a 64-bit limb product in multiply and square. It
     * also undoes the sign extension of the int built from four bytes in fromBigInteger.
     */
    private static final long MASK32 = 0xffffffffL;

    // 12 little-endian 32-bit limbs, each kept in [0, 2^32)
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

    /**
     * Supplies the modulus, itself a P384FieldElement that add, subtract and twice compare against
     * and add or subtract. It also supplies the formula whose mod reduces a 24-word product. Every
     * constructor sets this final field, and assign and equals look at limbs only, so it never
     * changes with the value.
     */
    final PrimeCurveZeta context;

    /**
     * Java zero-initialises the twelve limb fields, so this yields the value zero until setOne,
     * assign or fromBigInteger sets something else.
     */
    P384FieldElement(PrimeCurveZeta context) {
        super(context);
        this.context = context;
    }

    /**
     * The limbs come from fromBigInteger, so a value wider than 48 bytes keeps only its low 384
     * bits, and nothing here reduces it modulo context.modulus.
     */
    P384FieldElement(PrimeCurveZeta context, BigInteger value) {
        super(context);
        this.context = context;
        fromBigInteger(value);
    }

    /**
     * Copies the limbs through assign; element has to be a P384FieldElement, or the cast there
     * throws ClassCastException.
     */
    P384FieldElement(PrimeCurveZeta context, FieldElement2 element) {
        super(context);
        this.context = context;
        assign(element);
    }

    /**
     * Adds element in place modulo context.modulus, with both operands below the modulus, so the
     * true sum is below twice the modulus and one subtraction is enough. Example: this = modulus -
     * 1 and element = 2 give no carry and a sum of modulus + 1, and the single subtraction leaves
     * 1.
     */
    @Override
    void add(FieldElement2 element) {
        // A carry means the true sum reached 2^384, above the modulus, and the limbs hold sum -
        // 2^384. Subtracting the modulus then borrows past the top, and dropping that borrow
        // cancels the dropped carry, leaving exactly sum - modulus.
        if (addWithCarry((P384FieldElement) element)) {
            subtractWithBorrow(context.modulus);
        } else {
            // isGreaterOrEqual is also true on equality, so a sum equal to the prime becomes zero. For
            // inputs already below the prime, one subtraction is enough to bring the result below
            // it.
            if (isGreaterOrEqual(context.modulus)) {
                subtractWithBorrow(context.modulus);
            }
        }
    }

    /**
     * Adds value limb by limb with ripple carry. It leaves the low 384 bits of the sum in this
     * element and returns true when a carry leaves the top limb. It reduces nothing itself; add,
     * subtract, twice and addModulus decide what to do with the flag.
     */
    private boolean addWithCarry(P384FieldElement value) {
        // r is only set from the top limb; carries between limbs travel inside the limbs
        // themselves.
        long r = 0L;
        limb0 += value.limb0;
        // Each limb and each addend is below 2^32, so a limb sum plus the incoming carry stays
        // below 2^33, and the shift by 32 yields a carry of 0 or 1. The lower limb is masked only
        // after its carry has been read, which is why each mask trails one line behind.
        limb1 += value.limb1 + (limb0 >>> 32);
        limb0 &= MASK32;
        limb2 += value.limb2 + (limb1 >>> 32);
        limb1 &= MASK32;
        limb3 += value.limb3 + (limb2 >>> 32);
        limb2 &= MASK32;
        limb4 += value.limb4 + (limb3 >>> 32);
        limb3 &= MASK32;
        limb5 += value.limb5 + (limb4 >>> 32);
        limb4 &= MASK32;
        limb6 += value.limb6 + (limb5 >>> 32);
        limb5 &= MASK32;
        limb7 += value.limb7 + (limb6 >>> 32);
        limb6 &= MASK32;
        limb8 += value.limb8 + (limb7 >>> 32);
        limb7 &= MASK32;
        limb9 += value.limb9 + (limb8 >>> 32);
        limb8 &= MASK32;
        limb10 += value.limb10 + (limb9 >>> 32);
        limb9 &= MASK32;
        limb11 += value.limb11 + (limb10 >>> 32);
        limb10 &= MASK32;
        // Bit 32 of the top limb is the carry out of the whole 384-bit sum. Example: limb11 =
        // 0xffffffff plus 1 gives 0x100000000, so r = 1 and limb11 becomes 0.
        r = limb11 >>> 32;
        limb11 &= MASK32;
        return r > 0L;
    }

    /**
     * Subtracts element in place modulo context.modulus, with both operands below the modulus.
     */
    @Override
    void subtract(FieldElement2 element) {
        // On a borrow the limbs hold difference + 2^384. Adding the modulus gives difference +
        // modulus + 2^384, and the dropped carry removes the 2^384, leaving difference + modulus,
        // which lies in [0, modulus). Example: 3 - 5 ends as modulus - 2.
        if (subtractWithBorrow((P384FieldElement) element)) {
            addWithCarry(context.modulus);
        }
    }

    // the arithmetic shift yields the borrow as 0 or -1
    private boolean subtractWithBorrow(P384FieldElement value) {
        // Each borrow is read from the sign of the previous limb before that limb is masked. The
        // chain therefore works on signed longs and needs no explicit comparison between limbs.
        long r = 0L;
        limb0 -= value.limb0;
        // With the borrow equal to -1, subtracting (value.limb1 - borrow) takes one extra unit
        // off. Example: limb0 = 0 and value.limb0 = 1 give limb0 = -1 and a borrow of -1, so limb1
        // loses value.limb1 + 1. The mask then turns limb0 into 0xffffffff.
        limb1 -= value.limb1 - (limb0 >> 32);
        limb0 &= MASK32;
        limb2 -= value.limb2 - (limb1 >> 32);
        limb1 &= MASK32;
        limb3 -= value.limb3 - (limb2 >> 32);
        limb2 &= MASK32;
        limb4 -= value.limb4 - (limb3 >> 32);
        limb3 &= MASK32;
        limb5 -= value.limb5 - (limb4 >> 32);
        limb4 &= MASK32;
        limb6 -= value.limb6 - (limb5 >> 32);
        limb5 &= MASK32;
        limb7 -= value.limb7 - (limb6 >> 32);
        limb6 &= MASK32;
        limb8 -= value.limb8 - (limb7 >> 32);
        limb7 &= MASK32;
        limb9 -= value.limb9 - (limb8 >> 32);
        limb8 &= MASK32;
        limb10 -= value.limb10 - (limb9 >> 32);
        limb9 &= MASK32;
        limb11 -= value.limb11 - (limb10 >> 32);
        limb10 &= MASK32;
        // r is -1 when the full 384-bit subtraction went below zero and 0 otherwise, so the method
        // returns true exactly on an overall borrow.
        r = limb11 >> 32;
        limb11 &= MASK32;
        return r < 0L;
    }

    // schoolbook product column by column; hi collects the high halves
    // of the current column's products, which belong to the next column
    @Override
    void multiply(FieldElement2 element, FieldElement2 result) {
        // Multiplies this by element and writes the reduced product into result. The locals l0 to
        // l22 and the final r hold the 768-bit product. Every limb of both operands is read before
        // mod is called, so the product computed here does not change if result is one of the
        // operands.
        P384FieldElement right = (P384FieldElement) element;
        long l0 = 0L;
        long l1 = 0L;
        long l2 = 0L;
        long l3 = 0L;
        long l4 = 0L;
        long l5 = 0L;
        long l6 = 0L;
        long l7 = 0L;
        long l8 = 0L;
        long l9 = 0L;
        long l10 = 0L;
        long l11 = 0L;
        long l12 = 0L;
        long l13 = 0L;
        long l14 = 0L;
        long l15 = 0L;
        long l16 = 0L;
        long l17 = 0L;
        long l18 = 0L;
        long l19 = 0L;
        long l20 = 0L;
        long l21 = 0L;
        long l22 = 0L;
        long r = 0L;
        long hi = 0L;
        // A product of two limbs can reach 0xfffffffe00000001, which sets the sign bit of a long.
        // The unsigned shift and the mask still split it exactly: for limb0 = right.limb0 =
        // 0xffffffff, l0 becomes 1 and r starts at 0xfffffffe.
        long ltmp = limb0 * right.limb0;
        l0 += ltmp & MASK32;
        r = ltmp >>> 32;
        // Column k gathers every limb pair whose indices sum to k. Low halves go into r at this
        // column's weight, and high halves into hi at the next column's weight. With at most
        // twelve pairs per column, r and hi stay far below 2^63.
        ltmp = limb1 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        // Closing a column: its low 32 bits are final. The rest of r moves down one column and
        // joins hi, the high halves of this column's products. hi is then cleared so it can
        // collect for the next column.
        l1 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb2 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l2 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb3 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l3 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb4 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l4 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb5 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l5 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb6 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l6 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb7 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l7 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb8 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l8 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb9 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l9 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb10 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l10 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb0;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb0 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        // Column 11 is the widest, with all twelve pairs; from column 12 on, each column has one
        // pair fewer than the one before.
        l11 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        // From here the left index starts at 11 and the right index at k - 11, covering the upper
        // half of the limb-pair grid.
        ltmp = limb11 * right.limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb1 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l12 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb2 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l13 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb3 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l14 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb4 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l15 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb5 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l16 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb6 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l17 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb7 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l18 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb8 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l19 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb9 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l20 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * right.limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        ltmp = limb10 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l21 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        // Column 22 holds only limb11 * right.limb11.
        ltmp = limb11 * right.limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l22 += r & MASK32;
        r = r >>> 32;
        // After the last column, r holds bits 736 to 767 of the product and is passed as the 24th
        // word.
        r += hi;
        // context.formula.mod takes the 24 words, lowest first, together with the target element.
        context.formula.mod(l0, l1, l2, l3, l4, l5, l6, l7, l8, l9, l10, l11,
                l12, l13, l14, l15, l16, l17, l18, l19, l20, l21, l22, r,
                (P384FieldElement) result);
    }

    // cross products appear twice in a square, so both their halves are doubled
    @Override
    void square(FieldElement2 element) {
        // Squares this and writes the reduced square into element, so element is the output, not a
        // second operand. Only pairs with i >= j are formed. A pair with i > j stands for two
        // equal terms of the product, while an i = j term appears once, which cuts the limb
        // products to about half of those in multiply.
        long l0 = 0L;
        long l1 = 0L;
        long l2 = 0L;
        long l3 = 0L;
        long l4 = 0L;
        long l5 = 0L;
        long l6 = 0L;
        long l7 = 0L;
        long l8 = 0L;
        long l9 = 0L;
        long l10 = 0L;
        long l11 = 0L;
        long l12 = 0L;
        long l13 = 0L;
        long l14 = 0L;
        long l15 = 0L;
        long l16 = 0L;
        long l17 = 0L;
        long l18 = 0L;
        long l19 = 0L;
        long l20 = 0L;
        long l21 = 0L;
        long l22 = 0L;
        long r = 0L;
        long hi = 0L;
        // Column 0 is only limb0 squared, a diagonal term, so it is not doubled.
        long ltmp = limb0 * limb0;
        l0 += ltmp & MASK32;
        r = ltmp >>> 32;
        ltmp = limb1 * limb0;
        // Doubling the low and high halves separately keeps each below 2^33, so a column of up to
        // six doubled pairs stays far below 2^63 in r and hi. Example: column 1 is 2 * limb1 *
        // limb0; for limb0 = 1 and limb1 = 2 it adds 4 to r.
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l1 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb2 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        // Even columns also take one diagonal term, here limb1 squared, which is added once and
        // not doubled.
        ltmp = limb1 * limb1;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l2 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb3 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb2 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l3 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb4 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb3 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb2 * limb2;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l4 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb5 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb4 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb3 * limb2;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l5 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb6 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb5 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb4 * limb2;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb3 * limb3;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l6 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb7 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb6 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb5 * limb2;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb4 * limb3;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l7 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb8 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb7 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb6 * limb2;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb5 * limb3;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb4 * limb4;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l8 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb9 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb8 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb7 * limb2;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb6 * limb3;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb5 * limb4;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l9 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb10 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb9 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb8 * limb2;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb7 * limb3;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb6 * limb4;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb5 * limb5;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l10 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb0;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb9 * limb2;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb8 * limb3;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb7 * limb4;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb6 * limb5;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l11 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb1;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb2;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb9 * limb3;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb8 * limb4;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb7 * limb5;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb6 * limb6;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l12 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb2;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb3;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb9 * limb4;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb8 * limb5;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb7 * limb6;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l13 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb3;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb4;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb9 * limb5;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb8 * limb6;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb7 * limb7;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l14 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb4;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb5;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb9 * limb6;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb8 * limb7;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l15 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb5;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb6;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb9 * limb7;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb8 * limb8;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l16 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb6;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb7;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb9 * limb8;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l17 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb7;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb8;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb9 * limb9;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l18 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb8;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb9;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l19 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb9;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        ltmp = limb10 * limb10;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l20 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        ltmp = limb11 * limb10;
        r += (ltmp & MASK32) << 1;
        hi += (ltmp >>> 32) << 1;
        l21 += r & MASK32;
        r = r >>> 32;
        r += hi;
        hi = 0L;
        // Last column: limb11 squared alone, as a diagonal term.
        ltmp = limb11 * limb11;
        r += ltmp & MASK32;
        hi += ltmp >>> 32;
        l22 += r & MASK32;
        r = r >>> 32;
        r += hi;
        // Every limb of this has been read into locals by now, so the square handed to mod is the
        // same even when element is this object.
        context.formula.mod(l0, l1, l2, l3, l4, l5, l6, l7, l8, l9, l10, l11,
                l12, l13, l14, l15, l16, l17, l18, l19, l20, l21, l22, r,
                (P384FieldElement) element);
    }

    /**
     * Doubles the value in place modulo context.modulus with one left shift across the limbs. The
     * value has to be below the modulus, so the doubled value is below twice it and one
     * subtraction suffices.
     */
    @Override
    void twice() {
        // Each original limb is saved before it is overwritten, because its top bit becomes bit 0
        // of the next limb. Masking word2 to word11 changes nothing while the limbs stay in [0,
        // 2^32).
        long word0 = limb0;
        limb0 = word0 << 1 & MASK32;
        long word1 = limb1;
        // word0 >>> 31 is the bit shifted out of limb0. Example: limb0 = 0x80000000 and limb1 = 0
        // give limb0 = 0 and limb1 = 1.
        limb1 = (word1 << 1 | word0 >>> 31) & MASK32;
        long word2 = limb2 & MASK32;
        limb2 = (word2 << 1 | word1 >>> 31) & MASK32;
        long word3 = limb3 & MASK32;
        limb3 = (word3 << 1 | word2 >>> 31) & MASK32;
        long word4 = limb4 & MASK32;
        limb4 = (word4 << 1 | word3 >>> 31) & MASK32;
        long word5 = limb5 & MASK32;
        limb5 = (word5 << 1 | word4 >>> 31) & MASK32;
        long word6 = limb6 & MASK32;
        limb6 = (word6 << 1 | word5 >>> 31) & MASK32;
        long word7 = limb7 & MASK32;
        limb7 = (word7 << 1 | word6 >>> 31) & MASK32;
        long word8 = limb8 & MASK32;
        limb8 = (word8 << 1 | word7 >>> 31) & MASK32;
        long word9 = limb9 & MASK32;
        limb9 = (word9 << 1 | word8 >>> 31) & MASK32;
        long word10 = limb10 & MASK32;
        limb10 = (word10 << 1 | word9 >>> 31) & MASK32;
        long word11 = limb11 & MASK32;
        limb11 = (word11 << 1 | word10 >>> 31) & MASK32;
        // a top bit shifted out means the doubled value exceeds 384 bits
        if ((word11 & 0x80000000L) != 0L) {
            // The limbs hold the doubled value minus 2^384. Subtracting the modulus borrows past
            // the top, and the dropped borrow cancels that, leaving doubled value minus modulus.
            subtractWithBorrow(context.modulus);
        } else {
            // No bit was lost, so the doubled value fits in 384 bits and at most one subtraction
            // brings it below the modulus; a value equal to the modulus becomes zero.
            if (isGreaterOrEqual(context.modulus)) {
                subtractWithBorrow(context.modulus);
            }
        }
    }

    /**
     * Equal means all twelve limbs match; the context is not compared, and an object of any other
     * class gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof P384FieldElement) {
            P384FieldElement v = (P384FieldElement) obj;
            return (limb0 == v.limb0 && limb1 == v.limb1 && limb2 == v.limb2
                    && limb3 == v.limb3 && limb4 == v.limb4
                    && limb5 == v.limb5 && limb6 == v.limb6
                    && limb7 == v.limb7 && limb8 == v.limb8
                    && limb9 == v.limb9 && limb10 == v.limb10 && limb11 == v.limb11);
        }
        return false;
    }

    /**
     * Folds the limbs from limb0 to limb11 with the factor 31, so objects equal under equals hash
     * alike. The int cast keeps exactly the low 32 bits, which is the whole limb while limbs stay
     * in [0, 2^32).
     */
    @Override
    public int hashCode() {
        int result = 7;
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
        return result;
    }

    /**
     * Checks the limbs against the integer zero, which is what add, subtract and twice leave when
     * a result lands exactly on the modulus.
     */
    @Override
    boolean isZero() {
        return (limb0 == 0L && limb1 == 0L && limb2 == 0L && limb3 == 0L
                && limb4 == 0L && limb5 == 0L && limb6 == 0L && limb7 == 0L
                && limb8 == 0L && limb9 == 0L && limb10 == 0L && limb11 == 0L);
    }

    // true when this >= element
    @Override
    boolean isGreaterOrEqual(FieldElement2 element) {
        // Compares from the most significant limb down and stops at the first limb that differs.
        // Limbs lie in [0, 2^32), so the signed long comparison orders them as unsigned 32-bit
        // words.
        P384FieldElement v = (P384FieldElement) element;
        if (limb11 != v.limb11) {
            return limb11 > v.limb11;
        }
        if (limb10 != v.limb10) {
            return limb10 > v.limb10;
        }
        if (limb9 != v.limb9) {
            return limb9 > v.limb9;
        }
        if (limb8 != v.limb8) {
            return limb8 > v.limb8;
        }
        if (limb7 != v.limb7) {
            return limb7 > v.limb7;
        }
        if (limb6 != v.limb6) {
            return limb6 > v.limb6;
        }
        if (limb5 != v.limb5) {
            return limb5 > v.limb5;
        }
        if (limb4 != v.limb4) {
            return limb4 > v.limb4;
        }
        if (limb3 != v.limb3) {
            return limb3 > v.limb3;
        }
        if (limb2 != v.limb2) {
            return limb2 > v.limb2;
        }
        if (limb1 != v.limb1) {
            return limb1 > v.limb1;
        }
        // All higher limbs are equal here, so limb0 decides, and equal values return true.
        // Example: comparing the modulus with itself returns true, and add and twice use that to
        // turn a result equal to the modulus into zero.
        if (limb0 < v.limb0) {
            return false;
        }
        return true;
    }

    @Override
    void assign(FieldElement2 element) {
        // Copies the twelve limbs only; this object keeps its own context. The cast throws
        // ClassCastException for any other FieldElement2 type, and assigning an element to itself
        // leaves the limbs unchanged.
        P384FieldElement right = (P384FieldElement) element;
        limb0 = right.limb0;
        limb1 = right.limb1;
        limb2 = right.limb2;
        limb3 = right.limb3;
        limb4 = right.limb4;
        limb5 = right.limb5;
        limb6 = right.limb6;
        limb7 = right.limb7;
        limb8 = right.limb8;
        limb9 = right.limb9;
        limb10 = right.limb10;
        limb11 = right.limb11;
    }

    // keeps the low 48 bytes of the two's complement form, left-padded with zeros
    @Override
    void fromBigInteger(BigInteger value) {
        // toByteArray returns the minimal big-endian two's complement form, sign bit included. A
        // non-negative value whose top bit is set gains a leading zero byte, so a full 384-bit
        // value comes back as 49 bytes.
        byte[] magnitude = value.toByteArray();
        byte[] value48 = null;
        if (magnitude.length > 48) {
            value48 = new byte[48];
            // Keeping the last 48 bytes drops the high-order bytes, such as that leading zero, so
            // the limbs hold the low 384 bits of the value.
            System.arraycopy(magnitude, magnitude.length - 48, value48, 0, 48);
        } else {
            if (magnitude.length < 48) {
                value48 = new byte[48];
                // Shorter arrays go to the end of a zeroed buffer. Example: BigInteger.ONE yields
                // the single byte 0x01, placed at index 47, so limb0 = 1 and every other limb is
                // 0.
                System.arraycopy(magnitude, 0, value48, 48 - magnitude.length,
                        magnitude.length);
            } else {
                // An array of exactly 48 bytes is used without copying; it is only read below.
                value48 = magnitude;
            }
        }

        // Bytes are read big-endian, four per limb, from limb11 down to limb0. value48[0] is not
        // masked, so a byte of 0x80 or more sign-extends and the int can be negative. Widening to
        // long spreads that sign into the upper 32 bits, which MASK32 clears. Example: bytes 80 00
        // 00 01 give int 0x80000001, long 0xffffffff80000001 and limb 0x80000001.
        limb11 = ((((value48[0] << 24) | ((value48[1] & 0xFF) << 16) | ((value48[2] & 0xFF) << 8) | (value48[3] & 0xFF)) & MASK32));
        limb10 = ((((value48[4] << 24) | ((value48[5] & 0xFF) << 16) | ((value48[6] & 0xFF) << 8) | (value48[7] & 0xFF)) & MASK32));
        limb9 = ((((value48[8] << 24) | ((value48[9] & 0xFF) << 16) | ((value48[10] & 0xFF) << 8) | (value48[11] & 0xFF)) & MASK32));
        limb8 = ((((value48[12] << 24) | ((value48[13] & 0xFF) << 16) | ((value48[14] & 0xFF) << 8) | (value48[15] & 0xFF)) & MASK32));
        limb7 = ((((value48[16] << 24) | ((value48[17] & 0xFF) << 16) | ((value48[18] & 0xFF) << 8) | (value48[19] & 0xFF)) & MASK32));
        limb6 = ((((value48[20] << 24) | ((value48[21] & 0xFF) << 16) | ((value48[22] & 0xFF) << 8) | (value48[23] & 0xFF)) & MASK32));
        limb5 = ((((value48[24] << 24) | ((value48[25] & 0xFF) << 16) | ((value48[26] & 0xFF) << 8) | (value48[27] & 0xFF)) & MASK32));
        limb4 = ((((value48[28] << 24) | ((value48[29] & 0xFF) << 16) | ((value48[30] & 0xFF) << 8) | (value48[31] & 0xFF)) & MASK32));
        limb3 = ((((value48[32] << 24) | ((value48[33] & 0xFF) << 16) | ((value48[34] & 0xFF) << 8) | (value48[35] & 0xFF)) & MASK32));
        limb2 = ((((value48[36] << 24) | ((value48[37] & 0xFF) << 16) | ((value48[38] & 0xFF) << 8) | (value48[39] & 0xFF)) & MASK32));
        limb1 = ((((value48[40] << 24) | ((value48[41] & 0xFF) << 16) | ((value48[42] & 0xFF) << 8) | (value48[43] & 0xFF)) & MASK32));
        limb0 = ((((value48[44] << 24) | ((value48[45] & 0xFF) << 16) | ((value48[46] & 0xFF) << 8) | (value48[47] & 0xFF)) & MASK32));
    }

    /**
     * Sets the integer 1: limb0 = 1 and the eleven higher limbs zero.
     */
    @Override
    void setOne() {
        limb11 = limb10 = limb9 = limb8 = limb7 = limb6 = limb5 = limb4 = limb3 = limb2 = limb1 = 0L;
        limb0 = 1L;
    }

    @Override
    BigInteger toBigInteger() {
        // Lays the limbs out big-endian in 48 bytes, the same layout fromBigInteger reads, so
        // limb11 fills bytes 0 to 3 and limb0 fills bytes 44 to 47.
        byte[] value = new byte[48];
        // The byte cast keeps the low 8 bits of each shifted limb, so a value round-trips exactly
        // only while every limb stays in [0, 2^32).
        value[0] = (byte) (limb11 >>> 24);
        value[1] = (byte) (limb11 >>> 16);
        value[2] = (byte) (limb11 >>> 8);
        value[3] = (byte) (limb11);
        value[4] = (byte) (limb10 >>> 24);
        value[5] = (byte) (limb10 >>> 16);
        value[6] = (byte) (limb10 >>> 8);
        value[7] = (byte) (limb10);
        value[8] = (byte) (limb9 >>> 24);
        value[9] = (byte) (limb9 >>> 16);
        value[10] = (byte) (limb9 >>> 8);
        value[11] = (byte) (limb9);
        value[12] = (byte) (limb8 >>> 24);
        value[13] = (byte) (limb8 >>> 16);
        value[14] = (byte) (limb8 >>> 8);
        value[15] = (byte) (limb8);
        value[16] = (byte) (limb7 >>> 24);
        value[17] = (byte) (limb7 >>> 16);
        value[18] = (byte) (limb7 >>> 8);
        value[19] = (byte) (limb7);
        value[20] = (byte) (limb6 >>> 24);
        value[21] = (byte) (limb6 >>> 16);
        value[22] = (byte) (limb6 >>> 8);
        value[23] = (byte) (limb6);
        value[24] = (byte) (limb5 >>> 24);
        value[25] = (byte) (limb5 >>> 16);
        value[26] = (byte) (limb5 >>> 8);
        value[27] = (byte) (limb5);
        value[28] = (byte) (limb4 >>> 24);
        value[29] = (byte) (limb4 >>> 16);
        value[30] = (byte) (limb4 >>> 8);
        value[31] = (byte) (limb4);
        value[32] = (byte) (limb3 >>> 24);
        value[33] = (byte) (limb3 >>> 16);
        value[34] = (byte) (limb3 >>> 8);
        value[35] = (byte) (limb3);
        value[36] = (byte) (limb2 >>> 24);
        value[37] = (byte) (limb2 >>> 16);
        value[38] = (byte) (limb2 >>> 8);
        value[39] = (byte) (limb2);
        value[40] = (byte) (limb1 >>> 24);
        value[41] = (byte) (limb1 >>> 16);
        value[42] = (byte) (limb1 >>> 8);
        value[43] = (byte) (limb1);
        value[44] = (byte) (limb0 >>> 24);
        value[45] = (byte) (limb0 >>> 16);
        value[46] = (byte) (limb0 >>> 8);
        value[47] = (byte) (limb0);
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte of 0x80 or more
        // still gives a positive value, and all-zero limbs give zero.
        return new BigInteger(1, value);
    }

    /**
     * These set one limb of an element directly, for the reduction formulas of this package.
     */
    static long setLimb0(P384FieldElement element, long value) {
        // The value is stored without masking, so a caller has to pass a value in [0, 2^32) to
        // keep the limb range that the carry chains, the comparison and the byte conversions
        // depend on. Returning the value lets a reduction formula set a limb and go on using the
        // value within one expression.
        element.limb0 = value;
        return value;
    }

    static long setLimb1(P384FieldElement element, long value) {
        element.limb1 = value;
        return value;
    }

    static long setLimb2(P384FieldElement element, long value) {
        element.limb2 = value;
        return value;
    }

    static long setLimb3(P384FieldElement element, long value) {
        element.limb3 = value;
        return value;
    }

    static long setLimb4(P384FieldElement element, long value) {
        element.limb4 = value;
        return value;
    }

    static long setLimb5(P384FieldElement element, long value) {
        element.limb5 = value;
        return value;
    }

    static long setLimb6(P384FieldElement element, long value) {
        element.limb6 = value;
        return value;
    }

    static long setLimb7(P384FieldElement element, long value) {
        element.limb7 = value;
        return value;
    }

    static long setLimb8(P384FieldElement element, long value) {
        element.limb8 = value;
        return value;
    }

    static long setLimb9(P384FieldElement element, long value) {
        element.limb9 = value;
        return value;
    }

    static long setLimb10(P384FieldElement element, long value) {
        element.limb10 = value;
        return value;
    }

    static long setLimb11(P384FieldElement element, long value) {
        element.limb11 = value;
        return value;
    }

    /**
     * These expose the unreduced add and subtract of the modulus element, carry and borrow flag
     * included, so the reduction formulas can fold a carry back in.
     */
    static boolean addModulus(P384FieldElement target, P384FieldElement modulus) {
        // Returns true when the sum carried past 2^384; the limbs then hold the sum minus 2^384.
        // Whatever element is passed second is added as it is.
        return target.addWithCarry(modulus);
    }

    /**
     * Returns true when the difference went below zero; the limbs then hold the difference plus
     * 2^384.
     */
    static boolean subtractModulus(P384FieldElement target, P384FieldElement modulus) {
        return target.subtractWithBorrow(modulus);
    }
}
