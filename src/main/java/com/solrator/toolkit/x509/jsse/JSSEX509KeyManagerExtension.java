/*
 * Adapts a KeyManagerDelegate to the legacy com.sun.net.ssl X509KeyManager interface. Each
 * constructor builds one delegate, either from a fixed certificate chain and private key or from a
 * keystore, and each alias, chain and key query is passed straight to it. Unlike the javax.net.ssl
 * key manager in this package, it has no logout handling, so the delegate set at construction
 * stays in place for the object's life.
 */
package com.solrator.toolkit.x509.jsse;

import com.sun.net.ssl.X509KeyManager;

import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class JSSEX509KeyManagerExtension implements X509KeyManager {
  private KeyManagerDelegate delegate = null;

  public JSSEX509KeyManagerExtension(Certificate[] certificateChain, PrivateKey privateKey)
    throws CertificateException
  {
    this.delegate = new KeyManagerDelegate(certificateChain, privateKey);
  }

  /**
   * The keystore is passed to the delegate with no key password, unlike the two-argument keystore
   * form used by JSSEX509KeyManager.
   */
  public JSSEX509KeyManagerExtension(KeyStore keyStore)
    throws CertificateException
  {
    this.delegate = new KeyManagerDelegate(keyStore);
  }

  /**
   * Results, including any null for unknown key types or aliases, are exactly what the delegate
   * returns; nothing is filtered or cached here.
   */
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return this.delegate.getClientAliases(keyType, issuers);
  }

  @Override
  public String chooseClientAlias(String keyType, Principal[] issuers) {
    return this.delegate.chooseClientAlias(keyType, issuers);
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return this.delegate.getServerAliases(keyType, issuers);
  }

  public String chooseServerAlias(String keyType, Principal[] issuers) {
    return this.delegate.chooseServerAlias(keyType, issuers);
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    return this.delegate.getCertificateChain(alias);
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    return this.delegate.getPrivateKey(alias);
  }
}
