// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.ReferenceException;

/**
 * A Manifest element as the signer builds it; its references are digested when the signature is
 * signed.
 */
public interface SignerManifest {

  public SignerReference createReference() throws ReferenceException;

  public void addReference(SignerReference reference);

  public void setId(String id);

  public String getId();
}
