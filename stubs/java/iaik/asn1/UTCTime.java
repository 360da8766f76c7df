// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ASN.1 type UTCTime (YYMMDDhhmm[ss]Z, X.680 47); the value is the time String.
 * {@link iaik.asn1.structures.ChoiceOfTime} converts it from and to a Date.
 */
public class UTCTime extends ASN1String {

  public UTCTime() {
    asnType = ASN.UTCTime;
  }

  public UTCTime(String time) {
    this();
    this.value = time;
  }

  Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
