// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ASN.1 type PrintableString (X.680 41.4); the value is a String.
 */
public class PrintableString extends ASN1String {

  public PrintableString() {
    asnType = ASN.PrintableString;
  }

  public PrintableString(String value) {
    this();
    this.value = value;
  }

  Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
