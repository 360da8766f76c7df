// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.random;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Base of SecureRandom implementations that are their own service provider interface: a subclass
 * implements {@link #engineSetSeed(byte[])}, {@link #engineNextBytes(byte[])} and
 * {@link #engineGenerateSeed(int)}, and the SecureRandom methods hand on to them.
 */
public abstract class SecRandom extends SecureRandom {

  private static final long serialVersionUID = 1L;

  /** The lock subclasses hold while they create the engines their instances share. */
  protected static final Object m_sync = new Object();

  /** Whether the generator has been seeded. */
  protected boolean seeded;

  protected SecRandom() {
    this(new Bridge());
  }

  private SecRandom(Bridge bridge) {
    super(bridge, null);
    bridge.owner = this;
  }

  protected abstract void engineSetSeed(byte[] seed);

  protected abstract void engineNextBytes(byte[] bytes);

  protected abstract byte[] engineGenerateSeed(int numBytes);

  /** Hands the SecureRandom calls on to the owning generator's engine methods. */
  private static final class Bridge extends SecureRandomSpi {

    private static final long serialVersionUID = 1L;

    SecRandom owner;

    @Override
    protected void engineSetSeed(byte[] seed) {
      // SecureRandom's constructor may seed before the owner is known; that seed is not kept.
      if (owner != null) {
        owner.engineSetSeed(seed);
      }
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
      owner.engineNextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
      return owner.engineGenerateSeed(numBytes);
    }
  }
}
