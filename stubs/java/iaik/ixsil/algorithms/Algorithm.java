// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An algorithm of the XML signature, identified by its URI.
 */
public abstract class Algorithm {

  /** The URI that identifies this algorithm. */
  protected URI uri_;

  public void setURI(URI uri) {
    uri_ = uri;
  }

  public URI getURI() {
    return uri_;
  }

  /**
   * Reads the algorithm's parameters from its element (e.g. a Transform or SignatureMethod
   * element); algorithms without parameters ignore it.
   */
  public void setParameters(Element algorithmElement) throws AlgorithmException {
  }

  /** @return the element that names this algorithm and its parameters in the signature */
  public abstract Element toElement(Document signatureDOMDoc) throws AlgorithmException;
}
