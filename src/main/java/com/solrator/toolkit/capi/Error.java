/*
 * Maps numeric Windows error and status codes to shared Error instances, so a code received as an
 * int can be turned into an object that compares by identity. Each constant below is built through
 * the private constructor, which registers it in a static cache keyed by its int value. intToError
 * looks a code up in that cache and, for a code with no constant, creates and caches a new
 * instance, so later lookups of the same code return the same object. The cache field must be
 * initialized before any constant is constructed, which its position at the top of the class
 * guarantees.
 */
package com.solrator.toolkit.capi;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a collection of Windows error and NT status codes.
 * <p>
 * Typically the set of error codes returned depends on the API being invoked. A
 * good starting point for identifying the error code is to find which CAPI
 * function is returning the error and looking up its description. A second
 * approach is to do a text search for the error code in the {@code winerror.h}
 * from the Windows SDK.
 */
public final class Error extends CapiConstants
{
  /**
   * Keyed by the raw int code and filled as a side effect of every constructor call, both for the
   * named constants during class initialization and for unknown codes passed to intToError. It is
   * declared before the constants because static initializers run in textual order: placed below
   * them, it would still be null when the first constant's constructor calls put, and class
   * initialization would fail with a NullPointerException. The 400 only sets the initial capacity;
   * the map grows past it as needed.
   */
  private static Map<Integer, Error> errorCache = new HashMap<Integer ,Error>(400);
  
  /**
   * The specified file cannot be found.
   */
  public static final Error ERROR_FILE_NOT_FOUND = new Error(2);
  /**
   * The handle is invalid.
   */
  public static final Error ERROR_INVALID_HANDLE = new Error(6);
  /**
   * Not enough storage is available to process this command.
   */
  public static final Error ERROR_NOT_ENOUGH_MEMORY = new Error(8);
  /**
   * The parameter is incorrect.
   */
  public static final Error ERROR_INVALID_PARAMETER = new Error(87);
  /**
   * The requested resource is in use.
   */
  public static final Error ERROR_BUSY = new Error(107);
  /**
   * The requested operation is not supported.
   */
  public static final Error ERROR_CALL_NOT_IMPLEMENTED = new Error(120);
  /**
   * More data available.
   */
  public static final Error ERROR_MORE_DATA = new Error(234);
  /**
   * No more data is available.
   */
  public static final Error ERROR_NO_MORE_ITEMS = new Error(259);
  
  /**
   * The provider DLL signature cannot be verified.
   */
  public static final Error NTE_SIGNATURE_FILE_BAD = new Error(0x8009001C);
  /**
   * The keyset parameter is invalid.
   */
  public static final Error NTE_BAD_KEYSET_PARAM = new Error(0x8009001F);
  /**
   * Invalid type specified.
   */
  public static final Error NTE_BAD_TYPE = new Error(0x8009000A);
  /**
   * Bad signature
   */
  public static final Error NTE_BAD_SIGNATURE = new Error(0x80090006);
  /**
   * Bad key.
   */
  public static final Error NTE_BAD_KEY = new Error(0x80090003);
  /**
   * Bad length.
   */
  public static final Error NTE_BAD_LEN = new Error(0x80090004);
  /**
   * Access denied.
   */
  public static final Error NTE_PERM = new Error(0x80090010);
  /**
   * No credentials are available.
   */
  public static final Error SEC_E_NO_CREDENTIALS = new Error(0x8009030E);
  /**
   * The logon attempt failed.
   */
  public static final Error SEC_E_LOGON_DENIED = new Error(0x8009030C);
  /**
   * The action could not be performed because the context was acquired as
   * silent.
   */
  public static final Error NTE_SILENT_CONTEXT = new Error(0x80090022);
  /**
   * The profile of the user is a temporary profile.
   */
  public static final Error NTE_TEMPORARY_PROFILE = new Error(0x80090024);
  /**
   * The key parameters could not be set because fixed parameters are used.
   */
  public static final Error NTE_FIXEDPARAMETER = new Error(0x80090025);
  
  /**
   * An internal error occurred.
   */
  public static final Error NTE_FAIL = new Error(0x80090020);
  /**
   * System error.
   */
  public static final Error NTE_SYS_ERR = new Error(0x80090021);
  /**
   * Bad data.
   */
  public static final Error NTE_BAD_DATA = new Error(0x80090005);
  
  /**
   * Key does not exist.
   */
  public static final Error NTE_NO_KEY = new Error(0x8009000D);
  /**
   * Bad version of provider.
   */
  public static final Error NTE_BAD_VER = new Error(0x80090007);
  /**
   * Insufficient memory.
   */
  public static final Error NTE_NO_MEMORY = new Error(0x8009000E);
  /**
   * The caller is not the owner of the desired credentials.
   */
  public static final Error SEC_E_NOT_OWNER = new Error(0x80090306);

  /**
   * The security package failed to initialize.
   */
  public static final Error SEC_E_CANNOT_INSTALL = new Error(0x80090307);
  /**
   * An internal error occurred.
   */
  public static final Error SEC_E_INTERNAL_ERROR = new Error(0x80090304);
  /**
   * The supplied buffer is too small.
   */
  public static final Error SEC_E_BUFFER_TOO_SMALL = new Error(0x80090321);

  /**
   * Double encryption.
   */
  public static final Error NTE_DOUBLE_ENCRYPT = new Error(0x80090012);

  /**
   * Invalid algorithm specified.
   */
  public static final Error NTE_BAD_ALGID = new Error(0x80090008);
  
  /**
   * Invalid flags specified.
   */
  public static final Error NTE_BAD_FLAGS = new Error(0x80090009);

  /**
   * Not supported error.
   */
  public static final Error SEC_E_UNSUPPORTED_FUNCTION = new Error(0x80090302);
  /**
   * Bad key state.
   */
  public static final Error NTE_BAD_KEY_STATE = new Error(0x8009000B);
  /**
   * Keyset does not exist.
   */
  public static final Error NTE_BAD_KEYSET = new Error(0x80090016);

  /**
   * Cannot find object or property.
   */
  public static final Error CRYPT_E_NOT_FOUND = new Error(0x80092004);

  /**
   * Like the other hexadecimal codes here, these literals are above Integer.MAX_VALUE, so Java
   * stores them as negative ints, and the cache keys are those negative values. A caller holding
   * the code as an unsigned long must cast it to int before calling intToError, or the lookup will
   * not match.
   */
  public static final Error NTE_BAD_UID = new Error(0x80090001);
  public static final Error NTE_BAD_HASH = new Error(0x80090002);
  public static final Error NTE_BAD_HASH_STATE = new Error(0x8009000C);
  public static final Error NTE_EXISTS = new Error(0x8009000F);
  public static final Error NTE_NOT_FOUND = new Error(0x80090011);
  public static final Error NTE_PROV_TYPE_NO_MATCH = new Error(0x8009001B);
  public static final Error NTE_PROVIDER_DLL_FAIL = new Error(0x8009001D);
  public static final Error NTE_PROV_DLL_NOT_FOUND = new Error(0x8009001E);
  public static final Error NTE_BAD_PROVIDER = new Error(0x80090013);
  public static final Error NTE_BAD_PROV_TYPE = new Error(0x80090014);
  public static final Error NTE_PROV_TYPE_ENTRY_BAD = new Error(0x80090018);
  public static final Error NTE_BAD_PUBLIC_KEY = new Error(0x80090015);
  public static final Error NTE_PROV_TYPE_NOT_DEF = new Error(0x80090017);
  public static final Error NTE_KEYSET_NOT_DEF = new Error(0x80090019);
  public static final Error NTE_KEYSET_ENTRY_BAD = new Error(0x8009001A);
  public static final Error NTE_TOKEN_KEYSET_STORAGE_FULL = new Error(0x80090023);

  /**
   * Constants in this block, and the rest of the file, have no doc comments. Their names and
   * values are the only description, and each one is still registered in the cache when its
   * initializer runs.
   */
  public static final Error SEC_E_INSUFFICIENT_MEMORY = new Error(0x80090300);
  public static final Error SEC_E_INVALID_HANDLE = new Error(0x80090301);
  public static final Error SEC_E_TARGET_UNKNOWN = new Error(0x80090303);
  public static final Error SEC_E_SECPKG_NOT_FOUND = new Error(0x80090305);
  public static final Error SEC_E_INVALID_TOKEN = new Error(0x80090308);
  public static final Error SEC_E_CANNOT_PACK = new Error(0x80090309);
  public static final Error SEC_E_QOP_NOT_SUPPORTED = new Error(0x8009030A);
  public static final Error SEC_E_NO_IMPERSONATION = new Error(0x8009030B);
  public static final Error SEC_E_UNKNOWN_CREDENTIALS = new Error(0x8009030D);
  public static final Error SEC_E_MESSAGE_ALTERED = new Error(0x8009030F);
  public static final Error SEC_E_OUT_OF_SEQUENCE = new Error(0x80090310);
  public static final Error SEC_E_NO_AUTHENTICATING_AUTHORITY = new Error(0x80090311);
  /**
   * The SEC_I_ constants use literals without the high bit, so unlike the SEC_E_ neighbours they
   * are positive ints. A check such as value < 0 therefore separates them from the negative codes.
   */
  public static final Error SEC_I_CONTINUE_NEEDED = new Error(0x00090312);
  public static final Error SEC_I_COMPLETE_NEEDED = new Error(0x00090313);
  public static final Error SEC_I_COMPLETE_AND_CONTINUE = new Error(0x00090314);
  public static final Error SEC_I_LOCAL_LOGON = new Error(0x00090315);
  public static final Error SEC_E_BAD_PKGID = new Error(0x80090316);
  public static final Error SEC_E_CONTEXT_EXPIRED = new Error(0x80090317);
  public static final Error SEC_E_INCOMPLETE_MESSAGE = new Error(0x80090318);
  public static final Error SEC_E_INCOMPLETE_CREDENTIALS = new Error(0x80090320);
  /**
   * Differs from SEC_E_INCOMPLETE_CREDENTIALS only in the top bit (0x00090320 against 0x80090320),
   * so the two are separate cache keys and separate objects. The same holds for SEC_I_RENEGOTIATE
   * at 0x00090321 against SEC_E_BUFFER_TOO_SMALL at 0x80090321.
   */
  public static final Error SEC_I_INCOMPLETE_CREDENTIALS = new Error(0x00090320);
  public static final Error SEC_I_RENEGOTIATE = new Error(0x00090321);
  public static final Error SEC_E_WRONG_PRINCIPAL = new Error(0x80090322);
  public static final Error SEC_I_NO_LSA_CONTEXT = new Error(0x00090323);
  public static final Error SEC_E_TIME_SKEW = new Error(0x80090324);
  public static final Error SEC_E_UNTRUSTED_ROOT = new Error(0x80090325);
  public static final Error SEC_E_ILLEGAL_MESSAGE = new Error(0x80090326);
  public static final Error SEC_E_CERT_UNKNOWN = new Error(0x80090327);
  public static final Error SEC_E_CERT_EXPIRED = new Error(0x80090328);
  public static final Error SEC_E_ENCRYPT_FAILURE = new Error(0x80090329);
  public static final Error SEC_E_DECRYPT_FAILURE = new Error(0x80090330);
  public static final Error SEC_E_ALGORITHM_MISMATCH = new Error(0x80090331);
  public static final Error SEC_E_SECURITY_QOS_FAILED = new Error(0x80090332);

  /**
   * This block covers the contiguous range 0x80091001 through 0x80091011, one constant per value.
   * The cache holds one entry per value, so two constants sharing a number would leave only the
   * later one reachable through intToError.
   */
  public static final Error CRYPT_E_MSG_ERROR = new Error(0x80091001);
  public static final Error CRYPT_E_UNKNOWN_ALGO = new Error(0x80091002);
  public static final Error CRYPT_E_OID_FORMAT = new Error(0x80091003);
  public static final Error CRYPT_E_INVALID_MSG_TYPE = new Error(0x80091004);
  public static final Error CRYPT_E_UNEXPECTED_ENCODING = new Error(0x80091005);
  public static final Error CRYPT_E_AUTH_ATTR_MISSING = new Error(0x80091006);
  public static final Error CRYPT_E_HASH_VALUE = new Error(0x80091007);
  public static final Error CRYPT_E_INVALID_INDEX = new Error(0x80091008);
  public static final Error CRYPT_E_ALREADY_DECRYPTED = new Error(0x80091009);
  public static final Error CRYPT_E_NOT_DECRYPTED = new Error(0x8009100A);
  public static final Error CRYPT_E_RECIPIENT_NOT_FOUND = new Error(0x8009100B);
  public static final Error CRYPT_E_CONTROL_TYPE = new Error(0x8009100C);
  public static final Error CRYPT_E_ISSUER_SERIALNUMBER = new Error(0x8009100D);
  public static final Error CRYPT_E_SIGNER_NOT_FOUND = new Error(0x8009100E);
  public static final Error CRYPT_E_ATTRIBUTES_MISSING = new Error(0x8009100F);
  public static final Error CRYPT_E_STREAM_MSG_NOT_READY = new Error(0x80091010);
  public static final Error CRYPT_E_STREAM_INSUFFICIENT_DATA = new Error(0x80091011);

  /**
   * The values resume at 0x80092001 and skip 0x80092004, which is already declared above as
   * CRYPT_E_NOT_FOUND. That constant is therefore still the one intToError returns for that code.
   */
  public static final Error CRYPT_E_BAD_LEN = new Error(0x80092001);
  public static final Error CRYPT_E_BAD_ENCODE = new Error(0x80092002);
  public static final Error CRYPT_E_FILE_ERROR = new Error(0x80092003);
  public static final Error CRYPT_E_EXISTS = new Error(0x80092005);
  public static final Error CRYPT_E_NO_PROVIDER = new Error(0x80092006);
  public static final Error CRYPT_E_SELF_SIGNED = new Error(0x80092007);
  public static final Error CRYPT_E_DELETED_PREV = new Error(0x80092008);
  public static final Error CRYPT_E_NO_MATCH = new Error(0x80092009);
  public static final Error CRYPT_E_UNEXPECTED_MSG_TYPE = new Error(0x8009200A);
  public static final Error CRYPT_E_NO_KEY_PROPERTY = new Error(0x8009200B);
  public static final Error CRYPT_E_NO_DECRYPT_CERT = new Error(0x8009200C);
  public static final Error CRYPT_E_BAD_MSG = new Error(0x8009200D);
  public static final Error CRYPT_E_NO_SIGNER = new Error(0x8009200E);
  public static final Error CRYPT_E_PENDING_CLOSE = new Error(0x8009200F);
  public static final Error CRYPT_E_REVOKED = new Error(0x80092010);
  public static final Error CRYPT_E_NO_REVOCATION_DLL = new Error(0x80092011);
  public static final Error CRYPT_E_NO_REVOCATION_CHECK = new Error(0x80092012);
  public static final Error CRYPT_E_REVOCATION_OFFLINE = new Error(0x80092013);
  public static final Error CRYPT_E_NOT_IN_REVOCATION_DATABASE = new Error(0x80092014);
  public static final Error CRYPT_E_INVALID_NUMERIC_STRING = new Error(0x80092020);
  public static final Error CRYPT_E_INVALID_PRINTABLE_STRING = new Error(0x80092021);
  public static final Error CRYPT_E_INVALID_IA5_STRING = new Error(0x80092022);
  public static final Error CRYPT_E_INVALID_X500_STRING = new Error(0x80092023);
  public static final Error CRYPT_E_NOT_CHAR_STRING = new Error(0x80092024);
  public static final Error CRYPT_E_FILERESIZED = new Error(0x80092025);
  public static final Error CRYPT_E_SECURITY_SETTINGS = new Error(0x80092026);
  public static final Error CRYPT_E_NO_VERIFY_USAGE_DLL = new Error(0x80092027);
  public static final Error CRYPT_E_NO_VERIFY_USAGE_CHECK = new Error(0x80092028);
  public static final Error CRYPT_E_VERIFY_USAGE_OFFLINE = new Error(0x80092029);
  public static final Error CRYPT_E_NOT_IN_CTL = new Error(0x8009202A);
  public static final Error CRYPT_E_NO_TRUSTED_SIGNER = new Error(0x8009202B);
  public static final Error CRYPT_E_MISSING_PUBKEY_PARA = new Error(0x8009202C);
  /**
   * From here the values jump to the 0x80093000 range and are no longer contiguous, for example
   * 0x8009310E followed by 0x80093133. Lookups for values in the gaps fall through to intToError's
   * create-on-miss path.
   */
  public static final Error CRYPT_E_OSS_ERROR = new Error(0x80093000);
  public static final Error CRYPT_E_ASN1_ERROR = new Error(0x80093100);
  public static final Error CRYPT_E_ASN1_INTERNAL = new Error(0x80093101);
  public static final Error CRYPT_E_ASN1_EOD = new Error(0x80093102);
  public static final Error CRYPT_E_ASN1_CORRUPT = new Error(0x80093103);
  public static final Error CRYPT_E_ASN1_LARGE = new Error(0x80093104);
  public static final Error CRYPT_E_ASN1_CONSTRAINT = new Error(0x80093105);
  public static final Error CRYPT_E_ASN1_MEMORY = new Error(0x80093106);
  public static final Error CRYPT_E_ASN1_OVERFLOW = new Error(0x80093107);
  public static final Error CRYPT_E_ASN1_BADPDU = new Error(0x80093108);
  public static final Error CRYPT_E_ASN1_BADARGS = new Error(0x80093109);
  public static final Error CRYPT_E_ASN1_BADREAL = new Error(0x8009310A);
  public static final Error CRYPT_E_ASN1_BADTAG = new Error(0x8009310B);
  public static final Error CRYPT_E_ASN1_CHOICE = new Error(0x8009310C);
  public static final Error CRYPT_E_ASN1_RULE = new Error(0x8009310D);
  public static final Error CRYPT_E_ASN1_UTF8 = new Error(0x8009310E);
  public static final Error CRYPT_E_ASN1_PDU_TYPE = new Error(0x80093133);
  public static final Error CRYPT_E_ASN1_NYI = new Error(0x80093134);
  public static final Error CRYPT_E_ASN1_EXTENDED = new Error(0x80093201);
  public static final Error CRYPT_E_ASN1_NOEOD = new Error(0x80093202);

  /**
   * Sparse as well: 0x80094001 to 0x80094007, then 0x80094800 and 0x80094801.
   */
  public static final Error CERTSRV_E_BAD_REQUESTSUBJECT = new Error(0x80094001);
  public static final Error CERTSRV_E_NO_REQUEST = new Error(0x80094002);
  public static final Error CERTSRV_E_BAD_REQUESTSTATUS = new Error(0x80094003);
  public static final Error CERTSRV_E_PROPERTY_EMPTY = new Error(0x80094004);
  public static final Error CERTSRV_E_INVALID_CA_CERTIFICATE = new Error(0x80094005);
  public static final Error CERTSRV_E_SERVER_SUSPENDED = new Error(0x80094006);
  public static final Error CERTSRV_E_ENCODING_LENGTH = new Error(0x80094007);
  public static final Error CERTSRV_E_UNSUPPORTED_CERT_TYPE = new Error(0x80094800);
  public static final Error CERTSRV_E_NO_CERT_TYPE = new Error(0x80094801);

  /**
   * These are the last constants, so once the class is initialized the cache holds every named
   * code from the whole file.
   */
  public static final Error TRUST_E_SYSTEM_ERROR = new Error(0x80096001);
  public static final Error TRUST_E_NO_SIGNER_CERT = new Error(0x80096002);
  public static final Error TRUST_E_COUNTER_SIGNER = new Error(0x80096003);
  public static final Error TRUST_E_CERT_SIGNATURE = new Error(0x80096004);
  public static final Error TRUST_E_TIME_STAMP = new Error(0x80096005);
  public static final Error TRUST_E_BAD_DIGEST = new Error(0x80096010);
  public static final Error TRUST_E_BASIC_CONSTRAINTS = new Error(0x80096019);
  public static final Error TRUST_E_FINANCIAL_CRITERIA = new Error(0x8009601E);

  /**
   * Private, so new instances come only from the constant initializers and from intToError. Every
   * instance is therefore registered in the cache.
   */
  private Error(int value)
  {
    // Stores the code in the base class, which the getValue calls used elsewhere in this package
    // read back.
    super(value);
    // Registering inside the constructor keeps the cache in step with every instance created. If a
    // value is already present, put replaces it, so the newest instance for that value wins;
    // intToError only constructs after a miss, so it never replaces a named constant.
    errorCache.put(value, this);
  }
  
  /**
   * Returns the shared constant for a known code; for example, intToError(0x8009000D) returns the
   * NTE_NO_KEY object itself. For any other int it returns a cached instance that is stable across
   * calls, so callers can compare results with == as long as both came from this method or the
   * constants.
   */
  public static Error intToError(int value)
  {
    // The int is autoboxed to an Integer key. A miss returns null rather than throwing, which
    // drives the branch below.
    Error error = errorCache.get(value);
    // The constructor stores the new instance in the cache itself, so no put is needed here. For
    // example, intToError(5) creates and caches a new Error, and a second intToError(5) returns
    // that same object. Each distinct unknown code adds one permanent entry.
    if (error == null)
    	error = new Error(value);
    // Never null: the method either returns a cached instance or the one just created.
    return error;
  }
  
}
