// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The string types that the callers never build but certificates carry (NumericString,
 * T61String, VisibleString, UniversalString): decoded and encoded again unchanged. A T61String is
 * read as Latin-1, as is common practice for it.
 */
class OtherString extends ASN1String {

  OtherString() {
  }

  Charset charset() {
    if (asnType.getTag() == 28) {
      return Charset.forName("UTF-32BE");
    }
    return asnType.getTag() == 20 ? StandardCharsets.ISO_8859_1 : StandardCharsets.US_ASCII;
  }
}
