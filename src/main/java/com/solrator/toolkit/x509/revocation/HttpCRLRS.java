package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.cert.CRLException;
import java.util.Collection;
import java.util.Enumeration;

/**
 * A revocation store that retrieves CRLs from HTTP
 * 
 */
public final class HttpCRLRS extends RevocationStore {
    private static final int BUFFER_SIZE = 4096;

    /**
     * the default length of time in milliseconds (
     * {@value #DEFAULT_RECEIVE_TIMEOUT}) used as the connect and read timeout
     * of a HTTP connection.
     *
     */
    public static final int DEFAULT_RECEIVE_TIMEOUT = 10000;

    /**
     * the length of time in milliseconds used as the connect and read timeout
     * of a HTTP connection.
     *
     */
    private int receiveTimeout;

    /**
     * Returns the short class name of this revocation store.
     */
    @Override
    final String getLogPrefix() {
        return "HttpCRLRS";
    }

    /**
     * Constructs a CRL retriever loader that operates on HTTP.
     *
     * @param validationInfo
     *            Validation Info
     *
     */
    public HttpCRLRS(final ValidationInfo validationInfo) {
        super(validationInfo);

        // Copy in the HTTP receive timeout specified by the user if one is
        // present
        try {
            // A null anywhere along this chain, including validationInfo itself, falls back to the
            // 10000 ms default.
            receiveTimeout = validationInfo.getClientSettings().getUser().getUserConfigSettings()
                .getHttpCRLReceiveTimeout();
        } catch (final NullPointerException npe) {
            receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
            // Do not worry if a null object was crossed, simply take the
            // default timeout
        }
    }

    /**
     * Returns the length of time in milliseconds used as the connect and read
     * timeout of a HTTP connection.
     *
     * @return int
     * @see #setReceiveTimeout(int)
     */
    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    /**
     * Sets the length of time in milliseconds used as the connect and read
     * timeout of a HTTP connection.
     * <p>
     * If a negative MSValue is given, the receive timeout used will be 0.
     * <p>
     * 
     * @param MSValue
     *            int
     * @see #getReceiveTimeout()
     */
    public void setReceiveTimeout(final int MSValue) {
        // Negative values become 0.
        if (MSValue >= 0) {
            receiveTimeout = MSValue;
        } else {
            receiveTimeout = 0;
        }
    }

    @Override
    protected GeneralName getCrlsByType(final Collection xaCrls, final CRLType attributeType,
                                        final GeneralNames distributionPointNames) {

        if ((m_validationInfo.getDirectory() == null) && !m_enableOfflineLookup) {
            if (log.isBasicTraceEnabled()) {
                trace("No Directory (user is offline); HTTP based revocation store will not be "
                    + "searched for CRLs");
            }

            return null;
        }

        // Loop through all the distribution points looking for a valid CRL
        final Enumeration enumeration = distributionPointNames.getNames();
        while (enumeration.hasMoreElements()) {
            final GeneralName dpName = (GeneralName) enumeration.nextElement();

            // Only URI names are considered; directory and other name forms are skipped.
            if (dpName.getType() != GeneralName.uniformResourceIdentifier) {
                continue;
            }

            // Attempt to construct a URL, and if it fails skip this name
            final URL url;
            try {
                url = new URL((String) dpName.getName());
            } catch (final MalformedURLException e) {
                continue;
            }

            // The protocol check is case-insensitive and admits only plain http, so an https URL
            // is skipped.
            if (!"http".equalsIgnoreCase(url.getProtocol())) {
                continue;
            }

            if (log.isBasicTraceEnabled()) {
                trace("CRL Distribution point name represents an HTTP URL '" + url + '\'');
            }

            // Open connection to URL and get data
            final HttpURLConnection connection;
            try {
                // A connection that is not an HttpURLConnection raises ClassCastException and is
                // skipped without a trace.
                connection = (HttpURLConnection) url.openConnection();
            } catch (final IOException exc) {
                if (log.isBasicTraceEnabled()) {
                    trace("Unable to create a connection to the HTTP URL", exc);
                }

                continue;
            } catch (final ClassCastException e) {
                continue;
            } catch (final AccessControlException ace) {
                if (log.isBasicTraceEnabled()) {
                    trace("AccessControlException was thrown with message: " + ace.getMessage(), ace);
                }

                continue;
            }

            // Initialize the connection properties so that it picks up
            // everything the server might return
            final String xaHttpProps = "application/pkix-crl, application/octet-stream, text/plain, text/html, "
                                       + "text/*, application/*";
            // The Accept header is broad, and the reply is parsed as a CRL whatever its content
            // type.
            connection.setRequestProperty("accept", xaHttpProps);
            // Caching is turned off so each lookup fetches the current CRL instead of a cached
            // copy.
            connection.setUseCaches(false);

            // Make the HTTP connection class and set the timeouts
            final HttpConnection httpConn = new HttpConnection();
            // The same value is used for both the connect timeout and the read timeout.
            httpConn.setConnectTimeout(getReceiveTimeout());
            httpConn.setReadTimeout(getReceiveTimeout());

            // Submit HTTP request and get any data
            final byte[] cacheData;
            try {
                cacheData = httpConn.get(connection);
            } catch (final IOException e1) {
                log.trace("IOException thrown with the following message: " + e1.getMessage());
                continue;
            } finally {
                // Disconnecting in finally releases the connection whether the read succeeds or
                // fails.
                connection.disconnect();
            }

            // Extract the CRL if it was returned
            final InternalCRL crl;
            try {
                // Bytes that do not parse as an X.509 CRL move the search on to the next URL.
                crl = new InternalCRL(cacheData);
            } catch (final CRLException e) {
                if (log.isBasicTraceEnabled()) {
                    trace("An error occurred while loading the CRL from the HTTP URL "
                        + "distribution point; the data retrieved does not "
                        + "represent an X.509 CRL", e);
                }
                continue;
            }

            // Place the retrieved CRL in the internal CRLList collection
            xaCrls.add(crl);

            // The first URL that yields a parsable CRL ends the search; attributeType plays no
            // part here.
            return dpName;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @return the name of the revocation store
     *
     */
    @Override
    protected String getName() {
        return "HTTP revocation store";
    }

}
