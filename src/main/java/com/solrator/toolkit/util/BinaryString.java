package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.BinaryStringFormatException;

/**
 * A sequence of bits written as a string of '0' and '1' characters, first bit first, the form
 * BIT_STRING.getBinaryString() gives and new BIT_STRING(String) takes. Bit n is the n-th character,
 * so named bits of an ASN.1 BIT STRING are tested by their number.
 */
public final class BinaryString {

    private final String bits;

    /**
     * @exception BinaryStringFormatException if the string holds a character other than '0' or '1'
     */
    public BinaryString(String bits) {
        // An empty string passes and has no bits set.
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            if (c != '0' && c != '1') {
                // The position is 0-based, like the bit numbers.
                throw new BinaryStringFormatException("Not a binary string; found '" + c
                        + "' at position " + i + " of '" + bits + "'");
            }
        }
        this.bits = bits;
    }

    /**
     * @return whether bit <code>n</code> is set; bits past the end are not set
     */
    public boolean isBitSet(int n) {
        // Out-of-range bits give false, not an exception. "101" has bits 0 and 2 set; bit 5 is not
        // set.
        return n >= 0 && n < this.bits.length() && this.bits.charAt(n) == '1';
    }

    /**
     * @return the bits as '0' and '1' characters
     */
    public String toString() {
        return this.bits;
    }
}
