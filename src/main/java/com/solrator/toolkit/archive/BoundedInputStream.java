package com.solrator.toolkit.archive;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filters an InputStream. Allows use of the stream only up to the byte length limit. If the skipLineBreaks flag was
 * given as true, line breaks are passed through but not counted toward the limit. Once the limit is reached, the read
 * methods will always return -1.
 * 
 * This stream does not support mark/reset or skip; the read methods should be used to advance it.
 */
class BoundedInputStream extends FilterInputStream {
    private int count = 0;
    private int limit = 0;
    private boolean skipLineBreaks = false;

    /**
     * Constructs a newly defined BoundedInputStream from the parent InputStream with the given limit.
     * 
     * @param in parent input stream to limit the size of
     * @param limit the new length of this stream
     * @param skipLineBreak do not count line breaks toward the limit
     */
    BoundedInputStream(InputStream in, int limit, boolean skipLineBreak) {
        super(in);
        this.limit = limit;
        this.skipLineBreaks = skipLineBreak;
    }

    @Override
    public int read() throws IOException {
        if (count >= limit) {
            return -1;
        }
        int xx = in.read();
        if (xx < 0) {
            return xx;
        }
        // Bytes 13 and 10 (CR and LF) are returned but do not advance count when skipLineBreaks is
        // set, so the limit counts only content bytes.
        if (skipLineBreaks && (xx == 13 || xx == 10)) {
            return xx;
        }
        count++;
        return xx;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (count >= limit) {
            return -1;
        }
        // A single read never passes the limit. For example, with limit 100, count 95 and len 64,
        // at most 5 bytes are requested.
        if (len > limit - count) {
            len = limit - count;
        }
        if (len > (b.length - off)) {
            len = b.length - off;
        }
        int xx = in.read(b, off, len);
        if (xx < 0) {
            return xx;
        }

        if (skipLineBreaks) {
            int xc = 0;
            for (int i = 0; i < xx; i++) {
                // Line breaks in the block are subtracted, so 10 bytes holding 2 line breaks add 8
                // to count.
                if (b[i + off] == 13 || b[i + off] == 10) {
                    xc++;
                }
            }
            count += xx - xc;
        } else {
            count += xx;
        }
        return xx;
    }

    @Override
    public long skip(long n) throws IOException {
        // no skip support
        return 0L;
    }

    @Override
    public int available() throws IOException {
        if (in == null) {
            return 0;
        }
        // Returns at most 1 even when the parent holds more, so it only tells whether data is
        // pending.
        return in.available() > 0 ? 1 : 0;
    }

    /**
     * The owner of the parent stream remains responsible for closing it.
     */
    @Override
    public void close() {
        // the parent stream is left open
    }

    @Override
    public synchronized void mark(int readlimit) {
        // no mark support for PEM streams
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
