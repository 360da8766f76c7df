package com.solrator.toolkit.util.net;

/**
 * The HTTPSender interface is to be implemented by classes that use the HttpUrlConnection in order
 * to send HTTP post or get requests.  It requires that the resulting data be retrievable using the
 * getData method.
 *
 */
public interface HttpSender extends Runnable{
    /**
     * Until run has completed, this returns null.
     */
    public byte[] getData();
}
