package com.solrator.toolkit.util.net;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpConnection{

    /**
     * Shared by all instances and set once in the static block below.
     */
    private static TraceLog log;
    static {
        TraceLogFactory tf = TraceLogFactory.getInstance();
        log = tf.getTraceLogInstance("com.solrator.toolkit.util.net.HttpConnection", "HttpConnection");
    }

    private static final int bufferSize = 4096;

    /*do not set a timeout of 0, it means to block indefinitely.
     * The default timeout is set to 10 seconds*/
    public final static int DEFAULT_TIMEOUT = 10000;
    private int connectTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;

    /**
     * Static, so every constructor that finds the system property overwrites the limit for all
     * instances; 2097152 bytes is 2 MB. A property value that is not a long makes Long.parseLong
     * throw NumberFormatException from the constructor.
     */
    private static long maxAllowedBytes = 2097152;

    /**
     * Create a new HTTP Connection instance using the provided timeouts for connecting and receiving responses,
     * respectively.
     * @param connectTimeout amount of time in milliseconds to wait while connecting to a server
     * @param readTimeout amount of time in milliseconds to wait for a response from the server
     */
    public HttpConnection(int connectTimeout, int readTimeout){
        //by default we use a 2MB size limit to prevent trying to read really big files
        String limitString = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        if (limitString != null){
            maxAllowedBytes = Long.parseLong(limitString);
        }
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        //if a value less than zero is provided, then we set the timeout to zero (block indefinitely)
        if(this.connectTimeout < 0)this.connectTimeout = 0;
        if(this.readTimeout < 0)this.readTimeout = 0;
    }

    public HttpConnection() {
        //by default we use a 2MB size limit to prevent trying to read really big files
        String limitString = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        if (limitString != null){
            maxAllowedBytes = Long.parseLong(limitString);
        }
    }

    /**
     * Both timeouts are taken from the receive timeout setting; any null along the chain leaves
     * the 10 second defaults in place. Negative values from the settings are not clamped here.
     */
    HttpConnection(ValidationInfo vi){
        String limitString = System.getProperties().getProperty("com.solrator.toolkit.util.net.HttpConnection.MaxAllowedBytes");
        if (limitString != null){
            maxAllowedBytes = Long.parseLong(limitString);
        }
        try{
            readTimeout = vi.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout();
            connectTimeout = vi.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout();
        }catch (NullPointerException npe){
            log.trace("HTTPS():  No timeout values found in ValidationInfo, using default value of " +
                    DEFAULT_TIMEOUT + " ms", TraceLevel.FINEST);
        }
    }

    /**
     * This is a synchronized method to do a post to a url connection.
     * 
     * @param urlConn the url connection to post to
     * @param dataToPost the data to post
     * @return the response data of the url post
     * @throws IOException if an error occurs during the posting
     */
    public synchronized byte[] post(HttpURLConnection urlConn, byte[] dataToPost) throws IOException{
        // Timeouts are applied to the connection just before use, so later setter calls only
        // affect later requests.
        urlConn.setConnectTimeout(connectTimeout);
        urlConn.setReadTimeout(readTimeout);
        byte[] b;
        b = postData(urlConn, dataToPost);
        return b;
    }

    /**
     * This method is used to do a synchronized GET on a url connection.
     * @param urlConn the url connection to make a GET request 
     * @return the response data from the GET request
     * @throws IOException if an error occurs during the GET request
     */
    public synchronized byte[] get(HttpURLConnection urlConn) throws IOException{
        urlConn.setConnectTimeout(connectTimeout);
        urlConn.setReadTimeout(readTimeout);

        byte[] b;
        b = fetchData(urlConn);
        return b;
    }

    /**
     * Method to send a byte array via an HttpUrlConnection using a post method
     * @param dataBytes the data to send
     * @return the response data
     * @throws IOException if an error occurs during the posting
     */
    byte[] postData(HttpURLConnection urlConn, byte[] dataBytes) throws IOException{
        // Getting the output stream opens the request, so the connect timeout already applies
        // here.
        OutputStream os = urlConn.getOutputStream();
        DataOutputStream out = null;
        try{
            out = new DataOutputStream(new BufferedOutputStream(os));
            out.write(dataBytes);
            out.flush();

            return readResponse(urlConn);
        }catch(IOException ioe){
            log.trace("An error occurred while posting the data: " + ioe.getMessage());
            throw ioe;
        }finally{
            // Only the output stream is closed here; readResponse closes the input stream itself.
            closeStreams(null, os);
            urlConn.disconnect();
        }
    }

    /**
     * Fetches data from a URL
     * @param urlConn the HttpUrlConnection to use
     * @return the data received from the URL
     * @throws IOException thrown if the responseCode is not 200 (HTTP_OK)
     */
    byte[] fetchData(HttpURLConnection urlConn) throws IOException{
        try{
            urlConn.setRequestMethod("GET");
            urlConn.connect();
            return readResponse(urlConn);
        }catch(IOException ioe){
            log.trace("An error occurred while sending the GET Request: " + ioe.getMessage());
            throw ioe;
        }catch(Exception e){
            log.trace("A unexpected exception occured:" +e.getMessage());
        }finally{
            urlConn.disconnect();
        }
        return null;
    }

    /**
     * A private method to read data from an input stream
     * @param is the input stream to read data from
     * @return a byte array containing the input stream's data
     * @throws IOException if the input stream is larger than the value of
     * maxAllowedBytes.
     */
    private byte[] readStream(InputStream is) throws IOException{
        ByteArrayOutputStream outPut = new ByteArrayOutputStream();
        byte[] tempBuff = new byte[bufferSize];
        int bytesRead;

        // The limit is checked after each chunk, so up to bufferSize bytes past maxAllowedBytes
        // may be buffered before the throw; with 4096-byte reads and a 2097152 limit, the check
        // fails at 2101248 bytes at most.
        while((bytesRead = is.read(tempBuff)) != -1){
            outPut.write(tempBuff, 0, bytesRead);
            //for security reasons we should limit the size of the data that we allow people to read using this method
            if(outPut.size() > maxAllowedBytes){
                throw new IOException("The data being read is larger than the number of bytes allowed.  " +
                        outPut.size() + " bytes were read using the HttpConnection class before exceeding the allowed" +
                        " limit of " + maxAllowedBytes + " bytes");
            }
        }
        outPut.flush();
        outPut.close();
        is.close();
        return outPut.toByteArray();	
    }

    private void closeStreams(InputStream is, OutputStream os){
        try{
            if(is != null)is.close();
        }catch(IOException ioe){
            log.trace("cleanup() - IOException thrown when closing InputStream " + ioe.getMessage());
        }
        try{
            if(os != null)os.close();
        }catch(IOException ioe){
            log.trace("cleanup() - IOException thrown when closing OutputStream " + ioe.getMessage());
        }
    }

    /**
     * This method reads the response body, or generates the appropriate exception message if the
     * responseCode is not successful
     * @param urlConn the http URL connection
     * @return the response data
     * @throws IOException if the responseCode is not successful
     */
    private byte[] readResponse(HttpURLConnection urlConn)throws IOException{
        InputStream urlIS = null;
        try{
            int responseCode = urlConn.getResponseCode();
            // Only status 200 counts as success; any other code, including other 2xx codes and
            // redirects left unfollowed, becomes an IOException carrying the code and message.
            if (responseCode == 200) {
                urlIS = urlConn.getInputStream();
                return readStream(urlIS);
            } else {
                throw new IOException("The http method " + urlConn.getRequestMethod() + " was not accepted: " +
                        responseCode + " " + urlConn.getResponseMessage());
            }
        }finally{
            closeStreams(urlIS, null);
        }
    }

    /**
     * Set the amount of time to wait (in milliseconds) for a response after a connection has been established
     * with the host before throwing an exception
     * @param readTimeout the read timeout; negative values are treated as zero
     */
    public void setReadTimeout(int readTimeout) {
        // Negative values are clamped to zero, which means blocking with no limit.
        this.readTimeout = readTimeout;
        if(this.readTimeout < 0)this.readTimeout = 0;
    }

    /**
     * get the amount of time to wait (in milliseconds) for a response after a connection has been established
     * with the host before throwing an exception
     * @return the read timeout
     */
    public int getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * Set the amount of time to wait (in milliseconds) until a connection has been established to the host before
     * throwing an exception
     * @param connectTimeout the connect timeout; negative values are treated as zero
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        if(this.connectTimeout < 0)this.connectTimeout = 0;
    }

    /**
     * get the amount of time to wait (in milliseconds) until a connection has been established to the host
     * before throwing an exception
     * @return the connect timeout
     */
    public int getConnectTimeout() {
        return this.connectTimeout;
    }
}
