// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.RC2WrapEngine;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * The CMS RC2 key wrap (RFC 3217, 4): an RC2 key wrapped under an RC2 key encryption key with the
 * effective key bits of an {@link RC2WrapParameterSpec} (the key's bits without one).
 */
public class RC2KeyWrap extends BcKeyWrap {

  public RC2KeyWrap() {
    super(new RC2WrapEngine());
  }

  @Override
  CipherParameters parameters(byte[] kek, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (params == null) {
      return new RC2Parameters(kek);
    }
    if (!(params instanceof RC2WrapParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Parameter must be RC2WrapParameterSpec");
    }
    return new RC2Parameters(kek, ((RC2WrapParameterSpec) params).getEffectiveKeyBits());
  }
}
