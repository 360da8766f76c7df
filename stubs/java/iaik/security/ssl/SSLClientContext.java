// Replacement for outside code that no registry serves, written from this project's callers.
// The SSL protocol itself is the JDK's JSSE (javax.net.ssl); these classes carry its settings.
package iaik.security.ssl;

import java.security.Principal;

/**
 * The settings of the client side. The credentials offered when a server asks for a
 * certificate come from {@link #getClientCredentials}.
 */
public class SSLClientContext extends SSLContext {

  public SSLClientContext() {
  }

  /** A client context with the settings of the given one. */
  public SSLClientContext(SSLClientContext context) {
    super(context);
  }

  /**
   * Returns the credentials to offer a server that asks for a certificate.
   *
   * @param issuers the issuers the server accepts, or null
   * @param types the certificate types the server accepts (TLS ClientCertificateType codes:
   *        1 RSA, 2 DSA, 64 ECDSA, ...)
   * @return the credentials, possibly none
   */
  protected KeyAndCert[] getClientCredentials(Principal[] issuers, byte[] types) {
    return credentials.toArray(new KeyAndCert[credentials.size()]);
  }

  KeyAndCert chooseCredentials(String[] keyTypes, Principal[] issuers) {
    byte[] types = new byte[keyTypes.length];
    int count = 0;
    for (int i = 0; i < keyTypes.length; i++) {
      if ("RSA".equalsIgnoreCase(keyTypes[i])) {
        types[count++] = 1;
      } else if ("DSA".equalsIgnoreCase(keyTypes[i])) {
        types[count++] = 2;
      } else if ("EC".equalsIgnoreCase(keyTypes[i])) {
        types[count++] = 64;
      }
    }
    byte[] requested = new byte[count];
    System.arraycopy(types, 0, requested, 0, count);
    return firstOfType(getClientCredentials(issuers, requested), keyTypes);
  }
}
