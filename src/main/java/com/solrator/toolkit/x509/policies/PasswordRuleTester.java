package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

/**
 * Tests a password against the password rules of a user's client settings before it is used.
 * The one rule every password meets is that it is given and not empty; the rules a policy
 * certificate adds are not known here.
 */
public class PasswordRuleTester {

    PasswordRuleTester() {
    }

    /**
     * @exception UserBadPasswordException if the password breaks a rule
     */
    public void validatePassword(SecureStringBuffer password) throws UserBadPasswordException {
        // A null buffer gives a null copy, which fails the same check as an empty one.
        char[] chars = password == null ? null : password.toCharArray();
        try {
            if (chars == null || chars.length == 0) {
                throw new UserBadPasswordException("A password is required");
            }
        } finally {
            // The copied characters are wiped in finally, so they are cleared both when the check
            // throws and when it passes.
            SecureUtils.wipe(chars);
        }
    }
}
