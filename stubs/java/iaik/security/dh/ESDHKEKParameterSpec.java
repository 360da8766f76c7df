// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.dh;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The OtherInfo of the ESDH key derivation (RFC 2631, 2.1.2): the key wrap algorithm, a 32-bit
 * counter, the optional partyAInfo (512 bits) and suppPubInfo (the key length in bits, 32 bits).
 */
public class ESDHKEKParameterSpec implements AlgorithmParameterSpec, Cloneable {

  private ObjectID cekWrapAlgorithm;
  private byte[] counter = { 0, 0, 0, 1 };
  private byte[] partyAInfo;
  private byte[] suppPubInfo;

  /**
   * @param cekWrapAlgorithm the algorithm of the key encryption key
   * @param suppPubInfo the length of the key encryption key in bits, as 4 bytes big endian
   */
  public ESDHKEKParameterSpec(ObjectID cekWrapAlgorithm, byte[] suppPubInfo) {
    if (suppPubInfo == null || suppPubInfo.length != 4) {
      throw new IllegalArgumentException("suppPubInfo must have 4 bytes");
    }
    this.cekWrapAlgorithm = cekWrapAlgorithm;
    this.suppPubInfo = suppPubInfo.clone();
  }

  /**
   * @param cekWrapAlgorithm the algorithm of the key encryption key
   * @param keyLength the length of the key encryption key in bits
   */
  public ESDHKEKParameterSpec(ObjectID cekWrapAlgorithm, int keyLength) {
    this(cekWrapAlgorithm, new byte[] { (byte) (keyLength >>> 24), (byte) (keyLength >>> 16),
      (byte) (keyLength >>> 8), (byte) keyLength });
  }

  public ObjectID getCekWrapAlgorithm() {
    return cekWrapAlgorithm;
  }

  public byte[] getCounter() {
    return counter.clone();
  }

  public void setCounter(byte[] counter) {
    if (counter == null || counter.length != 4) {
      throw new IllegalArgumentException("counter must have 4 bytes");
    }
    this.counter = counter.clone();
  }

  /** Sets the counter back to 1. */
  public void resetCounter() {
    counter = new byte[] { 0, 0, 0, 1 };
  }

  /** Adds one to the counter. */
  public void incrementCounter() {
    for (int i = 3; i >= 0; i--) {
      if (++counter[i] != 0) {
        break;
      }
    }
  }

  public byte[] getPartyAInfo() {
    return partyAInfo == null ? null : partyAInfo.clone();
  }

  public void setPartyAInfo(byte[] partyAInfo) {
    if (partyAInfo != null && partyAInfo.length != 64) {
      throw new IllegalArgumentException("partyAInfo must have 64 bytes");
    }
    this.partyAInfo = partyAInfo == null ? null : partyAInfo.clone();
  }

  public byte[] getSuppPubInfo() {
    return suppPubInfo.clone();
  }

  /** Returns the key length in bits that suppPubInfo names. */
  public int getKeyLength() {
    return ((suppPubInfo[0] & 0xff) << 24) | ((suppPubInfo[1] & 0xff) << 16)
        | ((suppPubInfo[2] & 0xff) << 8) | (suppPubInfo[3] & 0xff);
  }

  public Object clone() {
    try {
      ESDHKEKParameterSpec c = (ESDHKEKParameterSpec) super.clone();
      c.counter = counter.clone();
      c.suppPubInfo = suppPubInfo.clone();
      c.partyAInfo = partyAInfo == null ? null : partyAInfo.clone();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public String toString() {
    return "cekWrapAlgorithm: " + cekWrapAlgorithm.getName() + "\nkey length: " + getKeyLength()
        + (partyAInfo != null ? "\npartyAInfo present" : "");
  }
}
