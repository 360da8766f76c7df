package com.solrator.toolkit.capi;

import java.util.HashMap;
import java.util.Map;

/**
 * An immutable list of property ID values which can be obtained from
 * CertContext.
 *
 * @see com.solrator.toolkit.capi.CertContext#getCertificateProperty(CertPropertyId)
 */
public final class CertPropertyId extends CapiConstants {
  /**
   * Static initializers run in textual order, so this map must be declared before the constants.
   * Otherwise the first constructor call would put into a null map.
   */
  private static Map<Integer, CertPropertyId> registry = new HashMap<Integer, CertPropertyId>();

  private CertPropertyId(int value) {
    super(value);
    // Every instance registers itself under its value, and a later instance with the same value
    // replaces the earlier entry.
    registry.put(value, this);
  }

  // returns the registered property id, creating one for unknown non-zero codes
  static CertPropertyId fromValue(int idCode) {
    // Known codes return the shared constant, so callers can compare with ==. An unknown non-zero
    // code creates an instance once, and the constructor registers it so later calls get the same
    // object. Code 0 always yields null.
    CertPropertyId certPropertyId = registry.get(idCode);
    if (certPropertyId == null && idCode != 0) {
      certPropertyId = new CertPropertyId(idCode);
    }
    return certPropertyId;
  }

  /**
   * Private capi type
   * <p/>
   * Specifies the KeyProviderHandle with a pointer to the HCRYPTPROV value.
   */
  public static final CertPropertyId CERT_KEY_PROV_HANDLE_PROP_ID = new CertPropertyId(1);

  /**
   * The KeyProviderInfo property
   * <p/>
   * The certificate contains property identifier values that specify various certificate properties.
   * The CryptKeyProvInfo structure is defined in wincrypt.h.
   */
  public static final CertPropertyId CERT_KEY_PROV_INFO_PROP_ID = new CertPropertyId(2);

  /**
   * Contains a 20-byte SHA1 hash of the certificate.
   */
  public static final CertPropertyId CERT_SHA1_HASH_PROP_ID = new CertPropertyId(3);

  /**
   * Contains a 16-byte MD5 hash of the certificate.
   */
  public static final CertPropertyId CERT_MD5_HASH_PROP_ID = new CertPropertyId(4);

  /**
   * This is an alias, not a new instance, so nothing new is registered and fromValue(3) returns
   * CERT_SHA1_HASH_PROP_ID.
   */
  public static final CertPropertyId CERT_HASH_PROP_ID = CERT_SHA1_HASH_PROP_ID;

  /**
   * Private capi type
   * <p/>
   * The pvData member references an HCRYPTPROV property value and is used for the CryptAcquireContext.
   */
  public static final CertPropertyId CERT_KEY_CONTEXT_PROP_ID = new CertPropertyId(5);

  public static final CertPropertyId CERT_KEY_SPEC_PROP_ID = new CertPropertyId(6);

  public static final CertPropertyId CERT_IE30_RESERVED_PROP_ID = new CertPropertyId(7);

  public static final CertPropertyId CERT_PUBKEY_HASH_RESERVED_PROP_ID = new CertPropertyId(8);

  public static final CertPropertyId CERT_ENHKEY_USAGE_PROP_ID = new CertPropertyId(9);

  /**
   * This is an alias of value 9; fromValue(9) returns CERT_ENHKEY_USAGE_PROP_ID.
   */
  public static final CertPropertyId CERT_CTL_USAGE_PROP_ID = CERT_ENHKEY_USAGE_PROP_ID;

  public static final CertPropertyId CERT_NEXT_UPDATE_LOCATION_PROP_ID = new CertPropertyId(10);

  /**
   * A friendly name for this certificate.
   * <p/>
   * This property does not have any other semantics associated with it and is not a replacement for the name
   * that can be obtained by querying the certificate. It is simply a way to present a GUI description for the
   * certificate.
   */
  public static final CertPropertyId CERT_FRIENDLY_NAME_PROP_ID = new CertPropertyId(11);

  public static final CertPropertyId CERT_PVK_FILE_PROP_ID = new CertPropertyId(12);

  public static final CertPropertyId CERT_DESCRIPTION_PROP_ID = new CertPropertyId(13);

  public static final CertPropertyId CERT_ACCESS_STATE_PROP_ID = new CertPropertyId(14);

  public static final CertPropertyId CERT_SIGNATURE_HASH_PROP_ID = new CertPropertyId(15);

  public static final CertPropertyId CERT_SMART_CARD_DATA_PROP_ID = new CertPropertyId(16);

  public static final CertPropertyId CERT_EFS_PROP_ID = new CertPropertyId(17);

  public static final CertPropertyId CERT_FORTEZZA_DATA_PROP_ID = new CertPropertyId(18);

  public static final CertPropertyId CERT_ARCHIVED_PROP_ID = new CertPropertyId(19);

  public static final CertPropertyId CERT_KEY_IDENTIFIER_PROP_ID = new CertPropertyId(20);

  public static final CertPropertyId CERT_AUTO_ENROLL_PROP_ID = new CertPropertyId(21);

  public static final CertPropertyId CERT_PUBKEY_ALG_PARA_PROP_ID = new CertPropertyId(22);

  public static final CertPropertyId CERT_CROSS_CERT_DIST_POINTS_PROP_ID = new CertPropertyId(23);

  public static final CertPropertyId CERT_ISSUER_PUBLIC_KEY_MD5_HASH_PROP_ID = new CertPropertyId(24);

  public static final CertPropertyId CERT_SUBJECT_PUBLIC_KEY_MD5_HASH_PROP_ID = new CertPropertyId(25);

  public static final CertPropertyId CERT_ENROLLMENT_PROP_ID = new CertPropertyId(26);

  public static final CertPropertyId CERT_DATE_STAMP_PROP_ID = new CertPropertyId(27);

  public static final CertPropertyId CERT_ISSUER_SERIAL_NUMBER_MD5_HASH_PROP_ID = new CertPropertyId(28);

  public static final CertPropertyId CERT_SUBJECT_NAME_MD5_HASH_PROP_ID = new CertPropertyId(29);

  public static final CertPropertyId CERT_EXTENDED_ERROR_INFO_PROP_ID = new CertPropertyId(30);

  /**
   * Codes between 31 and 63 have no constant here, so fromValue creates and registers a fresh
   * instance for them.
   */
  public static final CertPropertyId CERT_RENEWAL_PROP_ID = new CertPropertyId(64);

  public static final CertPropertyId CERT_ARCHIVED_KEY_HASH_PROP_ID = new CertPropertyId(65);

  /**
   * Indicates the policy certificate (the message can be extracted from the returned CertContext).
   */
  public static final CertPropertyId EE_CERT_PROP_POLICY_CERT = new CertPropertyId(0x8000);

  /**
   * For internal use.
   */
  public static final CertPropertyId CERT_ENTRUST_POLICY_CERT = EE_CERT_PROP_POLICY_CERT;
  /**
   * These values share the 0x8000 range with EE_CERT_PROP_POLICY_CERT, and like it they are
   * registered for fromValue.
   */
  public static final CertPropertyId EE_CERT_PROP_CERT_PUB_PENDING = new CertPropertyId(0x8001);
  public static final CertPropertyId EE_CERT_PROP_CERT_MANAGEMENT_STATE = new CertPropertyId(0x8004);
  public static final CertPropertyId EE_CERT_PROP_NKEY_EVENT_IDENTIFIER = new CertPropertyId(0x8005);
  public static final CertPropertyId EE_CERT_PROP_NKEY_EVENT_INDICATOR = new CertPropertyId(0x8006);
  public static final CertPropertyId EE_CERT_PROP_CERT_DEFINITION_POLICY_CERT = new CertPropertyId(0x8007);

  /**
   * For internal use.
   */
  public static final CertPropertyId CERT_ENTRUST_CERT_DEFINITION_POLICY_CERT = EE_CERT_PROP_CERT_DEFINITION_POLICY_CERT;
  public static final CertPropertyId EE_CERT_PROP_ROAMING = new CertPropertyId(0x8008);
  public static final CertPropertyId EE_CERT_PROP_ROLLOVER_NOT_ALLOWED = new CertPropertyId(0x8009);
  public static final CertPropertyId EE_CERT_PROP_NO_OCSP_CHECKING = new CertPropertyId(0x800a);
  public static final CertPropertyId EE_CERT_PROP_MISSING_CERT_HISTORY = new CertPropertyId(0x800b);
  public static final CertPropertyId EE_CERT_PROP_USER_ROLE_ID = new CertPropertyId(0x800c);

  /**
   * This property is used while this CertContext is used as a container for non-CAPI specific data.
   * It can not be used with an actual CAPI function.
   */
  public static final CertPropertyId ENTRUST_CAPI_PROP_ID = new CertPropertyId(0xc555);

}
