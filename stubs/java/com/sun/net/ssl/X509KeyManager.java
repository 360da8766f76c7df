// Replacement for outside code that no registry serves, written from this project's callers.
// The com.sun.net.ssl interfaces were the first JSSE API; the JDK dropped them with Java 9.
package com.sun.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A key manager of the old JSSE API: picks the certificate chain and private key that
 * authenticate this side of an SSL connection.
 */
public interface X509KeyManager extends KeyManager {

  /**
   * Returns the alias of a client key of the given algorithm ("RSA", "DSA", ...) whose chain was
   * issued by one of the issuers (null: any issuer), or null.
   */
  String chooseClientAlias(String keyType, Principal[] issuers);

  /**
   * Returns the aliases of the server keys of the given algorithm, or null.
   */
  String[] getServerAliases(String keyType, Principal[] issuers);

  /**
   * Returns the certificate chain (end entity first) of the alias, or null.
   */
  X509Certificate[] getCertificateChain(String alias);

  /**
   * Returns the private key of the alias, or null.
   */
  PrivateKey getPrivateKey(String alias);
}
