// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

/**
 * A Reference element as the signer builds it.
 */
public interface SignerReference {

  public void setURI(URI uri);

  public void setType(URI type);

  public void insertTransformAt(Transform transform, int position) throws ReferenceException;

  public void setDigestAlgorithm(DigestAlgorithm algorithm) throws ReferenceException;
}
