package com.solrator.toolkit.util;

import java.io.UnsupportedEncodingException;

/**
 * A password or other secret held as characters, so that it can be wiped when it is no longer
 * needed (a String cannot be). Every conversion returns a new array that the caller owns and
 * should wipe; the byte conversions build no intermediate String.
 */
public final class SecureStringBuffer {

    /**
     * Mode of {@link #SecureStringBuffer(char[], int)}: the array is handed over.
     */
    private static final int HAND_OVER = 2;

    /** The characters, exactly as many as the secret has; all zero after wipe. */
    private char[] value;

    /**
     * Copies the characters of the given buffer.
     */
    public SecureStringBuffer(SecureStringBuffer other) {
        // The array is cloned so that wiping either buffer leaves the other one intact.
        this.value = other.value.clone();
    }

    /**
     * Holds the given characters. With mode 2 the array itself is handed over: it becomes this
     * object's storage, is wiped by {@link #wipe()}, and the caller must not use it again. With any
     * other mode the characters are copied and the caller keeps its array.
     */
    public SecureStringBuffer(char[] chars, int mode) {
        // With mode 2 the caller's array is shared, so a later wipe also clears the caller's
        // array. Any other value, 0 and 1 included, makes a copy.
        this.value = (mode == HAND_OVER) ? chars : chars.clone();
    }

    /**
     * Copies the characters of the given buffer; the caller's buffer is left as it is.
     */
    public SecureStringBuffer(StringBuffer buffer) {
        this.value = new char[buffer.length()];
        // getChars copies straight into the new array. Going through buffer.toString() would leave
        // a String that cannot be wiped.
        buffer.getChars(0, this.value.length, this.value, 0);
    }

    /**
     * Copies the characters of the given string.
     */
    public SecureStringBuffer(String string) {
        this.value = string.toCharArray();
    }

    /**
     * @return a copy of the characters
     */
    public char[] toCharArray() {
        // Each call returns a fresh array, so wiping it never touches value.
        return this.value.clone();
    }

    /**
     * @return the characters encoded in UTF-8
     */
    public byte[] toUTF8ByteArray() {
        return encode("UTF-8");
    }

    /**
     * @return the characters encoded in US-ASCII; characters outside it become '?'
     */
    public byte[] toUSASCIIByteArray() {
        return encode("US-ASCII");
    }

    /**
     * @return the characters encoded in ISO-8859-1; characters outside it become '?'
     */
    public byte[] toISO88591ByteArray() {
        return encode("ISO-8859-1");
    }

    /**
     * @param encoding a charset name, such as "UTF8"
     * @return the characters encoded in that charset
     * @exception UnsupportedEncodingException if the charset is not supported
     */
    public byte[] toByteArray(String encoding) throws UnsupportedEncodingException {
        // charToByte wipes the array it gets, so it is passed a copy. value keeps the secret, and
        // the copy has the same length.
        return SecureUtils.charToByte(toCharArray(), encoding, 0, this.value.length);
    }

    /**
     * Overwrites the characters with zeros. The length stays; the content is gone.
     */
    public void wipe() {
        // The array is kept rather than replaced. After a wipe, a five-character secret converts
        // to five '\0' characters.
        SecureUtils.wipe(this.value);
    }

    /**
     * Returns the secret as a String, for interfaces that accept nothing else. The String cannot
     * be wiped, so use this only where no char or byte form is accepted.
     */
    public String toString() {
        // The String this returns stays in memory until it is collected, whatever wipe does later.
        return new String(this.value);
    }

    private byte[] encode(String charset) {
        try {
            // The copy from toCharArray is given up to charToByte, which wipes it.
            return SecureUtils.charToByte(toCharArray(), charset, 0, this.value.length);
        } catch (UnsupportedEncodingException e) {
            // every Java platform supports these three charsets
            throw new IllegalStateException(e);
        }
    }
}
