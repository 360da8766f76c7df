package com.solrator.toolkit.security.crypto.ec;

/**
 * Reduction of a 448-bit product for the 224-bit curves.
 * <p>
 * The input is a product of two field elements as 14 32-bit words, x0 least significant, each held
 * in a long; the reduced value modulo the curve's prime is written to result.
 */
interface FormulaSetH {

    /**
     * Word xi holds bits 32i to 32i+31, so x13 carries bits 416 to 447; result is the only output.
     */
    void mod(long x0, long x1, long x2, long x3, long x4, long x5, long x6, long x7, long x8,
            long x9, long x10, long x11, long x12, long x13, FieldElement224 result);
}
