/*
 * Decodes base64 from a MIME body and detects the multipart boundary line that ends it. The stream
 * is buffered so available() can mark, look past line breaks and reset. A line starting with '-'
 * sets boundaryFound, whether available() finds it or notify() is called. That line is consumed,
 * and from then on available() just reports what the underlying stream holds.
 */
package iaik.smime;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoundaryBase64InputStream extends Base64InputStream {

    /**
     * Holds the last boundary line seen by notify, from its first '-' through the line terminator.
     */
    StringBuffer boundaryLine;

    boolean boundaryFound;

    String boundary;

    /**
     * InputStream to decode and recognize the boundaries in a MIME structure
     * 
     * @param in
     *            the input stream
     * @param boundary
     *            the boundary to look for
     */
    public BoundaryBase64InputStream(InputStream in, String boundary)
            throws IOException {
        super(new BufferedInputStream(in, 100), true);
        // Gives '-' a special negative code in the inherited decoding table.
        super.decoding['-'] = -3;
        boundaryLine = new StringBuffer();
        boundaryFound = false;
        this.boundary = "--" + TrailingSpaceTrimmer.removeTrailingSpaces(boundary);        
    }

    /**
     * Drops the bytes of b before its first '-' and keeps the rest, then reads on until CR, LF or
     * end of stream. For b = "\r\n--ab" and a stream holding "c\r", boundaryLine becomes
     * "--abc\r".
     */
    protected void notify(byte[] b) throws IOException {

        int ch;

        boundaryLine.setLength(0);

        boolean firstChar = true;

        for (int i = 0; i < b.length; i++) {
            ch = b[i] & 0xff;

            if (firstChar && ch == '-') {
                firstChar = false;
                boundaryLine.append((char) ch);
                continue;
            }
            // bytes before the first '-' are not part of the boundary line
            if (firstChar)
                continue;
            boundaryLine.append((char) ch);
        }
        while (true) {
            ch = in.read();
            boundaryLine.append((char) ch);

            if (ch == '\n' || ch == '\r' || ch == -1)
                break;
        }
        boundaryFound = true;
    }

    public int read() throws IOException {
        return super.read();
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        return super.read(buf, off, len);
    }

    public int available() throws IOException {

        if (boundaryFound) {
            return in.available();
        }
        int c = -1;
        int count = 0;

        // reset() below only works if no more than 80 bytes are read after this mark.
        in.mark(80);

        // skip line breaks; a boundary starts with '-'

        while (true) {
            c = in.read();
            if (c != '\n' && c != '\r') {
                // A '-' after the line breaks starts a boundary: its line is consumed and the byte
                // count left after it is returned.
                if (c == '-') {
                    while ((c = in.read()) != '\n' && c != -1) {
                    }
                    count = in.available();
                    in.mark(-1);
                    boundaryFound = true;
                    return count;
                }
                in.reset();
                break;
            }
        }
        return in.available();
    }
}
