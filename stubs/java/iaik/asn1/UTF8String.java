// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ASN.1 type UTF8String; the value is a String.
 */
public class UTF8String extends ASN1String {

  public UTF8String() {
    asnType = ASN.UTF8String;
  }

  public UTF8String(String value) {
    this();
    this.value = value;
  }

  Charset charset() {
    return StandardCharsets.UTF_8;
  }

  /**
   * @return the string of the given UTF-8 octets
   */
  public static String getStringFromUTF8Encoding(byte[] utf8) {
    return new String(utf8, StandardCharsets.UTF_8);
  }
}
