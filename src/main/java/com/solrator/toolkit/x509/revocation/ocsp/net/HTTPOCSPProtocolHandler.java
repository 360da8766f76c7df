package com.solrator.toolkit.x509.revocation.ocsp.net;

import com.solrator.toolkit.util.net.HttpConnection;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessControlException;

/**
 * Sends the DER-encoded OCSPRequest by HTTP POST and keeps the parsed response until the next
 * send.
 */
public class HTTPOCSPProtocolHandler extends OCSPProtocolHandler
{
	HttpURLConnection connection;

    Exception lastException = null;

    /**
     * HTTP 200; callers compare the status returned by sendRequest with this value.
     */
    private static final int SUCCESS_CODE = HttpURLConnection.HTTP_OK;

    /**
     * Creates a HTTPOCSPProtocolHandler using the given URL as the AccessLocation,
     * if it is an http URL
     */
    public HTTPOCSPProtocolHandler(URL responderURL)
    {
    	if(responderURL != null)
		{
			try
			{
				// The prefix test also accepts "https". Any other scheme, or a null URL, leaves
				// responderURL unset, so sendRequest fails with IOException.
				if(responderURL.getProtocol().toLowerCase().startsWith("http"))
				{
	    			this.responderURL = responderURL;
				}
			}
			catch(AccessControlException ace)
			{
				throw ace;
			}
		}
    }

    /**
     * Sends the OCSPRequest to the responder.
     *
     * If no responderURL has been specified, an IOException is thrown.
     *
     */
    @Override
    public int sendRequest(OCSPRequest _ocspRequest)
        throws IOException, UnknownResponseException, InterruptedException,CodingException
    {
    	byte[] response;

		// Earlier results are cleared first, so a send that throws never leaves a previous
		// response readable.
		responseMessage = null;

    	ocspResponse = null;

        // check for the responderURL
        try
		{
			if(responderURL == null)
			{
				throw new IOException("No AccessLocation has been configured."
									  + "   Make sure the Access Location is configured in the OCSP request.");

			}
		}
		catch(AccessControlException ace)
		{
			throw ace;
		}

        // open the connection
        try
        {
            // A new connection is opened on every send and replaces the one kept from the last
            // call.
            connection = (HttpURLConnection)responderURL.openConnection();
        }
        catch(AccessControlException ace)
        {
			// The security exception is converted to an IOException, keeping only its message.
			throw new IOException("AccessControlException was thrown with message: " + ace.getMessage());
        }

        // set the request properties
        connection.setRequestProperty("Content-Type",  "application/ocsp-request");
        connection.setRequestProperty("Accept",        "application/ocsp-response");

        // set the send mode
        connection.setDoOutput(true);

		HttpConnection httpConnection = new HttpConnection();

		// Both values come from the base class and are 0 when never set or set negative.
		httpConnection.setConnectTimeout(getConnectTimeout());
		httpConnection.setReadTimeout(getReadTimeout());

		response = httpConnection.post(connection,_ocspRequest.getEncoded());

		// create the OCSPResponse
		ocspResponse = new OCSPResponse(response);

		// The body is parsed before the status is read, so a parse failure throws instead of
		// returning a status code.
		return connection.getResponseCode();
    }

	/**
	 * Gets the OCSPResponse that was sent back by the responder and was successfully parsed.
	 *
	 * @return  an <code>OCSPResponse</code> value
	 */
    @Override
    public OCSPResponse getOCSPResponse()
    {
    	return ocspResponse;
    }

	/**
	 * Gets the response message.
	 *
	 * @return  the response message, or null if none was set
	 */
	@Override
	public String getResponseMessage()
	{
		return responseMessage;
	}

    /**
     * Gets the HTTPOCSPProtocolHandler's success code
     * @return   the success code
     */
    @Override
    public int getSuccessCode()
	{
		return SUCCESS_CODE;
	}
}
