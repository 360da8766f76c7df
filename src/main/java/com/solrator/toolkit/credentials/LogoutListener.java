package com.solrator.toolkit.credentials;

/**
 * A callback notified on logout.
 */
public interface LogoutListener {

    /**
     * Log out, if logged in.
     */
    void logout();
}
