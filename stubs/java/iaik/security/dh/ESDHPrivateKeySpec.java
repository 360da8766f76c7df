// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHPrivateKeySpec;

/**
 * The private value x of an ESDH key with its parameters p, g, q, j, seed and pgenCounter
 * (RFC 2631, 2.2).
 */
public class ESDHPrivateKeySpec extends DHPrivateKeySpec {

  private final BigInteger q;
  private final BigInteger j;
  private final byte[] seed;
  private final int pGenCounter;

  public ESDHPrivateKeySpec(BigInteger x, BigInteger p, BigInteger g, BigInteger q, BigInteger j,
      byte[] seed, int pGenCounter) {
    super(x, p, g);
    this.q = q;
    this.j = j;
    this.seed = seed == null ? null : seed.clone();
    this.pGenCounter = pGenCounter;
  }

  public BigInteger getQ() {
    return q;
  }

  public BigInteger getJ() {
    return j;
  }

  public byte[] getSeed() {
    return seed == null ? null : seed.clone();
  }

  public int getPGenCounter() {
    return pGenCounter;
  }
}
