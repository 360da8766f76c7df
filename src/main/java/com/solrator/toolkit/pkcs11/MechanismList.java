/*
 * Keeps a shared, class-wide table from numeric mechanism ids to their constant names, and wraps
 * one array of ids held by an instance. The static block fills the table once, when the class is
 * initialised, and addMechanism can add to it or overwrite it at any time. getMechanismName reads
 * the table and falls back to a hex label for ids it does not hold. The instance methods answer
 * count, membership and printing questions by scanning the held array. Each is...Supported method
 * is a one-line hasMechanism call on a single constant.
 */
package com.solrator.toolkit.pkcs11;

import java.util.HashMap;
import java.util.Map;

/**
 * The MechanismList class represents an optional list of mechanism type numbers.
 */
public class MechanismList {

    /**
     * Ids are held as long so that values of 2147483648 and above, which do not fit in an int, can
     * be stored. Most ids are grouped in runs of consecutive values, one run per algorithm family.
     */
    public static final long CKM_RSA_PKCS_KEY_PAIR_GEN = 0;
    public static final long CKM_RSA_PKCS = 1;
    public static final long CKM_RSA_9796 = 2;
    public static final long CKM_RSA_X_509 = 3;
    public static final long CKM_MD2_RSA_PKCS = 4;
    public static final long CKM_MD5_RSA_PKCS = 5;
    public static final long CKM_SHA1_RSA_PKCS = 6;
    public static final long CKM_RIPEMD128_RSA_PKCS = 7;
    public static final long CKM_RIPEMD160_RSA_PKCS = 8;
    public static final long CKM_RSA_PKCS_OAEP = 9;
    public static final long CKM_RSA_X9_31_KEY_PAIR_GEN = 10;
    public static final long CKM_RSA_X9_31 = 11;
    public static final long CKM_SHA1_RSA_X9_31 = 12;
    public static final long CKM_RSA_PKCS_PSS = 13;
    public static final long CKM_SHA1_RSA_PKCS_PSS = 14;
    /**
     * Numbering resumes at 16 after 14, so 15 has no constant and no map entry;
     * getMechanismName(15) therefore returns "CKM_UNKNOWN (0xf)".
     */
    public static final long CKM_DSA_KEY_PAIR_GEN = 16;
    public static final long CKM_DSA = 17;
    public static final long CKM_DSA_SHA1 = 18;
    public static final long CKM_DH_PKCS_KEY_PAIR_GEN = 32;
    public static final long CKM_DH_PKCS_DERIVE = 33;
    public static final long CKM_SHA256_RSA_PKCS = 64;
    public static final long CKM_SHA384_RSA_PKCS = 65;
    public static final long CKM_SHA512_RSA_PKCS = 66;
    public static final long CKM_SHA256_RSA_PKCS_PSS = 67;
    public static final long CKM_SHA384_RSA_PKCS_PSS = 68;
    public static final long CKM_SHA512_RSA_PKCS_PSS = 69;
    /**
     * Each cipher family below takes a block of ids whose lowest value is its key generation
     * mechanism, followed by its modes in a fixed order.
     */
    public static final long CKM_RC2_KEY_GEN = 256;
    public static final long CKM_RC2_ECB = 257;
    public static final long CKM_RC2_CBC = 258;
    public static final long CKM_RC2_MAC = 259;
    public static final long CKM_RC2_MAC_GENERAL = 260;
    public static final long CKM_RC2_CBC_PAD = 261;
    public static final long CKM_RC4_KEY_GEN = 272;
    public static final long CKM_RC4 = 273;
    public static final long CKM_DES_KEY_GEN = 288;
    public static final long CKM_DES_ECB = 289;
    public static final long CKM_DES_CBC = 290;
    public static final long CKM_DES_MAC = 291;
    public static final long CKM_DES_MAC_GENERAL = 292;
    public static final long CKM_DES_CBC_PAD = 293;
    public static final long CKM_DES2_KEY_GEN = 304;
    public static final long CKM_DES3_KEY_GEN = 305;
    public static final long CKM_DES3_ECB = 306;
    public static final long CKM_DES3_CBC = 307;
    public static final long CKM_DES3_MAC = 308;
    public static final long CKM_DES3_MAC_GENERAL = 309;
    public static final long CKM_DES3_CBC_PAD = 310;
    public static final long CKM_CDMF_KEY_GEN = 320;
    public static final long CKM_CDMF_ECB = 321;
    public static final long CKM_CDMF_CBC = 322;
    public static final long CKM_CDMF_MAC = 323;
    public static final long CKM_CDMF_MAC_GENERAL = 324;
    public static final long CKM_CDMF_CBC_PAD = 325;
    public static final long CKM_MD2 = 512;
    public static final long CKM_MD2_HMAC = 513;
    public static final long CKM_MD2_HMAC_GENERAL = 514;
    public static final long CKM_MD5 = 528;
    public static final long CKM_MD5_HMAC = 529;
    public static final long CKM_MD5_HMAC_GENERAL = 530;
    public static final long CKM_SHA_1 = 544;
    public static final long CKM_SHA_1_HMAC = 545;
    public static final long CKM_SHA_1_HMAC_GENERAL = 546;
    /**
     * This value sits above CKM_VENDOR_DEFINED even though it is declared inside the SHA-1 group,
     * so its place in the source says nothing about its numeric range.
     */
    public static final long CKM_NC_SHA1_HMAC_KEY_GEN = 3728959861L;
    public static final long CKM_RIPEMD128 = 560;
    public static final long CKM_RIPEMD128_HMAC = 561;
    public static final long CKM_RIPEMD128_HMAC_GENERAL = 562;
    public static final long CKM_RIPEMD160 = 576;
    public static final long CKM_RIPEMD160_HMAC = 577;
    public static final long CKM_RIPEMD160_HMAC_GENERAL = 578;
    public static final long CKM_SHA256 = 592;
    public static final long CKM_SHA256_HMAC = 593;
    public static final long CKM_SHA256_HMAC_GENERAL = 594;
    public static final long CKM_NC_SHA256_HMAC_KEY_GEN = 3728959895L;
    public static final long CKM_SHA224 = 597;
    public static final long CKM_SHA224_HMAC = 598;
    public static final long CKM_SHA224_HMAC_GENERAL = 599;
    public static final long CKM_NC_SHA224_HMAC_KEY_GEN = 3728959894L;
    public static final long CKM_SHA384 = 608;
    public static final long CKM_SHA384_HMAC = 609;
    public static final long CKM_SHA384_HMAC_GENERAL = 610;
    public static final long CKM_NC_SHA384_HMAC_KEY_GEN = 3728959896L;
    public static final long CKM_SHA512 = 624;
    public static final long CKM_SHA512_HMAC = 625;
    public static final long CKM_SHA512_HMAC_GENERAL = 626;
    public static final long CKM_NC_SHA512_HMAC_KEY_GEN = 3728959897L;
    public static final long CKM_CAST_KEY_GEN = 768;
    public static final long CKM_CAST_ECB = 769;
    public static final long CKM_CAST_CBC = 770;
    public static final long CKM_CAST_MAC = 771;
    public static final long CKM_CAST_MAC_GENERAL = 772;
    public static final long CKM_CAST_CBC_PAD = 773;
    public static final long CKM_CAST3_KEY_GEN = 784;
    public static final long CKM_CAST3_ECB = 785;
    public static final long CKM_CAST3_CBC = 786;
    public static final long CKM_CAST3_MAC = 787;
    public static final long CKM_CAST3_MAC_GENERAL = 788;
    public static final long CKM_CAST3_CBC_PAD = 789;
    public static final long CKM_CAST5_KEY_GEN = 800;
    /**
     * CKM_CAST5_* and CKM_CAST128_* are pairs of aliases with equal values (800 to 805), so code
     * can compare against either name.
     */
    public static final long CKM_CAST128_KEY_GEN = 800;
    public static final long CKM_CAST5_ECB = 801;
    public static final long CKM_CAST128_ECB = 801;
    public static final long CKM_CAST5_CBC = 802;
    public static final long CKM_CAST128_CBC = 802;
    public static final long CKM_CAST5_MAC = 803;
    public static final long CKM_CAST128_MAC = 803;
    public static final long CKM_CAST5_MAC_GENERAL = 804;
    public static final long CKM_CAST128_MAC_GENERAL = 804;
    public static final long CKM_CAST5_CBC_PAD = 805;
    public static final long CKM_CAST128_CBC_PAD = 805;
    public static final long CKM_RC5_KEY_GEN = 816;
    public static final long CKM_RC5_ECB = 817;
    public static final long CKM_RC5_CBC = 818;
    public static final long CKM_RC5_MAC = 819;
    public static final long CKM_RC5_MAC_GENERAL = 820;
    public static final long CKM_RC5_CBC_PAD = 821;
    public static final long CKM_IDEA_KEY_GEN = 832;
    public static final long CKM_IDEA_ECB = 833;
    public static final long CKM_IDEA_CBC = 834;
    public static final long CKM_IDEA_MAC = 835;
    public static final long CKM_IDEA_MAC_GENERAL = 836;
    public static final long CKM_IDEA_CBC_PAD = 837;
    public static final long CKM_GENERIC_SECRET_KEY_GEN = 848;
    public static final long CKM_CONCATENATE_BASE_AND_KEY = 864;
    public static final long CKM_CONCATENATE_BASE_AND_DATA = 866;
    public static final long CKM_CONCATENATE_DATA_AND_BASE = 867;
    public static final long CKM_XOR_BASE_AND_DATA = 868;
    public static final long CKM_EXTRACT_KEY_FROM_KEY = 869;
    public static final long CKM_SSL3_PRE_MASTER_KEY_GEN = 880;
    public static final long CKM_SSL3_MASTER_KEY_DERIVE = 881;
    public static final long CKM_SSL3_KEY_AND_MAC_DERIVE = 882;
    public static final long CKM_SSL3_MD5_MAC = 896;
    public static final long CKM_SSL3_SHA1_MAC = 897;
    public static final long CKM_MD5_KEY_DERIVATION = 912;
    public static final long CKM_MD2_KEY_DERIVATION = 913;
    public static final long CKM_SHA1_KEY_DERIVATION = 914;
    public static final long CKM_SHA256_KEY_DERIVATION = 915;
    public static final long CKM_SHA384_KEY_DERIVATION = 916;
    public static final long CKM_SHA512_KEY_DERIVATION = 917;
    public static final long CKM_PBE_MD2_DES_CBC = 928;
    public static final long CKM_PBE_MD5_DES_CBC = 929;
    public static final long CKM_PBE_MD5_CAST_CBC = 930;
    public static final long CKM_PBE_MD5_CAST3_CBC = 931;
    public static final long CKM_PBE_MD5_CAST5_CBC = 932;
    /**
     * Aliases with the same value as the line above; 933 on the next two lines is another pair of
     * this kind.
     */
    public static final long CKM_PBE_MD5_CAST128_CBC = 932;
    public static final long CKM_PBE_SHA1_CAST5_CBC = 933;
    public static final long CKM_PBE_SHA1_CAST128_CBC = 933;
    public static final long CKM_PBE_SHA1_RC4_128 = 934;
    public static final long CKM_PBE_SHA1_RC4_40 = 935;
    public static final long CKM_PBE_SHA1_DES3_EDE_CBC = 936;
    public static final long CKM_PBE_SHA1_DES2_EDE_CBC = 937;
    public static final long CKM_PBE_SHA1_RC2_128_CBC = 938;
    public static final long CKM_PBE_SHA1_RC2_40_CBC = 939;
    public static final long CKM_PKCS5_PBKD2 = 944;
    public static final long CKM_PBA_SHA1_WITH_SHA1_HMAC = 960;
    public static final long CKM_KEY_WRAP_LYNKS = 1024;
    public static final long CKM_KEY_WRAP_SET_OAEP = 1025;
    public static final long CKM_SKIPJACK_KEY_GEN = 4096;
    public static final long CKM_SKIPJACK_ECB64 = 4097;
    public static final long CKM_SKIPJACK_CBC64 = 4098;
    public static final long CKM_SKIPJACK_OFB64 = 4099;
    public static final long CKM_SKIPJACK_CFB64 = 4100;
    public static final long CKM_SKIPJACK_CFB32 = 4101;
    public static final long CKM_SKIPJACK_CFB16 = 4102;
    public static final long CKM_SKIPJACK_CFB8 = 4103;
    public static final long CKM_SKIPJACK_WRAP = 4104;
    public static final long CKM_SKIPJACK_PRIVATE_WRAP = 4105;
    public static final long CKM_SKIPJACK_RELAYX = 4106;
    public static final long CKM_KEA_KEY_PAIR_GEN = 4112;
    public static final long CKM_KEA_KEY_DERIVE = 4113;
    public static final long CKM_FORTEZZA_TIMESTAMP = 4128;
    public static final long CKM_BATON_KEY_GEN = 4144;
    public static final long CKM_BATON_ECB128 = 4145;
    public static final long CKM_BATON_ECB96 = 4146;
    public static final long CKM_BATON_CBC128 = 4147;
    public static final long CKM_BATON_COUNTER = 4148;
    public static final long CKM_BATON_SHUFFLE = 4149;
    public static final long CKM_BATON_WRAP = 4150;
    public static final long CKM_EC_KEY_PAIR_GEN = 4160;
    /**
     * Same value, 4160, as CKM_EC_KEY_PAIR_GEN; this name is never put in the map, so a lookup of
     * 4160 returns "CKM_EC_KEY_PAIR_GEN".
     */
    public static final long CKM_ECDSA_KEY_PAIR_GEN = 4160;
    public static final long CKM_ECDSA = 4161;
    public static final long CKM_ECDSA_SHA1 = 4162;
    public static final long CKM_ECDH1_DERIVE = 4176;
    public static final long CKM_ECDH1_COFACTOR_DERIVE = 4177;
    public static final long CKM_ECMQV_DERIVE = 4178;
    public static final long CKM_JUNIPER_KEY_GEN = 4192;
    public static final long CKM_JUNIPER_ECB128 = 4193;
    public static final long CKM_JUNIPER_CBC128 = 4194;
    public static final long CKM_JUNIPER_COUNTER = 4195;
    public static final long CKM_JUNIPER_SHUFFLE = 4196;
    public static final long CKM_JUNIPER_WRAP = 4197;
    public static final long CKM_FASTHASH = 4208;
    public static final long CKM_AES_KEY_GEN = 4224;
    public static final long CKM_AES_ECB = 4225;
    public static final long CKM_AES_CBC = 4226;
    public static final long CKM_AES_MAC = 4227;
    public static final long CKM_AES_MAC_GENERAL = 4228;
    public static final long CKM_AES_CBC_PAD = 4229;
    public static final long CKM_BLOWFISH_KEY_GEN = 4240;
    public static final long CKM_BLOWFISH_CBC = 4241;
    public static final long CKM_TWOFISH_KEY_GEN = 4242;
    public static final long CKM_TWOFISH_CBC = 4243;
    public static final long CKM_DES_ECB_ENCRYPT_DATA = 4352;
    public static final long CKM_DES_CBC_ENCRYPT_DATA = 4353;
    public static final long CKM_DES3_ECB_ENCRYPT_DATA = 4354;
    public static final long CKM_DES3_CBC_ENCRYPT_DATA = 4355;
    public static final long CKM_AES_ECB_ENCRYPT_DATA = 4356;
    public static final long CKM_AES_CBC_ENCRYPT_DATA = 4357;
    public static final long CKM_DSA_PARAMETER_GEN = 8192;
    public static final long CKM_DH_PKCS_PARAMETER_GEN = 8193;
    public static final long CKM_X9_42_DH_PARAMETER_GEN = 8194;
    /**
     * 2147483648 is 0x80000000. The literal needs the L suffix because it exceeds
     * Integer.MAX_VALUE. getMechanismName uses it as the boundary between an unknown id and a
     * vendor-range id.
     */
    public static final long CKM_VENDOR_DEFINED = 2147483648L;
    /**
     * Holds the same value as the next constant. Only the next constant is registered in the name
     * map, so a lookup of this value returns that constant's name.
     */
    public static final long NFCK_VENDOR_NCIPHER = 3728959858L;
    public static final long CKM_NCIPHER = 3728959858L;
    /**
     * Static and shared by all instances, so entries added through addMechanism change the names
     * that every MechanismList prints. Keys are boxed Long values; Long compares by value, so a
     * freshly boxed Long finds the entry stored under an equal number.
     */
    private static final Map<Long, String> MECHANISM_NAMES = new HashMap<Long, String>();


    static {
        // The puts run in source order. When two constants share a value, the later put replaces
        // the earlier name under the same key, so the order of these lines decides which alias a
        // lookup returns.
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RSA_PKCS_KEY_PAIR_GEN), "CKM_RSA_PKCS_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RSA_PKCS), "CKM_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RSA_9796), "CKM_RSA_9796");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RSA_X_509), "CKM_RSA_X_509");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD2_RSA_PKCS), "CKM_MD2_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD5_RSA_PKCS), "CKM_MD5_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA1_RSA_PKCS), "CKM_SHA1_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RIPEMD128_RSA_PKCS), "CKM_RIPEMD128_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RIPEMD160_RSA_PKCS), "CKM_RIPEMD160_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RSA_PKCS_OAEP), "CKM_RSA_PKCS_OAEP");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RSA_X9_31_KEY_PAIR_GEN), "CKM_RSA_X9_31_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RSA_X9_31), "CKM_RSA_X9_31");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA1_RSA_X9_31), "CKM_SHA1_RSA_X9_31");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RSA_PKCS_PSS), "CKM_RSA_PKCS_PSS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA1_RSA_PKCS_PSS), "CKM_SHA1_RSA_PKCS_PSS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DSA_KEY_PAIR_GEN), "CKM_DSA_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DSA), "CKM_DSA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DSA_SHA1), "CKM_DSA_SHA1");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DH_PKCS_KEY_PAIR_GEN), "CKM_DH_PKCS_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DH_PKCS_DERIVE), "CKM_DH_PKCS_DERIVE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA256_RSA_PKCS), "CKM_SHA256_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA384_RSA_PKCS), "CKM_SHA384_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA512_RSA_PKCS), "CKM_SHA512_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA256_RSA_PKCS_PSS), "CKM_SHA256_RSA_PKCS_PSS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA384_RSA_PKCS_PSS), "CKM_SHA384_RSA_PKCS_PSS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA512_RSA_PKCS_PSS), "CKM_SHA512_RSA_PKCS_PSS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC2_KEY_GEN), "CKM_RC2_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC2_ECB), "CKM_RC2_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC2_CBC), "CKM_RC2_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC2_MAC), "CKM_RC2_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC2_MAC_GENERAL), "CKM_RC2_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC2_CBC_PAD), "CKM_RC2_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC4_KEY_GEN), "CKM_RC4_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC4), "CKM_RC4");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES_KEY_GEN), "CKM_DES_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES_ECB), "CKM_DES_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES_CBC), "CKM_DES_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES_MAC), "CKM_DES_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES_MAC_GENERAL), "CKM_DES_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES_CBC_PAD), "CKM_DES_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES2_KEY_GEN), "CKM_DES2_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES3_KEY_GEN), "CKM_DES3_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES3_ECB), "CKM_DES3_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES3_CBC), "CKM_DES3_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES3_MAC), "CKM_DES3_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES3_MAC_GENERAL), "CKM_DES3_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES3_CBC_PAD), "CKM_DES3_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CDMF_KEY_GEN), "CKM_CDMF_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CDMF_ECB), "CKM_CDMF_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CDMF_CBC), "CKM_CDMF_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CDMF_MAC), "CKM_CDMF_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CDMF_MAC_GENERAL), "CKM_CDMF_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CDMF_CBC_PAD), "CKM_CDMF_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD2), "CKM_MD2");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD2_HMAC), "CKM_MD2_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD2_HMAC_GENERAL), "CKM_MD2_HMAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD5), "CKM_MD5");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD5_HMAC), "CKM_MD5_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD5_HMAC_GENERAL), "CKM_MD5_HMAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA_1), "CKM_SHA_1");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA_1_HMAC), "CKM_SHA_1_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA_1_HMAC_GENERAL), "CKM_SHA_1_HMAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RIPEMD128), "CKM_RIPEMD128");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RIPEMD128_HMAC), "CKM_RIPEMD128_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RIPEMD128_HMAC_GENERAL), "CKM_RIPEMD128_HMAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RIPEMD160), "CKM_RIPEMD160");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RIPEMD160_HMAC), "CKM_RIPEMD160_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RIPEMD160_HMAC_GENERAL), "CKM_RIPEMD160_HMAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA256), "CKM_SHA256");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA256_HMAC), "CKM_SHA256_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA256_HMAC_GENERAL), "CKM_SHA256_HMAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA224), "CKM_SHA224");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA224_HMAC), "CKM_SHA224_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA224_HMAC_GENERAL), "CKM_SHA224_HMAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA384), "CKM_SHA384");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA384_HMAC), "CKM_SHA384_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA384_HMAC_GENERAL), "CKM_SHA384_HMAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA512), "CKM_SHA512");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA512_HMAC), "CKM_SHA512_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA512_HMAC_GENERAL), "CKM_SHA512_HMAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST_KEY_GEN), "CKM_CAST_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST_ECB), "CKM_CAST_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST_CBC), "CKM_CAST_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST_MAC), "CKM_CAST_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST_MAC_GENERAL), "CKM_CAST_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST_CBC_PAD), "CKM_CAST_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST3_KEY_GEN), "CKM_CAST3_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST3_ECB), "CKM_CAST3_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST3_CBC), "CKM_CAST3_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST3_MAC), "CKM_CAST3_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST3_MAC_GENERAL), "CKM_CAST3_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST3_CBC_PAD), "CKM_CAST3_CBC_PAD");
        // 800 is first stored as "CKM_CAST5_KEY_GEN" and then replaced by the next line.
        // getMechanismName(800) therefore returns "CKM_CAST128_KEY_GEN", and the same happens for
        // each CAST5/CAST128 pair below.
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST5_KEY_GEN), "CKM_CAST5_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST128_KEY_GEN), "CKM_CAST128_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST5_ECB), "CKM_CAST5_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST128_ECB), "CKM_CAST128_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST5_CBC), "CKM_CAST5_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST128_CBC), "CKM_CAST128_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST5_MAC), "CKM_CAST5_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST128_MAC), "CKM_CAST128_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST5_MAC_GENERAL), "CKM_CAST5_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST128_MAC_GENERAL), "CKM_CAST128_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST5_CBC_PAD), "CKM_CAST5_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CAST128_CBC_PAD), "CKM_CAST128_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC5_KEY_GEN), "CKM_RC5_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC5_ECB), "CKM_RC5_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC5_CBC), "CKM_RC5_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC5_MAC), "CKM_RC5_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC5_MAC_GENERAL), "CKM_RC5_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_RC5_CBC_PAD), "CKM_RC5_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_IDEA_KEY_GEN), "CKM_IDEA_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_IDEA_ECB), "CKM_IDEA_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_IDEA_CBC), "CKM_IDEA_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_IDEA_MAC), "CKM_IDEA_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_IDEA_MAC_GENERAL), "CKM_IDEA_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_IDEA_CBC_PAD), "CKM_IDEA_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_GENERIC_SECRET_KEY_GEN), "CKM_GENERIC_SECRET_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CONCATENATE_BASE_AND_KEY), "CKM_CONCATENATE_BASE_AND_KEY");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CONCATENATE_BASE_AND_DATA), "CKM_CONCATENATE_BASE_AND_DATA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_CONCATENATE_DATA_AND_BASE), "CKM_CONCATENATE_DATA_AND_BASE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_XOR_BASE_AND_DATA), "CKM_XOR_BASE_AND_DATA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_EXTRACT_KEY_FROM_KEY), "CKM_EXTRACT_KEY_FROM_KEY");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SSL3_PRE_MASTER_KEY_GEN), "CKM_SSL3_PRE_MASTER_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SSL3_MASTER_KEY_DERIVE), "CKM_SSL3_MASTER_KEY_DERIVE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SSL3_KEY_AND_MAC_DERIVE), "CKM_SSL3_KEY_AND_MAC_DERIVE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SSL3_MD5_MAC), "CKM_SSL3_MD5_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SSL3_SHA1_MAC), "CKM_SSL3_SHA1_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD5_KEY_DERIVATION), "CKM_MD5_KEY_DERIVATION");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_MD2_KEY_DERIVATION), "CKM_MD2_KEY_DERIVATION");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA1_KEY_DERIVATION), "CKM_SHA1_KEY_DERIVATION");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA256_KEY_DERIVATION), "CKM_SHA256_KEY_DERIVATION");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA384_KEY_DERIVATION), "CKM_SHA384_KEY_DERIVATION");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SHA512_KEY_DERIVATION), "CKM_SHA512_KEY_DERIVATION");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_MD2_DES_CBC), "CKM_PBE_MD2_DES_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_MD5_DES_CBC), "CKM_PBE_MD5_DES_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_MD5_CAST_CBC), "CKM_PBE_MD5_CAST_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_MD5_CAST3_CBC), "CKM_PBE_MD5_CAST3_CBC");
        // 932 ends up mapped to "CKM_PBE_MD5_CAST128_CBC", because the next line puts that name
        // under the same key; 933 behaves the same way two lines further on.
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_MD5_CAST5_CBC), "CKM_PBE_MD5_CAST5_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_MD5_CAST128_CBC), "CKM_PBE_MD5_CAST128_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_SHA1_CAST5_CBC), "CKM_PBE_SHA1_CAST5_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_SHA1_CAST128_CBC), "CKM_PBE_SHA1_CAST128_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_SHA1_RC4_128), "CKM_PBE_SHA1_RC4_128");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_SHA1_RC4_40), "CKM_PBE_SHA1_RC4_40");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_SHA1_DES3_EDE_CBC), "CKM_PBE_SHA1_DES3_EDE_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_SHA1_DES2_EDE_CBC), "CKM_PBE_SHA1_DES2_EDE_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_SHA1_RC2_128_CBC), "CKM_PBE_SHA1_RC2_128_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBE_SHA1_RC2_40_CBC), "CKM_PBE_SHA1_RC2_40_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PKCS5_PBKD2), "CKM_PKCS5_PBKD2");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_PBA_SHA1_WITH_SHA1_HMAC), "CKM_PBA_SHA1_WITH_SHA1_HMAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_KEY_WRAP_LYNKS), "CKM_KEY_WRAP_LYNKS");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_KEY_WRAP_SET_OAEP), "CKM_KEY_WRAP_SET_OAEP");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_KEY_GEN), "CKM_SKIPJACK_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_ECB64), "CKM_SKIPJACK_ECB64");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_CBC64), "CKM_SKIPJACK_CBC64");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_OFB64), "CKM_SKIPJACK_OFB64");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_CFB64), "CKM_SKIPJACK_CFB64");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_CFB32), "CKM_SKIPJACK_CFB32");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_CFB16), "CKM_SKIPJACK_CFB16");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_CFB8), "CKM_SKIPJACK_CFB8");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_WRAP), "CKM_SKIPJACK_WRAP");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_PRIVATE_WRAP), "CKM_SKIPJACK_PRIVATE_WRAP");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_SKIPJACK_RELAYX), "CKM_SKIPJACK_RELAYX");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_KEA_KEY_PAIR_GEN), "CKM_KEA_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_KEA_KEY_DERIVE), "CKM_KEA_KEY_DERIVE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_FORTEZZA_TIMESTAMP), "CKM_FORTEZZA_TIMESTAMP");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_BATON_KEY_GEN), "CKM_BATON_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_BATON_ECB128), "CKM_BATON_ECB128");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_BATON_ECB96), "CKM_BATON_ECB96");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_BATON_CBC128), "CKM_BATON_CBC128");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_BATON_COUNTER), "CKM_BATON_COUNTER");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_BATON_SHUFFLE), "CKM_BATON_SHUFFLE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_BATON_WRAP), "CKM_BATON_WRAP");
        // Only this alias of 4160 is put, so it is the name that toString prints for that id.
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_EC_KEY_PAIR_GEN), "CKM_EC_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_ECDSA), "CKM_ECDSA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_ECDSA_SHA1), "CKM_ECDSA_SHA1");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_ECDH1_DERIVE), "CKM_ECDH1_DERIVE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_ECDH1_COFACTOR_DERIVE), "CKM_ECDH1_COFACTOR_DERIVE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_ECMQV_DERIVE), "CKM_ECMQV_DERIVE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_JUNIPER_KEY_GEN), "CKM_JUNIPER_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_JUNIPER_ECB128), "CKM_JUNIPER_ECB128");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_JUNIPER_CBC128), "CKM_JUNIPER_CBC128");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_JUNIPER_COUNTER), "CKM_JUNIPER_COUNTER");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_JUNIPER_SHUFFLE), "CKM_JUNIPER_SHUFFLE");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_JUNIPER_WRAP), "CKM_JUNIPER_WRAP");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_FASTHASH), "CKM_FASTHASH");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_AES_KEY_GEN), "CKM_AES_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_AES_ECB), "CKM_AES_ECB");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_AES_CBC), "CKM_AES_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_AES_MAC), "CKM_AES_MAC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_AES_MAC_GENERAL), "CKM_AES_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_AES_CBC_PAD), "CKM_AES_CBC_PAD");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_BLOWFISH_KEY_GEN), "CKM_BLOWFISH_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_BLOWFISH_CBC), "CKM_BLOWFISH_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_TWOFISH_KEY_GEN), "CKM_TWOFISH_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_TWOFISH_CBC), "CKM_TWOFISH_CBC");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES_ECB_ENCRYPT_DATA), "CKM_DES_ECB_ENCRYPT_DATA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES_CBC_ENCRYPT_DATA), "CKM_DES_CBC_ENCRYPT_DATA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES3_ECB_ENCRYPT_DATA), "CKM_DES3_ECB_ENCRYPT_DATA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DES3_CBC_ENCRYPT_DATA), "CKM_DES3_CBC_ENCRYPT_DATA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_AES_ECB_ENCRYPT_DATA), "CKM_AES_ECB_ENCRYPT_DATA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_AES_CBC_ENCRYPT_DATA), "CKM_AES_CBC_ENCRYPT_DATA");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DSA_PARAMETER_GEN), "CKM_DSA_PARAMETER_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_DH_PKCS_PARAMETER_GEN), "CKM_DH_PKCS_PARAMETER_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_X9_42_DH_PARAMETER_GEN), "CKM_X9_42_DH_PARAMETER_GEN");
        // With this entry, an id of exactly 0x80000000 returns the bare name, while unregistered
        // ids above it take the vendor-range hex branch in getMechanismName.
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_VENDOR_DEFINED), "CKM_VENDOR_DEFINED");
        // This value is also held by the preceding constant, which is not registered, so this name
        // is the only one returned for it.
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_NCIPHER), "CKM_NCIPHER");
        // These CKM_NC_ ids all lie above CKM_VENDOR_DEFINED; registering them makes them print by
        // name instead of as "CKM_VENDOR_DEFINED (0x...)".
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_NC_SHA1_HMAC_KEY_GEN), "CKM_NC_SHA1_HMAC_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_NC_SHA224_HMAC_KEY_GEN), "CKM_NC_SHA224_HMAC_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_NC_SHA256_HMAC_KEY_GEN), "CKM_NC_SHA256_HMAC_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_NC_SHA384_HMAC_KEY_GEN), "CKM_NC_SHA384_HMAC_KEY_GEN");
        MECHANISM_NAMES.put(new Long(MechanismList.CKM_NC_SHA512_HMAC_KEY_GEN), "CKM_NC_SHA512_HMAC_KEY_GEN");
    }

    /**
     * Returns a readable label for any long. It uses the registered name when there is one;
     * otherwise it builds a label from the id's hex digits, with a prefix chosen by range. It
     * never returns null, so callers such as toString can append the result directly.
     */
    public static String getMechanismName(long mechanism) {
        // A missing key and a key stored with a null name (possible through addMechanism) both
        // give null here, and both take the fallback branch.
        String name = MechanismList.MECHANISM_NAMES.get(new Long(mechanism));
        if (name == null) {
            // The comparison is signed, so only values from 2147483648 up to Long.MAX_VALUE count
            // as vendor-range; negative ids fall to the unknown branch.
            if (mechanism >= MechanismList.CKM_VENDOR_DEFINED) {
                // Example: unregistered 2147483649 gives "CKM_VENDOR_DEFINED (0x80000001)".
                // Long.toHexString prints lowercase digits with no leading zeros.
                return "CKM_VENDOR_DEFINED (0x" + Long.toHexString(mechanism) + ")";
            } else {
                // Example: unregistered 15 gives "CKM_UNKNOWN (0xf)". A negative id such as -1
                // prints as its 64-bit two's-complement form, "CKM_UNKNOWN (0xffffffffffffffff)".
                return "CKM_UNKNOWN (0x" + Long.toHexString(mechanism) + ")";
            }
        }
        // Registered names are returned exactly as stored, with no hex suffix.
        return name;
    }

    /**
     * MechanismList. This class represents a optional list of
     * mechanism type numbers.
     * <p/>
     * The mechanisms available depend on the capability of the cryptographic device.
     */
    MechanismList() {
    }


    /**
     * The list of mechanisms available
     */
    private long[] m_mechanisms = new long[0];


    /**
     * Get array of the mechanisms available
     *
     * @return the array of mechanisms available
     */
    public long[] getMechanisms() {
        // Returns the held array itself, not a copy, so writes by the caller into the returned
        // array change what hasMechanism, getNumberOfMechanisms and toString see.
        return this.m_mechanisms;
    }


    /**
     * Get the number of mechanisms available
     *
     * @return the number of mechanisms available
     */
    public int getNumberOfMechanisms() {
        // Counts array slots, so an id that appears twice in the array is counted twice. A list
        // that still holds its initial empty array reports 0.
        return this.m_mechanisms.length;
    }


    /**
     * Check the availability of the specified mechanism
     *
     * @param mechanism mechanism type to check availability
     * @return true if a mechanism is available, false otherwise
     */
    public boolean hasMechanism(long mechanism) {
        // A linear scan over the held array, stopping at the first match. An empty array, or an id
        // that is absent, runs to the end and gives false.
        for (int i = 0; i < this.m_mechanisms.length; i++) {
            // Ids are compared as plain long values, with no lookup in the name table, so an id
            // with no registered name can still be found.
            if (this.m_mechanisms[i] == mechanism) {
                return true;
            }
        }
        // Reached only when no slot equals the requested id.
        return false;
    }


    /**
     * Back end converter for mechanism ids to their names
     *
     * @return string value representing the mechanism list
     */
    @Override
    public String toString() {
        // Builds one line per held id, in array order.
        StringBuffer buffer = new StringBuffer();

        // An empty array skips the loop, so the result is the empty string.
        for (int i = 0; i < this.m_mechanisms.length; i++) {
            // Each id goes through getMechanismName, so names added with addMechanism appear here
            // and unknown ids print in hex form.
            buffer.append(MechanismList.getMechanismName(this.m_mechanisms[i]));
            // The separator is written only between entries, so there is no trailing newline.
            // Example: {1, 4224} gives "CKM_RSA_PKCS\nCKM_AES_KEY_GEN".
            if (i < this.m_mechanisms.length - 1) {
                buffer.append("\n");
            }
        }
        // Duplicate ids in the array are printed once for each occurrence.
        return buffer.toString();
    }


    /**
     * Add additional mechanism to the known list
     *
     * @param mechanism Token mechanism id
     * @param name      User defined mechanism name
     */
    public static void addMechanism(long mechanism, String name) {
        // Writes into the shared static table, so the change is seen by every instance and by all
        // later getMechanismName calls. An existing id is overwritten: for example, putting a name
        // for 1 replaces "CKM_RSA_PKCS". A null name makes lookups fall back to the hex label.
        MechanismList.MECHANISM_NAMES.put(new Long(mechanism), name);
    }


    /**
     * Check if RSA Key Pair Generation is supported by the token
     *
     * @return true if RSA Key Pair Generation is supported. otherwise false
     */
    public boolean isRsaKeyPairGenSupported() {
        // Looks for id 0. The remaining checks below each call hasMechanism with the one constant
        // they name and return its result unchanged.
        return this.hasMechanism(MechanismList.CKM_RSA_PKCS_KEY_PAIR_GEN);
    }


    /**
     * Check if PKCS #1 RSA encryption is supported by the token
     *
     * @return true if PKCS #1 RSA encryption is supported. otherwise false
     */
    public boolean isRsaPkcsAlgorithmSupported() {
        // Checks id 1.
        return this.hasMechanism(MechanismList.CKM_RSA_PKCS);
    }


    /**
     * Check if ISO/IEC 9796 RSA is supported by the token
     *
     * @return true if ISO/IEC 9796 RSA is supported. otherwise false
     */
    public boolean isRsa9796AlgorithmSupported() {
        // Checks id 2.
        return this.hasMechanism(MechanismList.CKM_RSA_9796);
    }


    /**
     * Check if RSA: X.509 raw (no padding) 509 encryption is supported by the token
     *
     * @return true if RSA: X.509 raw (no padding) encryption is supported. otherwise false
     */
    public boolean isRsaX509AlgorithmSupported() {
        // Checks id 3.
        return this.hasMechanism(MechanismList.CKM_RSA_X_509);
    }


    /**
     * Check if MD2; RSA: PKCS #1 encryption is supported by the token
     *
     * @return true if MD2: RSA: PKCS #1 encryption is supported. otherwise false
     */
    public boolean isMd2RsaPkcsAlgorithmSupported() {
        // Checks id 4.
        return this.hasMechanism(MechanismList.CKM_MD2_RSA_PKCS);
    }


    /**
     * Check if MD5; RSA: PKCS #1 encryption is supported by the token
     *
     * @return true if MD5: RSA: PKCS #1 encryption is supported. otherwise false
     */
    public boolean isMd5RsaPkcsAlgorithmSupported() {
        // Checks id 5.
        return this.hasMechanism(MechanismList.CKM_MD5_RSA_PKCS);
    }


    /**
     * Check if SHA1: RSA: PKCS #1 encryption is supported by the token
     *
     * @return true if SHA1: RSA: PKCS #1 encryption is supported. otherwise false
     */
    public boolean isSha1RsaPkcsAlgorithmSupported() {
        // Checks id 6.
        return this.hasMechanism(MechanismList.CKM_SHA1_RSA_PKCS);
    }


    /**
     * Check if DSA Key Pair Generation is supported by the token
     *
     * @return true if DSA Key Pair Generation is supported. otherwise false
     */
    public boolean isDSAKeyPairGenSupported() {
        // Checks id 16.
        return this.hasMechanism(MechanismList.CKM_DSA_KEY_PAIR_GEN);
    }


    /**
     * Check if DSA is supported by the token
     *
     * @return true if DSA is supported. otherwise false
     */
    public boolean isDsaSupported() {
        // Checks id 17.
        return this.hasMechanism(MechanismList.CKM_DSA);
    }


    /**
     * Check if SHA1 DSA is supported by the token
     *
     * @return true if SHA1 DSA is supported. otherwise false
     */
    public boolean isSha1DsaSupported() {
        // Checks id 18.
        return this.hasMechanism(MechanismList.CKM_DSA_SHA1);
    }

};

// end of MechanismList class
