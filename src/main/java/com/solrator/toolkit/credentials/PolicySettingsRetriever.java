package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Retrieves a user's policy settings from the CA with the user's reference number and
 * authorization code (the policy general message, tried in mode 6, then in mode 7).
 */
final class PolicySettingsRetriever {

    /**
     * Only the static retrieve method is used; no instances.
     */
    private PolicySettingsRetriever() {
    }

    /**
     * @exception EntrustPKIXCMPException if there is no connection to the CA, or the CA refuses
     *            the reference number and authorization code
     */
    static GeneralMessageInfo retrieve(ManagerTransport transport, SecureStringBuffer referenceNumber,
                                       AuthorizationCode authorizationCode) throws EntrustPKIXCMPException {
        // Checked first so a missing connection is reported as a CMP error before any message is
        // built.
        if (transport == null) {
            throw new EntrustPKIXCMPException("A connection to the CA is required; none is set (see User.setConnections)");
        }
        return new PKIXCMPUtils(transport).getGeneralMessageInfo(referenceNumber, authorizationCode);
    }
}
