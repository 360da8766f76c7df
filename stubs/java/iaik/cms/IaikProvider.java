// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Signature;

/**
 * A SecurityProvider that takes its Signature objects from the JCA provider named "IAIK" when it
 * is installed and implements the algorithm, and from any installed provider otherwise.
 * Subclasses prefer another provider by overriding {@link #getSignature(String, int, Key)}.
 */
public class IaikProvider extends SecurityProvider {

  public IaikProvider() {
  }

  protected Signature getSignature(String algorithm, int mode, Key key) throws Exception {
    Signature signature;
    try {
      signature = Signature.getInstance(algorithm, "IAIK");
    } catch (GeneralSecurityException e) {
      signature = Signature.getInstance(algorithm);
    }
    return initSignature(signature, mode, key);
  }
}
