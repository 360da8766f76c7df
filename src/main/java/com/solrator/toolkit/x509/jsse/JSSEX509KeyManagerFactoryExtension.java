/*
 * Legacy com.sun.net.ssl key manager factory SPI that wraps any keystore in a
 * JSSEX509KeyManagerExtension. engineInit must run first, or engineGetKeyManagers returns an array
 * holding null.
 */
package com.solrator.toolkit.x509.jsse;

import com.sun.net.ssl.KeyManager;
import com.sun.net.ssl.KeyManagerFactorySpi;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class JSSEX509KeyManagerFactoryExtension extends KeyManagerFactorySpi
{
  private KeyManager keyManager = null;

  protected void engineInit(KeyStore keyStore, char[] password)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    try
    {
      // The password is not used; keys are reached through the keystore alone.
      this.keyManager = new JSSEX509KeyManagerExtension(keyStore);
    }
    catch (CertificateException e) {
      // Only the CertificateException's message survives, as the KeyStoreException that engineInit
      // may throw.
      throw new KeyStoreException(e.getMessage());
    }
  }

  protected KeyManager[] engineGetKeyManagers() {
    return new KeyManager[] { this.keyManager };
  }
}
