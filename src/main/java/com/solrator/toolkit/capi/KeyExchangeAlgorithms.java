package com.solrator.toolkit.capi;

/**
 * This {@code KeyExchangeAlgorithms} class defines CAPI compatible constants
 * for specifying the key exchange algorithm to use.
 *
 */
public final class KeyExchangeAlgorithms extends KeyAlgorithms
{

  /**
   * RSA public key exchange algorithm.
   */
  public static final KeyExchangeAlgorithms CALG_RSA_KEYX = new KeyExchangeAlgorithms(0x0000A400);
  /**
   * Algorithm used to indicate that the key agreement algorithm is determined
   * by information attached to the keys being agreed upon.
   */
  public static final KeyExchangeAlgorithms CALG_AGREEDKEY_ANY = new KeyExchangeAlgorithms(0x0000aa03);
  /**
   * KEA public key algorithm.
   */
  public static final KeyExchangeAlgorithms CALG_KEA_KEYX = new KeyExchangeAlgorithms(0x0000aa04);
  /**
   * The Diffie-Hellman key exchange algorithm.
   */
  public static final KeyExchangeAlgorithms CALG_DH_SF = new KeyExchangeAlgorithms(0x0000aa01);
  /**
   * The ephemeral Diffie-Hellman key exchange algorithm.
   */
  public static final KeyExchangeAlgorithms CALG_DH_EPHEM = new KeyExchangeAlgorithms(0x0000aa02);
  /**
   * Hughes {@code MD5} key exchange algorithm.
   */
  public static final KeyExchangeAlgorithms CALG_HUGHES_MD5 = new KeyExchangeAlgorithms(0x0000a003);

  /**
   * Package-private, so new key exchange constants can only be added within this package. The
   * values are kept exactly as written; no lookup from an int back to a constant is provided here.
   */
  KeyExchangeAlgorithms(final int value)
  {
    super(value);
  }
  
}
