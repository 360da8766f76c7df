package com.solrator.toolkit.security.provider;

import java.security.KeyException;

/**
 * Private key that can be deleted from secure storage.
 */

public interface EntrustPrivateKey extends PrivateKey
{

    /**
     * Delete the private key from the secure storage, if any.
     */

    public void delete() throws KeyException;

}
