// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.KeyManagerException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * Reads the KeyInfo of a signature into key providers and obtains the verification key from them.
 */
public interface VerifierKeyManager {

  public String getId();

  public Key getVerifierKey() throws KeyManagerException;

  public void setKeyInfo(Element keyInfoElem) throws KeyManagerException;

  public KeyProviderInterface[] getKeyProviders();

  /** @return the provider that the last getVerifierKey call asked */
  public KeyProviderInterface getKeyProvider();

  public void setURIResolverParameters(URIResolverParameters uriResolverParameters);
}
