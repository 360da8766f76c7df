// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.pbe;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Asks a PBE parameter generator for a random salt of a length and an iteration count.
 */
public class PBEGenParameterSpec implements AlgorithmParameterSpec {

  private final int saltLength;
  private final int iterationCount;

  /**
   * @param saltLength the salt length in bytes
   */
  public PBEGenParameterSpec(int saltLength, int iterationCount) {
    this.saltLength = saltLength;
    this.iterationCount = iterationCount;
  }

  public int getSaltLength() {
    return saltLength;
  }

  public int getIterationCount() {
    return iterationCount;
  }
}
