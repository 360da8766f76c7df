package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * The class holds additional UAL credential information returned by some APIs.
 */
public final class ExtractedUALData {

    private SecureStringBuffer password;
    private boolean updateRequired;

    /**
     * The buffer reference is stored as given, so wiping it elsewhere also clears what getPassword
     * returns.
     */
    ExtractedUALData(SecureStringBuffer password, boolean updateRequired) {
        this.password = password;
        this.updateRequired = updateRequired;
    }

    /**
     * Returns whether the extracted Entrust credential needs an update.
     */
    public boolean isUpdateRequired() {
        return this.updateRequired;
    }

    /**
     * Returns the password used for extracting UAL credential.
     */
    public SecureStringBuffer getPassword() {
        // Returns the held buffer itself, not a copy; a caller that wipes it empties this object
        // too.
        return this.password;
    }
}
