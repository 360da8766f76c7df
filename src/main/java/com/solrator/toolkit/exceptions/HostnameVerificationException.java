package com.solrator.toolkit.exceptions;

import java.io.IOException;

import javax.net.ssl.SSLSession;

/**
 * This exception signals that the host name being accessed did not match
 * the names in the server's certificate.
 */
public class HostnameVerificationException extends IOException {

    /** The hostname that was used to open the connection */
    private String hostname;

    /** The SSL session that would otherwise have been used to perform the I/O operations */
    private SSLSession session;

    /**
     * Constructor
     * 
     * @param msg
     *            the reason for the exception
     * @param hostname
     *            the hostname used to open the connection
     * @param session
     *            the SSL session that would otherwise have been used to perform the I/O operations
     */
    public HostnameVerificationException(String msg, String hostname, SSLSession session) {
        // Only the message is passed on; no cause is chained.
        super(msg);
        this.hostname = hostname;
        // The session is kept so callers can inspect the peer that failed the hostname check; it
        // may be null if the caller passes none.
        this.session = session;
    }

    /**
     * Returns the hostname that was used to open the connection.
     * 
     * @return the hostname that was used to open the connection
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Returns the SSL session that would otherwise have been used to perform the I/O operations.
     * 
     * @return the SSLSession that was used to open the connection
     */
    public SSLSession getSession() {
        return session;
    }
}
