// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;

/**
 * A Reference element as the verifier reads it.
 */
public interface VerifierReference {

  public String getURI();

  /** @return the transforms, or null if there are none */
  public Transform[] getTransforms();

  public DigestAlgorithm getDigestAlgorithm();

  /** @return true if the digest of the referenced data equals the DigestValue */
  public boolean verify() throws ReferenceException;
}
