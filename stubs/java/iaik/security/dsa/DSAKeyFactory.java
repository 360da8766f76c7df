// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The DSA key factory the providers register: it makes this package's DSA keys from the encoded
 * (X.509, PKCS #8) and the DSA key specifications, and back.
 */
public class DSAKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof X509EncodedKeySpec) {
        return new DSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
      }
      if (keySpec instanceof DSAPublicKeySpec) {
        return new DSAPublicKey((DSAPublicKeySpec) keySpec);
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    throw new InvalidKeySpecException("Unsupported key specification: " + keySpec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof PKCS8EncodedKeySpec) {
        return new DSAPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
      }
      if (keySpec instanceof DSAPrivateKeySpec) {
        return new DSAPrivateKey((DSAPrivateKeySpec) keySpec);
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    throw new InvalidKeySpecException("Unsupported key specification: " + keySpec);
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
    if (key instanceof java.security.interfaces.DSAPublicKey) {
      java.security.interfaces.DSAPublicKey k = (java.security.interfaces.DSAPublicKey) key;
      if (keySpec.isAssignableFrom(DSAPublicKeySpec.class)) {
        return keySpec.cast(new DSAPublicKeySpec(k.getY(), k.getParams().getP(), k.getParams().getQ(),
            k.getParams().getG()));
      }
      if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
        return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
      }
    } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
      java.security.interfaces.DSAPrivateKey k = (java.security.interfaces.DSAPrivateKey) key;
      if (keySpec.isAssignableFrom(DSAPrivateKeySpec.class)) {
        return keySpec.cast(new DSAPrivateKeySpec(k.getX(), k.getParams().getP(), k.getParams().getQ(),
            k.getParams().getG()));
      }
      if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
        return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
      }
    }
    throw new InvalidKeySpecException("Cannot convert " + key.getClass().getName() + " to " + keySpec.getName());
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof java.security.interfaces.DSAPublicKey) {
      return new DSAPublicKey((java.security.interfaces.DSAPublicKey) key);
    }
    if (key instanceof java.security.interfaces.DSAPrivateKey) {
      return new DSAPrivateKey((java.security.interfaces.DSAPrivateKey) key);
    }
    throw new InvalidKeyException("Not a DSA key: " + key.getClass().getName());
  }
}
