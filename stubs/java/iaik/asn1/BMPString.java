// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ASN.1 type BMPString (UCS-2, big endian); the value is a String.
 */
public class BMPString extends ASN1String {

  public BMPString() {
    asnType = ASN.BMPString;
  }

  public BMPString(String value) {
    this();
    this.value = value;
  }

  Charset charset() {
    return StandardCharsets.UTF_16BE;
  }
}
