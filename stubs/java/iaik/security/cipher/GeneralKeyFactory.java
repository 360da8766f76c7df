// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.cipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The secret key factory of the symmetric ciphers: converts between {@link SecretKey} and the raw
 * key specifications (SecretKeySpec, and DESKeySpec and DESedeKeySpec for DES keys).
 */
public class GeneralKeyFactory extends SecretKeyFactorySpi {

  @Override
  protected javax.crypto.SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec instanceof SecretKeySpec) {
      SecretKeySpec spec = (SecretKeySpec) keySpec;
      return new SecretKey(spec.getEncoded(), spec.getAlgorithm());
    }
    if (keySpec instanceof DESKeySpec) {
      return new SecretKey(((DESKeySpec) keySpec).getKey(), "DES");
    }
    if (keySpec instanceof DESedeKeySpec) {
      return new SecretKey(((DESedeKeySpec) keySpec).getKey(), "DESede");
    }
    throw new InvalidKeySpecException("Unsupported key specification "
        + (keySpec == null ? "null" : keySpec.getClass().getName()));
  }

  @Override
  protected KeySpec engineGetKeySpec(javax.crypto.SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      throw new InvalidKeySpecException("The key has no encoding");
    }
    try {
      if (keySpec.isAssignableFrom(SecretKeySpec.class)) {
        return new SecretKeySpec(encoded, key.getAlgorithm());
      }
      if (keySpec.isAssignableFrom(DESKeySpec.class)) {
        return new DESKeySpec(encoded);
      }
      if (keySpec.isAssignableFrom(DESedeKeySpec.class)) {
        return new DESedeKeySpec(encoded);
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
    throw new InvalidKeySpecException("Unsupported key specification " + keySpec.getName());
  }

  @Override
  protected javax.crypto.SecretKey engineTranslateKey(javax.crypto.SecretKey key) throws InvalidKeyException {
    if (key == null || key.getEncoded() == null) {
      throw new InvalidKeyException("The key must have an encoding");
    }
    return new SecretKey(key.getEncoded(), key.getAlgorithm());
  }
}
