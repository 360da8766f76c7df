// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;

/**
 * The SignedInfo element as the verifier reads it.
 */
public interface VerifierSignedInfo {

  public CanonicalizationAlgorithm getCanonicalizationAlgorithm();

  /** @return the signature algorithm; a verification key may be set on it before verifying */
  public SignatureAlgorithm getSignatureAlgorithm();

  public VerifierReference[] getVerifierReferences();
}
