/*
 * Runnable that posts the payload through HttpConnection.postData on whichever thread runs it. The
 * response bytes go into data, or the exception goes into failure. Callers read getData or
 * getFailure once run has finished.
 */
package com.solrator.toolkit.util.net;

import java.net.HttpURLConnection;

/**
 * Uses a defined HTTPURLConnection in order to send an HTTPost requests.  
 * 
 */
class HttpPostSender implements HttpSender{
    private HttpURLConnection connection;
    private byte[] data;
    private byte[] payload;
    private Exception failure;
    final HttpConnection httpConnection;

    public HttpPostSender(HttpConnection httpConnection, HttpURLConnection urlConn, byte[] payload){
        this.httpConnection = httpConnection;
        failure = null;
        connection = urlConn;
        this.payload = payload;
    }

    /** 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try{
            data = httpConnection.postData(connection, payload);
        }catch (Exception e) {
            // Catching every Exception keeps it from escaping run on the worker thread. The
            // failure is kept for getFailure instead, and data stays null.
            failure = e;
        }
    }

    Exception getFailure () {
        return failure;
    }

    /**
     * @return Returns the data.
     */
    public byte[] getData() {
        return data;
    }
}
