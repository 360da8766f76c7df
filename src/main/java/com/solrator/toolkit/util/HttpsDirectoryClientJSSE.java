package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Directory lookup client that sends each LDAP query as an HTTPS GET to a proxy servlet and gets
 * back one Base64 attribute value per line.
 */
public class HttpsDirectoryClientJSSE implements LdapDirectory
{
    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.HttpsDirectoryClientJSSE", "HttpsDirectoryClientJSSE");
    private URL url;
    // size of buffer when reading data in from servlet
    private static final int BUFFER_SIZE = 4096;

    // the maximum number of bytes allowed to be read in to this client using the URLConnection
    // if this number of bytes is exceeded, the read method will throw an IOException.
    private static long maxAllowedBytes = 2097152L; // 2 MB

    // default connection timeout in milliseconds
    public static final int DEFAULT_TIMEOUT = 10000;

    // connection timeout
    private int connectionTimeout;

    // time in milliseconds to receive all bytes of data during a read
    private int readTimeout;

    // stream handler used when creating the servlet URLs
    private URLStreamHandler streamHandler;

    private SSLSocketFactory socketFactory;

    private HostnameVerifier hostnameVerifier;


    public HttpsDirectoryClientJSSE(String urlString, SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier, URLStreamHandler httpsStreamHandler) 
            throws MalformedURLException,
                   UnknownHostException,
                   IOException
    {
        try
        {
            // maxAllowedBytes is static, so setting the property here changes the limit for every
            // instance. A value that does not parse throws NumberFormatException out of the
            // constructor.
            String limit = System.getProperties().getProperty(
                                        "com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
            if (limit != null) maxAllowedBytes = Long.parseLong(limit);
        }
        catch (NumberFormatException e)
        {
            throw e;
        }

        this.connectionTimeout = DEFAULT_TIMEOUT;
        this.readTimeout = DEFAULT_TIMEOUT;

        // The URL is built while streamHandler is still null, because the field is only assigned
        // on the next line. Stream handlers passed in therefore reach the per-request URLs but not
        // this base URL.
        this.url = new URL(null, urlString, streamHandler);
        this.streamHandler = httpsStreamHandler;
        if (socketFactory == null)
        {
            socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        if (hostnameVerifier == null)
        {
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        // The factory and verifier are set on this instance's own connections only, so the
        // JVM-wide HttpsURLConnection defaults stay unchanged.
        this.socketFactory = socketFactory;
        this.hostnameVerifier = hostnameVerifier;

        log.trace("Using HttpsDirectoryClientJSSE with toolkit Version: " + Version.getInfo());
    }

    /**
     * Constructs an HttpsDirectoryClientJSSE.
     *
     * @param urlString  the https URL string of the proxy servlet
     */
    public HttpsDirectoryClientJSSE(String urlString) 
            throws MalformedURLException,
                   UnknownHostException,
                   IOException
    {
        this(urlString, null, null, null);
    }

    /**
     * Constructs an HttpsDirectoryClientJSSE.
     *
     * @param client  the HttpsDirectoryClientJSSE to copy
     */
    public HttpsDirectoryClientJSSE(HttpsDirectoryClientJSSE client)
    {
        // The copy shares the source client's URL, stream handler, socket factory and verifier.
        String limit = System.getProperties().getProperty(
                                                    "com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        if (limit != null) maxAllowedBytes = Long.parseLong(limit);

        this.connectionTimeout = DEFAULT_TIMEOUT;
        this.readTimeout = DEFAULT_TIMEOUT;
        this.connectionTimeout = client.connectionTimeout;
        this.readTimeout = client.readTimeout;
        this.streamHandler = client.streamHandler;
        this.url = client.url;
        this.socketFactory = client.socketFactory;
        this.hostnameVerifier = client.hostnameVerifier;
    }

    public URL getURL()
    {
        return url;
    }

    /**
     * Builds the GET connection without connecting. A null dn or attr is sent as an empty value.
     * When available is true, both are ignored and only checkAvailable=true is sent.
     */
    HttpURLConnection createRequest(String dn, String attr, boolean available) throws IOException
    {
        HttpURLConnection connection = null;
        String servletUrl = null;
        if (dn == null) dn = "";
        if (attr == null) attr = "";

        if (available) servletUrl = this.url.toString() + "?checkAvailable=true";
        else
        {
            // the DN parameter may have commas in it, so it is Base64 encoded
            byte[] base64 = iaik.utils.Util.Base64Encode(iaik.utils.Util.toASCIIBytes(dn));
            // convert it to a PEM string before URL encoding it
            PEMString pemString = new PEMString(iaik.utils.Util.toASCIIString(base64));

            // Base64 output can contain '+', '/' and '=', so it is URL-encoded to survive the
            // query string. attr is appended without encoding, so it must not contain '&', '#' or
            // spaces.
            String encodedDn = URLEncoder.encode(pemString.getPemString(), "US-ASCII");

            // get the name of the servlet with the query string appended
            servletUrl = this.url.toString() + "?attribute=" + attr + "&data=" + encodedDn;
        }
        log.trace("URL to connect to: " + servletUrl);

        // create a URL connection to the servlet
        URL dirUrl = new URL(null, servletUrl, this.streamHandler);
        try
        {
            connection = (HttpURLConnection) dirUrl.openConnection();
            if (connection instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setRequestProperty("Content-Type", "text/plain, text/html, text/*");
            connection.setRequestProperty("Accept", "text/plain, text/html, text/*");
            connection.setRequestMethod("GET");
        }
        catch (IOException e)
        {
            log.trace("Could not open URL: " + servletUrl, TraceLevel.FINEST);
            throw new IOException("Could not open URL: " + servletUrl);
        }

        return connection;
    }

    /**
     * Maps the servlet's HTTP status to a result: 200 decodes the attributes, 404 returns null,
     * and every other status becomes a NamingException subtype. IOExceptions, including timeouts,
     * become CommunicationException.
     */
    byte[][] readAttributes(HttpURLConnection connection) throws NamingException
    {
        byte[][] attributes = null;

        try
        {
            // set the connection timeout in the connection
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(this.readTimeout);

            connection.getErrorStream();
            connection.setRequestMethod("GET");

            // connect to the server
            connection.connect();

            // getResponseCode triggers the actual request, so the timeouts must already be set
            // above this point.
            switch (connection.getResponseCode())
            {
            // everything was ok, the response should be
            // whatever the attribute of the certificate
            // was in the directory, so read it in
            case HttpURLConnection.HTTP_OK:
                InputStream cs = connection.getInputStream();

                String base64 = null;

                byte[] bdata = readStream(cs);
                if (bdata == null)
                {
                    throw new IOException("getAttributesByHttp():  "
                            + "Did not receive any data back from the servlet");
                }
                base64 = iaik.utils.Util.toASCIIString(bdata);

                log.trace("Data from Server: " + base64, TraceLevel.FINEST);
                connection.disconnect();

                // split the attributes on the newline character,
                // and base64 decode each line into bytes
                String[] encodedAttrs = base64.split("\n");

                attributes = new byte[encodedAttrs.length][];
                for (int i = 0; i < encodedAttrs.length; i++)
                {
                    attributes[i] = (byte[]) iaik.utils.Util.Base64Decode(iaik.utils.Util.toASCIIBytes(encodedAttrs[i]));
                }
                break;

            // if the attribute was not found, return null
            case HttpURLConnection.HTTP_NOT_FOUND:
                log.trace("Failed to find attribute: " + connection.getResponseMessage());
                return attributes;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                log.trace("The DN is invalid: " + connection.getResponseMessage());
                throw new InvalidNameException(connection.getResponseMessage());

            case HttpURLConnection.HTTP_BAD_GATEWAY:
                log.trace("The servlet was not able to communicate with the directory: "
                        + connection.getResponseMessage());
                throw new CommunicationException(connection.getResponseMessage());

            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                log.trace("Directory search timed out at the servlet: " + connection.getResponseMessage());
                throw new TimeLimitExceededException(connection.getResponseMessage());

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                log.trace("An exception occured in the servlet: " + connection.getResponseMessage());
                throw new NamingException(connection.getResponseMessage());

            default:
                log.trace("Unknown HTTP error code returned from servlet: " + connection.getResponseMessage());
                throw new NamingException("Unknown HTTP error code returned from servlet: "
                        + connection.getResponseCode());
            }
        }
        // and everything else is a problem
        catch (IOException e)
        {
            NamingException ne = new CommunicationException("IO error communicating with servlet");
            ne.setRootCause(e);
            throw ne;
        }

        return attributes;
    }

    /**
     * Returns true only when the trimmed body begins with "true". Any other body means unavailable
     * rather than an error.
     */
    boolean checkAvailable(HttpURLConnection connection) throws NamingException
    {
        boolean reply = false;

        HttpConnection conn = new HttpConnection(this.connectionTimeout, this.readTimeout);
        // the buffer for reading the data from the connection
        byte[] buffer = null;
        try
        {
            buffer = conn.get(connection);
            String data = iaik.utils.Util.toASCIIString(buffer);

            data = data.trim();

            log.trace("Data from Server: " + data, TraceLevel.FINEST);
            connection.disconnect();
            if (!data.startsWith("true")) reply = false;
            else reply = true;
        }
        catch (IOException e)
        {
            log.trace("IO error communicating with servlet: " + e.getMessage(), TraceLevel.FINEST);
            NamingException ne = new CommunicationException("IO error communicating with servlet");
            ne.setRootCause(e);
            throw ne;
        }
        return reply;
    }

    // implementation of LdapDirectory interface methods

    /**
     * Looks up the provided attribute from the directory.
     */
    @Override
    public byte[][] getAttr(String strDn, String strAttr) throws NamingException
    {
        HttpURLConnection connection = null;
        try
        {
            connection = createRequest(strDn, strAttr, false);
        }
        catch (IOException e)
        {
            NamingException ne = new CommunicationException("Could not connect to directory host");
            ne.setRootCause(e);
            throw ne;
        }

        return readAttributes(connection);
    }

    /**
     * Queries the directory for CRLs for the specified CA. <p>
     *
     * Makes one call to getAttr using either the authorityRevocationList or
     * certificateRevocationList attribute, then loads the CRLs into X509CRL
     * objects and returns them.
     *
     * @param strCAName  The Distinguished Name of a Certificate Authority for
     *                    which to retrieve CRLs.
     * @param authorityRevocationList  Selects the authorityRevocationList attribute instead of
     *                 the certificateRevocationList attribute.
     * @return an array of X509CRL that have been successfully retrieved
     * from the directory, or null if none were found.
     */
    @Override
    public X509CRL[] getCRLs(String strCAName, boolean authorityRevocationList) throws NamingException, CRLException
    {
        X509CRL[] crlsToReturn = null;

        // A null CA name returns null without contacting the servlet.
        if (strCAName == null) return crlsToReturn;

        byte[][] data = null;
        data = getAttr(strCAName, authorityRevocationList ? "authorityRevocationList" : "certificateRevocationList");
        if (data == null) return crlsToReturn;

        // create new X509CRLs and put them in the array
        crlsToReturn = new X509CRL[data.length];

        // Each line must be a DER CRL. One bad entry aborts the whole call with CRLException, and
        // no partial array is returned.
        for (int i = 0; i < data.length; i++)
            crlsToReturn[i] = new X509CRL(data[i]);

        // return the array of X509CRLs
        return crlsToReturn;
    }

    /**
     * Checks if this directory is available.
     */
    @Override
    public boolean isAvailable()
    {
        // First asks the servlet. If that fails for any reason, it falls back to a plain socket
        // connect to the host and port, so true can mean only that the port accepts connections.
        HttpURLConnection con = null;
        try
        {
            con = createRequest(null, null, true);

            return checkAvailable(con);
        }
        catch (Exception e)
        {
            // A URL with no explicit port reports -1, so the scheme default is used, for example
            // 443 for https.
            int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
            log.trace("Could not check directory availability using servlet."
                    + "  HttpDirectoryServlet may be old, checking if host " + url.getHost() + " on port " + port);
            log.trace("Exception occured: ", e, TraceLevel.FINEST);
            try
            {
                Socket socket = null;
                try
                {
                    con = (HttpURLConnection) url.openConnection();
                    if (con instanceof HttpsURLConnection)
                    {
                        // The SSL socket is closed straight away. Creating it only proves the TCP
                        // connect, since no handshake is forced before close.
                        socket = socketFactory.createSocket(url.getHost(), port);
                    }
                    else
                    {
                        socket = new Socket(url.getHost(), port);
                    }
                }
                finally
                {
                    if (socket != null) socket.close();
                }
                return true;
            }
            catch (IOException e2)
            {
                log.trace("IOException occured: ", e2, TraceLevel.FINEST);

            }
        }

        return false;
    }

    /**
     * Sets the SSL credentials.
     *
     * @param clientCert  The client certificate to be used.
     * @param caCert  The CA certificate.
     * @param clientKey  The private key.
     */
    @Override
    public void setClientCredentials(X509Certificate clientCert, X509Certificate caCert, PrivateKey clientKey)
    {
        // no credentials are set by this client
    }

    /**
     * Takes seconds and stores milliseconds: 30 becomes 30000. Negative values are ignored. Values
     * above about 2147483 seconds overflow the int.
     */
    public void setConnectionTimeout(int timeout)
    {

        if (timeout >= 0) this.connectionTimeout = timeout * 1000; // convert seconds to milliseconds
    }

    public void setReadTimeout(int timeout)
    {
        if (timeout >= 0) this.readTimeout = timeout * 1000; // convert seconds to milliseconds
    }

    // read in a stream using an internal buffer
    private byte[] readStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int numBytesRead = 0;
        while ((numBytesRead = in.read(buffer)) != -1)
        {
            byteArrayOS.write(buffer, 0, numBytesRead);
            // The check runs after each chunk is written, so up to BUFFER_SIZE bytes past the
            // limit may be buffered before the exception is thrown.
            if (byteArrayOS.size() > maxAllowedBytes)
                throw new IOException("The data being read is larger than the number of bytes allowed.  "
                        + byteArrayOS.size()
                        + " bytes were read using the HttpConnection class before exceeding the allowed limit of "
                        + maxAllowedBytes + " bytes");
        }
        byteArrayOS.flush();
        byteArrayOS.close();
        in.close();
        // return the bytes that were just read in
        return byteArrayOS.toByteArray();
    }
}
