/*
 * Base for credential readers; the constructor registers the security providers before any
 * subclass setup runs.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.cert.CertificateException;

public abstract class CredentialReader {

    /**
     * Nothing in this class assigns it, so checkPwd and getVerifier rely on a subclass having set
     * it.
     */
    CredentialBase verifier;

    public CredentialReader() {
        // Load providers
        Initializer.getInstance().setProviders();
    }
    
    public void checkPwd(User user, SecureStringBuffer pwd)
            throws UserBadPasswordException, CertificateException {
        verifier.prepareCredential(user, pwd);
    }
    
    public abstract String getType();

    CredentialBase getVerifier() {
        return verifier;
    }

}
