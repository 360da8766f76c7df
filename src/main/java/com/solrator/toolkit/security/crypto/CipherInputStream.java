/*
 * Wraps an InputStream so that every byte handed to callers has passed through a javax.crypto
 * Cipher. Reads serve bytes from the latest cipher output and, when it runs out, call
 * readAndProcess to pull another chunk from the underlying stream through update, or through
 * doFinal once that stream ends. The pending output, its offset and the finished flag are shared
 * by all read methods and skip.
 */
package com.solrator.toolkit.security.crypto;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;

public class CipherInputStream extends FilterInputStream {
    private Cipher cipher;
    private byte[] buffer;
    private int bufferCount;
    private byte[] output;
    private int outputRemaining = 0;
    private int outputOffset = 0;
    private boolean finished = false;

    public CipherInputStream(InputStream isr, Cipher c) {
        this(isr, c, 1024);
    }

    public CipherInputStream(InputStream isr, Cipher c, int bufsize) {
        super(isr);
        cipher = c;
        // Buffer size is at least one block and otherwise rounded down to whole blocks: 1000 with
        // 16-byte blocks gives 992, and 10 gives 16.
        if (bufsize < c.getBlockSize())
            bufsize = c.getBlockSize();
        else
            bufsize -= bufsize % c.getBlockSize();
        buffer = new byte[bufsize];
    }

    protected CipherInputStream(InputStream isr) {
        // NullCipher passes data through unchanged.
        this(isr, new NullCipher(), 1024);
    }

    /**
     * Keeps fetching until len bytes are copied, so fewer than len come back only at end of
     * stream, and -1 only when nothing was copied; len 0 returns 0 at once.
     */
    public int read(byte b[], int off, int len)
            throws IOException {
        int outCount = 0;

        do {
            if (outputRemaining >= len) {
                System.arraycopy(output, outputOffset, b, off + outCount, len);
                outputRemaining -= len;
                outputOffset += len;
                outCount += len;
                return outCount;
            }
            if (outputRemaining > 0) {
                System.arraycopy(output, outputOffset, b, off + outCount, outputRemaining);
                // outputOffset is left as is because readAndProcess resets it along with output.
                len -= outputRemaining;
                outCount += outputRemaining;
                outputRemaining = 0;
            }
        } while (readAndProcess() != -1);

        return (outCount == 0) ? -1 : outCount;
    }

    public int read(byte[] b)
            throws IOException {
        return read(b, 0, b.length);
    }

    public int read()
            throws IOException {
        do {
            if (outputRemaining > 0) {
                outputRemaining--;
                return output[outputOffset++] & 0xff;
            }
        } while (readAndProcess() != -1);

        return -1;
    }

    /**
     * Skips by reading and discarding cipher output in chunks no larger than the buffer, so the
     * count is of cipher output, not underlying input.
     */
    public long skip(long n)
            throws IOException {
        if (n <= 0) return 0;
        byte[] tmp_buf = new byte[(int) Math.min(n, buffer.length)];
        long skipped = 0;
        int r;
        while (skipped < n
                && (r = read(tmp_buf, 0, (int) Math.min(n - skipped, tmp_buf.length))) != -1)
            skipped += r;
        return skipped;
    }

    public int available()
            throws IOException {
        // Counts only cipher output already held, not bytes waiting in the underlying stream.
        return outputRemaining;
    }

    //Method used in read methods
    private int readAndProcess() throws IOException {
        // After doFinal has run, every later call reports end of stream.
        if (finished) return -1;

        int n;

        // handle underrun from the InputStream:
        int blocking_counter = 0;
        while ((n = in.read(buffer, bufferCount, buffer.length - bufferCount)) == 0) {
            // retry a limited number of times while the InputStream
            // returns no bytes without signalling end of stream
            if (++blocking_counter >= 10)
                throw new EOFException("No data available from InputStream!");
        }

        if (n == -1) {
            n = 0;
            finished = true;
        }
        bufferCount += n;
        try {
            // bufferCount is zero here, since each update call resets it and end of input adds
            // nothing, so doFinal only flushes what the cipher still holds.
            if (finished) {
                output = cipher.doFinal();
            } else {
                output = cipher.update(buffer, 0, bufferCount);
                bufferCount = 0;

            }
        } catch (GeneralSecurityException e) {
            throw new IOException("en/decryption error: " + e.toString());
        }
        outputRemaining = output.length;
        outputOffset = 0;
        // A zero return means update produced no output yet, not end of stream, so callers loop
        // and read again.
        return outputRemaining;
    }
}
