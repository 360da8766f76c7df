package com.solrator.toolkit.x509.revocation.ocsp.net;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.net.URL;

/**
 * Common state for OCSP transports: the responder URL, the last parsed response and message, and
 * the connect and read timeouts.
 */
public abstract class OCSPProtocolHandler
{
	/**
	 * The responder URL to be used by this OCSPProtocolHandler
	 */
	URL responderURL;

    /**
     * The OCSPResponse sent back by the responder
     */
    OCSPResponse ocspResponse;

    /**
     * The response message
     */
    String responseMessage;

    /**
     * The read timeout
     */
	private int readTimeout;

	/**
	 * The connect timeout
	 */
	private int connectTimeout;

	/**
	 * The traceLog used to trace events and messages for the OCSPProtocolHandler
	 */
	static TraceLog trace	= TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.revocation.net.OCSPProtocolHandler","OCSPProtocolHandler");

	/**
	 * Sets the desired <code>URL</code> as the new responder URL for this OCSPProtocolHandler
	 * @param responderURL the new responder URL for this ocspProtocolHandler
	 */
	public void setResponderURL(URL responderURL)
	{
		// A null URL is ignored and the current one is kept. Unlike the HTTP constructor, this
		// setter does not check the protocol.
		if(responderURL != null)
		{
			this.responderURL = responderURL;
		}
	}

    /**
     * Sends the OCSPRequest to the responder.
     */
    public abstract int sendRequest(OCSPRequest _ocspRequest)
        throws IOException, UnknownResponseException, InterruptedException,CodingException;

	/**
	 * Gets the OCSPResponse that was sent back by the responder and was successfully parsed.
	 *
	 * @return  an <code>OCSPResponse</code> value
	 */
	public abstract OCSPResponse getOCSPResponse();

	/**
	 * Gets the response message.
	 *
	 * @return  the response message
	 */
	public abstract String getResponseMessage();

	/**
	 * Sets the read timeout to the desired value; negative values are stored as 0
	 * @param timeout the timeout value
	 */
	public void setReadTimeout(int timeout)
	{
		readTimeout = timeout;
		// Negative values are stored as 0. For example, -5 becomes 0, the same value as a timeout
		// that was never set.
		if(timeout < 0)
		{
			readTimeout = 0;
		}
	}

	/**
	 * Gets the read timeout set for this ocsp request
	 * @return the read timeout or 0 if it was not set
	 */
	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Sets the connect timeout to the desired value; negative values are stored as 0
	 * @param timeout the timeout value
	 */
	public void setConnectTimeout(int timeout)
	{
		// Same rule as the read timeout: negative values become 0.
		connectTimeout = timeout;
		if(timeout < 0)
		{
			connectTimeout = 0;
		}
	}

	/**
	 * Gets the connect timeout set for this ocsp request
	 * @return the connect timeout or 0 if it was not set
	 */
	public int getConnectTimeout()
	{
		return connectTimeout;
	}

    /**
     * Gets the OCSPProtocolHandler's success code
     * @return   the success code
     */
    public abstract int getSuccessCode();

	/**
	 * Gets the OCSPProtocolHandler's responder URL
	 * @return the responder URL for this OCSPProtocolHandler
	 */
	public URL getResponderURL()
	{
		// May be null when a subclass constructor rejected the URL it was given.
		return responderURL;
	}
}
