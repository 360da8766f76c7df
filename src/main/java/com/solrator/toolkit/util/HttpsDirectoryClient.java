package com.solrator.toolkit.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Client for accessing directory data over HTTPS. All work is done by
 * <code>HttpsDirectoryClientJSSE</code>.
 */
public class HttpsDirectoryClient extends HttpsDirectoryClientJSSE {

  /**
   * Creates a HttpsDirectoryClient instance for the given URL.
   * @param url Specifies the URL of the HTTP request.
   * @param port Not used.
   * @exception MalformedURLException Thrown if the url argument is not a valid URL.
   * @exception UnknownHostException Thrown if the host specified in the 'url' argument
   * does not exist.
   */
  public HttpsDirectoryClient(String url, int port)
    throws MalformedURLException, UnknownHostException, IOException {
    // The port argument is ignored; the port comes from the URL.
    super(url);
  }


  /**
   * Creates a HttpsDirectoryClient instance for the given URL.
   * @param url Specifies the URL of the HTTP request.
   * @exception MalformedURLException Thrown if the url argument is not a valid URL.
   * @exception UnknownHostException Thrown if the host specified in the 'url' argument
   * does not exist.
   */
  public HttpsDirectoryClient(String url)
    throws MalformedURLException, UnknownHostException, IOException {
    // All setup is done by HttpsDirectoryClientJSSE, and this class adds no state.
    super(url);
  }


  /**
   * Creates a HttpsDirectoryClient as a copy of an existing HttpsDirectoryClientJSSE.
   */
  public HttpsDirectoryClient(HttpsDirectoryClientJSSE hdc) {
    // This adapts a HttpsDirectoryClientJSSE to this type, and the copy semantics are those of the
    // superclass constructor.
    super(hdc);
  }


  /**
   * Creates a HttpsDirectoryClient with a custom SSLSocketFactory and HostnameVerifier.
   * @param url Specifies the URL of the HTTP request.
   * @param sf Used instead of the default socket factory when establishing the connection
   * @param echv Used instead of the default hostname verifier when validating the server name for
   * the connection.
   * @param handler used to process the Protocol specified by the 'url' argument.
   * @exception MalformedURLException Thrown if the url argument is not a valid URL.
   * @exception UnknownHostException Thrown if the host specified in the 'url' argument
   * does not exist.
   */
  public HttpsDirectoryClient(String url, SSLSocketFactory sf,
                              HostnameVerifier echv, URLStreamHandler handler)
    throws MalformedURLException, UnknownHostException, IOException {
    // The given factory, verifier and handler replace the defaults for connections made through
    // this client.
    super(url, sf, echv, handler);
  }
}
