// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.random;

/**
 * A source of seed material for random number generators.
 */
public abstract class SeedGenerator {

  /**
   * Returns fresh seed bytes.
   */
  public abstract byte[] getSeed();

  /**
   * Returns the generator's status: element 0 the entropy (in bits) a call to {@link #getSeed()}
   * delivers, element 1 the entropy it aims for.
   */
  public abstract int[] getStatus();
}
