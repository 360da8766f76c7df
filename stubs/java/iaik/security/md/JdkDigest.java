// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;

/**
 * Base of the digests of this package: each hands its work on to the JDK's own implementation
 * (provider "SUN"), asked for by name so that a provider installed ahead of it is never used.
 */
abstract class JdkDigest extends MessageDigest implements Cloneable {

  private MessageDigest digest;

  JdkDigest(String name, String jdkName) {
    super(name);
    try {
      digest = MessageDigest.getInstance(jdkName, "SUN");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new ProviderException("The JDK does not provide " + jdkName, e);
    }
  }

  @Override
  protected void engineUpdate(byte input) {
    digest.update(input);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len) {
    digest.update(input, offset, len);
  }

  @Override
  protected byte[] engineDigest() {
    return digest.digest();
  }

  @Override
  protected void engineReset() {
    digest.reset();
  }

  @Override
  protected int engineGetDigestLength() {
    return digest.getDigestLength();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    JdkDigest copy = (JdkDigest) super.clone();
    copy.digest = (MessageDigest) digest.clone();
    return copy;
  }
}
