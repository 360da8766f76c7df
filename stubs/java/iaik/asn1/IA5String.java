// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ASN.1 type IA5String (ASCII); the value is a String.
 */
public class IA5String extends ASN1String {

  public IA5String() {
    asnType = ASN.IA5String;
  }

  public IA5String(String value) {
    this();
    this.value = value;
  }

  Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
