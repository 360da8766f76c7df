/*
 * Builds a JCA provider whose property table maps algorithm names to implementation class names
 * for digests, signatures, key pair generation, SPEKE key agreement, ciphers, MACs, key
 * generation, key factories, algorithm parameters, random generators and a key store. A
 * "Type.Name" entry names the class, and an "Alg.Alias.Type.Other" entry sends a second name to a
 * name registered under the same type. Classes are given as strings, so a wrong one surfaces only
 * when that algorithm is requested. The constructor then loads IAIK ASN.1 classes and registers
 * certificate extension classes through static calls whose effect outlives this object.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.x509.extensions.EntrustVersInfo;
import com.solrator.toolkit.x509.extensions.KeyAttributes;
import com.solrator.toolkit.x509.extensions.OldAuthorityKeyIdentifier;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;
import com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints;

import iaik.utils.Util;
import iaik.x509.X509Extensions;

import java.security.Provider;

/**
 * A Security Provider for Entrust.
 * <p>
 * This Security Provider can be used by PKCS#11 wrapper classes in version
 * v1.01 of the Entrust security provider.
 */

public final class EntrustPKCS11 extends Provider
{

  /**
   * All work happens here, so every new instance rebuilds the table and repeats the static
   * registrations. The object serves no lookups until it is added with Security.addProvider or
   * passed to a getInstance call.
   */
  public EntrustPKCS11()
  {
    // The first argument is the name that getInstance(algorithm, providerName) and
    // Security.getProvider match against, so renaming it breaks callers that select this provider
    // by name.
    super("Entrust", 1.01, "Entrust Security Provider v1.01 for PKCS11");

    // MessageDigest Algorithms

    put("MessageDigest.MD5", "com.solrator.toolkit.security.crypto.digest.MD5");

    // SHA-1 and SHA are aliases, so getInstance("SHA-1") or getInstance("SHA") yields the same
    // class as "SHA1"; an alias must point to the exact registered name, never to a class.
    put("MessageDigest.SHA1", "com.solrator.toolkit.security.crypto.digest.SHA1");
    put("Alg.Alias.MessageDigest.SHA-1", "SHA1");
    put("Alg.Alias.MessageDigest.SHA", "SHA1");

    put("MessageDigest.SHA256", "com.solrator.toolkit.security.crypto.digest.SHA256");
    put("Alg.Alias.MessageDigest.SHA-256", "SHA256");

    put("MessageDigest.SHA384", "com.solrator.toolkit.security.crypto.digest.SHA384");
    put("Alg.Alias.MessageDigest.SHA-384", "SHA384");

    put("MessageDigest.SHA512", "com.solrator.toolkit.security.crypto.digest.SHA512");
    put("Alg.Alias.MessageDigest.SHA-512", "SHA512");

    // Signature Algorithms

    // Raw DSA
    put("Signature.EntrustRawDSA", "com.solrator.toolkit.security.provider.EntrustDSA$Raw");
    // The target class string uses $Raw, the binary name of the nested class Raw inside
    // EntrustDSA, which reflective loading requires; RawDSA is a second name for that engine.
    put("Alg.Alias.Signature.RawDSA", "EntrustRawDSA");

    // DSA (signature on SHA-1 hash of incoming data)
    put("Signature.DSA", "com.solrator.toolkit.security.provider.EntrustDSA");
    put("Alg.Alias.Signature.SHA/DSA", "DSA");
    put("Alg.Alias.Signature.SHA-1/DSA", "DSA");
    put("Alg.Alias.Signature.DSS", "DSA");
    // Dotted object identifiers are registered as aliases too, so an identifier string read from
    // encoded data can be passed straight to Signature.getInstance.
    put("Alg.Alias.Signature.1.3.14.3.2.13", "DSA");
    put("Alg.Alias.Signature.1.3.14.3.2.27", "DSA");
    put("Alg.Alias.Signature.1.3.14.3.2.29", "DSA");
    put("Alg.Alias.Signature.1.2.840.10040.4.3", "DSA");
    put("Alg.Alias.Signature.SHAwithDSA", "DSA");
    put("Alg.Alias.Signature.SHA1withDSA", "DSA");

    // SHA-1withRSA
    put("Signature.SHA/RSA", "iaik.security.rsa.ShaRSASignature");
    // The standard name here contains a slash, SHA/RSA, so every alias below, dotted identifiers
    // included, must name that exact string.
    put("Alg.Alias.Signature.SHA-1/RSA", "SHA/RSA");
    put("Alg.Alias.Signature.SHAWithRSA", "SHA/RSA");
    put("Alg.Alias.Signature.SHA1WithRSA", "SHA/RSA");
    put("Alg.Alias.Signature.SHAwithRSA", "SHA/RSA");
    put("Alg.Alias.Signature.SHA1withRSA", "SHA/RSA");
    put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA/RSA");
    put("Alg.Alias.Signature.1.3.14.3.2.29", "SHA/RSA");

    // MD5withRSA
    put("Signature.MD5/RSA", "iaik.security.rsa.Md5RSASignature");
    put("Alg.Alias.Signature.MD5WithRSA", "MD5/RSA");
    put("Alg.Alias.Signature.1.2.840.113549.1.1.4", "MD5/RSA");
    put("Alg.Alias.Signature.MD5withRSA", "MD5/RSA");

    // MD2withRSA
    put("Signature.MD2/RSA", "iaik.security.rsa.Md2RSASignature");
    put("Alg.Alias.Signature.MD2WithRSA", "MD2/RSA");
    put("Alg.Alias.Signature.MD2withRSA", "MD2/RSA");
    put("Alg.Alias.Signature.1.2.840.113549.1.1.2", "MD2/RSA");

    // SSL RSA signature
    put("Signature.SSL/RSA", "com.solrator.toolkit.security.crypto.signature.SslRsaSignature");

    // Key Pair Generation Algorithms

    put("KeyPairGenerator.RSA", "com.solrator.toolkit.security.provider.RSAKeyPairGenerator");
    put("KeyPairGenerator.DSA", "iaik.security.dsa.DSAKeyPairGenerator");
    put("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1", "DSA");
    put("Alg.Alias.KeyPairGenerator.1.3.14.3.2.12", "DSA");
    put("KeyPairGenerator.SPEKE", "com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator");

    // Key Agreement Algorithm

    put("KeyAgreement.SPEKE", "com.solrator.toolkit.roaming.speke.SPEKEKeyAgreement");

    // Symmetric Key Algorithms

    // DES engine
    put("Cipher.DES", "iaik.security.cipher.DES");
    // DES-CBC is a whole alias name; a transformation such as "DES/CBC/PKCS5Padding" reaches this
    // engine through the DES entry, not through this alias.
    put("Alg.Alias.Cipher.DES-CBC", "DES");

    // DESede engine
    put("Cipher.DESede", "iaik.security.cipher.TripleDES");
    // Here DESede is the standard cipher name and 3DES an alias, while the key generator section
    // registers 3DES as standard and DESede as its alias.
    put("Alg.Alias.Cipher.3DES", "DESede");
    put("Alg.Alias.Cipher.DES-EDE3", "DESede");
    put("Alg.Alias.Cipher.DES-EDE3-CBC", "DESede");

    // CAST128 Cipher
    put("Cipher.CAST128", "iaik.security.cipher.CAST128");
    put("Alg.Alias.Cipher.CAST5", "CAST128");
    put("Alg.Alias.Cipher.CAST", "CAST128");

    // RC2 Cipher
    put("Cipher.RC2", "iaik.security.cipher.RC2");
    put("Alg.Alias.Cipher.RC2-CBC", "RC2");

    // RC4 Cipher
    put("Cipher.RC4", "iaik.security.cipher.RC4");

    // PBE with MD5 and DES Cipher
    put("Cipher.PbeWithMD5AndDES_CBC", "iaik.security.cipher.PbeWithMD5AndDES_CBC");

    // PBE with SHA and TripleDES Cipher
    put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");

    // SHA and RC2-40 Cipher
    put("Cipher.PbeWithSHAAnd40BitRC2_CBC", "iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC");

    // RSA Cipher
    put("Cipher.RSA", "com.solrator.toolkit.security.crypto.rsa.RsaCipher");

    // MAC Algorithms

    put("Mac.CAST128Mac", "com.solrator.toolkit.security.crypto.mac.Cast128Mac");
    // Aliases are scoped by service type, so CAST128 here names the MAC while the same string
    // under Cipher names the cipher; Mac.getInstance("CAST128") yields Cast128Mac.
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

    put("Mac.IDEAMac", "com.solrator.toolkit.security.crypto.mac.IdeaMac");
    put("Alg.Alias.Mac.IDEA-MAC", "IDEAMac");
    put("Alg.Alias.Mac.IDEA", "IDEAMac");

    put("Mac.3DESMac", "com.solrator.toolkit.security.crypto.mac.TripleDesMac");
    put("Alg.Alias.Mac.3DES-MAC", "3DESMac");
    put("Alg.Alias.Mac.3DES", "3DESMac");
    put("Alg.Alias.Mac.TripleDESMac", "3DESMac");
    put("Alg.Alias.Mac.TripleDES-MAC", "3DESMac");
    put("Alg.Alias.Mac.TripleDES", "3DESMac");
    put("Alg.Alias.Mac.DESedeMac", "3DESMac");
    put("Alg.Alias.Mac.DESede-MAC", "3DESMac");
    put("Alg.Alias.Mac.DESede", "3DESMac");

    // Key Generator Modules

    // DES Key Generator
    put("KeyGenerator.DES", "iaik.security.cipher.DESKeyGenerator");

    // TripleDES Key Generator
    put("KeyGenerator.3DES", "iaik.security.cipher.TripleDESKeyGenerator");
    // Requesting the key generator "DESede" resolves to the 3DES entry, the reverse of the cipher
    // naming.
    put("Alg.Alias.KeyGenerator.DESede", "3DES");

    // CAST128 Key Generator
    put("KeyGenerator.CAST128", "iaik.security.cipher.CAST128KeyGenerator");
    put("Alg.Alias.KeyGenerator.CAST5", "CAST128");
    put("Alg.Alias.KeyGenerator.CAST", "CAST128");

    // RC2 Key Generator
    put("KeyGenerator.RC2", "iaik.security.cipher.RC2KeyGenerator");

    // RC4 Key Generator
    put("KeyGenerator.RC4", "iaik.security.cipher.RC4KeyGenerator");

    // Key Factories

    // RSA Key Factory
    put("KeyFactory.RSA", "iaik.security.rsa.RSAKeyFactory");

    // DSA Key Factory
    put("KeyFactory.DSA", "iaik.security.dsa.DSAKeyFactory");
    // This is the same identifier as the DSA key pair generator alias, so one dotted identifier
    // reaches both the DSA key factory and the key pair generator.
    put("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");

    // Algorithm Parameter Engines

    put("AlgorithmParameters.PasswordBasedMac", "com.solrator.toolkit.asn1.structures.PasswordBasedMacParameters");

    // Cipher aliases do not carry over to this type: this provider answers AlgorithmParameters
    // requests for "Cast5" but has no entry or alias for "CAST128".
    put("AlgorithmParameters.Cast5", "iaik.security.cipher.CAST128Parameters");

    put("AlgorithmParameters.Cast5Mac", "com.solrator.toolkit.asn1.structures.Cast5MacParameters");

    // IDEAParameters accepts an IvParameterSpec or IDEAParameterSpec whose IV is null or exactly 8
    // bytes, and encodes it in DER through IDEAParameterSpec.
    put("AlgorithmParameters.IDEA", "com.solrator.toolkit.security.provider.IDEAParameters");

    // SecureRandom Engines

    put("SecureRandom.ANSI", "com.solrator.toolkit.security.crypto.random.X9_31usingAES256");
    // The ANSI name maps to the AES-256 based class and X917 to the triple DES based one, each
    // obtained with SecureRandom.getInstance(name, provider).
    put("SecureRandom.X917", "com.solrator.toolkit.security.crypto.random.X9_31using3DES");
    // Entrust Keystore Additions

    put("KeyStore.Entrust", "com.solrator.toolkit.credentials.EntrustKeyStoreSpi");


    // Loads the Entrust supported ObjectIdentifier to Name mappings in addition to the IAIK ones.

    Util.loadClass("iaik.asn1.ASN1", true);
    // Both loads run unconditionally during construction, and their effect lands on IAIK classes,
    // not on this provider's property table.
    Util.loadClass("iaik.asn1.structures.AlgorithmID", true);

    // Allows for easy decoding of X509 certificate objects

    Util.loadClass("iaik.x509.X509Extensions", true);
    // Each call pairs an extension class with its own oid constant, so X509Extensions can build
    // that class when it meets the identifier. The call is static, so the pairing applies
    // JVM-wide.
    X509Extensions.register(com.solrator.toolkit.x509.extensions.CertificateIssuer.oid, com.solrator.toolkit.x509.extensions.CertificateIssuer.class);
    X509Extensions.register(com.solrator.toolkit.x509.extensions.HoldInstructionCode.oid, com.solrator.toolkit.x509.extensions.HoldInstructionCode.class);

    X509Extensions.register(com.solrator.toolkit.x509.extensions.InvalidityDate.oid, com.solrator.toolkit.x509.extensions.InvalidityDate.class);
    X509Extensions.register(com.solrator.toolkit.x509.extensions.IssuingDistributionPoint.oid, com.solrator.toolkit.x509.extensions.IssuingDistributionPoint.class);

    X509Extensions.register(EntrustVersInfo.oid, EntrustVersInfo.class);
    X509Extensions.register(KeyAttributes.oid, KeyAttributes.class);

    X509Extensions.register(OldAuthorityKeyIdentifier.oid, OldAuthorityKeyIdentifier.class);
    X509Extensions.register(OldBasicConstraints.oid, OldBasicConstraints.class);
    X509Extensions.register(OldCRLDistributionPoints.oid, OldCRLDistributionPoints.class);
    X509Extensions.register(com.solrator.toolkit.x509.extensions.IssuingDistributionPoint.oid, com.solrator.toolkit.x509.extensions.IssuingDistributionPoint.class);

  }

}
