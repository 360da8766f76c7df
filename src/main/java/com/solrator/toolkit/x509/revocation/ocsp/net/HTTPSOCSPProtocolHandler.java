/*
 * Extends the HTTP handler so that the responder URL can carry a caller-supplied stream handler
 * and, when one is given, an SSL socket factory and hostname verifier applied to each HTTPS
 * connection that sendRequest opens.
 */
package com.solrator.toolkit.x509.revocation.ocsp.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HTTPSOCSPProtocolHandler extends HTTPOCSPProtocolHandler
{
    public HTTPSOCSPProtocolHandler(URL url) throws MalformedURLException
	{
        this(url,null,null,null);
    }

    public HTTPSOCSPProtocolHandler(URL url, final SSLSocketFactory ss, final HostnameVerifier hnv, final URLStreamHandler ush) throws MalformedURLException
	{
        super(url);

        if(ush != null)
		{
			// Rebuilds the URL so that its openConnection goes through the supplied stream
			// handler.
			responderURL = new URL(null,responderURL.toExternalForm(),ush);
		}

        if(responderURL != null && (ss != null || hnv != null))
        {
        	// The factory and verifier are set on each connection this handler opens, so the
        	// JVM-wide HttpsURLConnection defaults stay unchanged.
        	responderURL = new URL(null,responderURL.toExternalForm(),new URLStreamHandler()
        	{
        		@Override
        		protected URLConnection openConnection(URL u) throws IOException
        		{
        			// Passing ush keeps any custom stream handler in effect; with a null ush the
        			// protocol's default handler opens the connection, and non-HTTPS connections
        			// are returned unchanged.
        			URLConnection c = new URL(null,u.toExternalForm(),ush).openConnection();
        			if(c instanceof HttpsURLConnection)
        			{
        				if(ss != null) ((HttpsURLConnection)c).setSSLSocketFactory(ss);
        				if(hnv != null) ((HttpsURLConnection)c).setHostnameVerifier(hnv);
        			}
        			return c;
        		}
        	});
        }
    }
}
