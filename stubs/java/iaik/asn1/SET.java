// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

/**
 * The ASN.1 type SET (and SET OF). A SET built for DER signing orders its component encodings
 * (X.690 11.6) when {@link #setSorted} is on; otherwise the order of the components is kept, so a
 * decoded SET encodes to the octets it came from.
 */
public class SET extends ConstructedType {

  private boolean sorted;

  public SET() {
    asnType = ASN.SET;
  }

  /**
   * @param indefiniteLength whether the encoding uses the indefinite length form
   */
  public SET(boolean indefiniteLength) {
    this();
    indefinite_length = indefiniteLength;
  }

  /** Whether the encoding orders the components by their encodings (DER SET OF). */
  void setSorted(boolean sorted) {
    this.sorted = sorted;
  }

  boolean isSorted() {
    return sorted;
  }
}
