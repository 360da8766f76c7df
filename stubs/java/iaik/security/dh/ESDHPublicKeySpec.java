// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * The public value y of an ESDH key with its parameters p, g, q, j, seed and pgenCounter
 * (RFC 2631, 2.2).
 */
public class ESDHPublicKeySpec extends DHPublicKeySpec {

  private final BigInteger q;
  private final BigInteger j;
  private final byte[] seed;
  private final int pGenCounter;

  public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q, BigInteger j,
      byte[] seed, int pGenCounter) {
    super(y, p, g);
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
