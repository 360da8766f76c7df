// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Diffie-Hellman key agreement (PKCS #3): the shared secret is y^x mod p, as many bytes as p
 * has.
 */
public class DHKeyAgreement extends KeyAgreementSpi {

  private DHPrivateKey privateKey;
  private byte[] secret;

  public DHKeyAgreement() {
  }

  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    if (!(key instanceof DHPrivateKey)) {
      throw new InvalidKeyException("DH private key required");
    }
    privateKey = (DHPrivateKey) key;
    secret = null;
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null && !(params instanceof DHParameterSpec)) {
      throw new InvalidAlgorithmParameterException("DHParameterSpec required");
    }
    engineInit(key, random);
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
    if (privateKey == null) {
      throw new IllegalStateException("Not initialized");
    }
    if (!(key instanceof DHPublicKey)) {
      throw new InvalidKeyException("DH public key required");
    }
    BigInteger p = privateKey.getParams().getP();
    DHParameterSpec other = ((DHPublicKey) key).getParams();
    if (other != null && !(p.equals(other.getP()) && privateKey.getParams().getG().equals(other.getG()))) {
      throw new InvalidKeyException("DH parameters do not match");
    }
    BigInteger y = ((DHPublicKey) key).getY();
    if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
      throw new InvalidKeyException("DH public value out of range");
    }
    BigInteger z = y.modPow(privateKey.getX(), p);
    if (lastPhase) {
      int len = (p.bitLength() + 7) / 8;
      byte[] b = z.toByteArray();
      secret = new byte[len];
      if (b.length > len) {
        System.arraycopy(b, b.length - len, secret, 0, len);
      } else {
        System.arraycopy(b, 0, secret, len - b.length, b.length);
      }
      return null;
    }
    return new iaik.security.dh.DHPublicKey(z, privateKey.getParams());
  }

  protected byte[] engineGenerateSecret() throws IllegalStateException {
    if (secret == null) {
      throw new IllegalStateException("Key agreement not completed");
    }
    byte[] s = secret;
    secret = null;
    return s;
  }

  protected int engineGenerateSecret(byte[] sharedSecret, int offset)
      throws IllegalStateException, ShortBufferException {
    if (secret == null) {
      throw new IllegalStateException("Key agreement not completed");
    }
    if (sharedSecret.length - offset < secret.length) {
      throw new ShortBufferException("Need " + secret.length + " bytes");
    }
    byte[] s = engineGenerateSecret();
    System.arraycopy(s, 0, sharedSecret, offset, s.length);
    return s.length;
  }

  protected SecretKey engineGenerateSecret(String algorithm)
      throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
    return new SecretKeySpec(engineGenerateSecret(), algorithm);
  }
}
