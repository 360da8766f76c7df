/*
 * Orders certificate records by their certificate's notBefore date, earliest first; both records
 * must have a certificate set.
 */
package com.solrator.toolkit.credentials;

import java.util.Comparator;

class NotBeforeComparator implements Comparator<CertificateRecord> {

    @Override
    public int compare(CertificateRecord c1, CertificateRecord c2) {
        return c1.getCertificate().getNotBefore().compareTo(
                c2.getCertificate().getNotBefore()
        );
    }

}
