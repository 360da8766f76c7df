package com.solrator.toolkit.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the big-endian binary fields of the TLS presentation language (RFC 5246
 * section 4), as used by Certificate Transparency (RFC 6962):
 * <ul>
 * <li>numbers of a fixed number of bytes, most significant byte first ("long values");</li>
 * <li>opaque fields of a fixed length, written without a prefix ("definite length");</li>
 * <li>opaque fields of variable length, preceded by their length in as many bytes as the field's
 * maximum length needs, e.g. 2 bytes for at most 65535 ("indefinite length").</li>
 * </ul>
 */
public final class ByteStreamSerializer {

    private ByteStreamSerializer() {
    }

    /**
     * Writes the low <code>numBytes</code> bytes of the value, most significant first.
     *
     * @exception IOException if the value does not fit in numBytes bytes
     */
    public static void writeLongValue(ByteArrayOutputStream out, long value, int numBytes)
            throws IOException {
        // The numBytes < 8 guard also keeps the shift below 64, since Java takes shift counts mod
        // 64. Below 8 bytes, negatives and values over 256^numBytes - 1 are refused; 256 in 1 byte
        // fails. With 8 bytes, a negative value is written in two's complement.
        if (numBytes < 8 && (value < 0 || (value >>> (8 * numBytes)) != 0)) {
            throw new IOException("The value " + value + " does not fit in " + numBytes + " bytes");
        }
        for (int i = numBytes - 1; i >= 0; i--) {
            // write keeps only the low 8 bits of the shifted value.
            out.write((int) (value >>> (8 * i)));
        }
    }

    /**
     * Reads a number of <code>numBytes</code> bytes, most significant first.
     *
     * @exception EOFException if the stream ends first
     */
    public static long readLongValue(InputStream in, int numBytes) throws IOException {
        long value = 0;
        for (int i = 0; i < numBytes; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("The stream ended inside a " + numBytes + "-byte number");
            }
            // With 8 bytes, a first byte of 0x80 or more gives a negative long. With more than 8,
            // only the last 8 bytes remain.
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * Writes the bytes as they are, without a length prefix.
     */
    public static void writeDefiniteLength(ByteArrayOutputStream out, byte[] data) throws IOException {
        out.write(data);
    }

    /**
     * Reads exactly <code>length</code> bytes.
     *
     * @exception EOFException if the stream ends first
     */
    public static byte[] readDefiniteLength(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int done = 0;
        // read may return fewer bytes than asked, so the loop runs until all arrive. A length of 0
        // returns an empty array without reading.
        while (done < length) {
            int n = in.read(data, done, length - done);
            if (n < 0) {
                throw new EOFException("The stream ended after " + done + " of " + length + " bytes");
            }
            done += n;
        }
        return data;
    }

    /**
     * Writes the length of the bytes, in as many bytes as <code>maxLength</code> needs, followed by
     * the bytes. A null array is written as an empty field.
     *
     * @exception IOException if the bytes are longer than maxLength
     */
    public static void writeIndefiniteLength(ByteArrayOutputStream out, byte[] data, int maxLength)
            throws IOException {
        // A null array is written as a zero length with no bytes.
        int length = (data == null) ? 0 : data.length;
        if (length > maxLength) {
            throw new IOException("A field of " + length + " bytes exceeds its maximum of "
                    + maxLength + " bytes");
        }
        // For example, maxLength 65535 with 300 bytes writes 01 2C and then the bytes.
        writeLongValue(out, length, lengthBytes(maxLength));
        if (data != null) {
            out.write(data);
        }
    }

    /**
     * Reads a field written by {@link #writeIndefiniteLength}.
     *
     * @exception IOException if the length read exceeds maxLength, or the stream ends first
     */
    public static byte[] readIndefiniteLength(InputStream in, int maxLength) throws IOException {
        long length = readLongValue(in, lengthBytes(maxLength));
        // The check comes before readDefiniteLength allocates, so a corrupt length cannot ask for
        // more than maxLength bytes. After it, the length fits in int.
        if (length > maxLength) {
            throw new IOException("A field of " + length + " bytes exceeds its maximum of "
                    + maxLength + " bytes");
        }
        return readDefiniteLength(in, (int) length);
    }

    /** The number of bytes needed to write lengths up to maxLength, e.g. 2 for 65535. */
    private static int lengthBytes(int maxLength) {
        // Always at least one byte, even for maxLength 0. 255 needs 1 byte, 256 needs 2, and 2^24
        // needs 4.
        int n = 1;
        while ((maxLength >>> (8 * n)) != 0) {
            n++;
        }
        return n;
    }
}
