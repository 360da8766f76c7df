/*
 * On user logout, releases PKCS#11 sessions held for a credential: optionally runs
 * TokenSession.cleanup, then closes the main session and the temporary sessions. Each step catches
 * its own UserFatalException, so a failing step does not stop the later ones.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

class SessionLogoutListener implements LogoutListener {
    private PKCS11LibraryConnection connection;
    private long sessionHandle;
    private long tempSessionHandle;
    private boolean skipCleanup;

    SessionLogoutListener(PKCS11LibraryConnection connection, long tempSessionHandle, long sessionHandle, boolean skipCleanup) {
        this.connection = connection;
        this.tempSessionHandle = tempSessionHandle;
        this.sessionHandle = sessionHandle;
        this.skipCleanup = skipCleanup;
    }

    @Override
    public void logout() {
        JNIPKCS11 jnipkcs11 = null;

        // If the library object cannot be obtained, nothing is closed and logout returns quietly.
        try {
            jnipkcs11 = this.connection.getJNIPKCS11();
        } catch (Exception e) {
            return;
        }

        try {
            // A true skipCleanup skips only the cleanup; both closes still run.
            if (!this.skipCleanup) {
                TokenSession.cleanup(jnipkcs11, this.sessionHandle, this.tempSessionHandle);
            }
        } catch (UserFatalException e) {
            // best-effort cleanup
        }

        try {
            jnipkcs11.closeSession(this.sessionHandle);
        } catch (UserFatalException e) {
            // best-effort cleanup
        }

        try {
            jnipkcs11.closeTemporarySessions(this.tempSessionHandle);
        } catch (UserFatalException e) {
            // best-effort cleanup
        }

    }
}
