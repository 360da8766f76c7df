package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

/**
 * Certificate handling for card management requests.
 */
final class CMPForCardMS {

    private CMPForCardMS() {
    }

    /**
     * Orders certificates oldest first: by the start of their validity, then by serial number. A
     * missing certificate comes before any certificate.
     */
    static int compareCertificates(X509Certificate first, X509Certificate second) {
        if (first == null || second == null) {
            // Two nulls compare as equal, so the order stays consistent when a list to be sorted
            // holds nulls.
            return first == second ? 0 : (first == null ? -1 : 1);
        }
        int c = first.getNotBefore().compareTo(second.getNotBefore());
        // Certificates with the same start of validity are ordered by serial number, so only a
        // matching serial number gives 0.
        return c != 0 ? c : first.getSerialNumber().compareTo(second.getSerialNumber());
    }
}
