package com.solrator.toolkit;

/**
 * A user's configuration settings that the network code reads: the timeouts, in milliseconds, of
 * HTTP requests in general and of CRL downloads over HTTP.
 */
public class UserConfigSettings {

    /**
     * The default of both timeouts: ten seconds, as the HTTP code uses when no user is known.
     */
    public static final int DEFAULT_HTTP_TIMEOUT = 10000;

    /**
     * Both timeouts start at DEFAULT_HTTP_TIMEOUT, that is 10000 ms.
     */
    private int httpReceiveTimeout = DEFAULT_HTTP_TIMEOUT;

    private int httpCRLReceiveTimeout = DEFAULT_HTTP_TIMEOUT;

    public int getHttpReceiveTimeout() {
        return httpReceiveTimeout;
    }

    public int getHttpCRLReceiveTimeout() {
        return httpCRLReceiveTimeout;
    }
}
