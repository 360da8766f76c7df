package com.solrator.toolkit.capi;

/**
 * This {@code KeyAlgorithms} class defines CAPI compatible constants for
 * specifying the keys algorithm to use.
 * 
 */
public abstract class KeyAlgorithms extends Algorithms
{

  /**
   * Abstract, so key algorithm constants come only from concrete subclasses such as
   * KeyExchangeAlgorithms.
   */
  KeyAlgorithms(final int value)
  {
    super(value);
  }
}
