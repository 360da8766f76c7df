// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.math.BigInteger;

/**
 * The ASN.1 type ENUMERATED; encoded like INTEGER, the value is a BigInteger.
 */
public class ENUMERATED extends INTEGER {

  public ENUMERATED() {
    asnType = ASN.ENUMERATED;
  }

  public ENUMERATED(int value) {
    this(BigInteger.valueOf(value));
  }

  public ENUMERATED(BigInteger value) {
    super(value);
    asnType = ASN.ENUMERATED;
  }
}
