package com.solrator.toolkit.security.provider;

/**
 * Interface stub to define private key type
 * 
 */

public interface PrivateKey extends java.security.PrivateKey
{

    /**
     * Method for type of key String
     * 
     * @return algorithm type
     */
    String getType();

    /**
     * Security measure - destroy the internal representation
     * 
     */
    void destroyCriticalData();

}
