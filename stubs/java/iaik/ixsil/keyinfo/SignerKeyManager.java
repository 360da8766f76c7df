// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyManagerException;

import org.w3c.dom.Element;

/**
 * Builds the KeyInfo of a signature from its key providers.
 */
public interface SignerKeyManager {

  public String getId();

  /** @return the KeyInfo element, or null if the providers contribute nothing */
  public Element getKeyInfo() throws KeyManagerException;

  public KeyProviderInterface[] getKeyProviders();
}
