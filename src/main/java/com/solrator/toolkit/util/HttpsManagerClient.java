package com.solrator.toolkit.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every constructor forwards only the first string to the superclass. The port and uri arguments
 * have no effect on the connection.
 */
public class HttpsManagerClient extends HttpsManagerClientJSSE
{
    public HttpsManagerClient(String hostname, int port) 
            throws MalformedURLException,
                   UnknownHostException,
                   IOException
    {
        // port is ignored.
        super(hostname);
    }

    /**
     * Creates an HttpsManagerClient.
     *
     * @param hostname  the hostname of the proxy servlet
     * @param port  the port number of the proxy servlet (ignored)
     * @param uri  uri to the proxy servlet (ignored)
     */
    public HttpsManagerClient(String hostname, int port, String uri) 
            throws MalformedURLException,
                   UnknownHostException,
                   IOException
    {
        // port and uri are ignored.
        super(hostname);
    }

    /**
     * Creates an HttpsManagerClient, which is used in https connections.
     * None of the params are ignored.
     *
     */
    public HttpsManagerClient(String hostname) 
            throws MalformedURLException,
                   UnknownHostException,
                   IOException
    {
        // hostname is passed through as-is, so the superclass receives whatever form the caller
        // gives, not a host name expanded into a URL.
        super(hostname);
    }

    /**
     * Creates an HttpsManagerClient, which is used in https connections.
     * None of the params are ignored.
     *
     * @param strURL  the https URL string of the proxy servlet
     */
    public HttpsManagerClient(String strURL, SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier,
                        URLStreamHandler streamHandler)
            throws MalformedURLException,
                   UnknownHostException,
                   IOException
    {
        super(strURL, sslSocketFactory, hostnameVerifier, streamHandler);
        
    }
}
