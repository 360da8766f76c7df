// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

/**
 * A digest algorithm (DigestMethod) of the XML signature.
 */
public abstract class DigestAlgorithm extends Algorithm {

  /** The data to digest. */
  protected InputStream input_;

  public void setInput(InputStream input) {
    Utils.checkArgForNull(input, "input");
    input_ = input;
  }

  /** @return the digest value of the input */
  public abstract InputStream digest() throws AlgorithmException;
}
