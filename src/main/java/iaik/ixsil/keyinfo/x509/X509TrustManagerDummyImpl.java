package iaik.ixsil.keyinfo.x509;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Dummy implementation of the interface: stores nothing, finds nothing and trusts every certificate.
 */

public class X509TrustManagerDummyImpl implements X509TrustManagerInterface {

    /** Creates a new instance of X509TrustManagerDummyImpl */
    public X509TrustManagerDummyImpl() {
    }

    /**
     * The certificates are discarded, so the lookup methods below still return null afterwards.
     */
    public void putCertificates(X509Certificate[] certs) {
    }

    public void putCRL(X509CRL crl) {
    }

    /**
     * Returns true for every certificate, including null, without inspecting it.
     */
    public boolean isTrusted(X509Certificate cert) {
        return true;
    }

    public X509Certificate getCertificate(Principal issuer, BigInteger serialWithoutColons) {
        return null;
    }

    public X509Certificate getCertificate(byte[] subjectKeyIdentifier) {
        return null;
    }

    /**
     * Returns null rather than an empty array, so callers must check for null before iterating.
     */
    public X509Certificate[] getCertificates(Principal subject) {
        return null;
    }

}
