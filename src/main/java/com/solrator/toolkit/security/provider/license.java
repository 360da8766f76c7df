package com.solrator.toolkit.security.provider;

/**
 * User interface for license-string-based Toolkit installation.
 */
public interface license {

    /**
     * Get the licensing string for the Toolkit installation.
     *
     * @return the license string.
     */
    String getLicenseString();

}
