// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

/**
 * A structure that converts itself to and from its ASN.1 form.
 */
public interface ASN1Type {

  /** Reads this structure from its ASN.1 form. */
  void decode(ASN1Object obj) throws CodingException;

  /** @return the ASN.1 form of this structure */
  ASN1Object toASN1Object() throws CodingException;
}
