package com.solrator.toolkit.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stretches an input (a password with its salt, a seed) into as many output bytes as needed with
 * SHA-1: a hash-based key derivation in counter mode with an iteration count.
 * <p>
 * After {@link #setInput(byte[])} the output is a stream of 20-byte blocks. Block i (counting from
 * 0 since the last setInput) is
 * <pre>
 *   T_1 = SHA-1(input || i as a 4-byte big-endian number)
 *   T_k = SHA-1(T_(k-1))            for k = 2 .. iterations
 *   block i = T_iterations
 * </pre>
 * Each {@link #getOutput(int, int)} call takes whole blocks from where the previous call stopped
 * (unused bytes of its last block are dropped), so a key and an IV drawn one after the other from
 * the same input differ. A new setInput, or a new instance, starts again at block 0.
 */
public final class ExtendedHasher {

    private static final int BLOCK_LENGTH = 20;

    private byte[] input;
    private int counter;

    /**
     * Sets the input (a copy is kept) and starts the output stream again at its first block.
     */
    public void setInput(byte[] input) {
        // The earlier copy is zeroed before it is replaced.
        SecureUtils.wipe(this.input);
        // The clone keeps the caller's later changes out of the stream and keeps wipe from zeroing
        // the caller's array.
        this.input = input.clone();
        this.counter = 0;
    }

    /**
     * Returns the next <code>length</code> bytes of the output stream.
     *
     * @param length number of bytes wanted
     * @param iterations number of SHA-1 applications per block, at least 1
     * @exception IllegalStateException if no input is set
     * @exception IllegalArgumentException if length is negative or iterations below 1
     */
    public byte[] getOutput(int length, int iterations) {
        if (this.input == null) {
            throw new IllegalStateException("No input has been set");
        }
        if (length < 0 || iterations < 1) {
            throw new IllegalArgumentException("Invalid output length " + length
                    + " or iteration count " + iterations);
        }
        MessageDigest sha1;
        try {
            // A new digest for each call keeps no digest state between calls.
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform implements SHA-1
            throw new IllegalStateException(e);
        }
        byte[] output = new byte[length];
        // Example: length 45 uses three blocks, 60 bytes. The last 15 bytes are dropped, and the
        // next call starts at the fourth block. Length 0 uses no block and leaves the counter
        // unchanged.
        for (int done = 0; done < length; done += BLOCK_LENGTH) {
            sha1.update(this.input);
            // The block counter is hashed as 4 big-endian bytes after the input.
            sha1.update((byte) (this.counter >>> 24));
            sha1.update((byte) (this.counter >>> 16));
            sha1.update((byte) (this.counter >>> 8));
            sha1.update((byte) this.counter);
            this.counter++;
            // digest() resets the digest, so each block and each iteration hashes only its own
            // bytes.
            byte[] block = sha1.digest();
            for (int k = 1; k < iterations; k++) {
                byte[] next = sha1.digest(block);
                SecureUtils.wipe(block);
                block = next;
            }
            // Only the last block can be cut short.
            System.arraycopy(block, 0, output, done, Math.min(BLOCK_LENGTH, length - done));
            SecureUtils.wipe(block);
        }
        return output;
    }

    /**
     * Zeroes and drops the input; a new setInput is needed before more output.
     */
    public void wipe() {
        SecureUtils.wipe(this.input);
        this.input = null;
        this.counter = 0;
    }
}
