// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs5;

import iaik.security.spec.PBKDF2KeyAndParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * The key generator "PBKDF2WithParameter": derives a key from a password with PBKDF2 (RFC 8018,
 * 5.2) as a {@link PBKDF2KeyAndParameterSpec} gives it (salt, iteration count, key length and the
 * HMAC pseudo-random function), handing on to Bouncy Castle. The password is taken in UTF-8.
 * CMS password recipients (RFC 3211) derive their key-encryption keys with it.
 */
public class PBKDF2WithParameter extends KeyGeneratorSpi {

  private PBKDF2KeyAndParameterSpec spec;

  protected void engineInit(SecureRandom random) {
    throw new InvalidParameterException("PBKDF2 needs a PBKDF2KeyAndParameterSpec");
  }

  protected void engineInit(int keysize, SecureRandom random) {
    throw new InvalidParameterException("PBKDF2 needs a PBKDF2KeyAndParameterSpec");
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof PBKDF2KeyAndParameterSpec)) {
      throw new InvalidAlgorithmParameterException("PBKDF2 needs a PBKDF2KeyAndParameterSpec");
    }
    PBKDF2KeyAndParameterSpec s = (PBKDF2KeyAndParameterSpec) params;
    if (s.getDerivedKeyLength() <= 0) {
      throw new InvalidAlgorithmParameterException("The length of the key to derive is not given");
    }
    digest(s);
    spec = s;
  }

  protected SecretKey engineGenerateKey() {
    if (spec == null) {
      throw new IllegalStateException("PBKDF2 is not initialized");
    }
    char[] password = spec.getPassword().toCharArray();
    byte[] pw = PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password);
    Arrays.fill(password, '\0');
    try {
      return PBKDF2.derive(digest(spec), pw, spec.getSalt(), spec.getIterationCount(), spec.getDerivedKeyLength());
    } catch (InvalidAlgorithmParameterException e) {
      throw new IllegalStateException(e.getMessage(), e);
    } finally {
      Arrays.fill(pw, (byte) 0);
    }
  }

  /** The digest of the HMAC the parameters name (hmacWithSHA1 when they name none). */
  private static Digest digest(PBKDF2KeyAndParameterSpec s) throws InvalidAlgorithmParameterException {
    if (s.getPrf() == null) {
      return new SHA1Digest();
    }
    String oid = s.getPrf().getAlgorithm().getID();
    if (oid.equals("1.2.840.113549.2.7")) {
      return new SHA1Digest();
    } else if (oid.equals("1.2.840.113549.2.8")) {
      return new SHA224Digest();
    } else if (oid.equals("1.2.840.113549.2.9")) {
      return new SHA256Digest();
    } else if (oid.equals("1.2.840.113549.2.10")) {
      return new SHA384Digest();
    } else if (oid.equals("1.2.840.113549.2.11")) {
      return new SHA512Digest();
    }
    throw new InvalidAlgorithmParameterException("Unsupported PBKDF2 pseudo-random function " + oid);
  }
}
