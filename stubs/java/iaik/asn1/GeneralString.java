// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ASN.1 type GeneralString (taken as Latin-1); the value is a String.
 */
public class GeneralString extends ASN1String {

  public GeneralString() {
    asnType = ASN.GeneralString;
  }

  public GeneralString(String value) {
    this();
    this.value = value;
  }

  Charset charset() {
    return StandardCharsets.ISO_8859_1;
  }
}
