// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.RC2ParameterSpec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * The RC2 engine (RFC 2268) behind {@link RC2}: 8-byte blocks, keys of 1 to 128 bytes, ECB or
 * CBC. The effective key bits come from an RC2ParameterSpec, and are the key's bits without one.
 */
final class RC2Engine extends BcBlockEngine {

  private int effectiveKeyBits;

  RC2Engine() {
    super("RC2", new org.bouncycastle.crypto.engines.RC2Engine(), 1, 128);
  }

  @Override
  CipherParameters cipherParameters(byte[] key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    effectiveKeyBits = params instanceof RC2ParameterSpec ? ((RC2ParameterSpec) params).getEffectiveKeyBits()
        : Math.min(key.length * 8, 1024);
    if (effectiveKeyBits < 1 || effectiveKeyBits > 1024) {
      throw new InvalidAlgorithmParameterException("RC2 effective key bits must be 1 to 1024");
    }
    return new RC2Parameters(key, effectiveKeyBits);
  }

  /** The RC2 parameters carry the effective key bits besides the IV. */
  @Override
  void initWithParameters(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      init(opmode, key, params == null ? null : params.getParameterSpec(RC2ParameterSpec.class), random);
    } catch (InvalidParameterSpecException e) {
      super.initWithParameters(opmode, key, params, random);
    }
  }

  @Override
  AlgorithmParameters getParameters() {
    if (iv == null) {
      return null;
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("RC2", "IAIK");
      params.init(new RC2ParameterSpec(effectiveKeyBits, iv));
      return params;
    } catch (Exception e) {
      return null;
    }
  }
}
