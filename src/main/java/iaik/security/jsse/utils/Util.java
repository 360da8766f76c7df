package iaik.security.jsse.utils;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;

import java.security.cert.X509Certificate;

/**
 * This class contains some utility functions.
 */
public class Util {

    /**
     * The names of all cipher suites.
     */
    public static final String[] CIPHER_SUITE_NAMES = {
        "SSL_RSA_WITH_NULL_MD5",
        "SSL_RSA_WITH_NULL_SHA",
        "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
        "SSL_RSA_WITH_RC4_128_MD5",
        "SSL_RSA_WITH_RC4_128_SHA",
        "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
        "SSL_RSA_WITH_IDEA_CBC_SHA",
        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DH_DSS_WITH_DES_CBC_SHA",
        "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA",
        "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DH_RSA_WITH_DES_CBC_SHA",
        "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_DSS_WITH_DES_CBC_SHA",
        "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
        "SSL_DH_anon_WITH_RC4_128_MD5",
        "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DH_anon_WITH_DES_CBC_SHA",
        "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
        "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA",
        "SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA",
        "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA",
        "SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA",
        "SSL_DHE_DSS_WITH_RC4_128_SHA"
    };

    /**
     * The list of all cipher suites.
     */
    public final static CipherSuite CIPHER_SUITES[] = {
        CipherSuite.SSL_RSA_WITH_NULL_MD5,
        CipherSuite.SSL_RSA_WITH_NULL_SHA,
        CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5,
        CipherSuite.SSL_RSA_WITH_RC4_128_MD5,
        CipherSuite.SSL_RSA_WITH_RC4_128_SHA,
        CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
        CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA,
        CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
        CipherSuite.SSL_RSA_WITH_DES_CBC_SHA,
        CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
        CipherSuite.SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA,
        CipherSuite.SSL_DH_DSS_WITH_DES_CBC_SHA,
        CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA,
        CipherSuite.SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA,
        CipherSuite.SSL_DH_RSA_WITH_DES_CBC_SHA,
        CipherSuite.SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA,
        CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
        CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA,
        CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
        CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
        CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA,
        CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
        CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,
        CipherSuite.SSL_DH_anon_WITH_RC4_128_MD5,
        CipherSuite.SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA,
        CipherSuite.SSL_DH_anon_WITH_DES_CBC_SHA,
        CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,
        CipherSuite.SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA,
        CipherSuite.SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
        CipherSuite.SSL_RSA_EXPORT1024_WITH_RC4_56_SHA,
        CipherSuite.SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA,
        CipherSuite.SSL_DHE_DSS_WITH_RC4_128_SHA
    };
    /**
     * This is the list fromStringArray searches; only suites it holds can be matched by name.
     */
    private static final CipherSuiteList cipherSuiteList = new CipherSuiteList(3);
    
    /**
     * Recodes a JSSE X.509 Certificate type into a IAIK X.509 certificate.
     *
     * @param certificate the X.509 certificate in JSSE encoding.
     * @return the recoded X.509 certificate, or null if recoding fails
     */
    public static X509Certificate recode(
            javax.security.cert.X509Certificate certificate) {
        // Any failure, including a bad encoding, yields null rather than an exception, so callers
        // must check the result.
        try {
            byte[] encoded = certificate.getEncoded();

            return new iaik.x509.X509Certificate(encoded);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Recodes an IAIK X.509 certificate into a JSSE X.509 Certificate type.
     *
     * @param certificate the X.509 certificate in IAIK encoding.
     * @return the X.509 certificate in JSSE encoding, or null if recoding fails
     */
    public static javax.security.cert.X509Certificate recode(
            X509Certificate certificate) {
        try {
            // The cast assumes the IAIK certificate class; any other implementation throws
            // ClassCastException, which is caught and turned into null.
            return javax.security.cert.X509Certificate.getInstance(
                    ((iaik.x509.X509Certificate)certificate).toByteArray());
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * This function converts a <TT>javax.security.cert.X509Certificate[]</TT>
     * to a <TT>X509Certificate</TT> array.
     *
     * @param chain the certificate chain in JSSE conform representation.
     * @return the certificate chain in IAIK conform representation.
     */
    public static X509Certificate[] convert(
            javax.security.cert.X509Certificate[] chain) {
        // A null chain throws NullPointerException; a certificate that fails to recode leaves a
        // null slot, not a shorter array.
        X509Certificate[] result = new iaik.x509.X509Certificate[chain.length];

        for (int i = 0; i < chain.length; i++) {
            result[i] = recode(chain[i]);
        }

        return result;
    }

    /**
     * This function converts a array of java.security.cert.X509Certificate instances
     * to a javax.security.cert.X509Certificate array.
     *
     * @param chain the certificate chain in IAIK conform representation.
     * @return the certificate chain in JSSE conform representation.
     */
    public static javax.security.cert.X509Certificate[] convert(
            X509Certificate[] chain)  {
        // As with the other convert, the result keeps the input length and holds null where
        // recoding failed.
        javax.security.cert.X509Certificate[] result =
            new javax.security.cert.X509Certificate[chain.length];

        for (int i = 0; i < chain.length; i++) {
            result[i] = recode(chain[i]);
        }

        return result;
    }
		
		/**
		 * Builds a list of the known cipher suites whose names appear in the given array.
		 */
		public static CipherSuiteList fromStringArray(String[] cipherSuites) {
			// A null or empty input returns an empty list, never null.
			CipherSuiteList cipherSuiteList2 = new CipherSuiteList();
			if (cipherSuites != null) {
				for (int j = 0; j < cipherSuites.length; j++) {
					// Names are matched against the toString form of each known suite; unknown
					// names are dropped silently and input order sets the output order.
					for (int i = 0; i < cipherSuiteList.size(); i++) {
						CipherSuite next = cipherSuiteList.elementAt(i);
						if (next != null) {
							// A name given twice is added twice, since nothing checks for
							// duplicates.
							if (next.toString().equals(cipherSuites[j])) {
								cipherSuiteList2.add(cipherSuiteList.elementAt(i));
							}
						}
					}
				}
			}
			return cipherSuiteList2;
		}
		
}
