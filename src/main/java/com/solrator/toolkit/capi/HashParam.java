package com.solrator.toolkit.capi;

/**
 * This {@code HashParam} class encapsulates {@code CAPI} hash information
 * types.
 */
public final class HashParam extends CapiConstants
{
  /**
   * Gets the algorithm's identifier.
   */
  public static final HashParam HP_ALGID = new HashParam(0x0001);
  /**
   * Gets the hash or {@code MAC} value.
   */
  public static final HashParam HP_HASHVAL = new HashParam(0x0002);
  /**
   * Gets the hash or {@code MAC} value size in bytes.
   */
  public static final HashParam HP_HASHSIZE = new HashParam(0x0004);
  /**
   * Sets additional information for the {@code HMAC} algorithm.
   */
  public static final HashParam HP_HMAC_INFO = new HashParam(0x0005);
  /**
   * Sets additional information for the {@code TLS1PRF} algorithm.
   */
  public static final HashParam HP_TLS1PRF_LABEL = new HashParam(0x0006);
  /**
   * Sets additional information for the {@code TLS1PRF} algorithm.
   */
  public static final HashParam HP_TLS1PRF_SEED = new HashParam(0x0007);
  
  /**
   * Constructs and initializes the {@code HashParam}.
   */
  HashParam(final int value)
  {
    // Package-private, so the set of hash parameters is fixed to the constants above, apart from
    // code inside this package. Unlike Error, there is no cache and no lookup from an int.
    super(value);
  }

}
