package com.solrator.toolkit.x509.revocation.ocsp.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HTTPSOCSPProtocolHandler extends HTTPOCSPProtocolHandler
{
    /**
     * Null arguments leave the platform's SSL socket factory, hostname verifier and stream handler
     * unchanged.
     */
    public HTTPSOCSPProtocolHandler(URL url) throws MalformedURLException
	{
        this(url,null,null,null);
    }

    public HTTPSOCSPProtocolHandler(URL url, SSLSocketFactory ss, HostnameVerifier hnv, URLStreamHandler ush) throws MalformedURLException
	{
        super(url);

        if(ush != null)
		{
			// Rebinds the accepted URL to the given stream handler so that openConnection goes
			// through it.
			responderURL = new URL(null,responderURL.toExternalForm(),ush);
		}

        if(ss != null)
        {
        	// This is a static default and applies to every HttpsURLConnection created afterwards
        	// in the JVM, not only this handler's.
        	HttpsURLConnection.setDefaultSSLSocketFactory(ss);
        }

        if(hnv != null)
        {
        	// Also a JVM-wide default, as with the socket factory above.
        	HttpsURLConnection.setDefaultHostnameVerifier(hnv);
        }
    }
}
