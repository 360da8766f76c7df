package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class represents the KeyAgreementRecipientInfo-CHOICE of the Cryptographic Message Syntax.
 */

public class KeyAgreeRecipientInfo extends RecipientInfo {

    /**
     * The originator of the message (the "key agreement originator"). May be a X.509 Subject Key
     * Identifier, an Issuer and Serial Number, or an Originator Public Key type.
     */
    KeyIdentifier originator;

    /**
     * User keying material
     */
    byte[] ukm;

    /**
     * recipient encrypted keys
     */
    Vector recipientEncryptedKeys;

    /**
     * ephemeral key pair
     */

    KeyPair ephemeralKeyPair;

    /**
     * Key Wrap Algorithem to encrypt the Content-Encryption Key
     */
    AlgorithmID keyWrapAlgorithm;

    /**
     * The key size of the content-encryption key; -1 if not set.
     */
    int keySize;

    /**
     * Debug flag.
     */
    private static boolean debugMode = false;

    static {
        // Debug output needs both the global CMS debug flag and this class's own flag to be set.
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }



    /**
     * This is the parameterless constructor, which should only be used when decoding a
     * KeyAgreeRecipientInfo-CHOICE.
     */
    public KeyAgreeRecipientInfo() {
        // A KeyAgreeRecipientInfo carries CMSVersion 3. decode() overwrites this with whatever
        // version is encoded.
        version_ = 3; // CMSVersion identifier
        // initialize recipient encrypted keys
        recipientEncryptedKeys = new Vector();
        // -1 means no explicit size: the content-encryption key size then follows from the
        // content-encryption algorithm.
        keySize = -1;
    }

    /**
     * Constructs initialized KeyAgreeRecipientInfo.
     *
     * @param keyEncryptionAlgorithm
     *            key agreement algorithm id.
     * @param keyWrapAlgorithm the key wrapping algorithm id
     * @param keySize
     *            the key size which will be used for the content-encryption key. If set to -1,
     *            then the generated key depends on the content-encryption algorithm of the
     *            EnvelopedData.
     */
    public KeyAgreeRecipientInfo(AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int keySize) {
        this();
        // This works on a clone, so later changes to the caller's AlgorithmID are not seen by this
        // instance.
        this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
        // toKeyWrapAlgorithm rejects any algorithm that is not DES or AES. It also rebuilds the id
        // with the parameter form each family expects.
        this.keyWrapAlgorithm = toKeyWrapAlgorithm((AlgorithmID) keyWrapAlgorithm.clone());
        this.keySize = keySize;
    }

    /**
     * Constructs a new KeyAgreeRecipientInfo from a certificate holding a static key-agreement public
     * key and the matching private key.
     *
     * @param recipientStaticKeyCertificate
     *            the certificate which includes the static key-agreement public key.
     * @param originatorPrivateKey
     *            the originator private key
     * @param originatorKeyIdType
     *            originator identifier type of the encrypted content info.
     * @param keyEncryptionAlgorithm
     *            key agreement algorithm id.
     * @param keyWrapAlgorithm
     *            the key wrapping algorithm id
     * @param keySize
     *            the key size which will be used for the content-encryption key. If set to -1,
     *            then the generated key depends on the encryption algorithm of the
     *            EncryptedContentInfo.
     * @param ukm
     *            the user keying material
     * @throws X509ExtensionException
     *             If an error is encountered while decoding an X509Extension.
     */
    public KeyAgreeRecipientInfo(X509Certificate recipientStaticKeyCertificate,PrivateKey originatorPrivateKey,
            int originatorKeyIdType, AlgorithmID keyEncryptionAlgorithm,AlgorithmID keyWrapAlgorithm,
            int keySize, byte [] ukm) throws X509ExtensionException {
        // this() must run first, so that recipientEncryptedKeys exists and keySize starts at -1
        // before initialization.
        this();
        initFromCertificate(recipientStaticKeyCertificate, originatorPrivateKey, originatorKeyIdType,
                keyEncryptionAlgorithm,keyWrapAlgorithm, keySize,ukm);
    }

    /**
     * Conctruct a new KeyAgreeRecipientInfo from an originator.
     *
     * @param originator
     *            Either an IssuerAndSerialNumber, a SubjectKeyIdentifier or an OriginatorPublicKey
     * @param keyEncryptionAlgorithm
     *            key agreement algorithm id.
     * @param ukm User Keying material
     */
    public KeyAgreeRecipientInfo(KeyIdentifier originator, AlgorithmID keyEncryptionAlgorithm, byte [] ukm) {
        this();

        // originator must either be IssuerAndSerialNumber (0) or SubjectKeyID (1) or OriginatorPublicKey (4)
        if (originator.getKeyIdType() != 0
                && originator.getKeyIdType() != 1 &&
                originator.getKeyIdType() != 4) {
            throw new IllegalArgumentException("Invalid originator identifier. Expected "
                    + "IssuerAndSerialNumber, SubjectKeyID or OriginatorPublicKey!");
        }

        this.originator = originator;
        this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
        // The single-pass schemes accept only an OriginatorPublicKey. Any other originator type
        // throws IllegalArgumentException here, after the type check above.
        checkOriginator(keyEncryptionAlgorithm_, this.originator);
        this.ukm = ukm;
    }

    /**
     * Constructor of KeyAgreeRecipientInfo.
     *
     * @param keyAgreeRecipientInfo
     *            this ASN1Object is the ASN.1 encoded KeyAgreementRecipientInfo CHOICE (not
     *            EXPLICITLY tagged)
     * @exception CodingException
     *                if this KeyAgreeRecipientInfo cannot be decoded.
     */
    public KeyAgreeRecipientInfo(ASN1Object keyAgreeRecipientInfo) throws CodingException {
        this();
        decode(keyAgreeRecipientInfo);
    }

    /**
     * Sets the user keying material.
     *
     * @param ukm
     *            the user keying material.
     */
    public void setUKM(byte[] ukm) {
        this.ukm = ukm;
    }

    /**
     * Returns the originator of this KeyAgreeRecipientInfo.
     *
     * @return the originator of this KeyAgreeRecipientInfo.
     */
    public KeyIdentifier getOriginator() {
        return originator;
    }

    /**
     * Returns the user keying material of this KeyAgreeRecipientInfo.
     *
     * @return the user keying material of this KeyAgreeRecipientInfo.
     */
    public byte[] getUKM() {
        return ukm;
    }

    /**
     * Add a key agreement recipient with specified certificate identifier and DH-key to this KeyAgreeRecipientInfo.
     *
     * @param keyAgreeRecipientIdentifier
     *            either an IssuerAndSerialNumber or a RecipientKeyIdentifier which is used to find
     *            the recipient's certificate for a key agreement.
     * @param recipientDHKey
     *            the recipient's public KAE key which is used to performe the key agreement with the originator.
     * @return the originator key pair (KAE) used for the key agreement.
     * @exception InvalidKeyException
     *                If the ephemeral key pair cannot be created or the originator private key and the
     *                recipient's public key do not have the same domain parameters.
     */
    public KeyPair addRecipient(CertificateIdentifier keyAgreeRecipientIdentifier, PublicKey recipientDHKey)
            throws InvalidKeyException {

        // recipient identifer must be either an issuer and serial (0) or a recipient key id (2)
        if (keyAgreeRecipientIdentifier.getKeyIdType() != 0
                && keyAgreeRecipientIdentifier.getKeyIdType() != 2) {

            // Only IssuerAndSerialNumber (0) and RecipientKeyIdentifier (2) can identify a
            // key-agreement recipient.
            throw new IllegalArgumentException("Invalid recipient identifier. Expected "
                    + "IssuerAndSerialNumber or RecipientKeyIdentifier!");
        }

        // if there is no ephemeral key pair set, then generate a new one
        // otherwise we use the ephemeral key pair already set for this
        // KeyAgreeRecipientInfo
        if (ephemeralKeyPair == null) {
            try {
                // The first recipient added fixes the ephemeral key pair. It is generated with the
                // domain parameters of that recipient's public key.
                ephemeralKeyPair = securityProvider_.generateKeyAgreementKeyPair(keyEncryptionAlgorithm_,
                        recipientDHKey);
            } catch (Exception ex) {
                throw new InvalidKeyException("Cannot create ephemeral originator key: " + ex.getMessage());
            }
            // This replaces any originator set before with the new ephemeral public key, because
            // the recipient must learn this key to repeat the agreement.
            originator = new OriginatorPublicKey(ephemeralKeyPair.getPublic());
        } else {
            try {
                // Later recipients reuse the same ephemeral private key, so their public keys must
                // share its domain parameters.
                securityProvider_.checkDomainParameters(ephemeralKeyPair.getPrivate(), recipientDHKey);
            } catch (Exception ex) {
                throw new InvalidKeyException("Cannot add recipient key: " + ex.getMessage());
            }
        }

        // create new KeyAgreeRecipientInfo2 from recipient certificate id and DH key and add to
        // recipientEncryptedKeys
        recipientEncryptedKeys.addElement(new KeyAgreeRecipientInfo2(keyAgreeRecipientIdentifier, recipientDHKey));
        // The same key pair is returned for every recipient added to this KeyAgreeRecipientInfo.
        return ephemeralKeyPair;
    }


    /**
     * Add a key agreement recipient whose public key-agreement key is taken from the recipient's certificate.
     *
     * @param recipientStaticKeyCertificate
     *            the recipient's certificate which includes a public KAE key. If keyIdType is set to
     *            RecipientKeyIdentifier, this certificate must contain the SubjectKeyIdentifier-extension;
     *            otherwise an X509ExtensionException is thrown.
     * @param keyIdType
     *            the type of recipient identifier to use. Either 0x0 (IssuerAndSerialNumber) or 0x2
     *            (RecipientKeyIdentifier)
     *
     * @return the originator key pair (KAE) used for the key agreement.
     * @exception InvalidKeyException
     *                If the originator private key and the recipient's public key do not have the
     *                same domain parameters.
     *
     * @throws X509ExtensionException
     *                                   If an error is encountered while decoding an X509Extension of
     *                                   the passed certificate.
     */
    public KeyPair addRecipient(X509Certificate recipientStaticKeyCertificate, int keyIdType)
            throws InvalidKeyException, X509ExtensionException {

        // A keyIdType other than 0 or 2 throws IllegalArgumentException. Type 2 needs a
        // SubjectKeyIdentifier extension in the certificate.
        return addRecipient(recipientIdentifierFor(recipientStaticKeyCertificate, keyIdType),
                recipientStaticKeyCertificate.getPublicKey());
    }


    /**
     * Add an already encrypted key for a key agreement recipient to this KeyAgreeRecipientInfo.
     * The originator field of this KeyAgreeRecipientInfo must already be set.
     *
     * @param keyAgreeRecipientIdentifier
     *            either an IssuerAndSerialNumber or a RecipientKeyIdentifier to specify the
     *            recipient for the already encrypted key.
     * @param encryptedPrivateKey
     *            the already encrypted key.
     * @throws CMSException
     *             if the originator field of this KeyAgreeRecipientInfo is not set.
     */
    public void addRecipient(CertificateIdentifier keyAgreeRecipientIdentifier, byte[] encryptedPrivateKey)
            throws CMSException {

        // recipient identifer must be either an issuer and serial (0) or a recipient key id (2)
        if (keyAgreeRecipientIdentifier.getKeyIdType() != 0
                && keyAgreeRecipientIdentifier.getKeyIdType() != 2)
            throw new IllegalArgumentException("Invalid recipient identifier. Expected "
                    + "IssuerAndSerialNumber or RecipientKeyIdentifier!");

        // A pre-encrypted key can only be decrypted against a known originator, so one must
        // already exist. encryptKey() is not needed for such an entry.
        if (originator == null)
            throw new CMSException("Cannot add already encrypted key; the originator field of this KeyAgreeRecipientInfo"
                    + " is not set!");

        recipientEncryptedKeys.addElement(new KeyAgreeRecipientInfo2(keyAgreeRecipientIdentifier, encryptedPrivateKey));
    }

    /**
     * checks whether the keyIdType is 0 (IssuerAndSerialNumber) or 2 (RecipientKeyIdentifier) and creates the
     * appropriate RecipientIdentifier.
     */
    private static CertificateIdentifier recipientIdentifierFor(X509Certificate x509recipientStaticKeyCert, int keyIdType) throws X509ExtensionException
    {
        // Only type 0 or 2 yields an identifier. Any other type throws, and a certificate without
        // the extension needed for type 2 raises X509ExtensionException.
        CertificateIdentifier recipientIdentifier;
        if (keyIdType == 0)
            recipientIdentifier = new IssuerAndSerialNumber(x509recipientStaticKeyCert);
        else if (keyIdType == 2)
            recipientIdentifier = new RecipientKeyIdentifier(new SubjectKeyID(x509recipientStaticKeyCert));
        else
            throw new IllegalArgumentException("Invalid recipient identifier. Expected "
                    + "IssuerAndSerialNumber or RecipientKeyIdentifier!");
        return recipientIdentifier;
    }

    /**
     * Initializes this KeyAgreeRecipientInfo from a certificate, which must include a
     * static key-agreement public key (for example a DH certificate).
     *
     * @param recipientStaticKeyCertificate
     *            the certificate containing the static key-agreement public key.
     * @param originatorPrivateKey
     *            the originator private key.
     * @param originatorKeyIdType
     *            originator key identifer type.
     * @param keyEncryptionAlgorithm
     *            key agreement algorithm id.
     * @param keyWrapAlgorithm
     *            the key wrapping algorithm id.
     * @param keySize
     *            the key size which will be used for the content-encryption key. If set to -1,
     *            then the generated key depends on the encryption algorithm of the
     *            EncryptedContentInfo.
     * @param ukm
     *            the user keying material.
     * @throws X509ExtensionException
     *             if an error is encountered while decoding an X509Extension of this certificate.
     */
    private void initFromCertificate(X509Certificate recipientStaticKeyCertificate, PrivateKey originatorPrivateKey,
            int originatorKeyIdType, AlgorithmID keyEncryptionAlgorithm,AlgorithmID keyWrapAlgorithm, int keySize, byte [] ukm)
            throws X509ExtensionException {

        // create originator key pair from the certificate's public key and the private key
        ephemeralKeyPair = new KeyPair(recipientStaticKeyCertificate.getPublicKey(), originatorPrivateKey);

        // initialize originator as IssuerAndSerialNumber (0), SubjectKeyID (1)
        // or OriginatorPublicKey (4) from the certificate
        if (originatorKeyIdType == 0)
            originator = new IssuerAndSerialNumber(recipientStaticKeyCertificate);
        else if (originatorKeyIdType == 1)
            originator = new SubjectKeyID(recipientStaticKeyCertificate);
        else if (originatorKeyIdType == 4)
            originator = new OriginatorPublicKey(recipientStaticKeyCertificate.getPublicKey());
        else
            throw new IllegalArgumentException("Cannot create KeyAgreeRecipientInfo: "
                    + "illegal originator identifier type: " + originatorKeyIdType);

        // keyEncryptionAlgorithm_ has to be set before checkOriginator, which validates the
        // originator type against it.
        this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
        checkOriginator(keyEncryptionAlgorithm_, originator);
        this.keyWrapAlgorithm = toKeyWrapAlgorithm((AlgorithmID) keyWrapAlgorithm.clone());
        this.keySize = keySize;
        this.ukm = ukm;

    }

    /**
     * Decodes this KeyAgreeRecipientInfo from the passed ASN1Object.
     *
     * @param keyAgreeRecipientInfo
     *            this ASN1Object is the ASN.1 encoded KeyAgreementRecipientInfo (unwrapped)
     * @exception CodingException
     *                if the originator type does not fit the key agreement algorithm.
     */
    @Override
    public void decode(ASN1Object keyAgreeRecipientInfo) throws CodingException {
        // Component 0 is the version INTEGER. Component 1 is the [0]-tagged originator CHOICE.
        version_ = ((BigInteger) keyAgreeRecipientInfo.getComponentAt(0).getValue()).intValue();

        // decode originator identifier CHOICE
        ASN1Object originatorChoice = (ASN1Object) keyAgreeRecipientInfo.getComponentAt(1).getValue();

        // The coder maps the CHOICE onto IssuerAndSerialNumber, SubjectKeyID or
        // OriginatorPublicKey.
        OriginatorIdentifierCoder originatorIdentifier = new OriginatorIdentifierCoder(originatorChoice);
        originator = originatorIdentifier.getOriginatorIdentifier();

        // i points to the next component. It moves one place if the optional [1] ukm is present.
        // With ukm, the algorithm is at 3 and the keys at 4; without it, at 2 and 3.
        int i = 2;
        // optional user keying material
        // UserKeyingMaterial ::= OCTET STRING ( SIZE (1..MAX))
        if (keyAgreeRecipientInfo.getComponentAt(i).isA(ASN.CON_SPEC))
            ukm = (byte[]) ((ASN1Object) keyAgreeRecipientInfo.getComponentAt(i++).getValue()).getValue();

        // algorithm identifier of key encryption algorithm
        keyEncryptionAlgorithm_ = new AlgorithmID(keyAgreeRecipientInfo.getComponentAt(i++));

        // check pairing of key-agreement algorithm id and originator identifier type
        try {
            // An originator type that does not fit the single-pass schemes is reported as a
            // decoding failure.
            checkOriginator(keyEncryptionAlgorithm_, originator);
        } catch (IllegalArgumentException ex) {
            throw new CodingException(ex.getMessage());
        }

        // The KeyWrapAlgorithm is included as parameter of the key agreement AlgorithmIdentifier
        try {
            // The key wrap id is read from the key agreement id's parameter. If that parameter is
            // absent or unreadable, keyWrapAlgorithm stays as it was.
            ASN1Object kwAlgoId = keyEncryptionAlgorithm_.getParameter();
            if (kwAlgoId != null)
                this.keyWrapAlgorithm = new AlgorithmID(kwAlgoId);
        }catch (Exception ex) {
            if (debugMode) {
                System.out.println("Missing key wrap algorithm id parameter in key agree algorithm id!");
            }
        }

        // SEQUENCE of RecipientEncryptedKeyS
        ASN1Object recipientEncryptedKeys = keyAgreeRecipientInfo.getComponentAt(i);

        // decode Vector of RecipientEncryptedKey (KeyAgreeRecipientInfo2's)
        for (int j = 0; j < recipientEncryptedKeys.countComponents(); j++) {
            // Entries are appended to the list made in the constructor, in encoded order.
            this.recipientEncryptedKeys.addElement(new KeyAgreeRecipientInfo2(recipientEncryptedKeys.getComponentAt(j)));
        }
    }

    /**
     * Returns an ASN1Object representing this KeyAgreeRecipientInfo.
     *
     * @return a ASN1Object representing this KeyAgreeRecipientInfo.
     * @exception CodingException
     *                if this KeyAgreeRecipientInfo cannot be encoded.
     */
    @Override
    public ASN1Object toASN1Object() throws CodingException {
        // The originator, the key agreement algorithm and at least one recipient encrypted key are
        // all mandatory in the encoding.
        if (originator == null)
            throw new NullPointerException("originator field of this KeyAgreeRecipientInfo not set!");

        if (keyEncryptionAlgorithm_ == null)
            throw new NullPointerException("keyEncryptionAlgorithm field of this KeyAgreeRecipientInfo not set!");

        if (recipientEncryptedKeys.isEmpty())
            throw new NullPointerException("No recipientEncryptedKey included!");

        SEQUENCE keyAgreeRecipientInfo = new SEQUENCE();

        // The component order is fixed: version, [0] originator, optional [1] ukm, algorithm,
        // recipient encrypted keys. decode() reads them by position.
        keyAgreeRecipientInfo.addComponent(new INTEGER(version_));
        // originator identifer
        keyAgreeRecipientInfo.addComponent(new CON_SPEC(0, (new OriginatorIdentifierCoder(originator)).toASN1Object()));
        // ukm
        if (ukm != null && ukm.length > 0)
            keyAgreeRecipientInfo.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm)));

        // key agreement algorithm identifier
        keyAgreeRecipientInfo.addComponent(keyEncryptionAlgorithm_.toASN1Object());

        // recipientEncryptedKeys
        keyAgreeRecipientInfo.addComponent(ASN.createSequenceOf(recipientEncryptedKeys));
        return keyAgreeRecipientInfo;
    }

    /**
     * Decrypts the encrypted content-encryption key using the given private key, trying each included
     * recipient encrypted key.
     *
     * @param recipientPrivateKey
     *            the recipient's private key.
     * @return the decrypted content-encryption key.
     * @throws CMSException
     *             if the key cannot be decrypted.
     * @throws InvalidKeyException
     *             if a wrong recipient private key is specified for decryption.
     */
    @Override
    public SecretKey decryptKey(Key recipientPrivateKey) throws CMSException, InvalidKeyException {
        // With no recipient identifier, each included encrypted key is tried in turn.
        return decryptKey(recipientPrivateKey, (KeyIdentifier) null);
    }

    /**
     * Decrypts the encrypted content-encryption key using the given private key and the originator public
     * key included in this KeyAgreeRecipientInfo.
     *
     * @param recipientPrivateKey
     *            the recipient's private key; must be a PrivateKey.
     * @param recipientIdentifier
     *            an optional identifier to look up the recipient encrypted key.
     * @param providerName
     *            not used by this implementation.
     * @return the decrypted content-encryption key.
     * @throws CMSException
     *             if the originator is not an OriginatorPublicKey or the key cannot be decrypted.
     * @throws InvalidKeyException
     *             if the given key is not a private key or cannot be used for decryption.
     */
    @Override
    public SecretKey decryptKey(Key recipientPrivateKey, KeyIdentifier recipientIdentifier, String providerName)
            throws CMSException, InvalidKeyException {
        // The key agreement needs the recipient's private half. Any other Key type is rejected
        // before anything else is checked.
        if (!(recipientPrivateKey instanceof PrivateKey))
            throw new InvalidKeyException("Need a private key for decrypting the content encryption key!");

        // Only an OriginatorPublicKey (type 4) carries the originator key itself. For other types,
        // the caller must supply the key through the overload that takes a PublicKey.
        if (originator.getKeyIdType() != 4)
            throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");

        return decryptKey((PrivateKey) recipientPrivateKey, recipientIdentifier,
                ((OriginatorPublicKey) originator).getPublicKey());
    }

    /**
     * Decrypts the encrypted content-encryption key with the first matching KeyAgreeRecipientInfo2.
     *
     * @param recipientPrivateKey
     *            the recipient's private KAE key which is used to perform the key agreement with the originator.
     * @param recipientIdentifier
     *            An optional CertificateIdentifier that is used to look up the recipient-encrypted
     *            key from which the content encryption key can be decrypted using the recipient
     *            private key. If no recipientIdentifier is specified, each recipient-encrypted key
     *            is tried until decryption using the recipient private key succeeds.
     * @param originatorKey
     *            the originator public key used for the key agreement.
     * @return the secret key constructed from the decrypted content-encryption key.
     * @throws CMSException
     *             when no KeyAgreeRecipientInfo2-entry matches for the passed recipient identifier.
     * @throws InvalidKeyException
     *             if a wrong recipient private key is specified for decryption.
     */
    public SecretKey decryptKey(PrivateKey recipientPrivateKey, KeyIdentifier recipientIdentifier,PublicKey originatorKey)
            throws CMSException, InvalidKeyException {

        // if there is no recipient encrypted key then exception
        if (recipientEncryptedKeys.isEmpty())
            throw new CMSException("No encrypted key included in this KeyAgreeRecipientInfo!");


        // Without the originator public key, no shared secret can be computed.
        if (originatorKey == null)
            throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");

        Enumeration keyAgreeRecipients = recipientEncryptedKeys.elements();
        // With an identifier, only the first matching entry is used. If its decryption fails, that
        // exception reaches the caller and no other entry is tried.
        if (recipientIdentifier != null) {
            // get the KeyAgreeRecipientInfo for the identifier
            while (keyAgreeRecipients.hasMoreElements()) {
                KeyAgreeRecipientInfo2 keyAgreeRecipient = (KeyAgreeRecipientInfo2) keyAgreeRecipients.nextElement();
                // The identifier must be a CertificateIdentifier; any other KeyIdentifier fails
                // this cast.
                if (keyAgreeRecipient.isRecipientEncryptedKeyFor((CertificateIdentifier)recipientIdentifier))
                    // decrypt and return content-encryption key
                    return (keyAgreeRecipient.decryptKey( keyEncryptionAlgorithm_,keyWrapAlgorithm, recipientPrivateKey,
                            originatorKey, ukm, securityProvider_));
            }
            throw new CMSException("No encrypted key found for this recipientIdentifier");
        }

        // recipientIdentifier is not set --> do a try & error, using each encrypted content-encryption key

        Exception keyEx = null;
        // Without an identifier, the first entry that decrypts wins. Failures are swallowed until
        // none are left.
        while (keyAgreeRecipients.hasMoreElements()) {
            KeyAgreeRecipientInfo2 keyAgreeRecipient = (KeyAgreeRecipientInfo2) keyAgreeRecipients.nextElement();
            try {
                // decrypt and return content-encryption key
                return keyAgreeRecipient.decryptKey( keyEncryptionAlgorithm_,keyWrapAlgorithm , recipientPrivateKey,
                        originatorKey,  ukm, securityProvider_);
            } catch (Exception ex) {
                // Only the last failure is kept. It becomes the cause of the final
                // InvalidKeyException.
                keyEx = ex;
                if (debugMode) {
                    System.out.println("Error decrypting key: " + ex.getMessage());
                    System.out.println("Try the next recipient encrypted key...");
                }
            }
        }

        // This is also reached when every entry failed, not only when a key is wrong.
        throw new InvalidKeyException(
                "Cannot decrypt any of the included encrypted content encryption keys with the "
                        + "given private key", keyEx);
    }


    /**
     * Decrypts the encrypted content-encryption key with the first matching KeyAgreeRecipientInfo2.
     * This method extracts the originator public key from the OriginatorIdentifier field and then
     * calls the other decryptKey method.
     *
     * @param recipientPrivateKey
     *            the recipient's private DH key  which is used to perform the key agreement with the originator.
     * @param recipientCertificate
     *            An X509 certificate that is used to look up the recipient-encrypted
     *            key from which the content encryption key can be decrypted using the recipient
     *            private key.
     *
     * @return the secret key constructed from the decrypted content-encryption key.
     * @throws CMSException
     *             when the originator is not an OriginatorPublicKey or no KeyAgreeRecipientInfo2-entry
     *             matches for the passed certificate.
     * @throws InvalidKeyException
     *             if a wrong recipient private key is specified for decryption.
     */
    public SecretKey decryptKey(PrivateKey recipientPrivateKey, X509Certificate recipientCertificate)
            throws CMSException, InvalidKeyException {

        // This overload needs the originator public key included in the message. It passes that
        // key on to the lookup by certificate.
        if (originator.getKeyIdType() != 4)
            throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");

        PublicKey originatorKey =((OriginatorPublicKey) originator).getPublicKey();
       return this.decryptKey( recipientPrivateKey, recipientCertificate, originatorKey);
    }


        /**
     * Decrypts the encrypted content-encryption key with the first matching KeyAgreeRecipientInfo2.
     *
     * @param recipientPrivateKey
     *            the recipient's private DH key  which is used to perform the key agreement with the originator.
     * @param recipientCertificate
     *            An X509 certificate that is used to look up the recipient-encrypted
     *            key from which the content encryption key can be decrypted using the recipient
     *            private key.
     * @param originatorKey The originator Key Agreement Key.
     *
     * @return the secret key constructed from the decrypted content-encryption key.
     * @throws CMSException
     *             when no KeyAgreeRecipientInfo2-entry matches for the passed certificate.
     * @throws InvalidKeyException
     *             if a wrong recipient private key is specified for decryption.
     */
    public SecretKey decryptKey(PrivateKey recipientPrivateKey, X509Certificate recipientCertificate,
                                PublicKey originatorKey)
            throws CMSException, InvalidKeyException {


        // get a matching RecipientInfo from a certificate using trial&error
        Enumeration recipientEncryptedKeysEnumer = recipientEncryptedKeys.elements();

        KeyIdentifier certificateIdentifer = null;
        while (recipientEncryptedKeysEnumer.hasMoreElements()) {
            try {
                KeyAgreeRecipientInfo2 keyAgreeRecipient = (KeyAgreeRecipientInfo2) recipientEncryptedKeysEnumer
                        .nextElement();
                CertificateIdentifier keyAgreeRecipientIdentifier = keyAgreeRecipient.getKeyAgreeRecipientIdentifier();

                // The certificate's identifier is rebuilt only when the entry's identifier type
                // differs from the last one built. Consecutive entries of the same type then reuse
                // it.
                if (certificateIdentifer == null
                        || certificateIdentifer.getKeyIdType() != keyAgreeRecipientIdentifier.getKeyIdType()) {
                    certificateIdentifer = recipientIdentifierFor(recipientCertificate, keyAgreeRecipientIdentifier
                            .getKeyIdType());
                }

                // Only the first entry whose identifier equals the certificate's is decrypted. A
                // decryption failure there is not caught.
                if (certificateIdentifer.equals(keyAgreeRecipientIdentifier))
                    return (keyAgreeRecipient.decryptKey( keyEncryptionAlgorithm_, keyWrapAlgorithm,
                            recipientPrivateKey,originatorKey, ukm, securityProvider_));
            } catch (X509ExtensionException e) {
				/* ignore. Check next one. */
            }
        }
        throw new CMSException("No recipient encrypted key included for this recipient!");
    }

    /**
     * Encrypts the passed content-encryption key for each added recipient using the key encryption
     * algorithm, the ephemeral private key and the key wrap algorithm of this KeyAgreeRecipientInfo.
     *
     * @param secretKey
     *            the key to encrypt.
     * @throws CMSException
     *             if the key cannot be encrypted for a recipient.
     *
     */
    @Override
    public void encryptKey(SecretKey secretKey) throws CMSException {
        // check if the parameters (KeyEncryptionAlgorithm, originator, recipients, key) are set
        if (keyEncryptionAlgorithm_ == null)
            throw new NullPointerException("Unable to encrypt symmetric key. Key-encryption algorithm is not set!");

        // An originator is set by addRecipient, by the certificate or originator constructors, or
        // by decode().
        if (originator == null)
            throw new NullPointerException("Unable to encrypt symmetric key. Originator not set!");

        if (recipientEncryptedKeys.isEmpty())
            throw new NullPointerException("Unable to encrypt symmetric key. No recipient information added!");

        if (secretKey == null)
            throw new NullPointerException("Cannot encrypt a null key!");

        Enumeration recipientEncryptedKeysEnumer = recipientEncryptedKeys.elements();
        // iterate through all RecipientEncryptedKey's (KeyAgreeRecipientInfo2's)
        while (recipientEncryptedKeysEnumer.hasMoreElements()) {
            // Every entry is wrapped with the same ephemeral private key and key wrap algorithm.
            // Only the recipient public key differs between entries.
            KeyAgreeRecipientInfo2 keyAgreeRecipientInfo2 = (KeyAgreeRecipientInfo2) recipientEncryptedKeysEnumer
                    .nextElement();

            // initialize KeyAgreeRecipientInfo2 (includes generation of encryption key)
            keyAgreeRecipientInfo2.encryptKey(secretKey, keyEncryptionAlgorithm_,ephemeralKeyPair.getPrivate(),
                    keyWrapAlgorithm, keySize, ukm, securityProvider_);
        }

    }

    /**
     * Returns the recipient identifiers, that were previously added with
     * <code>addRecipient</code>.
     *
     * @return The CertificateIdentifiers.
     */
    @Override
    public KeyIdentifier[] getRecipientIdentifiers() {
        // The array follows the insertion (or decoding) order of the recipient encrypted keys.
        int numRecipientEncryptedKeys = countRecipientEncryptedKeys();
        CertificateIdentifier[] certificateIdentifers = new CertificateIdentifier[numRecipientEncryptedKeys];

        for (int i = 0; i < numRecipientEncryptedKeys; i++) {
            KeyAgreeRecipientInfo2 keyAgreeRecipient = (KeyAgreeRecipientInfo2) recipientEncryptedKeys.elementAt(i);
            certificateIdentifers[i] = keyAgreeRecipient.getKeyAgreeRecipientIdentifier();
        }
        return certificateIdentifers;
    }

    /**
     * Returns the number of recipient encrypted keys inside this KeyAgreeRecipientInfo.
     *
     * @return The number of recipient encrypted keys inside this KeyAgreeRecipientInfo.
     */
    public int countRecipientEncryptedKeys() {
        return recipientEncryptedKeys.size();
    }

    /**
     * Checks whether a recipient specified by the passed KeyIdentifier is included in this KeyAgreeRecipientInfo.
     *
     * @param recipientIdentifier
     *            an IssuerAndSerialNumber or a RecipientKeyIdentifier
     * @return <code>true</code> if a KeyAgreeRecipientInfo2 that matches the passed identifier is included in this
     *         KeyAgreeRecipientInfo. Otherwise <code>false</code> is returned.
     */
    @Override
    public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
        Enumeration recipientEncryptedKeysEnumer = recipientEncryptedKeys.elements();

        // iterate through all RecipientEncryptedKey's (KeyAgreeRecipientInfo2's)
        while (recipientEncryptedKeysEnumer.hasMoreElements()) {
            KeyAgreeRecipientInfo2 keyAgreeRecipientInfo2 = (KeyAgreeRecipientInfo2) recipientEncryptedKeysEnumer
                    .nextElement();

            CertificateIdentifier certificateIdentifier = keyAgreeRecipientInfo2.getKeyAgreeRecipientIdentifier();

            // The passed identifier's equals() decides the match, so its type must fit the stored
            // identifier type to match.
            if (recipientIdentifier.equals(certificateIdentifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether this KeyAgreeRecipientInfo is for the passed recipient certificate.
     *
     * @param recipientCertificate
     *            the recipient's certificate
     * @return the CertificateIdentifier of the KeyAgreeRecipientInfo that matches the recipient certificate or
     *         <code>null</code> if no KeyAgreeRecipientInfo is available for the passed certificate.
     */
    @Override
    public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
        Enumeration recipientEncryptedKeysEnumer = recipientEncryptedKeys.elements();

        // iterate through all RecipientEncryptedKey's (KeyAgreeRecipientInfo2's)
        KeyIdentifier certificateIdentifer = null;
        while (recipientEncryptedKeysEnumer.hasMoreElements()) {
            try {
                KeyAgreeRecipientInfo2 keyAgreeRecipient = (KeyAgreeRecipientInfo2) recipientEncryptedKeysEnumer
                        .nextElement();
                CertificateIdentifier keyAgreeRecipientIdentifier = keyAgreeRecipient
                        .getKeyAgreeRecipientIdentifier();

                // This uses the same per-type identifier caching as the decryptKey lookup by
                // certificate.
                if (certificateIdentifer == null
                        || certificateIdentifer.getKeyIdType() != keyAgreeRecipientIdentifier.getKeyIdType()) {
                    certificateIdentifer = recipientIdentifierFor(recipientCertificate, keyAgreeRecipientIdentifier
                            .getKeyIdType());
                }
                if (certificateIdentifer.equals(keyAgreeRecipientIdentifier))
                    return (CertificateIdentifier)certificateIdentifer;
            } catch (X509ExtensionException e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * <P>
     * Return the encrypted key (the content encryption key or the key used for KEK wrapping)
     * </P>
     *
     * @param recipientIdentifier
     *            the recipient identifier corresponding to the requested encrypted key.
     * @return the encrypted key or <code>null</code> if there is no matching recipient encrypted key in this
     *         KeyAgreeRecipientInfo.
     * @throws CMSException
     *             if the encrypted key cannot be obtained.
     */
    @Override
    public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException {
        Enumeration recipientEncryptedKeysEnumer = recipientEncryptedKeys.elements();

        // iterate through all RecipientEncryptedKey's
        while (recipientEncryptedKeysEnumer.hasMoreElements()) {
            KeyAgreeRecipientInfo2 keyAgreeRecipient = (KeyAgreeRecipientInfo2) recipientEncryptedKeysEnumer
                    .nextElement();

            // Returns the first matching entry's encrypted key, or null when no entry matches.
            if (recipientIdentifier.equals(keyAgreeRecipient.getKeyAgreeRecipientIdentifier())) {
                return keyAgreeRecipient.getEncryptedKey();
            }
        }
        return null;

    }
    /**
     * Returns the Key Wrap Algorithm used to encrypt the Content-Encryption Key.
     * @return the Key Wrap Algorithm
     */
    public AlgorithmID getKeyWrapAlgorithm() {
        return keyWrapAlgorithm;
    }

    /**
     * Returns a string representation of this KeyAgreeRecipientInfo.
     *
     * @return a string representation of this KeyAgreeRecipientInfo.
     */
    @Override
    public String toString() {
        StringBuffer retVal = new StringBuffer();
        retVal.append("version: " + version_ + "\n");

        retVal.append("originator: " + originator + "\n");

        if (ukm != null)
            retVal.append("ukm: " + Util.toString(ukm, 0, 5) + "...\n");

        retVal.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");

        retVal.append("recipientEncryptedKeys: " + "{\n");
        Enumeration recipients = recipientEncryptedKeys.elements();
        while (recipients.hasMoreElements()) {
            Object recipient = recipients.nextElement();
            retVal.append(recipient + "\n");
        }
        retVal.append("}\n");
        return retVal.toString();
    }

    /**
     * Creates a clone of this <code>KeyAgreeRecipientInfo</code> instance.
     *
     * @return a clone of this instance.
     */
    @Override
    public RecipientInfo makeClone() {
        // The no-argument constructor gives a fresh Vector and version 3, which are then
        // overwritten below.
        KeyAgreeRecipientInfo newInstance = new KeyAgreeRecipientInfo();
        newInstance.keySize = keySize;

        // shallow copy of the algorithm ids
        newInstance.keyEncryptionAlgorithm_ = this.keyEncryptionAlgorithm_;
        // The algorithm ids, originator, key pair and ukm are shared with this instance, not
        // duplicated.
        newInstance.keyWrapAlgorithm = this.keyWrapAlgorithm;

        // shallow copy of originator
        newInstance.originator = this.originator;

        // shallow copy of ephemeralKeyPair
        newInstance.ephemeralKeyPair = this.ephemeralKeyPair;

        // The recipient entries are copied one by one, so the clone's list can be changed without
        // touching this instance's list.
        if (recipientEncryptedKeys != null) {
            newInstance.recipientEncryptedKeys = new Vector();
            // this is a Vector of KeyAgreeRecipientInfo2
            Enumeration encryptedKeysEnumer = recipientEncryptedKeys.elements();
            while (encryptedKeysEnumer.hasMoreElements()) {
                KeyAgreeRecipientInfo2 keyAgreeRecipient = (KeyAgreeRecipientInfo2) encryptedKeysEnumer
                        .nextElement();
                // null entries are copied as they are
                if (keyAgreeRecipient == null)
                    newInstance.recipientEncryptedKeys.add(keyAgreeRecipient);
                else
                    newInstance.recipientEncryptedKeys.add(keyAgreeRecipient.copy());
            }
        }

        newInstance.securityProvider_ = this.securityProvider_;
        newInstance.ukm = this.ukm;
        newInstance.version_ = this.version_;

        return newInstance;
    }

    /**
     * For the listed single-pass schemes, the originator must be an OriginatorPublicKey (type 4).
     * Every other key agreement algorithm accepts any originator type.
     */
    private void checkOriginator(AlgorithmID keyAgreementAlgId, KeyIdentifier originatorIdentifier) {
        try
        {
            // for the single pass (ephemeral-static) schemes the originator must be an OriginatorPublicKey (4);
            // any other key agreement algorithm accepts every originator type
            if (AlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme.equals(keyAgreementAlgId)
                    || AlgorithmID.dhSinglePass_stdDH_sha224kdf_scheme.equals(keyAgreementAlgId)
                    || AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme.equals(keyAgreementAlgId)
                    || AlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme.equals(keyAgreementAlgId)
                    || AlgorithmID.dhSinglePass_stdDH_sha512kdf_scheme.equals(keyAgreementAlgId)
                    || AlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme.equals(keyAgreementAlgId)
                    || AlgorithmID.dhSinglePass_cofactorDH_sha224kdf_scheme.equals(keyAgreementAlgId)
                    || AlgorithmID.dhSinglePass_cofactorDH_sha256kdf_scheme.equals(keyAgreementAlgId)
                    || AlgorithmID.dhSinglePass_cofactorDH_sha384kdf_scheme.equals(keyAgreementAlgId)
                    || AlgorithmID.dhSinglePass_cofactorDH_sha512kdf_scheme.equals(keyAgreementAlgId)) {
                if (originatorIdentifier.getKeyIdType() != 4) {
                    throw new IllegalArgumentException("When using ephemeral-static ECDH with EnvelopedData, "
                            + "the originator field of KeyAgreementRecipientInfo MUST be of "
                            + "type OriginatorPublicKey: Found '"
                            + originatorIdentifier.getKeyIdTypeName() + "'");
                }
            }
        }
        catch (IllegalArgumentException iae) {
            // This rethrows unchanged, so callers see the IllegalArgumentException with its
            // message intact.
            throw iae;
        }
    }

    /**
     * Checks that the key wrap algorithm is a DES or AES algorithm and returns a new AlgorithmID with
     * a NULL parameter for DES and an absent parameter for AES.
     * */
    private AlgorithmID toKeyWrapAlgorithm(AlgorithmID kwAlgoId)
            throws IllegalArgumentException {
        try {
            // The match is a case-insensitive substring of the algorithm name. DES is tested
            // first, so a DES-family id gets an explicit NULL parameter and an AES id gets none.
            if (kwAlgoId.getAlgorithm().getName().toUpperCase().contains("DES") ||
                    kwAlgoId.getAlgorithm().getName().toUpperCase().contains("AES") )
                if (kwAlgoId.getAlgorithm().getName().toUpperCase().contains("DES"))
                    return new AlgorithmID(kwAlgoId.getAlgorithm(), new NULL());
                else
                    return new AlgorithmID(kwAlgoId.getAlgorithm());
            else
                throw new IllegalArgumentException("Invalid Key Wrap Algorithm is chosen for the KeyAgreementRecipientInfo. Currently(RFC5759) supported Algorithms are: 3DES (with NULL parameter and AES( KeyLength=128|192|256 with ABSENT parameter).\n Found:" +
                        kwAlgoId.getAlgorithm().getName() + "and Parameter=" + kwAlgoId.getParameter() );
        }
        catch (IllegalArgumentException iae) {
            throw iae;
        }

    }
}
