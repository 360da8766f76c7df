// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.keyinfo.VerifierKeyManager;

/**
 * The Signature element as the verifier reads it.
 */
public interface VerifierSignature {

  public VerifierSignedInfo getVerifierSignedInfo();

  /** @return the key manager built from the KeyInfo, or null if the signature has none */
  public VerifierKeyManager getVerifierKeyManager();

  public void setVerifierKeyManager(VerifierKeyManager keyManager);

  /**
   * Core validation: digests every reference and checks the SignatureValue. The key comes from
   * the signature algorithm if one was set there, otherwise from the key manager.
   *
   * @return true if all references and the signature value are valid
   */
  public boolean verify() throws SignatureHandlerException;
}
