package com.solrator.toolkit.capi;

/**
 * This {@code KeyParam} class encapsulates CAPI key information types.
 * 
 */
public final class KeyParam extends CapiConstants
{
  /**
   * Initialization vector.
   */
  public static final KeyParam KP_IV = new KeyParam(0x0001);
  /**
   * Salt value.
   */
  public static final KeyParam KP_SALT = new KeyParam(0x0002);
  /**
   * Padding method.
   */
  public static final KeyParam KP_PADDING = new KeyParam(0x0003);
  /**
   * Cipher mode.
   */
  public static final KeyParam KP_MODE = new KeyParam(0x0004);
  /**
   * Number of bits to feed back.
   */
  public static final KeyParam KP_MODE_BITS = new KeyParam(0x0005);
  /**
   * Key permissions.
   */
  public static final KeyParam KP_PERMISSIONS = new KeyParam(0x0006);
  /**
   * Key algorithm identifier.
   */
  public static final KeyParam KP_ALGID = new KeyParam(0x0007);
  /**
   * Block size of the cipher, in bits.
   */
  public static final KeyParam KP_BLOCKLEN = new KeyParam(0x0008);
  /**
   * Key bit length.
   */
  public static final KeyParam KP_KEYLEN = new KeyParam(0x0009);
  /**
   * Extended salt value.
   */
  public static final KeyParam KP_SALT_EX = new KeyParam(0x000A);
  /**
   * Modulus parameter of a Diffie-Hellman key exchange transaction.
   */
  public static final KeyParam KP_P = new KeyParam(0x000B);
  /**
   * Generator parameter of a Diffie-Hellman key exchange transaction.
   */
  public static final KeyParam KP_G = new KeyParam(0x000C);
  /**
   * Subgroup parameter of a Diffie-Hellman key exchange transaction.
   */
  public static final KeyParam KP_Q = new KeyParam(0x000D);
  /**
   * X value of a Diffie-Hellman key.
   */
  public static final KeyParam KP_X = new KeyParam(0x000E);
  /**
   * Y value of a Diffie-Hellman key.
   */
  public static final KeyParam KP_Y = new KeyParam(0x000F);
  /**
   * Client fortezza key.
   */
  public static final KeyParam KP_RA = new KeyParam(0x0010);
  /**
   * Server fortezza key.
   */
  public static final KeyParam KP_RB = new KeyParam(0x0011);
  /**
   * KP_INFO, KP_RP, KP_CLEAR_KEY, KP_KEYVAL and KP_PREHASH have no description. The codes are
   * passed through unchanged.
   */
  public static final KeyParam KP_INFO = new KeyParam(0x0012);
  /**
   * Effective key length.
   */
  public static final KeyParam KP_EFFECTIVE_KEYLEN = new KeyParam(0x0013);
  /**
   * Set the algorithm for the SCHANNEL Protocol.
   */
  public static final KeyParam KP_SCHANNEL_ALG = new KeyParam(0x0014);
  /**
   * SSL Client Random.
   */
  public static final KeyParam KP_CLIENT_RANDOM = new KeyParam(0x0015);
  /**
   * SSL Server Random.
   */
  public static final KeyParam KP_SERVER_RANDOM = new KeyParam(0x0016);
  public static final KeyParam KP_RP = new KeyParam(0x0017);
  /**
   * Precomputed MD5 hash.
   */
  public static final KeyParam KP_PRECOMP_MD5 = new KeyParam(0x0018);
  /**
   * Precomputed SHA-1 hash.
   */
  public static final KeyParam KP_PRECOMP_SHA = new KeyParam(0x0019);
  /**
   * Certificate associated with the key.
   */
  public static final KeyParam KP_CERTIFICATE = new KeyParam(0x001A);
  public static final KeyParam KP_CLEAR_KEY = new KeyParam(0x001B);
  /**
   * Length of the public exponent in an RSA key.
   */
  public static final KeyParam KP_PUB_EX_LEN = new KeyParam(0x001C);
  /**
   * Value of the public exponent in an RSA key.
   */
  public static final KeyParam KP_PUB_EX_VAL = new KeyParam(0x001D);
  public static final KeyParam KP_KEYVAL = new KeyParam(0x001E);
  /**
   * Administrator personal identification number (PIN) for the smart card.
   */
  public static final KeyParam KP_ADMIN_PIN = new KeyParam(0x001F);
  /**
   * Key exchange PIN for the smart card.
   */
  public static final KeyParam KP_KEYEXCHANGE_PIN = new KeyParam(0x0020);
  /**
   * Signature PIN for the smart card.
   */
  public static final KeyParam KP_SIGNATURE_PIN = new KeyParam(0x0021);
  /**
   * The value 0x0023 is not defined in this class. It goes from 0x0022 straight to 0x0024, and no
   * constant maps to 0x0023.
   */
  public static final KeyParam KP_PREHASH = new KeyParam(0x0022);
  /**
   * Parameters for {@code CALG_RSA_OAEP}.
   */
  public static final KeyParam KP_OAEP_PARAMS = new KeyParam(0x0024);
  /**
   * {@code CMS} key information.
   */
  public static final KeyParam KP_CMS_KEY_INFO = new KeyParam(0x0025);
  /**
   * {@code CMS} Diffie-Hellman key information.
   */
  public static final KeyParam KP_CMS_DH_KEY_INFO = new KeyParam(0x0026);
  /**
   * Public parameters for a key.
   */
  public static final KeyParam KP_PUB_PARAMS = new KeyParam(0x0027);
  /**
   * Verification parameters for a key.
   */
  public static final KeyParam KP_VERIFY_PARAMS = new KeyParam(0x0028);
  /**
   * Highest supported protocol version.
   */
  public static final KeyParam KP_HIGHEST_VERSION = new KeyParam(0x0029);
  /**
   * Entrust Policy Certificate associated with the key.
   */
  public static final KeyParam KP_ENTRUST_POLICY_CERT = new KeyParam(0x8000);
  /**
   * Entrust CDI Name associated with the key.
   */
  public static final KeyParam KP_ENTRUST_CDI_NAME = new KeyParam(0x8001);
  /**
   * New key container name.
   */
  public static final KeyParam KP_ENTRUST_NEW_CONTAINER_NAME = new KeyParam(0x8002);
  
  /**
   * Constructs and initializes the {@code KeyParam}.
   */
  KeyParam(final int value)
  {
    // Package-private; KeyParam constants exist only as the static fields above.
    super(value);
  }

}
