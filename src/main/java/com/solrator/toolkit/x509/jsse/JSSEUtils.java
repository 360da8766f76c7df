package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Different utilities that could be used to help integrate the Entrust JSSE components as well as
 * other JVM components like the TrustManagerFactory or the SSLContext.
 */

public class JSSEUtils {

    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.jsse.JSSEUtils", "JSSEUtils");

    public static SSLContext getSSLContext() throws NoSuchAlgorithmException {
        
        // Determine the platform JVM version. If older than Java 1.8, try to load the 
        // TLS 1.2 context first, then the TLS 1.1 context, then "TLS". 
        // Otherwise the context protocol used is "TLS".
        
        String[] version = System.getProperty("java.version").split("\\.", 3);
        // A version such as "1.7.0_80" splits into "1", "7" and "0_80", giving major 1 and minor
        // 7. A version such as "17" has no dot, so the minor falls back to "0". A major part that
        // is not purely digits makes the Integer parse throw NumberFormatException.
        Integer versionMajor = new Integer(version[0]);
        Integer versionMinor = new Integer(version.length > 1 ? version[1] : "0");
        
        // Only "1.x" versions below 8 take the fallback chain; any newer version goes straight to
        // the generic "TLS" context.
        if (versionMajor == 1 && versionMinor < 8) {

            // A NoSuchAlgorithmException is swallowed so that the next, older protocol is tried.
            try {
                return SSLContext.getInstance("TLSv1.2");
            }
            catch (NoSuchAlgorithmException e) {
            }

            try {
                traceLog.trace("Falling back to TLS 1.1", TraceLevel.FINEST);
                return SSLContext.getInstance("TLSv1.1");
            }
            catch (NoSuchAlgorithmException e) {
            }            

            traceLog.trace("Falling back to TLS 1.0", TraceLevel.FINEST);
            // Only this last request can throw NoSuchAlgorithmException out of the method.
            return SSLContext.getInstance("TLS");
        }

        return SSLContext.getInstance("TLS");
    }
}
