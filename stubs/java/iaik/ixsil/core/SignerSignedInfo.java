// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.ReferenceException;

/**
 * The SignedInfo element as the signer builds it.
 */
public interface SignerSignedInfo {

  public void setCanonicalizationAlgorithm(CanonicalizationAlgorithm algorithm)
      throws AlgorithmException;

  /** Sets the signature algorithm, with the signer's key already set. */
  public void setSignatureAlgorithm(SignatureAlgorithm algorithm) throws AlgorithmException;

  /** @return a new reference, to be filled and added with addReference */
  public SignerReference createReference() throws ReferenceException;

  public void addReference(SignerReference reference);
}
