package com.solrator.toolkit.capi;

/**
 * This {@code KeySpec} class defines CAPI compatible constants for specifying
 * the key specifier to use.
 */
public final class KeySpec extends CapiConstants
{
  /**
   * Keys used to encrypt and decrypt session keys.
   */
  public static final KeySpec AT_KEYEXCHANGE = new KeySpec(1);
  /**
   * Keys used to create and verify digital signatures.
   */
  public static final KeySpec AT_SIGNATURE = new KeySpec(2);   
  
  /**
   * Maps a raw key specifier back to one of the two shared constants, so callers can compare the
   * result with ==. Any value other than 1 or 2 throws IllegalArgumentException. The message lists
   * the value found and the supported values.
   */
  static KeySpec getInstance(final int value)
  {
    // The catch clauses only rethrow the same exception. Behaviour is the same as a plain
    // comparison.
    try
    {     
      if (value == KeySpec.AT_KEYEXCHANGE.getValue())
        return KeySpec.AT_KEYEXCHANGE;
    }
    catch(IllegalArgumentException e)
    {
      throw e;
    }

    try
    {
      if (value == KeySpec.AT_SIGNATURE.getValue())
        return KeySpec.AT_SIGNATURE;
    }
    catch(IllegalArgumentException e)
    {
      throw e;
    }
    
    throw new IllegalArgumentException("Unsupported key specifier; found: " + value + ", supported: [AT_KEYEXCHANGE (" + KeySpec.AT_KEYEXCHANGE.getValue() + "), AT_SIGNATURE ("+ KeySpec.AT_SIGNATURE.getValue() + ")]");
  }  

  /**
   * Package-private; the valid specifiers are only AT_KEYEXCHANGE and AT_SIGNATURE.
   */
  KeySpec(final int value)
  {
    super(value);
  }
 
}
