// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs12;

import iaik.security.cipher.PBEKey;
import iaik.security.cipher.PBEKeyBMP;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;

/**
 * The secret key factory "PKCS#12": turns the password of a PBEKeySpec into a {@link PBEKeyBMP},
 * the key the PKCS #12 derivation (RFC 7292, Appendix B) takes, and back.
 */
public final class KeyFactory extends SecretKeyFactorySpi {

  @Override
  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    if (!(keySpec instanceof PBEKeySpec)) {
      throw new InvalidKeySpecException("Only PBEKeySpec allowed.");
    }
    return new PBEKeyBMP((PBEKeySpec) keySpec);
  }

  @Override
  protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
    if (!(key instanceof PBEKeyBMP)) {
      throw new InvalidKeySpecException("Only PBEKeyBMPs can be converted.");
    }
    if (!keySpec.isAssignableFrom(PBEKeySpec.class)) {
      throw new InvalidKeySpecException("Can't convert key to " + keySpec.getName());
    }
    return new PBEKeySpec(((PBEKeyBMP) key).getKey());
  }

  @Override
  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    if (key instanceof PBEKeyBMP) {
      return key;
    }
    if (key instanceof PBEKey) {
      return new PBEKeyBMP(((PBEKey) key).getKey());
    }
    throw new InvalidKeyException("Only PBE keys can be translated.");
  }
}
