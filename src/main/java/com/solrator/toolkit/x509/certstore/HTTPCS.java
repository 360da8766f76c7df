package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.HashMap;

/**
 * A certificate store that retrieves certificates from HTTP URLs.
 */
public class HTTPCS extends CertificateStore
{
    /**
     * Results are cached per URL for the lifetime of this store, including null results from
     * unreadable data, so a URL is fetched at most once until clearCache is called.
     */
    private HashMap<URL, CertificateSet> cache = new HashMap<URL, CertificateSet>(); // URL ->
                                                                                     // CertificateSet

    private boolean cacheEnabled = true;

    /**
     * Kept as a field so the last opened connection stays reachable, which makes one instance
     * unsuited to concurrent lookups.
     */
    HttpURLConnection connection;

    /**
     * Both timeouts are in milliseconds; the ValidationInfo constructor fills them from the same
     * receive timeout setting.
     */
    int connectTimeout;

    int readTimeout;

    /**
     * Creates a new HTTPCS object, taking the timeouts from the given validation information.
     * 
     * @param validationInfo
     *            the validation information holding the user configuration settings.
     */
    public HTTPCS(ValidationInfo validationInfo)
    {
        // With a null ValidationInfo both timeouts stay at 0 rather than taking the 10000 ms
        // default used elsewhere.
        if (validationInfo != null)
        {
            try
            {
                // A null anywhere along this chain of getters lands in the NullPointerException
                // handler, which sets both timeouts to 10000 ms.
                connectTimeout = validationInfo.getClientSettings().getUser().getUserConfigSettings()
                        .getHttpReceiveTimeout();

                readTimeout = validationInfo.getClientSettings().getUser().getUserConfigSettings()
                        .getHttpReceiveTimeout();
            }
            catch (java.lang.NullPointerException e)
            {
                log.trace("HTTPS():  No timeout values found in ValidationInfo, using default value of 10000 ms",
                        TraceLevel.FINEST);
                readTimeout = 10000;
                connectTimeout = 10000;
            }
        }
    }

    /**
     * Creates a new HTTPCS object with the default timeouts.
     */
    public HTTPCS()
    {
        readTimeout = 10000;
        connectTimeout = 10000;
    }

    /**
     * Lookups by principal are not supported by this store.
     * 
     * @return always null.
     */
    @Override
    public CertificateSet findCerts(Principal name) throws CertificationException
    {
        return null;
    } // end of findCerts()


    /**
     * Retrieves the certificates found at the HTTP URL given by the name.
     * 
     * @param name
     *            the name holding the URL to search.
     * 
     * @return the certificates found, or null if the name is not an HTTP URL or nothing could be
     *         read.
     * 
     * @throws CertificationException
     *             if the URL could not be connected to or read.
     */
    @Override
    public CertificateSet findCerts(GeneralName name) throws CertificationException
    {
        // Only URI names are handled here; directory names and other types give null so another
        // store can try them.
        if (name.getType() != GeneralName.uniformResourceIdentifier)
            return null;

        URL location = null;

        try
        {
            // If the URL is malformed, location is still null when the trace below runs, so the
            // message shows null rather than the bad text.
            location = new URL((String) name.getName());
        }
        catch (MalformedURLException mue)
        {
            log.trace("The location could not be resolved to a valid URL '" + location + "'");
            return null;
        }

        // Only plain http is fetched here, compared without regard to case; https and other
        // schemes give null.
        if (!"http".equalsIgnoreCase(location.getProtocol()))
            return null;

        log.trace("Certificate Issuer point name represents an HTTP URL '" + location + "'");

        // if the cache contains this URL, return the cached set
        if (cache.containsKey(location))
        {
            log.trace("This URL has already been searched... ");
            return cache.get(location);
        }

        try
        {
            // An IOException becomes a CertificationException, while a connection that is not an
            // HttpURLConnection gives null.
            connection = (HttpURLConnection) location.openConnection();
        }
        catch (IOException ioe)
        {
            log.trace("Unable to create a connection to the HTTP URL: " + ioe.getMessage(), ioe);
            throw new CertificationException(ioe.getMessage());
        }
        catch (ClassCastException cce)
        {
            return null;
        }

        // The accept list covers every form parseResponse can read, plus generic text and binary
        // types that servers often use for certificates.
        connection.setRequestProperty("accept",
                "application/pkix-cert, application/pkcs7-mime, application/octet-stream, "
                        + "text/plain, text/html, text/*, application/*");

        // The store keeps its own cache, so the platform HTTP cache is bypassed and each miss goes
        // to the server.
        connection.setUseCaches(false);

        HttpConnection conn;
        byte[] response = null;

        conn = new HttpConnection(readTimeout, connectTimeout);

        try
        {
            // Read or connect failures are thrown, not cached, so a later call retries the same
            // URL.
            response = conn.get(connection);
        }
        catch (IOException ioe)
        {
            log.trace("IOException thrown with the following message: " + ioe.getMessage());
            throw new CertificationException(ioe.getMessage());
        }

        // The file part of the URL guides which format is tried first, for example "/ca/root.cer"
        // is tried as one certificate before PKCS#7.
        CertificateSet retSet = parseResponse(response, location.getFile());

        if (cacheEnabled)
        {
            // A null result is also cached, so a URL that gave unparsable data is not fetched
            // again until clearCache is called.
            cache.put(location, retSet);
        }

        return retSet;
    }


    /**
     * Parses the retrieved data as a certificate or a PKCS#7 certificate list.
     * 
     * @param response
     *            the retrieved data.
     * @param filename
     *            the file part of the URL, used to guess the format.
     * 
     * @return the certificates read, or null if none could be read.
     */
    private CertificateSet parseResponse(byte[] response, String filename)
    {
        X509Certificate cert = null;
        X509Certificate[] certs = null;
        //
        // Detect Certificate/PKCS#7 file
        //

        boolean detCerts = true;

        // Null data gives null, and nothing is thrown.
        if (response == null)
        {
            log.trace("Cannot parse response because no data was provided");

            return null;
        }

        //
        // If filename has .cer extension read as Certificate
        //

        if ((filename != null) && (filename.indexOf(".cer") != -1))
        {
            // Any ".cer" substring counts, so "/a.cert" or "/x.cer/list.p7c" also start with the
            // single-certificate parse.
            log.trace("Looks like a X509Cert file.", TraceLevel.FINEST);
            detCerts = false;
        }

        //
        // Else try to read as PKCS#7 then Certificate
        //

        if (detCerts)
        {
            //
            // Try as PKCS#7
            //

            // We load the cert list from the PKCS7 object.

            log.trace("Attempting to read as a P7C file...", TraceLevel.FINEST);

            try
            {
                // Any failure in the reflective PKCS#7 parse, including a missing IAIK class,
                // falls through to the single-certificate parse.
                certs = parsePkcs7(new ByteArrayInputStream(response));
                log.trace("Certs read: " + certs.length, TraceLevel.FINEST);
            }
            catch (Exception se)
            {
                log.trace("PKCSParsingException thrown when trying to decode certs: "
                        + se.getMessage());

                //
                // Try as Certificate
                //

                try
                {
                    cert = new X509Certificate(response);
                }
                catch (CertificateException ce)
                {
                    log.trace("An error occurred while loading the Certificate "
                            + "from the HTTP URL distribution point; the data retrieved "
                            + "does not represent an X.509 Certificate: " + ce.getMessage());

                    return null;
                }
            }
        }
        else
        {
            try
            {
                // If a .cer file does not parse as one certificate, it still gets a PKCS#7 attempt
                // before null is returned.
                cert = new X509Certificate(response);
            }
            catch (CertificateException ce)
            {
                log.trace("An error occurred while loading the Certificate "
                        + "from the HTTP URL distribution point; the data retrieved "
                        + "does not represent an X.509 Certificate: " + ce.getMessage());

                //
                // Try as PKCS#7
                //

                // We load the cert list from the PKCS7 object.

                log.trace("Attempting to read as a P7C file...");

                try
                {
                    certs = parsePkcs7(new ByteArrayInputStream(response));
                    log.trace("Certs read: " + certs.length);
                }
                catch (Exception se)
                {
                    log.trace("PKCSParsingException thrown when trying to decode certs: "
                            + se.getMessage());

                    return null;
                }
            }
        }

        CertificateSet retSet = null;

        if (cert != null)
        {
            retSet = new CertificateSet(new X509Certificate[]
            { cert });
        }

        // If both forms were read, the PKCS#7 list wins, but only one branch can set a value on
        // each path.
        if (certs != null)
        {
            retSet = new CertificateSet(certs);
        }

        return retSet;
    }


    /**
     * Parse the pkcs7 certificates from an input stream using reflection, this method attempts to
     * load iaik.pkcs.PKCS7CertList. It takes an input stream that would contain the certificates.
     * 
     * @param certStream
     * 
     * @return an array of X509Certs extracted from the stream
     * 
     * @exception ClassNotFoundException
     * @exception SecurityException
     * @exception NoSuchMethodException
     * @exception IllegalArgumentException
     * @exception InstantiationException
     * @exception IllegalAccessException
     * @exception InvocationTargetException
     */
    private X509Certificate[] parsePkcs7(InputStream certStream) throws ClassNotFoundException,
            SecurityException, NoSuchMethodException, IllegalArgumentException,
            InstantiationException, IllegalAccessException, InvocationTargetException
    {
        Object pkcs7CertList = null;

        // The class is loaded by name so this store still runs when the IAIK PKCS package is
        // absent; callers catch the resulting exception.
        Class iaikPKCS7CertListClass = Class.forName("iaik.pkcs.PKCS7CertList");

        Constructor iaikPKCS7CertListConstr = iaikPKCS7CertListClass.getConstructor(new Class[]
        { InputStream.class });

        pkcs7CertList = iaikPKCS7CertListConstr.newInstance(new Object[]
        { certStream });

        Method m_trackCountGetter2 = pkcs7CertList.getClass().getMethod("getCertificateList",
                new Class[]
                {});

        Object[] certs = (Object[]) m_trackCountGetter2.invoke(pkcs7CertList, new Object[]
        {});
        // This cast fails with ClassCastException if the returned array's runtime type is not
        // X509Certificate[]; the caller catches it as Exception.
        X509Certificate[] retCerts = (X509Certificate[]) certs;

        return retCerts;
    }


    /**
     * Clears the cache of searched URLs.
     */
    public void clearCache()
    {
        cache.clear();
    }


    /**
     * Sets whether the results of searched URLs are cached.
     * 
     * @param useCache
     *            true to cache results.
     */
    public void useCache(boolean useCache)
    {
        cacheEnabled = useCache;
    }
}
