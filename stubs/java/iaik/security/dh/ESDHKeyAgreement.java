// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * ESDH key agreement (RFC 2631): the shared secret ZZ is y^x mod p, as for Diffie-Hellman. When
 * initialized with an ESDHKEKParameterSpec, generateSecret(algorithm) gives the key encryption key
 * of RFC 2631, 2.1.2: SHA-1(ZZ || OtherInfo) with the counter running from 1, cut to the key
 * length the spec names.
 */
public class ESDHKeyAgreement extends DHKeyAgreement {

  private ESDHKEKParameterSpec kekParams;

  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    super.engineInit(key, random);
    kekParams = null;
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null && !(params instanceof ESDHKEKParameterSpec)) {
      throw new InvalidAlgorithmParameterException("ESDHKEKParameterSpec required");
    }
    engineInit(key, random);
    kekParams = (ESDHKEKParameterSpec) params;
  }

  protected SecretKey engineGenerateSecret(String algorithm)
      throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
    if (kekParams == null) {
      return super.engineGenerateSecret(algorithm);
    }
    byte[] zz = engineGenerateSecret();
    byte[] kek = new byte[(kekParams.getKeyLength() + 7) / 8];
    ESDHKEKParameters otherInfo = new ESDHKEKParameters((ESDHKEKParameterSpec) kekParams.clone());
    otherInfo.resetCounter();
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    try {
      for (int off = 0; off < kek.length; off += 20) {
        sha1.update(zz);
        byte[] block = sha1.digest(otherInfo.engineGetEncoded());
        System.arraycopy(block, 0, kek, off, Math.min(block.length, kek.length - off));
        otherInfo.incrementCounter();
      }
    } catch (IOException e) {
      throw new ProviderException("OtherInfo cannot be encoded", e);
    }
    return new SecretKeySpec(kek, algorithm);
  }
}
