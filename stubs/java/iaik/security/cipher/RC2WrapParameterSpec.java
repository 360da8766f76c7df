// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameter of the CMS RC2 key wrap (RFC 3217, 4.3): the effective key bits of RC2.
 */
public class RC2WrapParameterSpec implements AlgorithmParameterSpec {

  private final int effectiveKeyBits;

  public RC2WrapParameterSpec(int effectiveKeyBits) {
    this.effectiveKeyBits = effectiveKeyBits;
  }

  public int getEffectiveKeyBits() {
    return effectiveKeyBits;
  }
}
