package com.solrator.toolkit.capi;

/**
 * This {@code HashAlgorithms} class defines CAPI compatible constants for
 * specifying the hash algorithm to use.
 * 
 */
public final class HashAlgorithms extends Algorithms
{
  /**
   * 128-bit MD2 hash algorithm.
   */
  public static final HashAlgorithms CALG_MD2 = new HashAlgorithms(0x00008001);
  /**
   * 128-bit MD4 hash algorithm.
   */
  public static final HashAlgorithms CALG_MD4 = new HashAlgorithms(0x00008002);
  /**
   * 128-bit MD5 hash algorithm.
   */
  public static final HashAlgorithms CALG_MD5 = new HashAlgorithms(0x00008003);
  /**
   * 160-bit {@code SHA} hash algorithm.
   */
  public static final HashAlgorithms CALG_SHA = new HashAlgorithms(0x00008004);
  /**
   * 160-bit {@code SHA} hash algorithm.
   */
  public static final HashAlgorithms CALG_SHA1 = CALG_SHA;
  /**
   * 256-bit {@code SHA-256} hash algorithm.
   */
  public static final HashAlgorithms CALG_SHA_256 = new HashAlgorithms(0x0000800C);
  /**
   * 384-bit {@code SHA-384} hash algorithm.
   */
  public static final HashAlgorithms CALG_SHA_384 = new HashAlgorithms(0x0000800D);
  /**
   * 512-bit {@code SHA-512} hash algorithm.
   */
  public static final HashAlgorithms CALG_SHA_512 = new HashAlgorithms(0x0000800E);
  /**
   * 224-bit {@code SHA-224} hash algorithm.
   */
  public static final HashAlgorithms CALG_SHA_224 = new HashAlgorithms(0x0000800F);
  /**
   * {@code MAC} hash algorithm.
   */
  public static final HashAlgorithms CALG_MAC = new HashAlgorithms(0x00008005);
  /**
   * {@code HMAC} hash algorithm.
   */
  public static final HashAlgorithms CALG_HMAC = new HashAlgorithms(0x00008009);
  /**
   * MD5 and {@code SHA} hash algorithms.
   */
  public static final HashAlgorithms CALG_SSL3_SHAMD5 = new HashAlgorithms(0x00008008);
  /**
   * TLS pseudo-random function hash algorithm.
   */
  public static final HashAlgorithms CALG_TLS1PRF = new HashAlgorithms(0x0000800A);

  /**
   * Package-private, so other packages cannot define new hash constants. CALG_SHA1 is the same
   * object as CALG_SHA, not a second instance, so the two compare equal with ==.
   */
  HashAlgorithms(final int value)
  {
    super(value);
  }
  
  
}
