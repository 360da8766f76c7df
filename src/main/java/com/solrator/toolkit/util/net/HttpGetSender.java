package com.solrator.toolkit.util.net;

import java.net.HttpURLConnection;

/**
 * Uses a defined HTTPURLConnection in order to send an HTTP Get requests.  
 * 
 */
class HttpGetSender implements HttpSender{
    private HttpURLConnection connection;
    private byte[] data;
    private Exception failure;
    final HttpConnection httpConnection;

    public HttpGetSender(HttpConnection httpConnection, HttpURLConnection urlConn){
        this.httpConnection = httpConnection;
        failure = null;
        connection = urlConn;
    }

    /** 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try{
            // Exceptions are kept rather than thrown so that the waiting thread can read them
            // through getFailure after join.
            data = httpConnection.fetchData(connection);
        } catch (Exception e) {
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
