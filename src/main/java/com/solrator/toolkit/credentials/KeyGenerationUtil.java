package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeyGenerationException;

import java.security.KeyPair;

/**
 * The interface defines a common way for client side key-pair 
 *  generation using various key generation schemes 
 */
public interface KeyGenerationUtil 
{

   /**
   * Generates a new key pair.
   * 
   * @param params key generation parameters packed in one object.
   * 
   * @return the generated key pair.
   * 
   * @throws KeyGenerationException a top level generation exception 
   * 
   */
    KeyPair generateKeyPair(KeyGenerationParams params) 
            throws KeyGenerationException;
  
}
