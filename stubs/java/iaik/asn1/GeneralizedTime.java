// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ASN.1 type GeneralizedTime (YYYYMMDDhhmmss[.f]Z, X.680 46); the value is the time String.
 * {@link iaik.asn1.structures.ChoiceOfTime} converts it from and to a Date.
 */
public class GeneralizedTime extends ASN1String {

  public GeneralizedTime() {
    asnType = ASN.GeneralizedTime;
  }

  public GeneralizedTime(String time) {
    this();
    this.value = time;
  }

  Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
