package com.solrator.toolkit.smproxy;

/**
 * Builds the head of an HTTP request: the request line, the header lines and the empty line that
 * ends the head, each ended by CR LF.
 */
class HttpHeaderBuilder {

    private static final String CRLF = "\r\n";

    /**
     * If this is never set, the head starts with a bare CR LF.
     */
    private String requestLine = "";
    private final StringBuilder headers = new StringBuilder();

    void setRequestLine(String requestLine) {
        this.requestLine = requestLine;
    }

    /**
     * Adds a header line; a header without a value (null) is left out.
     */
    void addHeader(String name, String value) {
        if (value != null) {
            headers.append(name).append(": ").append(value).append(CRLF);
        }
    }

    @Override
    public String toString() {
        // The last CRLF is the empty line that ends the head. With no headers, two CR LFs follow
        // the request line.
        return requestLine + CRLF + headers + CRLF;
    }
}
