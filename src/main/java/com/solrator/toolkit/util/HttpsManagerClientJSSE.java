package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.net.HttpConnection;

import iaik.utils.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Title: HttpsManagerClientJSSE</p>
 * <p>Description: Manager transport for an HTTPS servlet using JSSE to perform SSL.</p>
 */

public class HttpsManagerClientJSSE extends ManagerTransport {
    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.HttpsManagerClientJSSE", "HttpsManagerClientJSSE");

    private URL url = null;
    private boolean connected = false;
    private Vector<String> cookies = new Vector<String>();
    private boolean newSession = false;
    private HashMap<String, String> headers = null;

    //static fields
    public static final String REQUEST_BEGIN = "BEGIN";
    public static final String REQUEST_CONTINUE = "CONTINUE";
    public static final String REQUEST_ENDSESSION = "ENDSESSION";

    public static final String RESPONSE_READ = "READ";
    public static final String RESPONSE_NOREAD = "NOREAD";

    public static final String PROTOCOL_PKIX4 = "PKIX4";
    public static final String PROTOCOL_PKIXCMP = "PKIXCMP";

    /** Default connection and reply timeout in milliseconds. */
    public static final int DEFAULT_TIMEOUT = 10000;

    /**
     * Both timeouts are held in milliseconds, even though the setters take seconds.
     */
    private int connectTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;

    private URLStreamHandler streamHandler;

    private SSLSocketFactory factory;
    private HostnameVerifier verifier;

    private static final int BUFFER_SIZE = 4096;

    /**
     * Upper bound, in bytes, on a reply body read by readStream.
     */
    private static long maxResponseSize = 2097152; // 2 MB

    /**
     * Default constructor which takes the url pointing to the servlet.
     * This constructor uses the default JSSE SSL socket factory and hostname verifier.
     * @param url String identifying the URL used to connect to the servlet
     * @exception MalformedURLException occurs if the URL cannot be decoded
     * @exception UnknownHostException occurs if the host cannot be determined
     * @exception IOException thrown if there are problems
     */
    public HttpsManagerClientJSSE(String url) throws MalformedURLException, UnknownHostException, IOException {
        this(url, null, null, null);
    }

    /**
     * Secondary constructor whic allows the developer to provide the SSL information they want to use for the connection.
     *
     * @param url String identifying the URL used to connect to the servlet
     * @param f The SSLSocketFactory used when performing SSL operations
     * @param v The HostNameVerifier used to determine the trust of the Servlet being talked to
     * @param handler URLStreamHandler to be used for opening each URLConnection. Can be null.
     * @exception MalformedURLException occurs if the URL cannot be decoded
     * @exception UnknownHostException occurs if the host cannot be determined
     * @exception IOException thrown if there are problems
     */
    public HttpsManagerClientJSSE(String url, SSLSocketFactory f, HostnameVerifier v, URLStreamHandler handler)
            throws MalformedURLException, UnknownHostException, IOException {
        initUrl(url);
        streamHandler = handler;

        if(f == null) {
            factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        } else {
            factory = f;
        }

        if(v == null) {
            verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        } else {
            verifier = v;
        }

        // The verifier and factory are set on this instance's own connections only, so the
        // JVM-wide HttpsURLConnection defaults stay unchanged. With null arguments the defaults
        // current at construction are used.
        log.trace("Using HttpsManagerClientJSSE with toolkit Version: " + Version.getInfo());
    }


    private void initUrl(String url) throws MalformedURLException, UnknownHostException, IOException {
        this.url = new URL(url);

        //Intialize the buffer here
        out = new ByteArrayOutputStream(32 * 1024);
    }

    /**
     * Initializes a connection with the Manager proxy servlet.
     * This method checks that a connection can be opened to the servlet and marks the start of a new session.
     */
    @Override
    public synchronized void beginNewSession() {
        //CONNECT to the servlet
        connected = false;
        try {
            ((HttpURLConnection) url.openConnection()).disconnect();
            connected = true;
        } catch(IOException e) {
            log.trace("beginNewSession() - Exception thrown when trying to URL Connection! IP/port may be invalid: "
                      + e.getMessage());
            return;
        }

        newSession = true;
    }

    /**
     * Terminates the current session with the servlet.
     */
    @Override
    public synchronized void endSession() {
        //Send request and response request parameters
        try {
            // The pending request bytes go out as ENDSESSION with NOREAD. This is done even when
            // not connected, and failures are only logged.
            out.flush();
            byte[] reqData = ((ByteArrayOutputStream) out).toByteArray();
            ((ByteArrayOutputStream) out).reset();
            String s = Util.toASCIIString(Util.Base64Encode(reqData));
            PEMString pem = new PEMString(s);
            s = pem.getPemString();
            postToServlet(s, REQUEST_ENDSESSION, RESPONSE_NOREAD, PROTOCOL_PKIXCMP);
            log.trace("SENT ENDSESSION TO MANAGER PROXY SERVLET");
        } catch(IOException e) {
            log.trace("endSession() - IOException in endSession", e);
        }
    }

    void postToManager(byte[] data, boolean readReply) throws IOException {
        //We're going straight to a debug file here
        if(log.isBasicTraceEnabled()) {
            FileOutputStream output = null;
            try {
                output = new FileOutputStream("dataToAuthorityOverTunnel.dat", true);
                try {
                    output.write(data);
                    output.flush();
                } finally {
                    output.close();
                }
                log.trace("postToManager() - Wrote " + data.length + " bytes to debug file 'dataToAuthorityOverTunnel.dat'");
            } catch(IOException e) {
                log.trace("postToManager() - Unable to write to debug file 'dataToAuthorityOverTunnel.dat'", e);
            } catch(Exception e) {
                log.trace("postToManager() - Unable to open debug file 'dataToAuthorityOverTunnel.dat'", e);
            }
        }
        //If were connected then post data to servlet

        if(!connected) {
            throw new IOException("postToManager() - Could not connect to " + url.toString());
        }

        //Create PEMString object out of Binary data
        String s = Util.toASCIIString(Util.Base64Encode(data));
        PEMString pem = new PEMString(s);
        s = pem.getPemString();
        try {
            String req = null;
            String resp = null;
            String proto = PROTOCOL_PKIXCMP;
            //Determine which request value to send
            log.trace("postToManager() - SENDING " + data.length + " binary bytes to servlet", TraceLevel.FINEST);
            log.trace("postToManager() - Base64 encoded " + s.length() + " bytes", TraceLevel.FINEST);
            // Only the first post after beginNewSession sends BEGIN; later posts send CONTINUE.
            // The flag is cleared only once postToServlet returns without throwing, so a failed
            // first post is sent as BEGIN again.
            req = (newSession) ? REQUEST_BEGIN : REQUEST_CONTINUE;
            resp = (readReply) ? RESPONSE_READ : RESPONSE_NOREAD;
            postToServlet(s, req, resp, proto);
            //Set false since we're no longer a new session
            newSession = false;
        } catch(IOException e) {
            log.trace("postToManager() - Could not POST data to servlet", e);
            throw e;
        }
    }


    byte[] readData() throws GeneralSecurityException {
        if(!connected) {
            throw new GeneralSecurityException("Could not connect to " + url.toString());
        }

        byte[] replyBin = null;
        try {
            replyBin = getReply();
        } catch(IOException e) {
            log.trace("readData() - HttpsManagerClient.readData() exception", e);
        }
        return replyBin;
    }

    private void postToServlet(String data, String reqParam, String respParam, String protocol) throws IOException {

        // Example query: request=BEGIN&response=READ&protocol=PKIXCMP, appended to the servlet URL
        // after '?'.
        String params = URLEncoder.encode("request", "UTF-8") + "=" + URLEncoder.encode(reqParam, "UTF-8");
        params += "&" + URLEncoder.encode("response", "UTF-8") + "=" + URLEncoder.encode(respParam, "UTF-8");
        params += "&" + URLEncoder.encode("protocol", "UTF-8") + "=" + URLEncoder.encode(protocol, "UTF-8");

        String url = this.url.toString() + "?" + params;
        log.trace("--- BEGIN OF POST TO SERVLET ---");
        log.trace("THIS IS URL:  " + url, TraceLevel.FINEST);

        // A null streamHandler leaves URL to use its default handler for the protocol.
        URL connection = new URL(null, url, streamHandler);
        HttpURLConnection conn = (HttpURLConnection) connection.openConnection();
        if(conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
            ((HttpsURLConnection) conn).setHostnameVerifier(verifier);
        }

        try {

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The PEM text is plain ASCII, and writeBytes sends one byte per char, so the char
            // count equals the byte count sent.
            conn.setRequestProperty("Content-Length", String.valueOf(data.length()));
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setRequestProperty("Host", this.url.getHost() + ":" + getPort());
            conn.setRequestProperty("Accept", "text/plain, text/html, text/*");

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            //Check for cookies
            if(!cookies.isEmpty()) {
                int i;
                log.trace("post() - There are " + cookies.size() + " cookies", TraceLevel.FINEST);
                StringBuffer sb = new StringBuffer();
                for(i = 0; i < cookies.size(); i++) {
                    log.trace("post() - " + cookies.elementAt(i), TraceLevel.FINEST);
                    // Stored cookies are sent in a single Cookie header, joined with "; ".
                    sb.append(cookies.elementAt(i));
                    if(i < cookies.size() - 1) {
                        sb.append("; ");
                    }
                }
                conn.setRequestProperty("Cookie", sb.toString());
            }

            if(headers != null) {
                log.trace("post() - There are " + headers.size() + " headers", TraceLevel.FINEST);
                // Custom headers are set after the fixed ones. addHttpHeader refuses the four
                // fixed names so that they cannot be replaced here.
                for(String key : headers.keySet()) {
                    String entry = headers.get(key);
                    log.trace("post() - " + key + " : " + entry, TraceLevel.FINEST);
                    conn.setRequestProperty(key, entry);
                }
            }

            // send the data
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream(), 100000));
            o.writeBytes(data);
            o.flush();
            log.trace("--- END OF POST TO SERVLET ---");

        } catch(IOException e) {
            log.trace("Error occured when configuring connection: " + e.getMessage());
            throw e;
        }

        InputStream in = null;

        log.trace("--- BEGIN POST-REPLY FROM SERVLET ---");

        try {
            int code = conn.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                throw new IOException("The http method " + conn.getRequestMethod() + " was not accepted: " + code + " " +
                                      conn.getResponseMessage());
            }

            in = conn.getInputStream();
            byte[] responceData = readStream(in);
            log.trace("Responce Data: " + Util.toASCIIString(responceData), TraceLevel.FINEST);

            // read the header for cookies
            log.trace("--- START OF HEADERS ---", TraceLevel.FINEST);
            // Field 0 is normally the status line and has a null key, so setCookie ignores it.
            // The loop below runs until the first index with no field.
            String headerValue = conn.getHeaderField(0);
            if(headerValue != null) {
                String keyValue = conn.getHeaderFieldKey(0);
                log.trace((keyValue == null ? "" : keyValue + ": ") + headerValue, TraceLevel.FINEST);
                setCookie(keyValue, headerValue);
            }
            for(int j = 1; (headerValue = conn.getHeaderField(j)) != null; j++) {
                String keyValue = conn.getHeaderFieldKey(j);
                log.trace((keyValue == null ? "" : keyValue + ": ") + headerValue, TraceLevel.FINEST);
                setCookie(keyValue, headerValue);
            }
            log.trace("---END OF HEADERS---", TraceLevel.FINEST);

            log.trace("--- END OF POST-REPLY FROM SERVLET ---");

        } catch(IOException e) {
            log.trace("Error occured when reading reply from servlet: " + e.getMessage());
            throw e;
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    private void setCookie(String val, String theValue) {
        if(val == null || !val.equalsIgnoreCase("Set-Cookie")) {
            return;
        }

        // Each part keeps only what comes before its first ';', with no trimming. For example,
        // "a=1; Path=/, b=2" stores "a=1" and " b=2". A cookie replaces a stored one of the same name.
        // Commas inside attribute values such as Expires dates do not split the value.
        String[] cooks = theValue.split(",(?=[^;,]*=)");
        if(cooks.length > 1) {
            log.trace("setCookie() - More than 1 cookie set:  Parsing through cookies", TraceLevel.FINEST);
        }

        for(int i = 0; i < cooks.length; i++) {
            int x1 = cooks[i].indexOf(";");
            if(x1 == -1) {
                x1 = cooks[i].length();
            }
            String foo = cooks[i].substring(0, x1);
            log.trace("setCookie() - COOKIE = " + foo, TraceLevel.FINEST);
            String name = foo.split("=", 2)[0].trim();
            for(int k = cookies.size() - 1; k >= 0; k--) {
                if(cookies.elementAt(k).split("=", 2)[0].trim().equals(name)) {
                    cookies.removeElementAt(k);
                }
            }
            log.trace("setCookie() - Storing Cookie: " + foo);
            cookies.addElement(foo);
        }

    }

    private byte[] readStream(InputStream in) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead;
        while((bytesRead = in.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
            // The check runs after each write, so up to BUFFER_SIZE - 1 bytes beyond the limit can
            // be buffered before the throw. For example, at most 2097152 + 4095 = 2101247 bytes.
            if(baos.size() > maxResponseSize) {
                // make sure we don't just try and keep reading for ever
                throw new IOException("The data being read is larger than the number of bytes allowed.  " +
                                      baos.size() +
                                      " bytes were read using the HttpConnection class before exceeding the allowed limit of " +
                                      maxResponseSize + " bytes");
            }
        }
        baos.flush();
        baos.close();
        in.close();

        return baos.toByteArray();
    }


    /**
     * Perform a HTTP GET on the connection URL.
     * @return  return the content.
     */
    byte[] getHttpResponse(HttpURLConnection conn) throws IOException {
        HttpConnection httpConn = new HttpConnection(connectTimeout, readTimeout);
        try {
            return httpConn.get(conn);
        } catch(IOException e) {
            // Only the message of the original exception is kept in the new one.
            throw new IOException("IO error communicating with servlet: " + e.getMessage());
        }
    }

    private byte[] getReply() throws IOException, GeneralSecurityException {
        byte[] replyBin = null;

        // The reply is fetched by a GET carrying request=REPLY and the stored cookies and headers,
        // and its body is Base64-decoded.
        String getRequest = this.url.toString() + "?request=REPLY";

        //Print Request Info
        int i;
        log.trace("--- BEGIN CONTENTS OF GET REQUEST ---");
        log.trace(getRequest);

        URL connection = new URL(null, getRequest, streamHandler);
        HttpURLConnection conn = (HttpURLConnection) connection.openConnection();
        if(conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
            ((HttpsURLConnection) conn).setHostnameVerifier(verifier);
        }

        try {
            conn.setRequestProperty("Host", this.url.getHost() + ":" + getPort());
            conn.setRequestProperty("Accept", "text/plain, text/html, text/*");
            if(log.isFinestTraceEnabled()) {
                log.trace("GET ");
                log.trace("?request=REPLY HTTP/1.0");
                log.trace("Host: " + this.url.getHost() + ":" + getPort());
                log.trace("Accept: text/plain, text/html, text/*");
            }
            //Check for cookies
            if(!cookies.isEmpty()) {
                log.trace("readManagerTransportMessage() - There are " + cookies.size() + " cookies");
                StringBuffer sb = new StringBuffer();
                for(i = 0; i < cookies.size(); i++) {
                    log.trace("readManagerTransportMessage() - " + cookies.elementAt(i));
                    sb.append(cookies.elementAt(i));
                    if(i < cookies.size() - 1) {
                        sb.append("; ");
                    }
                }
                conn.setRequestProperty("Cookie", sb.toString());
            }

            if(headers != null) {
                log.trace("readManagerTransportMessage() - There are " + headers.size() + " headers");
                for(String key : headers.keySet()) {
                    String entry = headers.get(key);
                    log.trace("readManagerTransportMessage() - " + key + " : " + entry);
                    conn.setRequestProperty(key, entry);
                }
            }

            log.trace("--- END CONTENTS OF GET REQUEST ---");

            try {
                log.trace("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");
                replyBin = getHttpResponse(conn);
                // A null body fails here instead of reaching Base64Decode.
                if(replyBin == null) {
                    throw new IOException("readManagerTransportMessage() - Did not receive any data back from the servlet");
                }
                if(log.isFinestTraceEnabled()) {
                    log.trace("Data in reply: " + Util.toASCIIString(replyBin));
                }
                log.trace("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");


            } catch(IOException e) {
                log.trace("readManagerTransportMessage() - IOException communicating with servlet", e);
                throw e;
            }
        } catch(IOException e) {
            throw e;
        }

        return Util.Base64Decode(replyBin);
    }

    private byte[] readResponse(boolean readReply) throws IOException, GeneralSecurityException {
        byte[] bin = null;
        out.flush();
        ByteArrayOutputStream n = (ByteArrayOutputStream) out;
        // If posting throws, reset is skipped and the buffered request stays in out.
        postToManager(n.toByteArray(), readReply);
        n.reset();
        if(readReply) {
            // The reply is fetched with a separate GET only when readReply is true. Otherwise
            // null is returned.
            bin = readData();
            if(bin == null) {
                throw new IOException("The response from the Manager proxy servlet is null");
            }
            in = new ByteArrayInputStream(bin);
            log.trace("readResponse() - Received " + bin.length + " bytes from Authority");
        }
        return bin;
    }

    @Override
    public synchronized byte[] readPKIXCMPResponse(boolean readReply) throws GeneralSecurityException {
        byte[] bin = null;
        try {
            // Any IOException is logged and turns into a null return. A false readReply also
            // always gives null.
            bin = readResponse(readReply);
        } catch(IOException e) {
            log.trace("readPKIXCMPResponse() - Exception thrown while reading PKIXCMPResponse: " + e.getMessage());
        }
        return bin;
    }

    @Override
    public synchronized void readNegPollRep() throws IOException {
        out.flush();
        ByteArrayOutputStream n = (ByteArrayOutputStream) out;
        // The post asks for READ but the reply is not fetched here.
        postToManager(n.toByteArray(), true);
        n.reset();
    }

    public void addHttpHeader(String type, String value) throws IllegalArgumentException {

        if(headers == null) {
            headers = new HashMap<String, String>();
        }

        // Frist check to see if the header being added is one we automatically generate
        try {
            // Names are matched ignoring case. A null type throws NullPointerException, and the
            // map is created even when the header is refused. Adding the same name again replaces
            // its earlier value.
            if(type.equalsIgnoreCase("host")) {
                return;
            }

            if(type.equalsIgnoreCase("accept")) {
                return;
            }

            if(type.equalsIgnoreCase("content-type")) {
                return;
            }

            if(type.equalsIgnoreCase("content-length")) {
                return;
            }

            headers.put(type, value);
        } catch(IllegalArgumentException e) {
            throw e;
        }
    }

    @Override
    public String getAddress() {
        return url.toString();
    }

    @Override
    public int getPort() {
        try {
            // -1 means the URL names no port. The protocol default is used then, for example 443
            // for https, so the Host header always carries a port.
            if(url.getPort() == -1) {
                return url.getDefaultPort();
            } else {
                return url.getPort();
            }
        } catch(IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Allow the setting of the timeout for connecting to the server.
     * @param timeOutInSeconds the connection timeout.
     */
    public void setConnectionTimeout(int timeOutInSeconds) {
        // Seconds are converted to milliseconds, for example 30 becomes 30000. Negative values are
        // ignored and the previous timeout is kept. With URLConnection, 0 means no timeout.
        if(timeOutInSeconds >= 0) {
            connectTimeout = 1000 * timeOutInSeconds;
        }
    }

    /**
     * Allows the setting of how long to wait for a reply once a request has been sent to the servlet.
     * @param timeOutInSeconds the timeout for reading replies.
     */
    public void setReadTimeout(int timeOutInSeconds) {
        // Same rule as the connect timeout: seconds times 1000, and negative values are ignored.
        if(timeOutInSeconds >= 0) {
            readTimeout = 1000 * timeOutInSeconds;
        }
    }


}
