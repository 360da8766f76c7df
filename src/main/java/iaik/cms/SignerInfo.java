package iaik.cms;

import com.solrator.toolkit.asn1.tsp.MessageImprint;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * The SignerInfo class represents the ASN.1 type of the signer infos included
 * in a signed data CMS object.
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *   version CMSVersion,
 *   sid SignerIdentifier,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 *   signatureAlgorithm SignatureAlgorithmIdentifier,
 *   signature SignatureValue,
 *   unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 * </pre>
 */
public class SignerInfo implements ASN1Type, EncodeListener {

  /**
   * Debug flag.
   */
  private static boolean debugMode;

  /**
   * init debug flag from DebugCMS class
   */
  static {
    try {
      debugMode = DebugCMS.getDebugMode() && debugMode;
    } catch (IllegalArgumentException ex) {
      throw ex;
    }
  }

  /**
   * The version of the SignerInfo, this value is derived from the sid.
   */
  int version;

  /**
   * The signer identifier of this SignerInfo. It may be IssuerAndSerialNumber
   * or SubjectKeyIdentifier.
   */
  CertificateIdentifier signerIdentifier;

  /**
   * The algorithm identifier of the digest algorithm used for this SignerInfo.
   */
  AlgorithmID digestAlgorithm;

  /**
   * The authenticated attributes of this SignerInfo.
   */
  Attribute[] signedAttributes;

  /**
   * The algorithm identifier of the signature algorithm used for this
   * SignerInfo.
   */
  AlgorithmID signatureAlgorithm;

  /**
   * The digital signature of this SignerInfo.
   */
  byte[] signatureValue;

  /**
   * The unsigned attributes of this SignerInfo.
   */
  Attribute[] unsignedAttributes;

  /**
   * The message source providing the message digest for signing and
   * verification.
   */
  MessageDigestProvider messageSource;

  /**
   * The key to sign with.
   */
  PrivateKey privateKey;

  /**
   * The security provider used to create the signature value.
   */
  SecurityProvider securityProvider;

  /**
   * The crypto provider used to create the signature value.
   */
  Provider provider;

  /**
   * The client for calling a time stamp authority.
   */
  private TimeStampClient timeStampClient;

  /**
   * The time stamp token requested from the time stamp authotity.
   */
  private TimeStampToken timeStampToken;

  /**
   * The empty default constructor.
   */
  public SignerInfo() {
    // Version 1 matches an IssuerAndSerialNumber identifier. The full constructor raises it to 3
    // for a SubjectKeyIdentifier.
    this.version = 1;
    this.digestAlgorithm = AlgorithmID.sha1;
    this.signatureAlgorithm = AlgorithmID.rsaEncryption;
    this.unsignedAttributes = null;
    this.securityProvider = SecurityProvider.getSecurityProvider();
    this.provider = null;
  }

  /**
   * Create a new SignerInfo with the given signer information. Version will be
   * implicitly set 1 unless signerIdentifier is of type SubjectKeyIdentifier.
   * In this case version is set 3. Signature generation algorithm is set
   * according to the type of the given private key or based on SHA1 if a DSA is
   * given.
   *
   * @param signerIdentifier
   *          the signer identifier.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param privateKey
   *          the signers private key for signature generation.
   */
  public SignerInfo(CertificateIdentifier signerIdentifier,
      AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    // The null signature algorithm makes the full constructor derive one from the key algorithm
    // and the digest.
    this(signerIdentifier, digestAlgorithm, null, privateKey, null);
  }

  /**
   * Create a new SignerInfo with the given signer information. Version will be
   * implicitly set 1 unless signerIdentifier is of type SubjectKeyIdentifier.
   * In this case the version is set 3.
   *
   * @param signerIdentifier
   *          the signer identifier.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param signatureAlgorithm
   *          the signature algorithm.
   * @param privateKey
   *          the signers private key for signature generation.
   */
  public SignerInfo(CertificateIdentifier signerIdentifier,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      PrivateKey privateKey) {
    this(signerIdentifier, digestAlgorithm, signatureAlgorithm, privateKey,
        null);
  }

  /**
   * Create a new SignerInfo with the given signer information. Version will be
   * implicitly set 1 unless signerIdentifier is of type SubjectKeyIdentifier.
   * In this case the version is set 3.
   *
   * @param signerIdentifier
   *          the signer identifier.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param signatureAlgorithm
   *          the signature algorithm.
   * @param privateKey
   *          the signers private key for signature generation.
   * @param provider
   *          the crypto provider used for signature creation. If null, the
   *          default SecurityProvider is used.
   */
  public SignerInfo(CertificateIdentifier signerIdentifier,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      PrivateKey privateKey, Provider provider) {
    this();

    // Key id type 1 raises the version to 3. Type 0 keeps the 1 set by this(). Any other type is
    // rejected.
    switch (signerIdentifier.getKeyIdType()) {
      case 1: // SubjectKeyIdentifier
        this.version = 3;
        // fall through
      case 0: // IssuerAndSerialNumber
        break;
      default:
        throw new IllegalArgumentException(
            "Invalid signerIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }

    // privateKey must not be null, because its algorithm is read before any other check.
    String keyAlg = privateKey.getAlgorithm();
    // Only a null signatureAlgorithm is derived from the key algorithm and digest. A given one
    // goes straight to checkAndSetAlgorithms, and then any key algorithm is accepted.
    if (null == signatureAlgorithm) {
      if ("RSA".equals(keyAlg)) {
        if (null == digestAlgorithm) {
          // As in the DSA and EC branches, a null digest becomes sha1.
          digestAlgorithm = AlgorithmID.sha1;
          signatureAlgorithm = AlgorithmID.rsaEncryption;
        } else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
          signatureAlgorithm = AlgorithmID.sha224WithRSAEncryption;
        } else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
          signatureAlgorithm = AlgorithmID.sha256WithRSAEncryption;
        } else if (digestAlgorithm.equals(AlgorithmID.sha1)) {
          signatureAlgorithm = AlgorithmID.sha1WithRSAEncryption;
        } else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
          signatureAlgorithm = AlgorithmID.sha384WithRSAEncryption;
        } else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
          signatureAlgorithm = AlgorithmID.sha512WithRSAEncryption;
        } else {
          throw new IllegalArgumentException("Invalid digest algorithm: "
              + digestAlgorithm.getAlgorithm() + " for key algorithm: "
              + privateKey.getAlgorithm());
        }
      } else if ("DSA".equals(keyAlg)) {
        // DSA only works with SHA-1 here. A null digest becomes sha1, and any other digest is
        // rejected.
        if (null == digestAlgorithm) {
          digestAlgorithm = AlgorithmID.sha1;
          signatureAlgorithm = AlgorithmID.dsaWithSHA1;
        } else if (digestAlgorithm.equals(AlgorithmID.sha1)) {
          digestAlgorithm = AlgorithmID.sha1;
          signatureAlgorithm = AlgorithmID.dsaWithSHA1;
        } else {
          throw new IllegalArgumentException("Invalid digest algorithm: "
              + digestAlgorithm.getAlgorithm() + " for key algorithm: "
              + privateKey.getAlgorithm());
        }
      } else if ("EC".equals(keyAlg) || "ECDSA".equals(keyAlg)) {
        // For EC a null digest becomes sha1. Supported digests are SHA-1, SHA-224, SHA-256,
        // SHA-384 and SHA-512.
        if (digestAlgorithm == null) {
          digestAlgorithm = AlgorithmID.sha1;
          signatureAlgorithm = AlgorithmID.ecdsaWithSHA1;
        } else if (digestAlgorithm.equals(AlgorithmID.sha1)) {
          signatureAlgorithm = AlgorithmID.ecdsaWithSHA1;
        } else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
          signatureAlgorithm = AlgorithmID.ecdsa_with_Sha224;
        } else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
          signatureAlgorithm = AlgorithmID.ecdsa_with_Sha256;
        } else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
          signatureAlgorithm = AlgorithmID.ecdsa_with_Sha384;
        } else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
          signatureAlgorithm = AlgorithmID.ecdsa_with_Sha512;
        } else {
          throw new IllegalArgumentException("Invalid digest algorithm: "
              + digestAlgorithm.getAlgorithm() + " for key algorithm: "
              + privateKey.getAlgorithm());
        }
      } else {
        throw new IllegalArgumentException("Invalid key algorithm: "
            + privateKey.getAlgorithm());
      }
    }

    // This stores both algorithms only after they pass the ECDSA consistency checks. Otherwise it
    // throws IllegalArgumentException.
    checkAndSetAlgorithms(digestAlgorithm, signatureAlgorithm, privateKey);
    this.signerIdentifier = signerIdentifier;
    this.privateKey = privateKey;
    this.securityProvider = SecurityProvider.getSecurityProvider();
    // With a null provider, calculateSignature signs through securityProvider instead of a JCA
    // Signature.
    this.provider = provider;
  }

  /**
   * Create a new SignerInfo from its ASN.1 representation.
   *
   * @param asn1
   *          the ASN.1 representation of this signer info.
   * @exception CodingException
   *              if input data not correct.
   */
  public SignerInfo(ASN1Object asn1) throws CodingException {
    this();

    decode(asn1);

  }

  /**
   * Decode a SignerInfo from its ASN.1 representation.
   *
   * @param asn1
   *          the ASN.1 representation of this signer info.
   * @exception CodingException
   *              if the ASN1 Object is not a correct SignerInfo.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    try {
      ASN1Object component;
      int offset = 0;
      // version is taken as encoded and is not checked against the signer identifier type.
      this.version = ((BigInteger) asn1.getComponentAt(0).getValue())
          .intValue();

      this.signerIdentifier = new SignerRecipientIdentifier(
          asn1.getComponentAt(1)).getCertificateIdentifier();
      this.digestAlgorithm = new AlgorithmID(asn1.getComponentAt(2));

      // try to parse the signed attributes
      component = asn1.getComponentAt(3);
      try {
        // Any context-specific tag at this index is taken as the signed attributes; its tag number
        // is not checked.
        if (component.isA(ASN.CON_SPEC)) {
          ((CON_SPEC) component).forceImplicitlyTagged(ASN.SEQUENCE);
          this.signedAttributes = (Attribute[]) ASN.parseSequenceOf(
              (ASN1Object) component.getValue(), Attribute.class);
          offset++;
        }
      } catch (Exception ex1) {
        throw ex1;
      }

      this.signatureAlgorithm = new AlgorithmID(asn1.getComponentAt(3
          + offset));
      this.signatureValue = (byte[]) asn1.getComponentAt(4 + offset).getValue();

      // try to parse the unsigned attributes
      if ((5 + offset) < asn1.countComponents()) {
        // If the component here is not context-specific, the cast fails. Like every other failure
        // in decode, including a missing component, it ends up as a CodingException that carries
        // only the message text.
        CON_SPEC unsignedSpec = (CON_SPEC) asn1.getComponentAt(5 + offset);
        unsignedSpec.forceImplicitlyTagged(ASN.SEQUENCE);
        this.unsignedAttributes = (Attribute[]) ASN.parseSequenceOf(
            (ASN1Object) unsignedSpec.getValue(), Attribute.class);
      }

      return;
    } catch (Exception ex) {
      throw new CodingException(ex.toString());
    }
  }

  /**
   * Get the ASN.1 representation of this signer info.
   *
   * @return the ASN.1 representation of this signer info.
   * @exception CodingException
   *              if unable to create ASN1 Object.
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE signerInfo = new SEQUENCE();
    try {
      signerInfo.addComponent(new INTEGER(this.version));
      signerInfo.addComponent(new SignerRecipientIdentifier(signerIdentifier)
          .toASN1Object());
      signerInfo.addComponent(this.digestAlgorithm.toASN1Object());

      // check if we have signed attributes and add the message digest
      // attribute if not already included
      if (signedAttributes != null && signedAttributes.length > 0) {
        OCTET_STRING messageDigest = new OCTET_STRING();
        boolean found = false;

        for (int i = 0, n = signedAttributes.length; i < n; i++) {
          if (signedAttributes[i].getType().equals(
              ObjectID.messageDigest)) {
            found = true;
            break;
          }
        }

        // The added attribute is stored in the signedAttributes field, so a later call finds it
        // and does not add a second one. Its OCTET_STRING stays empty until encoding fires event
        // 1.
        if (!found) {
          // add message digest
          messageDigest.addEncodeListener(this, 1);

          int l = signedAttributes.length;
          signedAttributes = (Attribute[]) Util
              .resizeArray(signedAttributes, l + 1);
          signedAttributes[l] = new Attribute(
              ObjectID.messageDigest, new ASN1Object[] { messageDigest });
        }

        ASN1Object sA = ASN.createSetOf(signedAttributes, true);

        signerInfo.addComponent(new CON_SPEC(0, sA, true));
      }

      // Implementation names containing DSA in any case, which includes ECDSA, use the
      // toASN1Object(false) form. All others use the default form.
      String alg = signatureAlgorithm.getImplementationName();
      if ((alg != null) && (alg.toUpperCase().indexOf("DSA") != -1)) {
        signerInfo.addComponent(signatureAlgorithm.toASN1Object(false));
      } else {
        signerInfo.addComponent(signatureAlgorithm.toASN1Object());
      }

      // This is an empty placeholder. The signature is computed only when the encoder fires event
      // 2, after the message digest and signed attributes are in place.
      OCTET_STRING signature = new OCTET_STRING();
      signature.addEncodeListener(this, 2);
      signerInfo.addComponent((ASN1Object) signature);

      // to add a timeStampToken we have to add it to the unsigned
      // attributes
      if (timeStampClient != null
          && getUnsignedAttribute(ObjectID.timeStampToken) == null) {
        SEQUENCE timeStamp = new SEQUENCE();
        timeStamp.addEncodeListener(this, 3);
        int num = 0;
        if (this.unsignedAttributes != null) {
          num = unsignedAttributes.length;
          this.unsignedAttributes = (Attribute[]) Util
              .resizeArray(this.unsignedAttributes, num + 1);
        } else {
          this.unsignedAttributes = new Attribute[1];
        }

        this.unsignedAttributes[num] = new Attribute(
            ObjectID.timeStampToken,
            new ASN1Object[] { timeStamp });
      }

      // add the unsigned attributes to the signer info
      if (this.unsignedAttributes != null) {
        ASN1Object unsignedSet = ASN.createSetOf(this.unsignedAttributes);
        signerInfo.addComponent(new CON_SPEC(1, unsignedSet, true));
      }

      return signerInfo;

    } catch (Exception ex) {
      // Unlike decode, this keeps the original exception as the cause.
      throw new CodingException(
          "Unable to convert to ASN.1 representation", ex);
    }
  }

  /**
   * General event method, called from an observed object to indicate, that an
   * event occured, which might be important for its observers.
   *
   * @param obj
   *          the object where the event occured.
   * @param event
   *          the event type.
   * @exception CodingException
   *              if unable to handle this event.
   */
  public void encodeCalled(ASN1Object obj, int event) throws CodingException {
    try {
      // Events other than 1, 2 and 3 are ignored. Case 3 needs no return because it is the last
      // case.
      switch (event) {
        case 1: // called from messageDigest
          // messageSource must be set before encoding. A failure here is reported as a
          // CodingException.
          obj.setValue(messageSource.getMessageDigest(digestAlgorithm));
          return;
        case 2: { // called from encryptedDigest
          // The signature is computed at most once. A value already present, including one set
          // through setEncryptedDigest, is emitted as it is, without signing.
          if (signatureValue == null) { // signature not yet calculated
            calculateSignature();
          }
          obj.setValue(signatureValue);

          return;
        }
        case 3: { // called from timeStampToken
          // The token is requested over the signature value, so the signature must exist first,
          // even if this event fires before event 2.
          if (signatureValue == null) { // signature not yet calculated
            calculateSignature();
          }
          // A cached token is reused only if its message imprint matches the hash of the current
          // signature. Otherwise it is dropped and a new one is requested, for example after the
          // signature changed.
          if (timeStampToken != null) {
            MessageImprint mi = new MessageImprint(
                timeStampClient.getHashAlgorithm());
            try {
              mi.calculateHashedMessage(signatureValue);
              if (!mi.equals(timeStampToken.getTstInfo()
                  .getMessageImprint())) {
                timeStampToken = null;
              }
            } catch (TimeStampException tse) {
              throw tse;
            }
          }
          try {
            if (timeStampToken == null) {
              timeStampToken = timeStampClient
                  .requestTimeStampToken(signatureValue);
            }
          } catch (TimeStampException tse) {
            throw tse;
          }
          // The token's components are copied into the placeholder SEQUENCE as an array of exactly
          // countComponents entries.
          ASN1Object tSToken = timeStampToken.toASN1Object();
          obj.setValue((ASN1Object[]) Util.resizeArray(
              (ASN1Object[]) tSToken.getValue(),
              tSToken.countComponents()));
        }
      }
    } catch (TimeStampException tse) {
      // A TimeStampException is reported through its message chain without a cause. Every other
      // exception keeps its cause through initCause.
      CodingException toThrow = new CodingException(
          "Unable to calculate encrypted digest: "
              + tse.getMessageChain());
      throw toThrow;
    } catch (Exception ex) {
      CodingException toThrow;
      toThrow = new CodingException("Unable to calculate signature: "
          + ex.getMessage());
      toThrow.initCause(ex);
      throw toThrow;
    }
  }

  /**
   * Get the version number of this SignerInfo.
   *
   * @return the version number of this SignerInfo.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Get the signer identifier of this SignerInfo.
   *
   * @return the signer identifier of this SignerInfo.
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier;
  }

  /**
   * Check if this SignerInfo is signed by the given certificate. The signer
   * identifier of this SignerInfo must match the given certificate.
   *
   * @param certificate
   *          the certificate to check.
   * @return true if the given certificate belongs to the SignerInfo, false if
   *         not.
   * @exception CMSException
   *              if the included SigningCertificate attribute cannot be
   *              parsed or checked.
   */
  public boolean isSignerCertificate(X509Certificate certificate)
      throws CMSException {
    // check the given certificate against the signers identifier
    if (signerIdentifier.identifiesCert(certificate)) {
      // check if we have certificate identifying signed
      // attributes
      if (signedAttributes != null) {
        // check the SigningCertificate attribute value
        // if provided
        try {
          SigningCertificate signingCertificate = getSigningCertificateAttribute();
          if (signingCertificate == null) {
            // Signed attributes without a SigningCertificate attribute do not restrict the match.
            return true; // no attribute to check, assume true
          }
          return signingCertificate.isSignerCertificate(certificate);
        } catch (NoSuchAlgorithmException nsae) {
          throw new CMSException(
              "Cannot check included SigningCertificate attribute: Algorithm SHA-1 not supported!");
        }
      }

      // Without signed attributes, a matching signer identifier is enough.
      return true; // no attribute to check, assume true

    }
    return false;
  }

  /**
   * Get the algorithm identifier of the digest algorithm used for this
   * SignerInfo.
   *
   * @return the algorithm identifier of the digest algorithm.
   */
  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Get the authenticated attributes of this SignerInfo.
   *
   * @return the authenticated attributes of this SignerInfo.
   */
  public Attribute[] getSignedAttributes() {
    return signedAttributes;
  }

  /**
   * Get the signed attribute with the given object identifier. If this signed
   * attribute is not part of this SignerInfo or if this SignerInfo does not
   * have any authenticated attributes null is returned.
   *
   * @param oid
   *          the object identifier for the attribute requested.
   * @return the selected signed attribute or null, if not available.
   */
  public Attribute getSignedAttribute(ObjectID oid) {
    try {
      if (signedAttributes == null)
        return null;

      // Only the first attribute with the given type is returned; later duplicates are ignored.
      for (int i = 0; i < signedAttributes.length; i++) {
        if (signedAttributes[i].getType().equals(oid))
          return signedAttributes[i];
      }
      return null;
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
  }

  /**
   * Get the algorithm identifier of the signature algorithm used for this
   * SignerInfo.
   *
   * @return the algorithm identifier of the signature algorithm.
   */
  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Get the signature value of this SignerInfo.
   *
   * @return the signature value of this SignerInfo.
   */
  public byte[] getSignatureValue() {
    return signatureValue;
  }

  /**
   * Set the digital signature for this SignerInfo.
   *
   * @param signatureValue
   *          the digital signature.
   */
  public void setEncryptedDigest(byte[] signatureValue) {
    this.signatureValue = signatureValue;
  }

  /**
   * Get the unsigned attributes included in this SignerInfo.
   *
   * @return the unsigned attributes of this SignerInfo.
   */
  public Attribute[] getUnsignedAttributes() {
    return unsignedAttributes;
  }

  /**
   * Get the unsigned attribute with the given object identifier. If this
   * unsigned attribute is not part of this SignerInfo or if this SignerInfo
   * does not have any unauthenticated attributes null is returned.
   *
   * @param oid
   *          the object identifier for the attribute requested.
   * @return the selected unsigned attribute or null, if not available.
   */
  public Attribute getUnsignedAttribute(ObjectID oid) {
    try {
      if (this.unsignedAttributes == null)
        return null;

      // Only the first attribute with the given type is returned; later duplicates are ignored.
      for (int i = 0; i < this.unsignedAttributes.length; i++)
        if (this.unsignedAttributes[i].getType().equals(oid))
          return this.unsignedAttributes[i];
      return null;
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
  }

  /**
   * Check if this SignerInfo could be verified by the given public key.
   *
   * @param signerKey
   *          the signer public key.
   * @return true if this SignerInfo could be verified.
   * @exception SignatureException
   *              if an error occurs during the validation.
   */
  public boolean verifySignature(PublicKey signerKey)
      throws SignatureException, InvalidKeyException {
    try {
      byte[] messageDigest = messageSource
          .getMessageDigest(digestAlgorithm);

      // check if we have signed attributes and therefore verify them
      // instead of the message digest
      if (signedAttributes != null) {
        // With signed attributes, their messageDigest value must equal the digest computed over
        // the content. A missing attribute raises CMSException, which ends up as
        // SignatureException.
        byte[] sd = getSignedDigest();
        if (!CryptoUtils.equalsBlock(messageDigest, sd)) {
          throw new SignatureException(
              "Signature verification error: message hash!");
        }

        // hash the signedAttributes with the signature hash algorithm
        // and verify the signature
        return securityProvider.verifySignatureFromSignedAttributes(
            signatureAlgorithm, digestAlgorithm, signerKey, DerCoder
                .encode(ASN.createSetOf(signedAttributes)),
            this.signatureValue);
      } else {
        // just verify the message digest
        return securityProvider.verifySignatureFromHash(
            signatureAlgorithm, digestAlgorithm, signerKey,
            messageDigest, this.signatureValue);
      }
    } catch (Exception e) {
      // Every failure, InvalidKeyException included, becomes a SignatureException. false is
      // returned only when the provider reports that the signature does not match.
      throw new SignatureException(e.toString(), e);
    }
  }

  /**
   * Get the signed digest value included in this SignerInfo.
   *
   * @return the signed digest.
   * @exception CMSException
   *              the signed digest value is not included in the signed
   *              attributes or the signed attributes are not included in the
   *              SignerInfo.
   */
  public byte[] getSignedDigest() throws CMSException {
    try {
      if (signedAttributes == null) {
        throw new CMSException("No signed attributes included!");
      }
      for (int i = 0, n = signedAttributes.length; i < n; i++) {
        if (signedAttributes[i].getType().equals(
            ObjectID.messageDigest)) {
          // The first value of the first messageDigest attribute is read as an octet string.
          return (byte[]) signedAttributes[i].getValue()[0].getValue();
        }
      }
      throw new CMSException(
          "Message digest not included in authenticated attributes!");
    } catch (CMSException ex) {
      throw ex;
    }
  }

  /**
   * Get the signing certificate attribute included in this SignerInfo.
   *
   * @return the SigningCertificate attribute or null if this attribute is not
   *         included.
   * @exception CMSException
   *              the signing certificate attribute is invalid.
   */
  public SigningCertificate getSigningCertificateAttribute()
      throws CMSException {
    Attribute signingCertificateAttribute = getSignedAttribute(ObjectID.signingCertificate);
    SigningCertificate signingCert = null;

    if (signingCertificateAttribute != null) {
      try {
        signingCert = new SigningCertificate(
            signingCertificateAttribute.getValue()[0]);
      } catch (CodingException ex) {
        throw new CMSException(
            "Error when parsing SigningCertificate attribute: "
                + ex.getMessage());
      }
    }

    return signingCert;
  }

  /**
   * Set the authenticated attributes.
   *
   * @param signedAttributes
   *          the signed attributes.
   */
  public void setSignedAttributes(Attribute[] signedAttributes) {
    this.signedAttributes = signedAttributes;
  }

  /**
   * Set the unauthenticated attributes.
   *
   * @param unsignedAttributes
   *          the unsigned attributes.
   */
  public void setUnsignedAttributes(Attribute[] unsignedAttributes) {
    this.unsignedAttributes = unsignedAttributes;
  }

  /**
   * Returns the string representation of this SignerInfo.
   *
   * @return the string representation of this SignerInfo.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns the string representation of this SignerInfo.
   *
   * @param detailed
   *          not used; the output is always the same.
   */
  public String toString(boolean detailed) {
    StringBuffer buffer = new StringBuffer();

    try {
      buffer.append("Version: " + this.version + "\n");
      buffer.append(this.signerIdentifier);
      buffer.append("digest_algorithm: " + this.digestAlgorithm + "\n");
      buffer
          .append("signature_algorithm: " + this.signatureAlgorithm + "\n");
      if (this.signatureValue != null) {
        buffer.append("signature_value: " + this.signatureValue.length
            + " Bytes [" + Util.toString(this.signatureValue, 0, 5)
            + "...]\n");
      } else {
        buffer.append("signature_value: yet not set\n");
      }

      if (this.signedAttributes != null) {
        buffer.append("signed_attributes:" + "\n");
        for (int i = 0; i < this.signedAttributes.length; i++) {
          buffer.append(this.signedAttributes[i].toString());
        }
      }

      if (this.unsignedAttributes != null) {
        buffer.append("unsigned_attributes:" + "\n");
        for (int i = 0; i < this.unsignedAttributes.length; i++) {
          buffer.append(this.unsignedAttributes[i].toString());
        }
      }

      return buffer.toString();
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
  }

  /**
   * Requests a timeStamp for this SignerInfo from a timeStampAuthority.
   *
   * @param timeStampClient
   *          the client that calls the timeStamp authority.
   */
  public void requestTimeStamp(TimeStampClient timeStampClient) {
    // This only stores the client. The token is requested during encoding, by event 3, once the
    // signature exists. Passing null means no timeStampToken attribute is added.
    this.timeStampClient = timeStampClient;
  }

  /**
   * Calculate the digital signature value.
   *
   * @exception Exception
   *              if an exception occurs during calculation.
   */
  private void calculateSignature() throws Exception {
    // Without signed attributes the content digest is signed. With them, the DER encoding of the
    // attribute set is signed.
    if (this.signedAttributes == null) {
      // we do not have signed attributes, so use the message hash
      // and build the signature value
      byte[] messageDigest = messageSource
          .getMessageDigest(digestAlgorithm);
      if (null != provider)
        // the digest is signed as it is (RSA: its DigestInfo), with the provider's Signature
        signatureValue = new SecurityProvider() {
          protected Signature getSignature(String algorithm, int mode, Key key) throws Exception {
            Signature signature = Signature.getInstance(algorithm, provider);
            signature.initSign((PrivateKey) key);
            return signature;
          }
        }.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm,
            privateKey, messageDigest);
      else
        signatureValue = securityProvider.calculateSignatureFromHash(
            signatureAlgorithm, digestAlgorithm, privateKey,
            messageDigest);
    } else {
      // hash the signedAttributes with the signature hash algorithm
      // and build the signature value
      byte[] sA = DerCoder.encode(ASN.createSetOf(signedAttributes,
          true));

      if (null != provider)
        signatureValue = signWithProvider(signatureAlgorithm, provider,
            privateKey, sA);
      else
        signatureValue = securityProvider
            .calculateSignatureFromSignedAttributes(signatureAlgorithm,
                digestAlgorithm, privateKey, sA);
    }
  }

  /**
   * Signs the given data with a JCA Signature of the given provider.
   */
  private byte[] signWithProvider(AlgorithmID signAlg, Provider provider,
      PrivateKey signerKey, byte[] toSign) throws NoSuchAlgorithmException,
      InvalidKeyException, SignatureException {

    // The value of the signature algorithm's object identifier is used as the JCA algorithm name,
    // so the provider must register a Signature under that name; otherwise
    // NoSuchAlgorithmException is thrown.
    Signature signature = Signature.getInstance((String) signAlg.getAlgorithm().getValue(), provider);

    signature.initSign(signerKey);
    signature.update(toSign);

    return signature.sign();
  }

  /**
   * Checks that the digest algorithm matches the one implied by the signature
   * algorithm and stores both.
   */
  private void checkAndSetAlgorithms(AlgorithmID digestAlg, AlgorithmID signAlg,
      PrivateKey key) {
    boolean valid = true;
    AlgorithmID digestAlgFirArg = null;

    // ecdsa_with_Specified carries its digest algorithm in the parameters, which must parse as an
    // AlgorithmID.
    if (AlgorithmID.ecdsa_with_Specified.equals(signAlg)) {
      try {
        digestAlgFirArg = new AlgorithmID(signAlg.getParameter());
      } catch (CodingException ce) {
        throw new IllegalArgumentException("When using the '"
            + signAlg.getName() + "' signatueAlgorithm, the Algorithm "
            + "Identifier parameters must represent a supported digest "
            + "algorithm: " + ce.toString());
      }
    }

    try {
      // The fixed ECDSA identifiers each require their own digest; for example, ecdsa_with_Sha256
      // with sha1 is rejected. Signature algorithms that are not ECDSA are not cross-checked here.
      if (AlgorithmID.ecdsaWithSHA1.equals(signAlg)
          && !AlgorithmID.sha1.equals(digestAlg)) {
        valid = false;
      } else if (AlgorithmID.ecdsa_with_Sha224.equals(signAlg)
          && !AlgorithmID.sha224.equals(digestAlg)) {
        valid = false;
      } else if (AlgorithmID.ecdsa_with_Sha256.equals(signAlg)
          && !AlgorithmID.sha256.equals(digestAlg)) {
        valid = false;
      } else if (AlgorithmID.ecdsa_with_Sha384.equals(signAlg)
          && !AlgorithmID.sha384.equals(digestAlg)) {
        valid = false;
      } else if (AlgorithmID.ecdsa_with_Sha512.equals(signAlg)
          && !AlgorithmID.sha512.equals(digestAlg)) {
        valid = false;
      } else {
        // For ecdsa_with_Specified, the digest in the parameters must equal digestAlg.
        if (null != digestAlgFirArg) {
          if (!digestAlgFirArg.equals(digestAlg)) {
            valid = false;
          }
        }
      }
      if (!valid) {
        throw new IllegalArgumentException(
            "The digestAlgorithm and signatureAlgorithm indicate "
                + "different digest algortihms");
      }
    } catch (IllegalArgumentException iae) {
      // This catches the IllegalArgumentException thrown just above and throws it again with both
      // algorithm names, and the parameter digest if any.
      throw new IllegalArgumentException(
          "The digestAlgorithm and signatureAlgorithm combination is not permitted: "
              + "digestAlgorithm = '" + digestAlg.getName()
              + "', signatureAlgorithm = '" + signAlg.getName() + "'"
              + (null != digestAlgFirArg ? " with parameters '"
                  + digestAlgFirArg.getName() + "'" : "") + ": "
              + iae.getMessage(), iae);
    }

    // The fields are set only after all checks pass.
    this.digestAlgorithm = digestAlg;
    this.signatureAlgorithm = signAlg;
  }

}
