package com.solrator.toolkit.credentials;

/**
 * What a token writer does with the objects of a Digital Identity already on a token that it
 * writes a new one to (a token it did not initialise itself).
 */
public enum TokenDeletionMechanism {

    /**
     * The objects of the Digital Identity already on the token (its profile entries, certificates
     * and keys) are destroyed before the new one is written. This is the default.
     */
    DESTROY_OBJECTS,

    /**
     * The objects already on the token are kept; the new ones are written beside them.
     */
    KEEP_OBJECTS
}
