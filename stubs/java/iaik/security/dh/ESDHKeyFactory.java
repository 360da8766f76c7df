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

/**
 * The ESDH key factory: it makes ESDH keys from the encoded (X.509, PKCS #8) and the ESDH key
 * specifications, and back.
 */
public class ESDHKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof X509EncodedKeySpec) {
        return new ESDHPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
      }
      if (keySpec instanceof ESDHPublicKeySpec) {
        return new ESDHPublicKey((ESDHPublicKeySpec) keySpec);
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    throw new InvalidKeySpecException("Unsupported key specification: " + keySpec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof PKCS8EncodedKeySpec) {
        return new ESDHPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
      }
      if (keySpec instanceof ESDHPrivateKeySpec) {
        return new ESDHPrivateKey((ESDHPrivateKeySpec) keySpec);
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    throw new InvalidKeySpecException("Unsupported key specification: " + keySpec);
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
    if (key instanceof ESDHPublicKey) {
      ESDHPublicKey k = (ESDHPublicKey) key;
      ESDHParameterSpec p = (ESDHParameterSpec) k.getParams();
      if (keySpec.isAssignableFrom(ESDHPublicKeySpec.class)) {
        return keySpec.cast(new ESDHPublicKeySpec(k.getY(), p.getP(), p.getG(), p.getQ(), p.getJ(),
            p.getSeed(), p.getPGenCounter()));
      }
      if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
        return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
      }
    } else if (key instanceof ESDHPrivateKey) {
      ESDHPrivateKey k = (ESDHPrivateKey) key;
      ESDHParameterSpec p = (ESDHParameterSpec) k.getParams();
      if (keySpec.isAssignableFrom(ESDHPrivateKeySpec.class)) {
        return keySpec.cast(new ESDHPrivateKeySpec(k.getX(), p.getP(), p.getG(), p.getQ(), p.getJ(),
            p.getSeed(), p.getPGenCounter()));
      }
      if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
        return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
      }
    }
    throw new InvalidKeySpecException("Cannot convert " + key.getClass().getName() + " to " + keySpec.getName());
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof ESDHPublicKey || key instanceof ESDHPrivateKey) {
      return key;
    }
    if (key instanceof javax.crypto.interfaces.DHPublicKey
        && ((javax.crypto.interfaces.DHPublicKey) key).getParams() instanceof ESDHParameterSpec) {
      javax.crypto.interfaces.DHPublicKey k = (javax.crypto.interfaces.DHPublicKey) key;
      return new ESDHPublicKey(k.getY(), (ESDHParameterSpec) k.getParams());
    }
    if (key instanceof javax.crypto.interfaces.DHPrivateKey
        && ((javax.crypto.interfaces.DHPrivateKey) key).getParams() instanceof ESDHParameterSpec) {
      javax.crypto.interfaces.DHPrivateKey k = (javax.crypto.interfaces.DHPrivateKey) key;
      return new ESDHPrivateKey(k.getX(), (ESDHParameterSpec) k.getParams());
    }
    throw new InvalidKeyException("Not an ESDH key: " + key.getClass().getName());
  }
}
