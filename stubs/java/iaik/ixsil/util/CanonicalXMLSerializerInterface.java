// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.CanonicalXMLSerializerException;

import java.io.InputStream;

/**
 * Serializes an XPath node-set to its canonical form (Canonical XML 1.0).
 */
public interface CanonicalXMLSerializerInterface {

  /** @return the canonical UTF-8 octets of the node-set */
  public InputStream serialize() throws CanonicalXMLSerializerException;
}
