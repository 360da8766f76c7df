// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyProviderException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * Provides one kind of KeyInfo content (e.g. KeyValue or X509Data): writes it for the signer,
 * reads it and derives the verification key for the verifier.
 */
public interface KeyProviderInterface {

  /** @return the key to verify with, derived from the KeyInfo subelements */
  public Key getVerifierKey() throws KeyProviderException;

  /** @return the KeyInfo subelements this provider contributes to a signature */
  public Element[] getKeyInfoSubelements() throws KeyProviderException;

  /** Hands over the KeyInfo subelements of this provider's kind read from a signature. */
  public void setKeyInfoSubelements(Element[] keyInfoSubelements) throws KeyProviderException;
}
