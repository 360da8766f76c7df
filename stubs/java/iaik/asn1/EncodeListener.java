// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

/**
 * Called by the encoder just before it encodes an object the listener was added to
 * ({@link ASN1Object#addEncodeListener}), so that a value can be filled in late.
 */
public interface EncodeListener {

  /**
   * @param obj the object about to be encoded
   * @param id the id given when the listener was added
   */
  void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
