// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.NodeList;

/**
 * A canonicalization algorithm (CanonicalizationMethod) of the XML signature.
 */
public abstract class CanonicalizationAlgorithm extends Algorithm {

  /** The node-set to canonicalize. */
  protected NodeList inputNodeSet_;

  public void setInput(NodeList input) {
    Utils.checkArgForNull(input, "input");
    inputNodeSet_ = input;
  }

  /** @return the canonical octets of the input node-set */
  public abstract InputStream canonicalize() throws AlgorithmException;
}
