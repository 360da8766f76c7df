package com.solrator.toolkit.asn1.structures;

import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * The toolkit's algorithm identifier: an ASN.1 AlgorithmIdentifier (see the superclass, which
 * does the encoding and knows each object identifier's JCA name) that also hands out the JCA
 * engines for it from the toolkit's provider, and groups the algorithms the toolkit uses in
 * {@link MessageDigestAlgs}, {@link SignatureAlgs} and {@link CipherAlgs}.
 * <p>
 * Each object identifier is written once: the constants here take theirs from the superclass's
 * table and from {@link ObjectID.Algorithms}; only the algorithms missing there are defined
 * below, and in the same table, so any identifier with the same object identifier (a decoded
 * one, say) maps to the same JCA name.
 */
public class AlgorithmID extends iaik.asn1.structures.AlgorithmID {

    // Algorithms the superclass's table lacks. Creating them enters them in that table.
    private static final AlgorithmID MD2 =
        new AlgorithmID("1.2.840.113549.2.2", "MD2", "MD2");
    /**
     * These are created in the static initializer, before any nested-class constant or decoded
     * identifier asks the table for a JCA name.
     */
    private static final AlgorithmID MD5_WITH_RSA =
        new AlgorithmID("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA");
    private static final AlgorithmID ECDSA_WITH_RECOMMENDED =
        new AlgorithmID("1.2.840.10045.4.2", "ecdsa-with-Recommended", "RECOMMENDEDwithECDSA");
    private static final AlgorithmID CAST3_CBC =
        new AlgorithmID("1.2.840.113533.7.66.3", "CAST3-CBC", "CAST3/CBC/PKCS5Padding");
    private static final AlgorithmID RC4 =
        new AlgorithmID("1.2.840.113549.3.4", "RC4", "RC4");
    static {
        new AlgorithmID(ObjectID.Algorithms.id_aes128_GCM.getID(), "AES-128-GCM", "AES/GCM/NoPadding");
        new AlgorithmID(ObjectID.Algorithms.id_aes192_GCM.getID(), "AES-192-GCM", "AES/GCM/NoPadding");
        new AlgorithmID(ObjectID.Algorithms.id_aes256_GCM.getID(), "AES-256-GCM", "AES/GCM/NoPadding");
    }

    /** Key sizes in bits of the ciphers whose key size is fixed, by object identifier. */
    private static final Map<ObjectID, Integer> keySizes = new HashMap<ObjectID, Integer>();
    static {
        keySizes.put(iaik.asn1.structures.AlgorithmID.aes_128_CBC.getAlgorithm(), 128);
        keySizes.put(iaik.asn1.structures.AlgorithmID.aes_192_CBC.getAlgorithm(), 192);
        keySizes.put(iaik.asn1.structures.AlgorithmID.aes_256_CBC.getAlgorithm(), 256);
        keySizes.put(ObjectID.Algorithms.id_aes128_GCM, 128);
        keySizes.put(ObjectID.Algorithms.id_aes192_GCM, 192);
        keySizes.put(ObjectID.Algorithms.id_aes256_GCM, 256);
        // DES counts its parity bits: 8 key bytes give 64. Triple DES takes 24 bytes, giving 192.
        keySizes.put(iaik.asn1.structures.AlgorithmID.des_CBC.getAlgorithm(), 64);
        keySizes.put(iaik.asn1.structures.AlgorithmID.des_EDE3_CBC.getAlgorithm(), 192);
        keySizes.put(iaik.asn1.structures.AlgorithmID.idea_CBC.getAlgorithm(), 128);
    }

    /** Message digest algorithms. */
    public static class MessageDigestAlgs {
        public static final AlgorithmID md2 = MD2;
        public static final AlgorithmID md5 = of(iaik.asn1.structures.AlgorithmID.md5);
        public static final AlgorithmID id_sha1 = of(iaik.asn1.structures.AlgorithmID.sha1);
        public static final AlgorithmID id_sha224 = of(iaik.asn1.structures.AlgorithmID.sha224);
        public static final AlgorithmID id_sha256 = of(iaik.asn1.structures.AlgorithmID.sha256);
        public static final AlgorithmID id_sha384 = of(iaik.asn1.structures.AlgorithmID.sha384);
        public static final AlgorithmID id_sha512 = of(iaik.asn1.structures.AlgorithmID.sha512);

        /**
         * @return the length in bytes of the digests of the given algorithm
         * @exception NoSuchAlgorithmException if no provider implements it
         */
        public static int getDigestLength(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
            return digestAlgorithm.getMessageDigestInstance().getDigestLength();
        }
    }

    /** Signature algorithms. */
    public static class SignatureAlgs {
        public static final AlgorithmID md5WithRSAEncryption = MD5_WITH_RSA;
        public static final AlgorithmID sha1WithRSAEncryption = of(iaik.asn1.structures.AlgorithmID.sha1WithRSAEncryption);
        public static final AlgorithmID sha224WithRSAEncryption = of(iaik.asn1.structures.AlgorithmID.sha224WithRSAEncryption);
        public static final AlgorithmID sha256WithRSAEncryption = of(iaik.asn1.structures.AlgorithmID.sha256WithRSAEncryption);
        public static final AlgorithmID sha384WithRSAEncryption = of(iaik.asn1.structures.AlgorithmID.sha384WithRSAEncryption);
        public static final AlgorithmID sha512WithRSAEncryption = of(iaik.asn1.structures.AlgorithmID.sha512WithRSAEncryption);
        public static final AlgorithmID dsaWithSHA1 = of(iaik.asn1.structures.AlgorithmID.dsaWithSHA1);
        public static final AlgorithmID ecdsaWithSHA1 = of(iaik.asn1.structures.AlgorithmID.ecdsaWithSHA1);
        public static final AlgorithmID ecdsa_with_Sha224 = of(iaik.asn1.structures.AlgorithmID.ecdsa_with_Sha224);
        public static final AlgorithmID ecdsa_with_Sha256 = of(iaik.asn1.structures.AlgorithmID.ecdsa_with_Sha256);
        public static final AlgorithmID ecdsa_with_Sha384 = of(iaik.asn1.structures.AlgorithmID.ecdsa_with_Sha384);
        public static final AlgorithmID ecdsa_with_Sha512 = of(iaik.asn1.structures.AlgorithmID.ecdsa_with_Sha512);
        public static final AlgorithmID ecdsa_with_Specified = of(iaik.asn1.structures.AlgorithmID.ecdsa_with_Specified);
        public static final AlgorithmID ecdsa_with_Recommended = ECDSA_WITH_RECOMMENDED;
    }

    /** Encryption algorithms. */
    public static class CipherAlgs {
        public static final AlgorithmID rsaEncryption = of(iaik.asn1.structures.AlgorithmID.rsaEncryption);
        public static final AlgorithmID desCBC = of(iaik.asn1.structures.AlgorithmID.des_CBC);
        public static final AlgorithmID des_EDE3_CBC = of(iaik.asn1.structures.AlgorithmID.des_EDE3_CBC);
        public static final AlgorithmID rc2CBC = of(iaik.asn1.structures.AlgorithmID.rc2_CBC);
        public static final AlgorithmID rc4 = RC4;
        public static final AlgorithmID ideaCBC = of(iaik.asn1.structures.AlgorithmID.idea_CBC);
        public static final AlgorithmID cast3CBC = CAST3_CBC;
        public static final AlgorithmID cast5CBC = of(iaik.asn1.structures.AlgorithmID.cast5_CBC);
        public static final AlgorithmID id_aes128_CBC = of(iaik.asn1.structures.AlgorithmID.aes_128_CBC);
        public static final AlgorithmID id_aes192_CBC = of(iaik.asn1.structures.AlgorithmID.aes_192_CBC);
        public static final AlgorithmID id_aes256_CBC = of(iaik.asn1.structures.AlgorithmID.aes_256_CBC);
    }

    /** The identifier with the same object identifier as the superclass constant, no parameters. */
    private static AlgorithmID of(iaik.asn1.structures.AlgorithmID algorithm) {
        // The parameters of the superclass constant are not copied; the new identifier has none.
        return new AlgorithmID(algorithm.getAlgorithm());
    }

    /** Defines (and enters in the table) an algorithm the superclass's table lacks. */
    private AlgorithmID(String oid, String name, String jcaName) {
        super(oid, name, jcaName);
    }

    public AlgorithmID(ObjectID algorithm) {
        super(algorithm);
    }

    /**
     * Decodes an AlgorithmIdentifier.
     */
    public AlgorithmID(ASN1Object obj) throws CodingException {
        super(obj);
    }

    /**
     * A copy of the given identifier; the parameters object is shared, as with clone().
     */
    public AlgorithmID(iaik.asn1.structures.AlgorithmID other) {
        super(other.getAlgorithm(), other.getParameter());
    }

    public ASN1Object getParameters() {
        return getParameter();
    }

    public void setParameters(ASN1Object parameters) {
        setParameter(parameters);
    }

    /**
     * @return whether both identify the same algorithm; the parameters are not compared
     */
    public boolean equalOIDs(AlgorithmID other) {
        // A null argument gives false. Identifiers differing only in parameters, such as RC2 with
        // different key bits, count as equal here.
        return other != null && getAlgorithm().equals(other.getAlgorithm());
    }

    /**
     * @return the JCA name that implements the algorithm, such as "SHA-256", "SHA256withRSA" or
     *         "AES/CBC/PKCS5Padding"; the dotted object identifier if none is known (providers
     *         register their algorithms under that form too)
     */
    public String getJCAAlgName() {
        try {
            return getImplementationName();
        } catch (NoSuchAlgorithmException e) {
            // Providers also register algorithms under the dotted object identifier, so the
            // fallback can still find an engine.
            return getAlgorithm().getID();
        }
    }

    /**
     * @return the JCA name of the keys of the algorithm, such as "AES" or "DESede"
     */
    public String getJCAKeyName() {
        String name = getJCAAlgName();
        int slash = name.indexOf('/');
        // "AES/CBC/PKCS5Padding" gives "AES". A name without a slash, such as "SHA256withRSA", is
        // returned unchanged.
        return slash < 0 ? name : name.substring(0, slash);
    }

    /**
     * @return the key size in bits of this encryption algorithm; for CAST5 and RC2 it is read from
     *         the parameters
     * @exception NoSuchAlgorithmException if it is no encryption algorithm of a known key size, or
     *            its parameters cannot be read
     */
    public int getSymmetricKeySize() throws NoSuchAlgorithmException {
        // Ciphers with a fixed key size are answered from the table before the parameters are
        // looked at, so their parameters never cause a failure.
        Integer size = keySizes.get(getAlgorithm());
        if (size != null) {
            return size.intValue();
        }
        ASN1Object params = getParameter();
        try {
            if (equalOIDs(CipherAlgs.cast5CBC)) {
                // CAST5CBCParameters ::= SEQUENCE { iv OCTET STRING DEFAULT 0, keyLength INTEGER }
                if (params != null && params.isA(ASN.SEQUENCE) && params.countComponents() > 0) {
                    // The key length is taken from the last component because the iv, having a
                    // DEFAULT, may be left out and the key length would then come first.
                    ASN1Object keyLength = params.getComponentAt(params.countComponents() - 1);
                    if (keyLength.isA(ASN.INTEGER)) {
                        return ((BigInteger) keyLength.getValue()).intValue();
                    }
                }
                // Absent parameters, or a last component that is no INTEGER, give 128 bits.
                return 128;
            }
            if (equalOIDs(CipherAlgs.rc2CBC)) {
                // RC2-CBCParameter ::= SEQUENCE { rc2ParameterVersion INTEGER OPTIONAL, iv OCTET
                // STRING }, the version encoding the effective key bits (RFC 2268 / RFC 8018 B.2.3)
                int version = -1;
                // The version is read only when the SEQUENCE also holds the iv and starts with an
                // INTEGER. A SEQUENCE holding just the iv keeps -1 and so gives 32 bits.
                if (params != null && params.isA(ASN.SEQUENCE) && params.countComponents() > 1
                        && params.getComponentAt(0).isA(ASN.INTEGER)) {
                    version = ((BigInteger) params.getComponentAt(0).getValue()).intValue();
                }
                // Maps the version to effective key bits: 160 gives 40, 120 gives 64 and 58 gives
                // 128. Values of 256 and up are the bit count itself, so 256 gives 256. An absent
                // version gives 32. Any other value below 256 falls through to the exception
                // below.
                switch (version) {
                    case -1:  return 32;
                    case 160: return 40;
                    case 120: return 64;
                    case 58:  return 128;
                    default:
                        if (version >= 256) {
                            return version;
                        }
                }
            }
        } catch (CodingException e) {
            throw new NoSuchAlgorithmException("Unreadable parameters of " + toMessageString());
        }
        throw new NoSuchAlgorithmException("No symmetric key size known for " + toMessageString());
    }

    /**
     * @exception NoSuchAlgorithmException if no installed provider implements it
     */
    public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
        return SecureUtils.getMessageDigest(getJCAAlgName());
    }

    /**
     * @exception NoSuchAlgorithmException if the toolkit's provider does not implement it
     * @exception EntrustProviderMissingException if the toolkit's provider is not installed
     */
    public MessageDigest getEntrustMessageDigestInstance() throws NoSuchAlgorithmException {
        return SecureUtils.getEntrustMessageDigest(getJCAAlgName());
    }

    /**
     * @return a Signature, not yet initialized; see {@link #initSignatureSign} and
     *         {@link #initSignatureVerify} for applying this identifier's parameters
     * @exception NoSuchAlgorithmException if no installed provider implements it
     */
    public Signature getSignatureInstance() throws NoSuchAlgorithmException {
        return SecureUtils.getSignature(getJCAAlgName());
    }

    /**
     * @exception NoSuchAlgorithmException if the toolkit's provider does not implement it
     * @exception EntrustProviderMissingException if the toolkit's provider is not installed
     */
    public Signature getEntrustSignatureInstance() throws NoSuchAlgorithmException {
        try {
            // The provider is named explicitly, so an engine from another installed provider is
            // never returned. A missing provider becomes the toolkit's own exception.
            return Signature.getInstance(getJCAAlgName(), "Entrust");
        } catch (NoSuchProviderException e) {
            throw new EntrustProviderMissingException();
        }
    }

    /**
     * @exception NoSuchAlgorithmException if no installed provider implements it
     * @exception NoSuchPaddingException if the padding is not available
     */
    public Cipher getCipherInstance() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return SecureUtils.getCipher(getJCAAlgName());
    }

    /**
     * Applies this identifier's parameters, if it has any, to the signature, then initializes it
     * for signing.
     *
     * @exception InvalidAlgorithmParameterException if the signature does not accept the parameters
     */
    public void initSignatureSign(Signature signature, PrivateKey key)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Parameters are applied before init, since some providers check them against the key
        // during initialization.
        applyParameters(signature);
        signature.initSign(key);
    }

    /**
     * Applies this identifier's parameters, if it has any, to the signature, then initializes it
     * for verification.
     *
     * @exception InvalidAlgorithmParameterException if the signature does not accept the parameters
     */
    public void initSignatureVerify(Signature signature, PublicKey key)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        applyParameters(signature);
        signature.initVerify(key);
    }

    /**
     * Absent and NULL parameters leave the signature as it is. Others are read by the
     * signature provider's AlgorithmParameters of the same name (such as RSA-PSS parameters).
     */
    private void applyParameters(Signature signature) throws InvalidAlgorithmParameterException {
        ASN1Object params = getParameter();
        // RSA signature identifiers usually carry an explicit NULL. Treating it like absent
        // parameters keeps setParameter from being called on engines that take none.
        if (params == null || params.isA(ASN.NULL)) {
            return;
        }
        try {
            // Asks the signature's own provider for the decoder, so the parameter spec it yields
            // is one that same engine accepts.
            AlgorithmParameters decoded =
                AlgorithmParameters.getInstance(signature.getAlgorithm(), signature.getProvider());
            decoded.init(DerCoder.encode(params));
            // The generic spec class lets the provider hand back whichever concrete spec it uses.
            signature.setParameter(decoded.getParameterSpec(AlgorithmParameterSpec.class));
        } catch (NoSuchAlgorithmException | IOException | InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("The parameters of " + toMessageString()
                    + " cannot be applied to a " + signature.getAlgorithm() + " signature", e);
        }
    }

    /**
     * @return the name and the object identifier, for messages, e.g. "SHA-256 (2.16.840.1.101.3.4.2.1)"
     */
    public String toMessageString() {
        String id = getAlgorithm().getID();
        String name = getName();
        // A name that is null or just repeats the object identifier is left out, so the identifier
        // is not printed twice.
        return (name == null || name.equals(id)) ? id : name + " (" + id + ")";
    }
}
