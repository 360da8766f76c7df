/*
 * Mutable holder for the MAC length and key length that Cast5MacParameters reads in engineInit;
 * both start null and must be set before that call, or it throws InvalidParameterSpecException.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.INTEGER;

import java.security.spec.AlgorithmParameterSpec;

public class Cast5MacParameterSpec
  implements AlgorithmParameterSpec {

  private INTEGER macLength;
  private INTEGER keyLength;

  public Cast5MacParameterSpec() {}

  public void setMacLength(INTEGER macLength) {
    this.macLength = macLength;
  }

  public INTEGER getMacLength() {
    return macLength;
  }

  public void setKeyLength(INTEGER keyLength) {
    this.keyLength = keyLength;
  }

  public INTEGER getKeyLength() {
    return keyLength;
  }

}
