package com.solrator.toolkit;

/**
 * A user of the toolkit. Only the part that the certificate validation code reaches is here: the
 * user's configuration settings.
 */
public class User {

    private UserConfigSettings userConfigSettings = new UserConfigSettings();

    public User() {
    }

    /**
     * Returns the user's configuration settings (timeouts and the like).
     */
    public UserConfigSettings getUserConfigSettings() {
        return userConfigSettings;
    }
}
