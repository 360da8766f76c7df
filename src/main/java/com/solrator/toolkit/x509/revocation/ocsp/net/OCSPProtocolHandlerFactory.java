package com.solrator.toolkit.x509.revocation.ocsp.net;

import com.solrator.toolkit.exceptions.UnknownURLProtocolException;
import com.solrator.toolkit.x509.revocation.OCSPConfiguration;

import java.net.URL;
import java.net.URLStreamHandler;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * A factory used to produce the proper OCSPProtocolHandler for a given OCSP Request
 */
public class OCSPProtocolHandlerFactory
{
    /**
     * Gets the proper OCSPProtocolHandler for the given location using the defaults
     * for all other configurables.
     * @param responderURL the responderURL for the OCSP Request
     * @return the proper OCSPProtocolHandler
     * @throws UnknownURLProtocolException if the protocol for the given <code>URL</code>
     * is an unknown protocol
     */
    public static OCSPProtocolHandler getOCSPProtocolHandler(URL responderURL) throws UnknownURLProtocolException
    {
	// A null configuration means no custom SSL factory, hostname verifier or stream handler.
	return getOCSPProtocolHandler(responderURL,null);
    }

    /**
     * Gets the proper OCSPProtocolHandler for the given location using the given configurable.
     * @param responderURL the responderURL for the OCSP Request
     * @param ocspConfig an OCSPConfiguration that contains user configurables for the OCSPProtocolHandler or
     * null for defaults
     *
     * @return the proper OCSPProtocolHandler
     * @throws UnknownURLProtocolException if the protocol for the given <code>URL</code>
     * is an unknown protocol or the https handler could not be created
     */
    public static OCSPProtocolHandler getOCSPProtocolHandler(URL responderURL, OCSPConfiguration ocspConfig) throws UnknownURLProtocolException
    {
		try
		{
			// A null URL fails with an unchecked IllegalArgumentException rather than
			// UnknownURLProtocolException.
			if(responderURL == null)
				throw new IllegalArgumentException("The access location cannot be null");
		}
		catch(Exception e)
		{
			throw e;
		}

		String protocol = responderURL.getProtocol();

		try
		{
			// All protocol matches ignore case, so "HTTP" and "Https" are accepted.
			if(protocol.equalsIgnoreCase("http"))
				return new HTTPOCSPProtocolHandler(responderURL);
		}
		catch(Exception e)
		{
			throw e;
		}

		if(protocol.equalsIgnoreCase("https"))
		{
			SSLSocketFactory ssl = null;
			HostnameVerifier hnv = null;
			URLStreamHandler ush = null;

			// Without a configuration all three stay null, and the HTTPS handler leaves the
			// platform defaults as they are.
			if(ocspConfig != null)
			{
				ssl = ocspConfig.getSSLSocketFactory();
				hnv = ocspConfig.getHostnameVerifier();
				ush = ocspConfig.getStreamHandler();
			}

			try
			{
				// A non-null factory or verifier from the configuration applies to this handler's
				// connections only.
				return new HTTPSOCSPProtocolHandler(responderURL,ssl,hnv,ush);
			}
			catch(Exception e)
			{
				// Construction failures, such as a MalformedURLException from rebinding to the
				// stream handler, are reported as UnknownURLProtocolException with the cause
				// attached.
				throw new UnknownURLProtocolException("Could not create Https OCSP connection due to exception: " + e.getMessage(),e);
			}
		}
		else
		{
			try
			{
				// FTP gets its own message. Every other scheme falls through to the generic
				// unknown-protocol error below.
				if(protocol.equalsIgnoreCase("ftp"))
				{
					throw new UnknownURLProtocolException("OCSP access locations over FTP are not supported in this release");
				}
			}
			catch(Exception e)
			{
				throw e;
			}
		}

		//not a valid protocol for getting OCSP responses
		throw new UnknownURLProtocolException("An unknown URL protocol '" + protocol + "' was specified in the access location");
    }
}
