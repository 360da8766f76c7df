// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.rsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The RSA key factory the providers register: it makes this package's RSA keys from the
 * encoded (X.509, PKCS #8) and the RSA key specifications, and back.
 */
public class RSAKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof X509EncodedKeySpec) {
        return new RSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
      }
      if (keySpec instanceof RSAPublicKeySpec) {
        RSAPublicKeySpec spec = (RSAPublicKeySpec) keySpec;
        return new RSAPublicKey(spec.getModulus(), spec.getPublicExponent());
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    throw new InvalidKeySpecException("Unsupported key specification: " + keySpec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof PKCS8EncodedKeySpec) {
        return new RSAPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
      }
      if (keySpec instanceof RSAPrivateCrtKeySpec) {
        RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec) keySpec;
        return new RSAPrivateKey(spec.getModulus(), spec.getPublicExponent(), spec.getPrivateExponent(),
            spec.getPrimeP(), spec.getPrimeQ(), spec.getPrimeExponentP(), spec.getPrimeExponentQ(),
            spec.getCrtCoefficient());
      }
      if (keySpec instanceof RSAPrivateKeySpec) {
        RSAPrivateKeySpec spec = (RSAPrivateKeySpec) keySpec;
        return new RSAPrivateKey(spec.getModulus(), spec.getPrivateExponent());
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    throw new InvalidKeySpecException("Unsupported key specification: " + keySpec);
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
    if (key instanceof java.security.interfaces.RSAPublicKey) {
      java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
      if (keySpec.isAssignableFrom(RSAPublicKeySpec.class)) {
        return keySpec.cast(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
      }
      if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
        return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
      }
    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
      java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) key;
      if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
        return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
      }
      if (k instanceof RSAPrivateCrtKey && keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
        RSAPrivateCrtKey c = (RSAPrivateCrtKey) k;
        return keySpec.cast(new RSAPrivateCrtKeySpec(c.getModulus(), c.getPublicExponent(),
            c.getPrivateExponent(), c.getPrimeP(), c.getPrimeQ(), c.getPrimeExponentP(), c.getPrimeExponentQ(),
            c.getCrtCoefficient()));
      }
      if (keySpec.isAssignableFrom(RSAPrivateKeySpec.class)) {
        return keySpec.cast(new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent()));
      }
    }
    throw new InvalidKeySpecException("Cannot convert " + key.getClass().getName() + " to " + keySpec.getName());
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    try {
      if (key instanceof java.security.interfaces.RSAPublicKey) {
        return engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
      }
      if (key instanceof java.security.interfaces.RSAPrivateKey) {
        return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
      }
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
    throw new InvalidKeyException("Not an RSA key: " + key.getClass().getName());
  }
}
