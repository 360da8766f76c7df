package com.solrator.toolkit.x509.revocation;

import iaik.asn1.ASN1Type;
import iaik.x509.X509CRL;

/**
 * Helper to associate a distribution point with a CRL.
 * 
 * 
 */
public class DistPointAndCRL {

    /*
     * the distribution point in the certificate.
     */
    private ASN1Type distPoint;

    /*
     * the X509 CRL
     */
    private X509CRL crl;

    /**
     * Constructor
     * 
     * @param distPoint
     *            the distribution point; may not be null
     * @param crl
     *            the CRL; may not be null
     *
     */
    public DistPointAndCRL(final ASN1Type distPoint, final X509CRL crl) {
        /*
         * Check inputs.
         * Non-null values required.
         */
        if (distPoint == null) {
            // Both checks guarantee that getDistPoint and getCRL never return null.
            throw new IllegalArgumentException("'distPoint' cannot be null");
        }
        if (crl == null) {
            throw new IllegalArgumentException("'crl' cannot be null");
        }

        // The arguments are stored as given, so callers share these objects with this holder.
        this.distPoint = distPoint;
        this.crl = crl;
    }

    /**
     * Returns the distibution point
     * 
     * @return ASN1Type
     *
     */
    public ASN1Type getDistPoint() {
        return distPoint;
    }

    /**
     * Returns the X509CRL
     * 
     * @return X509CRL
     *
     */
    public X509CRL getCRL() {
        return crl;
    }
}
