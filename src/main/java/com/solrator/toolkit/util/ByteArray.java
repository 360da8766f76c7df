package com.solrator.toolkit.util;

import java.security.MessageDigest;

/**
 * A growable byte string: built from bytes, a long or hexadecimal text, extended by appending,
 * compared and shown in hexadecimal. The content is held privately; {@link #getArray()} returns a
 * copy, and storage that is replaced or wiped is zeroed first.
 */
public final class ByteArray {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private byte[] bytes;

    /**
     * An empty byte string.
     */
    public ByteArray() {
        this.bytes = new byte[0];
    }

    /**
     * A copy of the given bytes.
     */
    public ByteArray(byte[] bytes) {
        // The copy keeps later changes to the caller's array from showing here.
        this.bytes = bytes.clone();
    }

    /**
     * The eight bytes of the value, most significant first.
     */
    public ByteArray(long value) {
        this.bytes = new byte[8];
        // Filled from the end: 0x0102 gives 00 00 00 00 00 00 01 02, and -1 gives eight FF bytes.
        for (int i = 7; i >= 0; i--) {
            this.bytes[i] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * Appends a copy of the given bytes; null appends nothing.
     */
    public void append(byte[] more) {
        if (more == null) {
            return;
        }
        // The content lives in a new array and the old one is zeroed, so no stale copy of the
        // content stays behind.
        byte[] joined = new byte[this.bytes.length + more.length];
        System.arraycopy(this.bytes, 0, joined, 0, this.bytes.length);
        System.arraycopy(more, 0, joined, this.bytes.length, more.length);
        SecureUtils.wipe(this.bytes);
        this.bytes = joined;
    }

    /**
     * Appends the content of the other byte string.
     */
    public void append(ByteArray more) {
        // Appending a byte string to itself doubles it, because the joined copy is built before
        // the old array is wiped.
        append(more.bytes);
    }

    /**
     * @return a copy of the content
     */
    public byte[] getArray() {
        return this.bytes.clone();
    }

    public int getLength() {
        return this.bytes.length;
    }

    /**
     * @return whether the content equals the given bytes (compared in constant time)
     */
    public boolean isEqual(byte[] other) {
        // MessageDigest.isEqual takes time that does not depend on where the bytes first differ.
        // Arrays of different lengths are unequal.
        return other != null && MessageDigest.isEqual(this.bytes, other);
    }

    /**
     * @return whether both byte strings hold the same bytes
     */
    public boolean isEqual(ByteArray other) {
        return other != null && isEqual(other.bytes);
    }

    /**
     * Replaces the content with the bytes the hexadecimal text stands for, two digits per byte,
     * upper or lower case.
     *
     * @exception IllegalArgumentException if the text has an odd length or a non-hex character
     */
    public void fromHexString(String hex) {
        // Every check comes before the content is replaced, so rejected text leaves the content as
        // it was.
        if ((hex.length() & 1) != 0) {
            throw new IllegalArgumentException("A hexadecimal byte string needs an even number of digits");
        }
        byte[] decoded = new byte[hex.length() / 2];
        for (int i = 0; i < decoded.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hexadecimal digit at position "
                        + (high < 0 ? 2 * i : 2 * i + 1) + " of '" + hex + "'");
            }
            // For example, "a7" gives 0xA7.
            decoded[i] = (byte) ((high << 4) | low);
        }
        SecureUtils.wipe(this.bytes);
        this.bytes = decoded;
    }

    /**
     * @return the content as upper-case hexadecimal, two digits per byte
     */
    public String toHexString() {
        char[] text = new char[2 * this.bytes.length];
        for (int i = 0; i < this.bytes.length; i++) {
            // The mask drops the sign bits that >> copies from a negative byte: 0xF3 gives 'F' and
            // '3'.
            text[2 * i] = HEX[(this.bytes[i] >> 4) & 0x0f];
            text[2 * i + 1] = HEX[this.bytes[i] & 0x0f];
        }
        return new String(text);
    }

    /**
     * Zeroes the content and leaves the byte string empty.
     */
    public void wipe() {
        SecureUtils.wipe(this.bytes);
        this.bytes = new byte[0];
    }
}
