// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

/**
 * The ASN.1 type SEQUENCE (and SEQUENCE OF).
 */
public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
    asnType = ASN.SEQUENCE;
  }

  /**
   * @param indefiniteLength whether the encoding uses the indefinite length form
   */
  public SEQUENCE(boolean indefiniteLength) {
    this();
    indefinite_length = indefiniteLength;
  }
}
