package com.solrator.toolkit.roaming.speke;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * This class represents a public SPEKE key. It holds S, p and Q.
 */

public class SPEKEPublicKey implements PublicKey {

  // Members 

  private BigInteger       q;
  private SPEKEParameterSpec    params;

  /**
   * Constructor for SPEKEPublicKey.
   * @param q public key parameter
   */
  public SPEKEPublicKey (BigInteger q, SPEKEParameterSpec params) {
    // Q is S^R mod p from the generator, or a peer value wrapped by the handshake.
    this.q = q;
    this.params = params;
  }

  /**
   * Gets the Q value of the public key.
   * @return q value
   */
  public BigInteger getQ () {
    return q;
  }

  /**
   * Gets the key parameters corresponding to this key.
   * @return key parameters
   */
  public SPEKEParameterSpec getParams () {
    return params;
  }

  /**
   * Gets the algorithm name of this SPEKE key.
   *
   * @return the string "SPEKE"
   */
  public String getAlgorithm () {
    return "SPEKE";
  }

  /**
   * This is an SPEKE key only available in memory.
   *
   * @return null
   */
  public byte [] getEncoded () {
    // There is no encoded form. Callers send Q's bytes and rebuild the key with this constructor.
    return null;
  }

  /**
   * This is an SPEKE key only available in memory.
   *
   * @return null
   */
  public String getFormat () {
    return null;
  }

  /**
   * Produces a String with the public key value for debug information.
   */
  public String toString () {
    String ret = "";
    ret += "Q: " + q.toString (16) + "\n";
    ret += params.toString () + "\n";
    return ret;
  }
}
