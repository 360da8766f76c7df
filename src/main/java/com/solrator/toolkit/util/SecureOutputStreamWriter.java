package com.solrator.toolkit.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * SecureOutputStreamWriter is a sub-class of the Writer class that writes
 * characters through the OutputStream class. The characters are converted
 * into bytes by SecureUtils.charToByte, the bytes are buffered and the
 * temporary byte arrays are wiped after use.
 * The encoding used by this class to convert
 * characters to bytes can be specified. The encoding can be specified by name and will be verified to ensure
 * that it is supported.
 *
 */

public class SecureOutputStreamWriter extends Writer {

    private static final int BUFFER_SIZE = 8192;

    private OutputStream out;
    private String encoding;
    private byte[] buffer; // Buffered output bytes
    private int count; // Actual number of bytes buffered

    /**
     * Create an OutputStreamWriter that uses the default character encoding to
     * write characters to an OutputStream.
     * <p>
     * This constructor creates an instance of the
     * Writer class and stores out for later use.  A buffer is established
     * and the current default runtime encoding is retrieved.
     *
     * @param out An OutputStream.
     */
    public SecureOutputStreamWriter( OutputStream out ) {
        super( out );
        this.out = out;
        buffer = new byte[BUFFER_SIZE];
        count = 0;
        encoding = null;
        // The encoding name comes from an InputStreamReader over System.in, which reports the
        // platform default charset.
        encoding = new InputStreamReader( System.in ).getEncoding();
    }

    /**
     * Create a SecureOutputStreamWriter that uses the named encoding to
     * write characters to an OutputStream.
     *
     * The encoding is specified by name and will be verified to ensure that
     * it is supported.
     *
     * <p>
     * This constructor creates an instance of the SecureOutputStreamWriter
     * method, stores out and encoding for later use.
     *
     * @param out An OutputStream.
     * @param encoding A String describing an encoding.
     *
     * @exception  UnsupportedEncodingException   If the encoding name passed
     *                        is unknown.
     */
    public SecureOutputStreamWriter( OutputStream out, String encoding )
        throws UnsupportedEncodingException {
        this( out );
        if ( encoding != null ) {
            " ".getBytes( encoding );
            this.encoding = encoding;
        }
    }

    /**
     * Close the stream, flushing it first. Closing an already closed stream has no effect.
     *
     * @exception IOException If an I/O error occurs.
     */
    public void close()
        throws IOException {
        synchronized ( lock ) {
            // A null stream marks the writer closed, so a second close returns quietly.
            if ( out == null ) {
                return;
            }
            flush();
            out.close();
            out = null;
            buffer = null;
        }
    }

    /**
     * Flush the stream.
     *
     * @exception IOException If there was an I/O problem or the stream is already closed.
     */
    public void flush()
        throws IOException {
        synchronized ( lock ) {
            ensureOpen();
            if ( count > 0 ) {
                out.write( buffer, 0, count );
                // The whole buffer is wiped, not just the first count bytes, so no written bytes
                // stay in memory.
                SecureUtils.wipe( buffer );
                count = 0;
            }
            out.flush();
        }
    }

    /**
     * Return the name of the character encoding being used by this
     * SecureOutputStreamWriter.
     *
     * If this instance was created with
     * a specific encoding then that encoding is returned, otherwise the
     * default runtime encoding is returned.
     *
     * @return The name of the character encoding being used
     *         by this SecureOutputStreamWriter.
     */
    public String getEncoding() {
        synchronized ( lock ) {
            return encoding;
        }
    }

    /**
     * Write a single character.
     *
     * @param c The character to be written.
     * @exception IOException If an I/O error occurs.
     */
    public void write( char c )
        throws IOException {
        char[] ca = new char[1];
        ca[0] = c;
        write( ca, 0, 1 );
    }

    /**
     * Write a portion of an array of characters.
     *
     * @param  cbuf Array of characters.
     * @param  off Offset from which to start writing characters.
     * @param  len Number of characters to write.
     * @exception IOException If an I/O error occurs.
     */
    public void write( char cbuf[], int off, int len )
        throws IOException {
        synchronized ( lock ) {
            ensureOpen();
            // A null array is ignored rather than rejected, but only after the closed check.
            if ( cbuf == null ) {
                return;
            }
            if ( off < 0 || off > cbuf.length || len < 0 ) {
                throw new IndexOutOfBoundsException();
            } else if ( ( off + len > cbuf.length ) || ( off + len < 0 ) ) {
                throw new IndexOutOfBoundsException();
            } else if ( len == 0 ) {
                return;
            }
            // Conversion works on a copy, so nothing the conversion does to the chars reaches
            // cbuf.
            byte[] bb = SecureUtils.charToByte( cbuf.clone(), encoding, off, len );
            // Strictly less: bytes that would exactly fill or overrun the free space go straight
            // to the stream along with the buffered bytes, e.g. count 8000 plus 192 new bytes.
            // This path writes but does not flush the stream.
            if ( bb.length < buffer.length - count ) {
                System.arraycopy( bb, 0, buffer, count, bb.length );
                SecureUtils.wipe( bb );
                count += bb.length;
            } else {
                out.write( buffer, 0, count );
                out.write( bb );
                SecureUtils.wipe( bb );
                SecureUtils.wipe( buffer );
                count = 0;
            }
        }
    }

    /**
     * Writing a string is not supported.
     *
     * @param   str String to be written.
     * @exception RuntimeException Always, as this method is not supported.
     */
    public void write( String str )
        throws IOException {
        throw new RuntimeException( "This method is not supported" );
    }

    private void ensureOpen()
        throws IOException {
        if ( out == null ) {
            throw new IOException( "The OutputStream is closed" );
        }
    }
}
