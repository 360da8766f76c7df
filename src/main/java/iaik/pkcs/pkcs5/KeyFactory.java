/*
 * Secret-key factory SPI that moves password-based keys between PBEKeySpec and PBEKey form.
 * Generation wraps a PBEKeySpec in a PBEKey, getKeySpec rebuilds a PBEKeySpec from the key's
 * getKey() value, and translation builds a PBEKey from any key's encoded bytes.
 */
package iaik.pkcs.pkcs5;

import iaik.security.cipher.PBEKey;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;

/**
 * Implementation of the JCA SecretKeyFactory converting SecretKeys (PBEKeys) to KeySpec and back.
 */
public final class KeyFactory extends SecretKeyFactorySpi {
  
  public KeyFactory() {
    super();
  }

  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof PBEKeySpec) {
        return new PBEKey((PBEKeySpec)keySpec);
      }
      throw new InvalidKeySpecException("Only PBEKeySpec allowed.");
    } catch (InvalidKeySpecException ex) {
      throw ex;
    }
  }

  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    try {
      if (key instanceof PBEKey) {
        // Passes when the requested class is PBEKeySpec or a subclass of it, yet the result is
        // always a plain PBEKeySpec.
        if (PBEKeySpec.class.isAssignableFrom(keySpec)) {
          return new PBEKeySpec(((PBEKey)key).getKey());
        }
        throw new InvalidKeySpecException("Can't convert key to KeySpec.");
      }
      throw new InvalidKeySpecException("Only PBEKeys can be converted.");
    } catch (InvalidKeySpecException ex) {
      throw ex;
    }
  }

  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    try {
      if (key == null) {
        throw new InvalidKeyException("Cannot translate a null key!");
      }
      // The bytes are decoded with the platform default charset, so the characters of the new
      // PBEKey depend on that encoding.
      return new PBEKey((new String(key.getEncoded())).toCharArray());
    } catch (InvalidKeyException ex) {
      throw ex;
    }
  }

}
