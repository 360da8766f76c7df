package com.solrator.toolkit.roaming.speke;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * This class represents a private SPEKE key. It holds S and R.
 */

public class SPEKEPrivateKey implements PrivateKey {

  // Members 

  private BigInteger       r;
  private SPEKEParameterSpec    params;

  /**
   * Constructor for SPEKEPrivateKey.
   * @param r private key parameter
   */
  public SPEKEPrivateKey(BigInteger r, SPEKEParameterSpec params) {
    // Stores the reference; params are shared with the public key made in the same generateKeyPair
    // call.
    this.r = r;
    this.params = params;
  }

  /**
   * Gets the R value of the private key.
   * @return r value
   */
  public BigInteger getR() {
    return r;
  }

  /**
   * Gets the key parameters corresponding to this key.
   * @return key parameters
   */
  public SPEKEParameterSpec getParams() {
    return params;
  }

  /**
   * Gets the algorithm name of this SPEKE key.
   *
   * @return the string "SPEKE"
   */
  public String getAlgorithm() {
    return "SPEKE";
  }

  /**
   * This is an SPEKE key only available in memory.
   *
   * @return null
   */
  public byte [] getEncoded() {
    // There is no encoded form, so this key exists only in memory and cannot be exported through
    // getEncoded.
    return null;
  }

  /**
   * This is an SPEKE key only available in memory.
   *
   * @return null
   */
  public String getFormat() {
    return null;
  }

  /**
   * Produces a string with the private key value for debug information.
   */
  public String toString() {
    String ret = "";
    // The output includes the private value R in hex.
    ret += "R: " + r.toString(16) + "\n";
    ret += params.toString()+ "\n";
    return ret;
  }
}
