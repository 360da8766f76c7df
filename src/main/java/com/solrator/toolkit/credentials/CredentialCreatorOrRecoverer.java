/*
 * Credential reader set up with AUTO_DETECT, so the superclass decides at run time whether to
 * create or recover the credential.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

public final class CredentialCreatorOrRecoverer extends CMPSoftwareCredentialReader {

    public CredentialCreatorOrRecoverer(SecureStringBuffer password, AuthorizationCode aInfo) {
        super(password, aInfo, CredentialAction.AUTO_DETECT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return "CredentialCreatorOrRecoverer";
    }

}
