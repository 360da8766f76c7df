package com.solrator.toolkit.util;

import iaik.utils.Util;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Handles requests for directory attributes
 */
final class AttributeRequestHandler implements HttpConstants {
    // The connection to the client
    private HttpConnection2 connection = null;
    // The logging level
    private int logLevel;

    // Constructor
    AttributeRequestHandler(HttpConnection2 connection) {
        // Record connection
        this.connection = connection;

        // Get the logging level from the server
        logLevel = HttpServer.messageTrace;
    }

    // Handle the attribute request
    void handle(String requestURI, PrintStream pStream, String connectionHeader) throws IOException {
        String attrString = null;

        // With no directory configured, the request gets a 503, and the stream is closed right
        // away.
        if (HttpServer.m_directory == null) {
            // The directory is unavailable, so return an appropriate error
            pStream.print("HTTP/1.0 503 Unavailable");
            connection.writeHeaders(pStream);
            pStream.write(HttpConnection2.CRLF);
            pStream.flush();
            pStream.close();
            return;
        }

        // Any failure, including a missing or invalid parameter or a directory error, turns into a
        // 404 with no body.
        try {
            // Get the attribute type
            String type = getQueryParameter(requestURI, "attribute");
            // Get the search string
            String data = Util.toASCIIString(Util.Base64Decode(
                Util.toASCIIBytes(getQueryParameter(requestURI, "data"))));

            if (logLevel > 1)
                HttpServer.log("Received request for " + type + " at \"" + data + "\"");

            // Query the directory
            byte[][] results = HttpServer.m_directory.getAttr(data, type);

            if ((logLevel > 1) && (results != null)) {
                HttpServer.log("Found attribute in Directory");
                HttpServer.log("Request from " + connection.getSocket().getInetAddress().getHostAddress() +
                               " at \"" + new Date() + "\" (" + connectionHeader + ") ");
            }

            // Encode the results as PEM; only the last one is kept for the response
            if (results != null) {
                // Each pass overwrites attrString, so with several values only the last is sent;
                // with null or empty results the body is "null".
                for (int i = 0; i < results.length; i++) {
                    attrString = Util.toASCIIString(Util.Base64Encode(results[i]));
                    attrString = (new PEMString(attrString)).getPemString();
                }
            }

            // Write the response
            pStream.print("HTTP/1.0 200 OK");
            connection.writeHeaders(pStream);
            pStream.write(HttpConnection2.CRLF);
            pStream.println(attrString);
        } catch (Exception e) {
            pStream.print("HTTP/1.0 404 Not Found");
            connection.writeHeaders(pStream);
            pStream.write(HttpConnection2.CRLF);
        }

        pStream.flush();
        pStream.close();
    }

    // Returns the value of the first query parameter starting with the given name, or null
    private String getQueryParameter(String requestURI, String applicationname) {
        int tokenIndex = requestURI.indexOf("?");

        // no encoded query parameter
        if (tokenIndex == -1)
            return null;

        String queryString = requestURI.substring(tokenIndex + 1);
        StringTokenizer st = new StringTokenizer(queryString, "&", false);
        while (st.hasMoreTokens()) {
            String qToken = st.nextToken();

            // The match is by prefix, so for example "attributeX=..." also matches the name
            // "attribute". The first matching token that contains '=' wins.
            if (!qToken.startsWith(applicationname))
                continue;

            tokenIndex = qToken.indexOf("=");

            if (tokenIndex != -1)
                return qToken.substring(tokenIndex + 1,
                                        qToken.length());
        }

        return null;
    }
}
