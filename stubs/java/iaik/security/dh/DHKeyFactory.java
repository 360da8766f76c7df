// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * The Diffie-Hellman key factory the providers register: it makes this package's DH keys from
 * the encoded (X.509, PKCS #8) and the DH key specifications, and back.
 */
public class DHKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof X509EncodedKeySpec) {
        return new DHPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
      }
      if (keySpec instanceof DHPublicKeySpec) {
        DHPublicKeySpec spec = (DHPublicKeySpec) keySpec;
        return new DHPublicKey(spec.getY(), new DHParameterSpec(spec.getP(), spec.getG()));
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    throw new InvalidKeySpecException("Unsupported key specification: " + keySpec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof PKCS8EncodedKeySpec) {
        return new DHPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
      }
      if (keySpec instanceof DHPrivateKeySpec) {
        DHPrivateKeySpec spec = (DHPrivateKeySpec) keySpec;
        return new DHPrivateKey(spec.getX(), new DHParameterSpec(spec.getP(), spec.getG()));
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    throw new InvalidKeySpecException("Unsupported key specification: " + keySpec);
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
    if (key instanceof javax.crypto.interfaces.DHPublicKey) {
      javax.crypto.interfaces.DHPublicKey k = (javax.crypto.interfaces.DHPublicKey) key;
      if (keySpec.isAssignableFrom(DHPublicKeySpec.class)) {
        return keySpec.cast(new DHPublicKeySpec(k.getY(), k.getParams().getP(), k.getParams().getG()));
      }
      if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
        return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
      }
    } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
      javax.crypto.interfaces.DHPrivateKey k = (javax.crypto.interfaces.DHPrivateKey) key;
      if (keySpec.isAssignableFrom(DHPrivateKeySpec.class)) {
        return keySpec.cast(new DHPrivateKeySpec(k.getX(), k.getParams().getP(), k.getParams().getG()));
      }
      if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
        return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
      }
    }
    throw new InvalidKeySpecException("Cannot convert " + key.getClass().getName() + " to " + keySpec.getName());
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof javax.crypto.interfaces.DHPublicKey) {
      javax.crypto.interfaces.DHPublicKey k = (javax.crypto.interfaces.DHPublicKey) key;
      return new DHPublicKey(k.getY(), k.getParams());
    }
    if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
      javax.crypto.interfaces.DHPrivateKey k = (javax.crypto.interfaces.DHPrivateKey) key;
      return new DHPrivateKey(k.getX(), k.getParams());
    }
    throw new InvalidKeyException("Not a Diffie-Hellman key: " + key.getClass().getName());
  }
}
