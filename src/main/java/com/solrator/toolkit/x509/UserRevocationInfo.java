package com.solrator.toolkit.x509;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.x509.revocation.MultiOCSPLocalRevocationChecker;
import com.solrator.toolkit.x509.revocation.OCSPConfiguration;
import com.solrator.toolkit.x509.revocation.OCSPRevocationChecker;
import com.solrator.toolkit.x509.revocation.RevocationManager;

/**
 * Describes how a user's certificates are checked for revocation: an ordered list of revocation
 * sources, each a RevocationConfigItem. A CRL item stands for the verifier's CRL checking, an
 * OCSP item holds one OCSPConfiguration, and an OCSPGROUP item holds an array of them that are
 * chosen by the issuer of the certificate checked.
 */
public class UserRevocationInfo {

    private RevocationConfigItem[] items;

    private KeyAndCertContainer signingParams;

    private int trustInterval;

    /**
     * @param items the revocation sources, tried in this order
     * @param signingParams the key and certificates that sign OCSP requests, or null if no
     *            configuration asks for signed requests
     * @param trustInterval the seconds a certificate found not revoked is trusted without a new
     *            check; zero or less turns this cache off
     */
    public UserRevocationInfo(RevocationConfigItem[] items, KeyAndCertContainer signingParams, int trustInterval) {
        // The array is copied so that later changes by the caller cannot change the order of the
        // sources. The items themselves are shared, and null means no sources.
        this.items = (items == null) ? new RevocationConfigItem[0] : items.clone();
        this.signingParams = signingParams;
        this.trustInterval = trustInterval;
    }

    /**
     * Builds the revocation manager of a verifier from the revocation sources; items of an
     * unknown type or with a value of the wrong class are skipped.
     */
    public RevocationManager createRevocationManager(ValidationInfo validationInfo) {
        RevocationManager manager = new RevocationManager(validationInfo);
        // The trust interval is set before any checker is added.
        manager.setTrustCache(trustInterval);
        for (int i = 0; i < items.length; i++) {
            RevocationConfigItem item = items[i];
            if (item == null)
                continue;
            switch (item.getType()) {
            case RevocationConfigItem.CRL:
                // Every CRL item adds the verifier's own revocation store, so several CRL items
                // add the same object.
                manager.addRevocationChecker(validationInfo.getRevocationStore());
                break;
            case RevocationConfigItem.OCSP:
                // instanceof is false for null, so an OCSP item without a configuration adds
                // nothing.
                if (item.getValue() instanceof OCSPConfiguration)
                    manager.addRevocationChecker(new OCSPRevocationChecker((OCSPConfiguration) item.getValue(),
                            signingParams, validationInfo));
                break;
            case RevocationConfigItem.OCSPGROUP:
                // An OCSPGROUP item holding a single OCSPConfiguration instead of an array is
                // skipped.
                if (item.getValue() instanceof OCSPConfiguration[])
                    manager.addRevocationChecker(new MultiOCSPLocalRevocationChecker(
                            (OCSPConfiguration[]) item.getValue(), signingParams, validationInfo));
                break;
            default:
                break;
            }
        }
        // Checkers are added in the order of the items, which is the order the constructor
        // documents as the order they are tried.
        return manager;
    }
}
