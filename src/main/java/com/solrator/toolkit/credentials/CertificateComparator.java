/*
 * Orders MscapiKeyContainer objects by their certificates through
 * CMPForCardMS.compareCertificates; other argument types throw ClassCastException.
 */
package com.solrator.toolkit.credentials;

import java.util.Comparator;

class CertificateComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return CMPForCardMS.compareCertificates(((MscapiKeyContainer)first).getCert(), ((MscapiKeyContainer)second).getCert());
    }
}
