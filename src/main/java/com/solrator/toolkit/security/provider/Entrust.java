/*
 * Builds a JCA security provider that maps algorithm names to implementation classes, some from
 * this toolkit and some from the IAIK library. Class initialization creates one shared instance
 * and then runs a license check. The constructor checks toolkit integrity before anything else,
 * then fills the provider's property table, copies an X.509 certificate factory from the currently
 * preferred provider, and registers X.509 extension classes. The license check only acts on OS/390
 * and z/OS, where it ends the VM unless a signed license string verifies. Callers that need
 * randomness use getDefaultSecureRandomInstance, which asks the shared instance for its SHA-512
 * DRBG.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.Version;
import com.solrator.toolkit.x509.extensions.EntrustVersInfo;
import com.solrator.toolkit.x509.extensions.InhibitAnyPolicy;
import com.solrator.toolkit.x509.extensions.KeyAttributes;
import com.solrator.toolkit.x509.extensions.OldAuthorityKeyIdentifier;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;
import com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints;
import com.solrator.toolkit.x509.extensions.OldIssuingDistributionPoint;
import com.solrator.toolkit.x509.extensions.PKCS12ExportPermission;

import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.X509Extensions;
import com.solrator.toolkit.x509.extensions.CertificateIssuer;
import com.solrator.toolkit.x509.extensions.HoldInstructionCode;
import com.solrator.toolkit.x509.extensions.InvalidityDate;
import com.solrator.toolkit.x509.extensions.IssuingDistributionPoint;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;

/**
 * The provider's state is its inherited property table. Entries of the form "Type.Name" map a
 * standard algorithm name to an implementation class name. Entries of the form
 * "Alg.Alias.Type.Alias" map another spelling or an OID to that standard name. An alias only
 * resolves if its value matches a standard name registered under the same type. A later put with
 * the same key replaces the earlier value.
 */
public final class Entrust extends Provider {

	/**
	 * The shared provider instance that the static block creates before the license check runs.
	 * getDefaultSecureRandomInstance reads it directly, so that method works even when the
	 * provider is not installed in the platform provider list.
	 */
	static final Provider instance;
	/**
	 * Guards verifyLicense so that one call does the platform check and later calls return at
	 * once, until the static block resets it.
	 */
	private static boolean initialized;
	/**
	 * Printed to standard error just before verifyLicense exits the VM.
	 */
	static final String noLicenseMessage = "Sorry, no License for this platform found";

	static {
		// The constructor runs here, inside class initialization. A tamper exception thrown from
		// it makes class initialization fail, and verifyLicense is then never reached.
		instance = new Entrust();
		// Verify that we have a license for this platform
		verifyLicense();
		// Reset after the check. A later explicit call to verifyLicense therefore repeats the
		// whole platform check instead of returning early.
		initialized = false;
	}

	/**
	 * Looks up "DRBGusingSHA512" on the shared instance rather than on the platform provider list,
	 * so the result does not depend on provider order. The name must stay in step with the
	 * SecureRandom entry that the constructor registers. If that entry is missing, the lookup
	 * fails and the method throws a tamper exception instead of a checked exception.
	 */
	public static SecureRandom getDefaultSecureRandomInstance()
			throws SecurityException {
		try {

			// Return the SHA-512 based DRBG SecureRandom.
			return SecureRandom.getInstance("DRBGusingSHA512", instance);
		} catch (java.security.NoSuchAlgorithmException e) {
			// A registered name that cannot be found can only mean the provider table was altered,
			// so it is reported as tampering; the original exception is kept as the cause.
			throw new EntrustProviderTamperedException("SecureRandom", e);
		}
	}

	/**
	 * Registration runs in a fixed order: integrity check, then digests, signatures and AES, then
	 * the remaining ciphers, MACs, random generators, key agreements, key and key-pair generators,
	 * key factories and parameters, then keystore, JSSE factories, certificate factories and X.509
	 * extensions. Only the first group sits behind the integrity check inside its own try block.
	 * An exception at any step aborts construction, and the entries already added are lost along
	 * with the object.
	 */
	public Entrust() {
		// Passes the provider name, the version number from Version and a description to the
		// Provider base class. JCA lookups that name a provider explicitly use this name.
		super("Entrust", Version.VERSION_NUMBER,
				"Entrust JCA/JCE Cryptographic Service Provider");

		if (Version.JAVA_15_API_AVAILABLE) {
		}

		// The integrity check comes before the first put. If it throws, no algorithm is registered
		// at all.
		try {
			// Verify toolkit class file integrity.
			Initializer.checkToolkitIntegrity();

			// Each MessageDigest entry names the class the JCA instantiates for that digest. The
			// aliases that follow add spellings without the hyphen, so "SHA256" resolves to the
			// "SHA-256" entry.
			put("MessageDigest.MD5",
					"com.solrator.toolkit.security.crypto.digest.MD5");
			put("MessageDigest.SHA-1",
					"com.solrator.toolkit.security.crypto.digest.SHA1");
			// Two aliases, "SHA1" and "SHA", both lead to the SHA-1 implementation.
			put("Alg.Alias.MessageDigest.SHA1", "SHA-1");
			put("Alg.Alias.MessageDigest.SHA", "SHA-1");
			put("MessageDigest.SHA-224",
					"com.solrator.toolkit.security.crypto.digest.SHA224");
			put("Alg.Alias.MessageDigest.SHA224", "SHA-224");
			put("MessageDigest.SHA-256",
					"com.solrator.toolkit.security.crypto.digest.SHA256");
			put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
			put("MessageDigest.SHA-384",
					"com.solrator.toolkit.security.crypto.digest.SHA384");
			put("Alg.Alias.MessageDigest.SHA384", "SHA-384");
			put("MessageDigest.SHA-512",
					"com.solrator.toolkit.security.crypto.digest.SHA512");
			put("Alg.Alias.MessageDigest.SHA512", "SHA-512");
			put("MessageDigest.RIPEMD-160",
					"com.solrator.toolkit.security.crypto.digest.RipeMd160");
			put("Alg.Alias.MessageDigest.RIPEMD160", "RIPEMD-160");
			// Registered without an alias, so it can only be requested by this exact name.
			put("MessageDigest.SSL3-SHAMD5",
					"com.solrator.toolkit.security.crypto.digest.Ssl3ShaMd5");

			// CAPI specific digests
			put("MessageDigest.SHA1CAPI",
					"com.solrator.toolkit.security.crypto.digest.Sha1Capi");
			put("MessageDigest.SHA256CAPI",
					"com.solrator.toolkit.security.crypto.digest.Sha256Capi");
			put("MessageDigest.SHA384CAPI",
					"com.solrator.toolkit.security.crypto.digest.Sha384Capi");
			put("MessageDigest.SHA512CAPI",
					"com.solrator.toolkit.security.crypto.digest.Sha512Capi");
			put("MessageDigest.MD5CAPI",
					"com.solrator.toolkit.security.crypto.digest.Md5Capi");
			put("MessageDigest.SSL3-SHAMD5CAPI",
			        "com.solrator.toolkit.security.crypto.digest.Ssl3ShaMd5Capi");

			// Each RSA signature scheme gets a standard name plus aliases: a "With" spelling, a
			// "digest/RSA" spelling, the PKCS#1 identifier name and a dotted OID. That lets
			// callers holding only an AlgorithmIdentifier OID look the signature up directly.
			put("Signature.MD2withRSA",
					"com.solrator.toolkit.security.crypto.signature.Md2RsaSignature");
			put("Alg.Alias.Signature.MD2WithRSA", "MD2withRSA");
			put("Alg.Alias.Signature.MD2/RSA", "MD2withRSA");
			put("Alg.Alias.Signature.md2WithRSAEncryption", "MD2withRSA");
			put("Alg.Alias.Signature.1.2.840.113549.1.1.2", "MD2withRSA");
			put("Signature.MD5withRSA",
					"com.solrator.toolkit.security.crypto.signature.Md5RsaSignature");
			put("Alg.Alias.Signature.MD5WithRSA", "MD5withRSA");
			put("Alg.Alias.Signature.MD5/RSA", "MD5withRSA");
			put("Alg.Alias.Signature.md5WithRSAEncryption", "MD5withRSA");
			put("Alg.Alias.Signature.1.2.840.113549.1.1.4", "MD5withRSA");
			put("Signature.SHA1withRSA",
					"com.solrator.toolkit.security.crypto.signature.Sha1RsaSignature");
			put("Alg.Alias.Signature.SHA1WithRSA", "SHA1withRSA");
			put("Alg.Alias.Signature.SHAwithRSA", "SHA1withRSA");
			put("Alg.Alias.Signature.SHAWithRSA", "SHA1withRSA");
			put("Alg.Alias.Signature.SHA-1/RSA", "SHA1withRSA");
			put("Alg.Alias.Signature.SHA1/RSA", "SHA1withRSA");
			put("Alg.Alias.Signature.SHA/RSA", "SHA1withRSA");
			put("Alg.Alias.Signature.sha1WithRSAEncryption", "SHA1withRSA");
			// SHA1withRSA carries a second OID alias below this one, so either OID from a
			// certificate maps to the same class.
			put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA1withRSA");
			put("Alg.Alias.Signature.1.3.14.3.2.29", "SHA1withRSA");
			put("Signature.SHA224withRSA",
					"com.solrator.toolkit.security.crypto.signature.Sha224RsaSignature");
			put("Alg.Alias.Signature.SHA224WithRSA", "SHA224withRSA");
			put("Alg.Alias.Signature.SHA-224/RSA", "SHA224withRSA");
			put("Alg.Alias.Signature.SHA224/RSA", "SHA224withRSA");
			put("Alg.Alias.Signature.sha224WithRSAEncryption", "SHA224withRSA");
			put("Alg.Alias.Signature.1.2.840.113549.1.1.14", "SHA224withRSA");
			put("Signature.SHA256withRSA",
					"com.solrator.toolkit.security.crypto.signature.Sha256RsaSignature");
			put("Alg.Alias.Signature.SHA256WithRSA", "SHA256withRSA");
			put("Alg.Alias.Signature.SHA-256/RSA", "SHA256withRSA");
			put("Alg.Alias.Signature.SHA256/RSA", "SHA256withRSA");
			put("Alg.Alias.Signature.sha256WithRSAEncryption", "SHA256withRSA");
			put("Alg.Alias.Signature.1.2.840.113549.1.1.11", "SHA256withRSA");
			put("Signature.SHA384withRSA",
					"com.solrator.toolkit.security.crypto.signature.Sha384RsaSignature");
			put("Alg.Alias.Signature.SHA384WithRSA", "SHA384withRSA");
			put("Alg.Alias.Signature.SHA-384/RSA", "SHA384withRSA");
			put("Alg.Alias.Signature.SHA384/RSA", "SHA384withRSA");
			put("Alg.Alias.Signature.sha384WithRSAEncryption", "SHA384withRSA");
			put("Alg.Alias.Signature.1.2.840.113549.1.1.12", "SHA384withRSA");
			put("Signature.SHA512withRSA",
					"com.solrator.toolkit.security.crypto.signature.Sha512RsaSignature");
			put("Alg.Alias.Signature.SHA512WithRSA", "SHA512withRSA");
			put("Alg.Alias.Signature.SHA-512/RSA", "SHA512withRSA");
			put("Alg.Alias.Signature.SHA512/RSA", "SHA512withRSA");
			put("Alg.Alias.Signature.sha512WithRSAEncryption", "SHA512withRSA");
			put("Alg.Alias.Signature.1.2.840.113549.1.1.13", "SHA512withRSA");

			// SSL/RSA signature scheme
			put("Signature.SSL/RSA",
					"com.solrator.toolkit.security.crypto.signature.SslRsaSignature");

			// Raw RSA signature scheme
			put("Signature.NONEwithRSA",
					"com.solrator.toolkit.security.crypto.signature.RawSslRsaSignature");
			// Both names reach the raw RSA scheme. The implementation class is the one named for
			// raw SSL signatures, not a separate NONE class.
			put("Alg.Alias.Signature.NONE/RSA", "NONEwithRSA");
			put("Alg.Alias.Signature.RAWSSL/RSA", "NONEwithRSA");

			// RSA-PSS signatures
			put("Signature.RSAPSS",
					"com.solrator.toolkit.security.crypto.signature.RsaPssWithDigestSignature");
			// "RSA-PSS", "RSASSA-PSS" and the PSS OID all resolve to the digesting PSS signature.
			// The NONE variant below has its own aliases and takes data that has already been
			// hashed.
			put("Alg.Alias.Signature.RSA-PSS", "RSAPSS");
			put("Alg.Alias.Signature.RSASSA-PSS", "RSAPSS");
			put("Alg.Alias.Signature.1.2.840.113549.1.1.10", "RSAPSS");
			put("Signature.NONEwithRSAPSS",
					"com.solrator.toolkit.security.crypto.signature.RsaPssWithNoneSignature");
			put("Alg.Alias.Signature.RSA-PSS-NONE", "NONEwithRSAPSS");
			put("Alg.Alias.Signature.RSASSA-PSS-NONE", "NONEwithRSAPSS");
			put("Alg.Alias.Signature.RawRSAPSS", "NONEwithRSAPSS");
			put("Alg.Alias.Signature.RawRSA-PSS", "NONEwithRSAPSS");

			put("Signature.SHA1withECDSA",
					"com.solrator.toolkit.security.crypto.ec.EcdsaWithSha1Signature");
			put("Alg.Alias.Signature.SHAwithECDSA", "SHA1withECDSA");
			put("Alg.Alias.Signature.SHA/ECDSA", "SHA1withECDSA");
			put("Alg.Alias.Signature.SHA1/ECDSA", "SHA1withECDSA");
			put("Alg.Alias.Signature.SHA-1/ECDSA", "SHA1withECDSA");
			// A bare "ECDSA" or "ECDSS" request resolves to the SHA-1 variant, so callers that
			// want a stronger digest must ask for it by name.
			put("Alg.Alias.Signature.ECDSA", "SHA1withECDSA");
			put("Alg.Alias.Signature.ECDSS", "SHA1withECDSA");
			put("Alg.Alias.Signature.ecdsa-with-SHA1", "SHA1withECDSA");
			put("Alg.Alias.Signature.1.2.840.10045.4.1", "SHA1withECDSA");
			put("Signature.SHA224withECDSA",
					"com.solrator.toolkit.security.crypto.ec.EcdsaWithSha224Signature");
			put("Alg.Alias.Signature.SHA224/ECDSA", "SHA224withECDSA");
			put("Alg.Alias.Signature.SHA-224/ECDSA", "SHA224withECDSA");
			// These aliases use mixed-case digest names such as "Sha224", unlike the
			// "ecdsa-with-SHA1" alias above. The exact spellings registered here are the only ones
			// that resolve.
			put("Alg.Alias.Signature.ecdsa-with-Sha224", "SHA224withECDSA");
			put("Alg.Alias.Signature.1.2.840.10045.4.3.1", "SHA224withECDSA");
			put("Signature.SHA256withECDSA",
					"com.solrator.toolkit.security.crypto.ec.EcdsaWithSha256Signature");
			put("Alg.Alias.Signature.SHA256/ECDSA", "SHA256withECDSA");
			put("Alg.Alias.Signature.SHA-256/ECDSA", "SHA256withECDSA");
			put("Alg.Alias.Signature.ecdsa-with-Sha256", "SHA256withECDSA");
			put("Alg.Alias.Signature.1.2.840.10045.4.3.2", "SHA256withECDSA");
			put("Signature.SHA384withECDSA",
					"com.solrator.toolkit.security.crypto.ec.EcdsaWithSha384Signature");
			put("Alg.Alias.Signature.SHA384/ECDSA", "SHA384withECDSA");
			put("Alg.Alias.Signature.SHA-384/ECDSA", "SHA384withECDSA");
			put("Alg.Alias.Signature.ecdsa-with-Sha384", "SHA384withECDSA");
			put("Alg.Alias.Signature.1.2.840.10045.4.3.3", "SHA384withECDSA");
			put("Signature.SHA512withECDSA",
					"com.solrator.toolkit.security.crypto.ec.EcdsaWithSha512Signature");
			put("Alg.Alias.Signature.SHA512/ECDSA", "SHA512withECDSA");
			put("Alg.Alias.Signature.SHA-512/ECDSA", "SHA512withECDSA");
			put("Alg.Alias.Signature.ecdsa-with-Sha512", "SHA512withECDSA");
			put("Alg.Alias.Signature.1.2.840.10045.4.3.4", "SHA512withECDSA");
			put("Signature.NONEwithECDSA",
					"com.solrator.toolkit.security.crypto.ec.EcdsaWithNoneSignature");
			put("Alg.Alias.Signature.NONE/ECDSA", "NONEwithECDSA");
			// Three names lead to the ECDSA variant that signs input as given, without digesting
			// it first.
			put("Alg.Alias.Signature.RawECDSA", "NONEwithECDSA");
			put("Alg.Alias.Signature.EntrustRawECDSA", "NONEwithECDSA");

			// ECDSA with the recommended digest algorithm
			put("Signature.RECOMMENDEDwithECDSA",
					"com.solrator.toolkit.security.crypto.ec.EcdsaWithRecommendedSignature");
			// Registered under the OID the aliases list, separately from the SPECIFIED variant,
			// whose digest comes from the signature algorithm parameters.
			put("Alg.Alias.Signature.RECOMMENDED/ECDSA", "RECOMMENDEDwithECDSA");
			put("Alg.Alias.Signature.ecdsa-with-Recommended",
					"RECOMMENDEDwithECDSA");
			put("Alg.Alias.Signature.1.2.840.10045.4.2", "RECOMMENDEDwithECDSA");

			// ECDSA with the digest algorithm specified in the signature
			// algorithm parameters
			put("Signature.SPECIFIEDwithECDSA",
					"com.solrator.toolkit.security.crypto.ec.EcdsaWithSpecifiedSignature");
			// The same OID is registered again under AlgorithmParameters further down. The two
			// entries sit under different service types, so they do not clash.
			put("Alg.Alias.Signature.SPECIFIED/ECDSA", "SPECIFIEDwithECDSA");
			put("Alg.Alias.Signature.ecdsa-with-Specified", "SPECIFIEDwithECDSA");
			put("Alg.Alias.Signature.1.2.840.10045.4.3", "SPECIFIEDwithECDSA");
			put("Signature.SHA1withDSA",
					"com.solrator.toolkit.security.crypto.dsa.DsaWithSha1Signature");
			put("Alg.Alias.Signature.SHAwithDSA", "SHA1withDSA");
			put("Alg.Alias.Signature.SHA/DSA", "SHA1withDSA");
			put("Alg.Alias.Signature.SHA1/DSA", "SHA1withDSA");
			put("Alg.Alias.Signature.SHA-1/DSA", "SHA1withDSA");
			// As with ECDSA, a bare "DSA" or "DSS" request gives the SHA-1 variant. Three OIDs,
			// including two older ones, map to it.
			put("Alg.Alias.Signature.DSA", "SHA1withDSA");
			put("Alg.Alias.Signature.DSS", "SHA1withDSA");
			put("Alg.Alias.Signature.dsa-with-sha1", "SHA1withDSA");
			put("Alg.Alias.Signature.1.2.840.10040.4.3", "SHA1withDSA");
			put("Alg.Alias.Signature.1.3.14.3.2.13", "SHA1withDSA");
			put("Alg.Alias.Signature.1.3.14.3.2.27", "SHA1withDSA");
			put("Signature.NONEwithDSA",
					"com.solrator.toolkit.security.crypto.dsa.DsaWithNoneSignature");
			put("Alg.Alias.Signature.NONE/DSA", "NONEwithDSA");
			put("Alg.Alias.Signature.RawDSA", "NONEwithDSA");
			put("Alg.Alias.Signature.EntrustRawDSA", "NONEwithDSA");
			// Plain "AES" goes to the toolkit class. The GCM and CBC transformations below are
			// inner classes of the same class, registered under full transformation names.
			put("Cipher.AES",
					"com.solrator.toolkit.security.crypto.cipher.AesCipher");

			// For backward compatibility
			put("Cipher.Rijndael", "iaik.security.cipher.Rijndael");

			// The GCM cipher and its aliases are only added when Version.JAVA_17_API_AVAILABLE is
			// true. Otherwise any GCM lookup on this provider fails. The matching GCM parameters
			// entry further down uses the same condition.
			if (Version.JAVA_17_API_AVAILABLE) {
				put("Cipher.AES/GCM/NoPadding",
						"com.solrator.toolkit.security.crypto.cipher.AesCipher$GcmNoPadding");
				// The three GCM OIDs (one each for 128, 192 and 256 bit keys) and their names all
				// resolve to one transformation. The key length comes from the key, not from the
				// name.
				put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.6", "AES/GCM/NoPadding");
				put("Alg.Alias.Cipher.aes128-GCM", "AES/GCM/NoPadding");
				put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.26", "AES/GCM/NoPadding");
				put("Alg.Alias.Cipher.aes192-GCM", "AES/GCM/NoPadding");
				put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.46", "AES/GCM/NoPadding");
				put("Alg.Alias.Cipher.aes256-GCM", "AES/GCM/NoPadding");
				// A PBE name that resolves straight to the AES/GCM transformation class, so the
				// caller must supply the derived key itself.
				put("Alg.Alias.Cipher.PBEWithSHAAndAES_GCM", "AES/GCM/NoPadding");
			}
		} catch (EntrustProviderTamperedException e) {
			throw e;
		}

		// The second registration group, covering ciphers, MACs, random generators, key
		// agreements, key generators, key-pair generators, key factories and most parameter types.
		try {
			// ---------------------------- CIPHER
			// -------------------------------------
			put("Cipher.CAST128", "com.solrator.toolkit.security.crypto.cipher.Cast128Cipher");
			// "CAST5" and "CAST" are aliases of the CAST128 cipher.
			put("Alg.Alias.Cipher.CAST5", "CAST128");
			put("Alg.Alias.Cipher.CAST", "CAST128");
			// The Cipher standard name is "Cast3" with an upper-case alias. The KeyGenerator and
			// AlgorithmParameters entries below use "CAST3" as the standard name and the
			// mixed-case spelling as the alias, so both spellings work for all three types.
			put("Cipher.Cast3", "com.solrator.toolkit.security.crypto.cipher.Cast3Cipher");
			put("Alg.Alias.Cipher.CAST3", "Cast3");

			put("Cipher.DES", "com.solrator.toolkit.security.crypto.cipher.DesCipher");
			put("Alg.Alias.Cipher.DEA", "DES");
			put("Alg.Alias.Cipher.DES-CBC", "DES");
			// Six spellings of triple DES, including the CBC mode name "DES-EDE3-CBC", all resolve
			// to this one class.
			put("Cipher.DESede", "com.solrator.toolkit.security.crypto.cipher.TripleDesCipher");
			put("Alg.Alias.Cipher.TripleDES", "DESede");
			put("Alg.Alias.Cipher.3DES", "DESede");
			put("Alg.Alias.Cipher.TDEA", "DESede");
			put("Alg.Alias.Cipher.DESEDE", "DESede");
			put("Alg.Alias.Cipher.DES-EDE3", "DESede");
			put("Alg.Alias.Cipher.DES-EDE3-CBC", "DESede");

			put("Cipher.IDEA", "com.solrator.toolkit.security.crypto.cipher.IdeaCipher");

			// The PBE ciphers come from the IAIK library. Only the MD5/DES one gets a shorter
			// alias.
			put("Cipher.PbeWithMD5AndDES_CBC", "iaik.security.cipher.PbeWithMD5AndDES_CBC");
			put("Alg.Alias.Cipher.PBEWithMD5AndDES", "PbeWithMD5AndDES_CBC");
			put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC",
					"iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");
			put("Cipher.PbeWithSHAAnd40BitRC2_CBC",
					"iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC");
			put("Cipher.AES/CBC/PKCS5Padding",
					"com.solrator.toolkit.security.crypto.cipher.AesCipher$CBCPKCS5Padding");
			// The PBE name resolves to the plain AES CBC/PKCS5 transformation, with no key
			// derivation of its own.
			put("Alg.Alias.Cipher.PBEWithSHAAndAES_CBC", "AES/CBC/PKCS5Padding");

			put("Cipher.RC2", "iaik.security.cipher.RC2");
			put("Alg.Alias.Cipher.RC2-CBC", "RC2");
			put("Cipher.Rijndael-256", "iaik.security.cipher.Rijndael256");
			put("Cipher.RC4", "iaik.security.cipher.RC4");

			// The RSA aliases that carry ECB and PKCS1 padding names all end at the default RSA
			// cipher class. The "/1" and "/2" entries below select the PKCS#1 v1.5 encryption and
			// signature-style inner classes by name.
			put("Cipher.RSA", "com.solrator.toolkit.security.crypto.rsa.RsaCipher");
			put("Alg.Alias.Cipher.RSA/ECB/PKCS1Padding", "RSA");
			put("Alg.Alias.Cipher.RSA//PKCS1Padding", "RSA");
			put("Alg.Alias.Cipher.RSA/ECB", "RSA");
			put("Cipher.RSA/1", "com.solrator.toolkit.security.crypto.rsa.RsaCipher$EsPkcs1v15");
			put("Alg.Alias.Cipher.RSA/1/PKCS1Padding", "RSA/1");
			put("Cipher.RSA/2", "com.solrator.toolkit.security.crypto.rsa.RsaCipher$SsaPkcs1v15");
			put("Alg.Alias.Cipher.RSA/2/PKCS1Padding", "RSA/2");
			// OAEP is a separate inner class. Its aliases include a name with "PKCS1Padding" that
			// still resolves to OAEP, not to v1.5 padding.
			put("Cipher.RSA-OAEP", "com.solrator.toolkit.security.crypto.rsa.RsaCipher$EsOaep");
			put("Alg.Alias.Cipher.RSA/OAEP/PKCS1Padding", "RSA-OAEP");
			put("Alg.Alias.Cipher.RSA/OAEP", "RSA-OAEP");
			// An ElGamal cipher. Key pairs and key factories for the name "ElGamal" are served by
			// the DH classes registered further down.
			put("Cipher.ElGamal", "com.solrator.toolkit.security.crypto.elgamal.ElGamalCipher");
			put("Alg.Alias.Cipher.ELGAMAL", "ElGamal");

			// AES key wrap is reached through names and OIDs for three key sizes. One class serves
			// all of them, so the key size comes from the wrapping key.
			put("Cipher.AESWrap",
					"com.solrator.toolkit.security.crypto.cipher.AesKeyWrap");
			put("Alg.Alias.Cipher.AesWrap", "AESWrap");
			put("Alg.Alias.Cipher.AESKeyWrap", "AESWrap");
			put("Alg.Alias.Cipher.AesKeyWrap", "AESWrap");
			put("Alg.Alias.Cipher.id_aes128_wrap", "AESWrap");
			put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.5", "AESWrap");
			put("Alg.Alias.Cipher.id_aes192_wrap", "AESWrap");
			put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.25", "AESWrap");
			put("Alg.Alias.Cipher.id_aes256_wrap", "AESWrap");
			put("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.45", "AESWrap");

			// ---------------------------- MAC
			// ---------------------------------------
			put("Mac.CAST128Mac", "com.solrator.toolkit.security.crypto.mac.Cast128Mac");
			// Eight CAST MAC spellings. The alias "CAST128" under the Mac type does not conflict
			// with the Cipher entry of the same name, because lookups are made per service type.
			put("Alg.Alias.Mac.CAST128-MAC", "CAST128Mac");
			put("Alg.Alias.Mac.CAST128", "CAST128Mac");
			put("Alg.Alias.Mac.CAST5Mac", "CAST128Mac");
			put("Alg.Alias.Mac.CAST5-MAC", "CAST128Mac");
			put("Alg.Alias.Mac.CAST5", "CAST128Mac");
			put("Alg.Alias.Mac.CASTMac", "CAST128Mac");
			put("Alg.Alias.Mac.CAST-MAC", "CAST128Mac");
			put("Alg.Alias.Mac.CAST", "CAST128Mac");
			put("Mac.DESMac", "com.solrator.toolkit.security.crypto.mac.DesMac");
			put("Alg.Alias.Mac.DES-MAC", "DESMac");
			put("Alg.Alias.Mac.DES", "DESMac");
			put("Mac.DESedeMac", "com.solrator.toolkit.security.crypto.mac.TripleDesMac");
			put("Alg.Alias.Mac.DESede-MAC", "DESedeMac");
			put("Alg.Alias.Mac.DESede", "DESedeMac");
			put("Alg.Alias.Mac.3DESMac", "DESedeMac");
			put("Alg.Alias.Mac.3DES-MAC", "DESedeMac");
			put("Alg.Alias.Mac.3DES", "DESedeMac");
			put("Alg.Alias.Mac.TripleDESMac", "DESedeMac");
			put("Alg.Alias.Mac.TripleDES-MAC", "DESedeMac");
			put("Alg.Alias.Mac.TripleDES", "DESedeMac");

			put("Mac.IDEAMac", "com.solrator.toolkit.security.crypto.mac.IdeaMac");
			put("Alg.Alias.Mac.IDEA-MAC", "IDEAMac");
			put("Alg.Alias.Mac.IDEA", "IDEAMac");
			// "AES" as a MAC has no aliases. The CMAC variant is registered separately below as
			// "AESCMac".
			put("Mac.AES", "com.solrator.toolkit.security.crypto.mac.AesMac");
			// Each HMAC family uses one shape: slash, joined and hyphen spellings, the toolkit's
			// own class-style name, and an OID alias. The KeyGenerator block below repeats the
			// same aliases, so one name can fetch both the MAC and its key generator.
			put("Mac.HmacMD5", "com.solrator.toolkit.security.crypto.mac.Md5HMac");
			put("Alg.Alias.Mac.HMAC/MD5", "HmacMD5");
			put("Alg.Alias.Mac.HMACMD5", "HmacMD5");
			put("Alg.Alias.Mac.HMAC-MD5", "HmacMD5");
			put("Alg.Alias.Mac.Md5HMac", "HmacMD5");
			put("Alg.Alias.Mac.1.2.840.113549.2.6", "HmacMD5");

			put("Mac.HmacSHA1", "com.solrator.toolkit.security.crypto.mac.Sha1HMac");
			put("Alg.Alias.Mac.HMAC/SHA1", "HmacSHA1");
			put("Alg.Alias.Mac.HMACSHA1", "HmacSHA1");
			put("Alg.Alias.Mac.HMAC-SHA1", "HmacSHA1");
			// Names without a digest size resolve to HMAC with SHA-1.
			put("Alg.Alias.Mac.HmacSHA", "HmacSHA1");
			put("Alg.Alias.Mac.HMAC/SHA", "HmacSHA1");
			put("Alg.Alias.Mac.HMACSHA", "HmacSHA1");
			put("Alg.Alias.Mac.HMAC-SHA", "HmacSHA1");
			put("Alg.Alias.Mac.Sha1HMac", "HmacSHA1");
			put("Alg.Alias.Mac.1.2.840.113549.2.7", "HmacSHA1");

			put("Mac.HmacSHA224", "com.solrator.toolkit.security.crypto.mac.Sha224HMac");
			put("Alg.Alias.Mac.HMAC/SHA224", "HmacSHA224");
			put("Alg.Alias.Mac.HMACSHA224", "HmacSHA224");
			put("Alg.Alias.Mac.HMAC-SHA224", "HmacSHA224");
			put("Alg.Alias.Mac.Sha224HMac", "HmacSHA224");
			put("Alg.Alias.Mac.1.2.840.113549.2.8", "HmacSHA224");

			put("Mac.HmacSHA256", "com.solrator.toolkit.security.crypto.mac.Sha256HMac");
			put("Alg.Alias.Mac.HMAC/SHA256", "HmacSHA256");
			put("Alg.Alias.Mac.HMACSHA256", "HmacSHA256");
			put("Alg.Alias.Mac.HMAC-SHA256", "HmacSHA256");
			put("Alg.Alias.Mac.Sha256HMac", "HmacSHA256");
			put("Alg.Alias.Mac.1.2.840.113549.2.9", "HmacSHA256");

			put("Mac.HmacSHA384", "com.solrator.toolkit.security.crypto.mac.Sha384HMac");
			put("Alg.Alias.Mac.HMAC/SHA384", "HmacSHA384");
			put("Alg.Alias.Mac.HMACSHA384", "HmacSHA384");
			put("Alg.Alias.Mac.HMAC-SHA384", "HmacSHA384");
			put("Alg.Alias.Mac.Sha384HMac", "HmacSHA384");
			put("Alg.Alias.Mac.1.2.840.113549.2.10", "HmacSHA384");

			put("Mac.HmacSHA512", "com.solrator.toolkit.security.crypto.mac.Sha512HMac");
			put("Alg.Alias.Mac.HMAC/SHA512", "HmacSHA512");
			put("Alg.Alias.Mac.HMACSHA512", "HmacSHA512");
			put("Alg.Alias.Mac.HMAC-SHA512", "HmacSHA512");
			put("Alg.Alias.Mac.Sha512HMac", "HmacSHA512");
			put("Alg.Alias.Mac.1.2.840.113549.2.11", "HmacSHA512");

			put("Mac.AESCMac", "com.solrator.toolkit.security.crypto.mac.AesCMac");
			put("Alg.Alias.Mac.AES-CMAC", "AESCMac");

			put("Mac.DESedeCMac", "com.solrator.toolkit.security.crypto.mac.TripleDesCMac");
			put("Alg.Alias.Mac.DESede-CMAC", "DESedeCMac");
			put("Alg.Alias.Mac.TripleDESCMac", "DESedeCMac");
			put("Alg.Alias.Mac.TripleDES-CMAC", "DESedeCMac");
			put("Alg.Alias.Mac.3DESCMac", "DESedeCMac");
			put("Alg.Alias.Mac.3DES-CMAC", "DESedeCMac");

			// Random Number Generators
			// Default SecureRandom algorithm of this provider.
			put("SecureRandom.DRBGusingSHA512", "com.solrator.toolkit.security.crypto.random.DRBGusingSHA512");
			// The FIPS 186-2 generator and the X9.31 generators each get short aliases. Note that
			// "X9_31", "X917" and "X9_31using3DES" go to the triple-DES variant, while "ANSI" goes
			// to the AES-256 variant.
			put("SecureRandom.FIPS186_2usingSHA1",
					"com.solrator.toolkit.security.crypto.random.FIPS186_2usingSHA1");
			put("Alg.Alias.SecureRandom.FIPS186_2", "FIPS186_2usingSHA1");
			// The standard name says DESede while the implementation class name says 3DES. The
			// alias keeps the class-style spelling usable as well.
			put("SecureRandom.X9_31usingDESede", "com.solrator.toolkit.security.crypto.random.X9_31using3DES");
			put("Alg.Alias.SecureRandom.X9_31using3DES", "X9_31usingDESede");
			put("Alg.Alias.SecureRandom.X9_31", "X9_31usingDESede");
			put("Alg.Alias.SecureRandom.X917", "X9_31usingDESede");
			put("SecureRandom.X9_31usingAES256", "com.solrator.toolkit.security.crypto.random.X9_31usingAES256");
			put("Alg.Alias.SecureRandom.X9_31usingAES", "X9_31usingAES256");
			put("Alg.Alias.SecureRandom.ANSI", "X9_31usingAES256");

			// Key agreements
			put("KeyAgreement.SPEKE", "com.solrator.toolkit.roaming.speke.SPEKEKeyAgreement");
			// "ECDH" and "stdECDH" select the standard key agreement. The cofactor variant is only
			// reachable under its own name.
			put("KeyAgreement.ECDH", "com.solrator.toolkit.security.crypto.ec.EcdhStandardKeyAgreement");
			put("Alg.Alias.KeyAgreement.stdECDH", "ECDH");
			put("KeyAgreement.cofactorECDH", "com.solrator.toolkit.security.crypto.ec.EcdhCofactorKeyAgreement");

			// Key Generators
			put("KeyGenerator.AES", "iaik.security.cipher.AESKeyGenerator");
			// Most key generators here come from the IAIK library. CAST3 and the HMAC generators
			// use toolkit classes.
			put("KeyGenerator.CAST128",
					"iaik.security.cipher.CAST128KeyGenerator");
			put("Alg.Alias.KeyGenerator.CAST5", "CAST128");
			put("Alg.Alias.KeyGenerator.CAST", "CAST128");
			put("KeyGenerator.CAST3", "com.solrator.toolkit.security.crypto.cipher.Cast3KeyGenerator");
			put("Alg.Alias.KeyGenerator.Cast3", "CAST3");
			put("KeyGenerator.DES", "iaik.security.cipher.DESKeyGenerator");
			put("Alg.Alias.KeyGenerator.DEA", "DES");
			put("KeyGenerator.DESede", "iaik.security.cipher.TripleDESKeyGenerator");
			put("Alg.Alias.KeyGenerator.TripleDES", "DESede");
			put("Alg.Alias.KeyGenerator.3DES", "DESede");
			put("Alg.Alias.KeyGenerator.TDEA", "DESede");
			put("Alg.Alias.KeyGenerator.DESEDE", "DESede");
			put("KeyGenerator.IDEA", "iaik.security.cipher.IDEAKeyGenerator");
			put("KeyGenerator.RC2", "iaik.security.cipher.RC2KeyGenerator");
			put("KeyGenerator.RC4", "iaik.security.cipher.RC4KeyGenerator");
			put("KeyGenerator.Rijndael", "iaik.security.cipher.RijndaelKeyGenerator");
			// Rijndael-256 keys come from the same generator as Rijndael. The Rijndael-256 cipher
			// above is a separate IAIK class.
			put("Alg.Alias.KeyGenerator.Rijndael-256", "Rijndael");
			put("KeyGenerator.HmacMD5", "com.solrator.toolkit.security.crypto.mac.Md5HMacKeyGenerator");
			put("Alg.Alias.KeyGenerator.HMAC/MD5", "HmacMD5");
			put("Alg.Alias.KeyGenerator.HMACMD5", "HmacMD5");
			put("Alg.Alias.KeyGenerator.HMAC-MD5", "HmacMD5");
			put("Alg.Alias.KeyGenerator.Md5HMac", "HmacMD5");
			put("Alg.Alias.KeyGenerator.1.2.840.113549.2.6", "HmacMD5");
			put("KeyGenerator.HmacSHA1", "com.solrator.toolkit.security.crypto.mac.Sha1HMacKeyGenerator");
			put("Alg.Alias.KeyGenerator.HMAC/SHA1", "HmacSHA1");
			put("Alg.Alias.KeyGenerator.HMACSHA1", "HmacSHA1");
			put("Alg.Alias.KeyGenerator.HMAC-SHA1", "HmacSHA1");
			put("Alg.Alias.KeyGenerator.HmacSHA", "HmacSHA1");
			put("Alg.Alias.KeyGenerator.HMAC/SHA", "HmacSHA1");
			put("Alg.Alias.KeyGenerator.HMACSHA", "HmacSHA1");
			put("Alg.Alias.KeyGenerator.HMAC-SHA", "HmacSHA1");
			put("Alg.Alias.KeyGenerator.Sha1HMac", "HmacSHA1");
			put("Alg.Alias.KeyGenerator.1.2.840.113549.2.7", "HmacSHA1");
			put("KeyGenerator.HmacSHA224",
					"com.solrator.toolkit.security.crypto.mac.Sha224HMacKeyGenerator");
			put("Alg.Alias.KeyGenerator.HMAC/SHA224", "HmacSHA224");
			put("Alg.Alias.KeyGenerator.HMACSHA224", "HmacSHA224");
			put("Alg.Alias.KeyGenerator.HMAC-SHA224", "HmacSHA224");
			put("Alg.Alias.KeyGenerator.Sha224HMac", "HmacSHA224");
			put("Alg.Alias.KeyGenerator.1.2.840.113549.2.8", "HmacSHA224");
			put("KeyGenerator.HmacSHA256",
					"com.solrator.toolkit.security.crypto.mac.Sha256HMacKeyGenerator");
			put("Alg.Alias.KeyGenerator.HMAC/SHA256", "HmacSHA256");
			put("Alg.Alias.KeyGenerator.HMACSHA256", "HmacSHA256");
			put("Alg.Alias.KeyGenerator.HMAC-SHA256", "HmacSHA256");
			put("Alg.Alias.KeyGenerator.Sha256HMac", "HmacSHA256");
			put("Alg.Alias.KeyGenerator.1.2.840.113549.2.9", "HmacSHA256");
			put("KeyGenerator.HmacSHA384",
					"com.solrator.toolkit.security.crypto.mac.Sha384HMacKeyGenerator");
			put("Alg.Alias.KeyGenerator.HMAC/SHA384", "HmacSHA384");
			put("Alg.Alias.KeyGenerator.HMACSHA384", "HmacSHA384");
			put("Alg.Alias.KeyGenerator.HMAC-SHA384", "HmacSHA384");
			put("Alg.Alias.KeyGenerator.Sha384HMac", "HmacSHA384");
			put("Alg.Alias.KeyGenerator.1.2.840.113549.2.10", "HmacSHA384");
			put("KeyGenerator.HmacSHA512",
					"com.solrator.toolkit.security.crypto.mac.Sha512HMacKeyGenerator");
			put("Alg.Alias.KeyGenerator.HMAC/SHA512", "HmacSHA512");
			put("Alg.Alias.KeyGenerator.HMACSHA512", "HmacSHA512");
			put("Alg.Alias.KeyGenerator.HMAC-SHA512", "HmacSHA512");
			put("Alg.Alias.KeyGenerator.Sha512HMac", "HmacSHA512");
			put("Alg.Alias.KeyGenerator.1.2.840.113549.2.11", "HmacSHA512");

			// Registered as a KeyGenerator although the class sits in the PKCS#5 package, so key
			// derivation is reached through the KeyGenerator API.
			put("KeyGenerator.PBKDF2WithParameter",
					"iaik.pkcs.pkcs5.PBKDF2WithParameter");
			// ---------------------------- KEY PAIR GENERATION
			// --------------------------------
			put("KeyPairGenerator.RSA",
					"com.solrator.toolkit.security.provider.RSAKeyPairGenerator");
			// DSA key pairs come from IAIK, RSA and EC key pairs from toolkit classes. The two OID
			// aliases let a DSA key algorithm OID be used as the name.
			put("KeyPairGenerator.DSA",
					"iaik.security.dsa.DSAKeyPairGenerator");
			put("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1", "DSA");
			put("Alg.Alias.KeyPairGenerator.1.3.14.3.2.12", "DSA");
			put("KeyPairGenerator.EC",
					"com.solrator.toolkit.security.crypto.ec.EcKeyPairGenerator");
			// "ECDSA" and the EC public key OID both lead to the EC generator, so the key type
			// name does not depend on the signature scheme.
			put("Alg.Alias.KeyPairGenerator.ECDSA", "EC");
			put("Alg.Alias.KeyPairGenerator.1.2.840.10045.2.1", "EC");
			put("KeyPairGenerator.SPEKE",
					"com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator");
			put("KeyPairGenerator.DH", "iaik.security.dh.DHKeyPairGenerator");
			put("Alg.Alias.KeyPairGenerator.DiffieHellman", "DH");
			// ElGamal key pairs are produced by the DH generator, so ElGamal and DH keys share one
			// parameter format here. The KeyFactory entries below follow the same rule.
			put("Alg.Alias.KeyPairGenerator.ElGamal", "DH");
			put("Alg.Alias.KeyPairGenerator.ELGAMAL", "DH");

			// ---------------------------- KEY FACTORIES --------------------------------
			put("KeyFactory.RSA", "iaik.security.rsa.RSAKeyFactory");
			// The DSA key factory takes the same two OID aliases as the DSA key-pair generator, so
			// a key decoded by OID and a key generated by OID match.
			put("KeyFactory.DSA", "iaik.security.dsa.DSAKeyFactory");
			put("Alg.Alias.KeyFactory.1.3.14.3.2.12", "DSA");
			put("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");
			put("KeyFactory.EC", "com.solrator.toolkit.security.crypto.ec.EcKeyFactory");
			put("Alg.Alias.KeyFactory.ECDSA", "EC");
			put("Alg.Alias.KeyFactory.1.2.840.10045.2.1", "EC");
			put("KeyFactory.DH", "iaik.security.dh.DHKeyFactory");
			put("Alg.Alias.KeyFactory.DiffieHellman", "DH");
			put("Alg.Alias.KeyFactory.ElGamal", "DH");
			put("Alg.Alias.KeyFactory.ELGAMAL", "DH");

			// ---------------------------- ALGORITHM PARAMETERS
			// --------------------------------
			put("AlgorithmParameters.IV",
					"com.solrator.toolkit.security.crypto.cipher.IvParameters");
			// DES and triple-DES names all share the generic IV parameter class, because their
			// parameters consist only of an IV.
			put("Alg.Alias.AlgorithmParameters.DES", "IV");
			put("Alg.Alias.AlgorithmParameters.DEA", "IV");
			put("Alg.Alias.AlgorithmParameters.DESede", "IV");
			put("Alg.Alias.AlgorithmParameters.TripleDES", "IV");
			put("Alg.Alias.AlgorithmParameters.3DES", "IV");
			put("Alg.Alias.AlgorithmParameters.TDEA", "IV");
			put("Alg.Alias.AlgorithmParameters.DESEDE", "IV");
			put("Alg.Alias.AlgorithmParameters.des-ede3-cbc", "IV");
			put("Alg.Alias.AlgorithmParameters.1.2.840.113549.3.7", "IV");
			put("AlgorithmParameters.AES-IV",
					"com.solrator.toolkit.security.crypto.cipher.AesIvParameters");
			// Every AES-CBC name and OID, plus both Rijndael names, resolves to the AES IV
			// parameter class.
			put("Alg.Alias.AlgorithmParameters.AES", "AES-IV");
			put("Alg.Alias.AlgorithmParameters.aes128-CBC", "AES-IV");
			put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.2", "AES-IV");
			put("Alg.Alias.AlgorithmParameters.aes192-CBC", "AES-IV");
			put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.22", "AES-IV");
			put("Alg.Alias.AlgorithmParameters.aes256-CBC", "AES-IV");
			put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.42", "AES-IV");
			put("Alg.Alias.AlgorithmParameters.Rijndael", "AES-IV");
			put("Alg.Alias.AlgorithmParameters.Rijndael-256", "AES-IV");
			put("AlgorithmParameters.CAST128",
					"iaik.security.cipher.CAST128Parameters");
			put("Alg.Alias.AlgorithmParameters.CAST5", "CAST128");
			put("Alg.Alias.AlgorithmParameters.Cast5", "CAST128");
			put("Alg.Alias.AlgorithmParameters.CAST", "CAST128");
			put("Alg.Alias.AlgorithmParameters.cast5CBC", "CAST128");
			// The CAST parameter OID aliases let parameters be decoded from an AlgorithmIdentifier
			// without first mapping the OID to a name.
			put("Alg.Alias.AlgorithmParameters.1.2.840.113533.7.66.10",
					"CAST128");
			put("AlgorithmParameters.CAST3", "com.solrator.toolkit.security.crypto.cipher.Cast3Parameters");
			put("Alg.Alias.AlgorithmParameters.Cast3", "CAST3");
			put("Alg.Alias.AlgorithmParameters.cast3CBC", "CAST3");
			put("Alg.Alias.AlgorithmParameters.1.2.840.113533.7.66.3",
					"CAST3");
			// Added under the same condition as the GCM cipher, so the GCM cipher and its
			// parameters are either both present or both absent.
			if (Version.JAVA_17_API_AVAILABLE) {
				put("AlgorithmParameters.GCM",
						"com.solrator.toolkit.security.crypto.cipher.GcmParameters");
				// These OIDs repeat the GCM cipher aliases, but under the AlgorithmParameters
				// type.
				put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.6", "GCM");
				put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.26", "GCM");
				put("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.46", "GCM");
			}
		} catch (EntrustProviderTamperedException e) {
			throw e;
		}

		// From here on, registrations run outside the try blocks. An exception still propagates
		// out of the constructor in the same way.
		put("AlgorithmParameters.IDEA",
				"com.solrator.toolkit.security.provider.IDEAParameters");
		put("Alg.Alias.AlgorithmParameters.IDEA-CBC", "IDEA");
		put("Alg.Alias.AlgorithmParameters.1.3.6.1.4.1.188.7.1.1.2", "IDEA");

		put("AlgorithmParameters.RC2",
				"iaik.security.cipher.RC2Parameters");
		put("Alg.Alias.AlgorithmParameters.rc2-cbc", "RC2");
		put("Alg.Alias.AlgorithmParameters.1.2.840.113549.3.2", "RC2");
		// AES key wrap parameters have a standard name and one alias, but no OID alias, unlike the
		// AESWrap cipher.
		put("AlgorithmParameters.AesKeyWrap",
				"com.solrator.toolkit.security.crypto.params.AesKeyWrapParameters");
		put("Alg.Alias.AlgorithmParameters.AESKeyWrap",
				"AesKeyWrap");

		// RSA-PSS parameters
		put("AlgorithmParameters.RSAPSS",
				"com.solrator.toolkit.security.crypto.rsa.RsaPssParameters");
		// The PSS parameter OID matches the PSS signature alias, so a signature and its parameters
		// can both be looked up from the same AlgorithmIdentifier.
		put("Alg.Alias.AlgorithmParameters.RSA-PSS",
				"RSAPSS");
		put("Alg.Alias.AlgorithmParameters.id-RSASSA-PSS",
				"RSAPSS");
		put("Alg.Alias.AlgorithmParameters.1.2.840.113549.1.1.10",
				"RSAPSS");

		// RSA-OAEP parameters
		put("AlgorithmParameters.RSA-OAEP",
				"com.solrator.toolkit.security.crypto.rsa.RsaOAEPParameter");
		// The OAEP parameter aliases reuse the OAEP cipher transformation names, so parameters can
		// be requested with the same string used for the cipher.
		put("Alg.Alias.AlgorithmParameters.RSA/OAEP",
				"RSA-OAEP");
		put("Alg.Alias.AlgorithmParameters.RSA/OAEP/PKCS1Padding",
				"RSA-OAEP");
		put("Alg.Alias.AlgorithmParameters.1.2.840.113549.1.1.7",
				"RSA-OAEP");

		// EC parameters
		put("AlgorithmParameters.EC",
				"com.solrator.toolkit.security.crypto.ec.EcAlgorithmParameters");
		// EC parameters are reachable by "EC", "ECDSA" and the EC key OID, like the key factory
		// and key-pair generator above.
		put("Alg.Alias.AlgorithmParameters.ECDSA",
				"EC");
		put("Alg.Alias.AlgorithmParameters.1.2.840.10045.2.1",
				"EC");
		// Parameters for the SPECIFIED ECDSA signature carry the digest that the signature class
		// reads from them. The three aliases match those of the signature entry.
		put("AlgorithmParameters.SPECIFIEDwithECDSA",
				"com.solrator.toolkit.security.crypto.ec.EcdsaWithSpecifiedParameters");
		put("Alg.Alias.AlgorithmParameters.SPECIFIED/ECDSA",
				"SPECIFIEDwithECDSA");
		put("Alg.Alias.AlgorithmParameters.ecdsa-with-Specified",
				"SPECIFIEDwithECDSA");
		put("Alg.Alias.AlgorithmParameters.1.2.840.10045.4.3",
				"SPECIFIEDwithECDSA");
		put("AlgorithmParameters.CMS-PWRI-KEK",
				"iaik.security.cipher.PWRIKekWrapParameters");

		// The keystore is reached only by the type name registered here, with no aliases.
		put("KeyStore.Entrust",
				"com.solrator.toolkit.credentials.EntrustKeyStoreSpi");

		// Four trust manager names, including the platform-specific "SunX509" and "IbmX509", all
		// map to one class. Code that asks for a vendor's name gets this provider's implementation
		// when this provider is chosen.
		put("TrustManagerFactory.PKIX",
				"com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
		put("TrustManagerFactory.X509",
				"com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
		put("TrustManagerFactory.SunX509",
				"com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
		put("TrustManagerFactory.IbmX509",
				"com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");

		// Key manager factories follow the same pattern, but "PKIX" is not registered for them.
		put("KeyManagerFactory.X509",
				"com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
		put("KeyManagerFactory.SunX509",
				"com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
		put("KeyManagerFactory.IbmX509",
				"com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");

		// The X.509 certificate factory is not implemented here. An implementation class is
		// borrowed from another provider, and if nothing suitable is found no X.509 entry is
		// added.
		registerCertificateFactory("X.509");
		// Card-verifiable certificates, their requests and a wrapper format each get their own
		// CertificateFactory type, served by classes in the eac keystore package.
		put("CertificateFactory.CV", "com.solrator.toolkit.eac.keystore.CvCertificateFactorySpi");
		put("CertificateFactory.CVCertRequest", "com.solrator.toolkit.eac.keystore.CvCertificateRequestFactorySpi");
		put("CertificateFactory.CVDataWrapper", "com.solrator.toolkit.eac.keystore.CvCertificateWrapperFactorySpi");

		// Loads the IAIK ASN.1, AlgorithmID and X509Extensions classes before the register calls
		// below use X509Extensions.
		Util.loadClass("iaik.asn1.ASN1", true);
		Util.loadClass("iaik.asn1.structures.AlgorithmID", true);
		Util.loadClass("iaik.x509.X509Extensions", true);

		// Each call ties an extension's OID to its class in the IAIK extension registry. When a
		// certificate or CRL extension with that OID is parsed, this class is used. Registration
		// is global, so it affects every user of X509Extensions in the VM, not just this provider.
		X509Extensions.register(CertificateIssuer.oid,
				CertificateIssuer.class);

		X509Extensions.register(HoldInstructionCode.oid,
				HoldInstructionCode.class);

		X509Extensions.register(InvalidityDate.oid,
				InvalidityDate.class);

		X509Extensions.register(IssuingDistributionPoint.oid,
				IssuingDistributionPoint.class);

		X509Extensions.register(EntrustVersInfo.oid,
				EntrustVersInfo.class);

		X509Extensions.register(KeyAttributes.oid,
				KeyAttributes.class);

		// The "Old" extension classes are registered under their own OIDs, separate from the
		// current extension classes.
		X509Extensions.register(OldAuthorityKeyIdentifier.oid,
				OldAuthorityKeyIdentifier.class);

		X509Extensions.register(OldBasicConstraints.oid,
				OldBasicConstraints.class);

		X509Extensions.register(OldCRLDistributionPoints.oid,
				OldCRLDistributionPoints.class);

		X509Extensions.register(OldIssuingDistributionPoint.oid,
				OldIssuingDistributionPoint.class);

		X509Extensions.register(PKCS12ExportPermission.oid,
				PKCS12ExportPermission.class);

		// The last registration. Nothing after it can fail, so construction has finished once this
		// returns.
		X509Extensions.register(InhibitAnyPolicy.oid,
				InhibitAnyPolicy.class);
	}

	/**
	 * Copies the implementation class registered for the given certificate
	 * type by the currently preferred provider, unless that provider is this
	 * toolkit or IAIK.
	 */
	private void registerCertificateFactory(String certificateType) {
		// CertificateFactory.getInstance without a provider name takes the most preferred
		// installed provider that offers the type.
		try {
			java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory
					.getInstance(certificateType);
			if (cf == null) {
				return;
			}

			// The remaining null checks stop quietly, leaving nothing registered rather than
			// throwing during construction.
			java.security.Provider pr = cf.getProvider();
			if (pr == null) {
				return;
			}

			Class prc = pr.getClass();
			if (prc == null) {
				return;
			}

			String prn = pr.getName();
			if (prn == null) {
				return;
			}

			// Lower-cased before the prefix tests, so the comparison ignores case. The prefixes
			// are compared with the provider's name, not its class name.
			String pl = prn.toLowerCase();
			if (pl.startsWith("com.solrator.toolkit.")) {
				return;
			}
			if (pl.startsWith("iaik.")) {
				return;
			}

			// For "X.509" the keys become "CertificateFactory.X.509" and
			// "Alg.Alias.CertificateFactory.X.509".
			String svcId = "CertificateFactory." + certificateType;
			String svcAlias = "Alg.Alias." + svcId;

			// Reads the other provider's property table directly. If the type is only an alias
			// there, such as "X.509" pointing at "X509", the alias value is used to fetch the
			// class under its standard name.
			String value = pr.getProperty(svcId);
			if (value == null) {
				String stdName = pr.getProperty(svcAlias);
				if (stdName != null) {
					value = pr.getProperty("CertificateFactory."
							+ stdName);
				}
			}

			// When neither the direct key nor the alias leads to a class, nothing is added.
			if (value == null) {
				return;
			}

			// Stores the other provider's class name under this provider's key. The class is only
			// loaded later, when this provider is asked for the type.
			put(svcId, value);
		} catch (Exception e) {
			// Any failure, including no installed provider offering the type, is swallowed, and
			// the provider simply has no entry for this type.
			return;
		}
	}

	/**
	 * On OS/390 and z/OS, checks that a valid platform license is present and
	 * exits the VM when it is not.
	 */
	static final void verifyLicense() {

		// The flag is set before the check runs, so a check that fails and exits is not retried.
		if (initialized)
			return;
		initialized = true;
		// When "os.name" is missing the default "UNIX" is used, which matches neither name below,
		// so no check is made.
		String name = System.getProperty("os.name", "UNIX");

		// Matching ignores case. On every other platform this method does nothing beyond setting
		// the flag.
		if (name.equalsIgnoreCase("OS/390") || name.equalsIgnoreCase("Z/OS")) {
			try {
				// The license source is loaded by name through reflection and must implement the
				// license interface. If the class is missing, cannot be created or has the wrong
				// type, the exception path below runs.
				license l = (license) Class.forName(
						"com.solrator.toolkit.security.provider.licenseImpl").newInstance();
				String licence = l.getLicenseString();
				if (!verifyLicenseString(licence)) {
					System.err.println(noLicenseMessage);
					// Exits with status 0 even though the license failed, so a caller cannot tell
					// the failure from a normal exit by its status.
					System.exit(0);
				}
			} catch (Exception e) {
				// Covers reflection failures and every checked exception from verifyLicenseString,
				// such as a missing digest or signature algorithm, with the same message and exit.
				System.err.println(noLicenseMessage);
				System.exit(0);
			}
		}
	}

	/**
	 * Verifies the license provided in the licenseString parameter.
	 * <p>
	 * The license is a hex string made of the license data, followed by a
	 * 20 byte SHA-1 digest of the license data concatenated with a fixed
	 * number, followed by a 128 byte RSA signature over the same
	 * concatenation and the digest.
	 * 
	 * @param licenseString the string representation of the license key
	 * @return a boolean indicating the success of the license verification
	 *         operation
	 */
	private static final boolean verifyLicenseString(String licenseString)
			throws NoSuchAlgorithmException, InvalidKeyException,
			SignatureException, NoSuchProviderException {

		// Make sure that the providers are set up before the cryptographic
		// primitives below are used.
		Initializer.getInstance().setProviders();

		// Create ByteArray object from the hex-string licenseString.
		ByteArray repBA = new ByteArray();
		// Decodes the hex text into bytes. Any decoding failure propagates to verifyLicense as an
		// exception rather than a false result.
		repBA.fromHexString(licenseString);
		byte[] the_license = repBA.getArray();

		// The license blob must be at least 149 bytes in length
		if (the_license.length < 149) {
			// 149 is the 148 bytes of digest and signature plus at least one byte of license data.
			return (false);
		}

		// Split the license into the license data, the 20 byte digest and
		// the 128 byte signature.
		byte[] signature1 = new byte[20];
		byte[] signature2 = new byte[128];
		// Worked example: a 200-byte license gives 52 bytes of data (offsets 0 to 51), the digest
		// at offsets 52 to 71 and the signature at offsets 72 to 199.
		byte[] license_Part1 = new byte[the_license.length - 148];
		// The digest starts 148 bytes from the end, which is 20 + 128.
		System.arraycopy(the_license, the_license.length - 148, signature1, 0,
				20);
		// The signature is always the final 128 bytes.
		System.arraycopy(the_license, the_license.length - 128, signature2, 0,
				128);
		System.arraycopy(the_license, 0, license_Part1, 0, the_license.length
				- 148);

		// Concatenate the license data with the fixed number.
		BigInteger widow_Maker_Number = new BigInteger(
				"1552551556678883828818388288382");
		// The hashed message is the license data followed by the two's-complement big-endian bytes
		// of the fixed number, as produced by BigInteger.toByteArray.
		ByteArray concatenate_bytes = new ByteArray(license_Part1);
		concatenate_bytes.append(widow_Maker_Number.toByteArray());

		// Obtain a SHA1 hash of the concatenation.
		byte[] digest = AlgorithmID.MessageDigestAlgs.id_sha1
				.getEntrustMessageDigestInstance().digest(
						concatenate_bytes.getArray());

		// Compare the SHA1 hash with the digest contained in the license.
		ByteArray sig = new ByteArray(signature1);
		ByteArray sig_dig = new ByteArray(digest);
		// A digest mismatch rejects the license before any RSA work is done.
		if (!sig.isEqual(sig_dig)) {
			return (false);
		}

		// Public key used to verify the license signature.
		ByteArray mba = new ByteArray();
		// A fixed hex-encoded RSA public key that the license signature must verify against.
		mba
				.fromHexString("30819f300d06092a864886f70d010101050003818d0030818902818100a89d01bb7ec5f9074ab398bdc0572ab8f84fe9cc81f15a0d4d9a7d0cd0c541652a2115ef855f7ff6ad38af189e5e492f4b322afd1d93351906eeb5e5501abdf2d500246b9ac1ce82a73f6da2a0e18394ca52dc3fefe559d8c62b65d32c18d71f939323f41dc406d393c62476d4e0628c7c4e801cdab6615aeff0a0e8425fff990203010001");
		// Built from the decoded bytes by the IAIK RSAPublicKey constructor. A malformed encoding
		// throws, which verifyLicense treats as a failed license.
		RSAPublicKey pubKey1 = new RSAPublicKey(mba.getArray());

		// Verify the signature over the concatenation and the digest.
		Signature sigAlg = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption
				.getEntrustSignatureInstance();
		// SHA-1 with RSA, obtained through the toolkit's own signature lookup, which is why the
		// providers were set up at the start of this method.
		sigAlg.initVerify(pubKey1);
		sigAlg.update(concatenate_bytes.getArray());
		// The signed message is the data, then the fixed number's bytes, then the embedded digest.
		// The digest is fed in after the concatenation, so the signature also covers it.
		sigAlg.update(signature1);

		// The signature must be exactly the 128 bytes taken from the end of the license.
		boolean verify = sigAlg.verify(signature2);
		if (!verify) {
			return (false);
		}

		// Reached only when the length, digest and signature checks have all passed.
		return (true);
	}
}
