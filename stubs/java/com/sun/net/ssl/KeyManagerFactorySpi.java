// Replacement for outside code that no registry serves, written from this project's callers.
// The com.sun.net.ssl interfaces were the first JSSE API; the JDK dropped them with Java 9.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * The service provider interface of the old JSSE API's key manager factories.
 */
public abstract class KeyManagerFactorySpi {

  protected abstract void engineInit(KeyStore keyStore, char[] password)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;

  protected abstract KeyManager[] engineGetKeyManagers();
}
