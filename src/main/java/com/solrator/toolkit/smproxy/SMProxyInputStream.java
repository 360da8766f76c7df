package com.solrator.toolkit.smproxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what the SM proxy sends back: a series of HTTP responses, each carrying in its body the
 * next bytes the service sent. The bodies are read as one stream; a response other than 200 ends
 * the stream with an IOException.
 */
class SMProxyInputStream extends InputStream {

    private final InputStream in;
    /** Body bytes of the current response not read yet. */
    private long remaining = 0;
    /**
     * Once set, nextBody returns false at once and every read returns -1.
     */
    private boolean ended = false;

    SMProxyInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        // This may block while a response head is read, and throws on a status other than 200.
        if (!nextBody()) {
            return -1;
        }
        int b = in.read();
        if (b < 0) {
            throw new IOException("The SM proxy closed the connection within a response");
        }
        remaining--;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0 without touching the connection, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        if (!nextBody()) {
            return -1;
        }
        // The read is capped at the rest of this body so it never takes bytes of the next response
        // head. After min with len, the value fits in int.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n < 0) {
            throw new IOException("The SM proxy closed the connection within a response");
        }
        remaining -= n;
        return n;
    }

    @Override
    public int available() throws IOException {
        // Only bytes of the current body count. Between responses this is 0, because the next head
        // is not parsed here.
        return remaining > 0 ? (int) Math.min(remaining, in.available()) : 0;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Reads response heads until one with body bytes. @return false at the end of the stream
     */
    private boolean nextBody() throws IOException {
        // The loop also skips responses with Content-Length 0, which carry no data.
        while (remaining == 0) {
            if (ended) {
                return false;
            }
            String status = readLine();
            if (status == null) {
                ended = true;
                return false;
            }
            if (status.length() == 0) {
                continue; // a stray line end between responses
            }
            // At most 3 parts, so the reason phrase may hold spaces. "HTTP/1.1 200 OK" gives
            // "HTTP/1.1", "200", "OK".
            String[] parts = status.split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                throw new IOException("Invalid response from the SM proxy: " + status);
            }
            if (!parts[1].equals("200")) {
                throw new IOException("The SM proxy refused the request: " + status);
            }
            long length = -1;
            // The head ends at the empty line. If the stream ends instead, length stays -1 and is
            // refused below.
            for (String line = readLine(); line != null && line.length() > 0; line = readLine()) {
                int colon = line.indexOf(':');
                // Names match in any case. A later Content-Length replaces an earlier one.
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    try {
                        // A negative value parses and is then refused by the length check.
                        length = Long.parseLong(line.substring(colon + 1).trim());
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid Content-Length from the SM proxy: " + line);
                    }
                }
            }
            if (length < 0) {
                throw new IOException("The SM proxy's response has no Content-Length");
            }
            remaining = length;
        }
        return true;
    }

    /**
     * Reads a line ended by LF (a CR before it is dropped). @return null at the end of the stream
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(64);
        int b;
        // Reading byte by byte consumes nothing past the line end, so body bytes stay in the
        // stream.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                if (line.size() == 0) {
                    return null;
                }
                throw new IOException("The SM proxy closed the connection within a response head");
            }
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        int n = bytes.length;
        // Only a CR right before the LF is dropped. A CR elsewhere stays in the line.
        if (n > 0 && bytes[n - 1] == '\r') {
            n--;
        }
        return new String(bytes, 0, n, "US-ASCII");
    }
}
