// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs7;

import com.solrator.toolkit.timestamp.TimeStampClient;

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
import iaik.cms.SecurityProvider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * SignerInfo (PKCS#7 v1.5, 9.2):
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *   version Version,  -- 1
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 *   digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier,
 *   encryptedDigest EncryptedDigest,
 *   unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL }
 * </pre>
 * With authenticated attributes (a messageDigest attribute of the content digest is added), the
 * DER encoding of the attributes is signed, without them the content digest (RSA: its
 * DigestInfo). The signature is computed when the signed-data is written, after the content was
 * read; the signature algorithms come from the installed iaik.cms.SecurityProvider.
 */
public class SignerInfo implements ASN1Type, EncodeListener {

  private static final int MESSAGE_DIGEST = 1;
  private static final int SIGNATURE = 2;
  private static final int TIME_STAMP = 3;

  private IssuerAndSerialNumber issuerAndSerialNumber;
  private AlgorithmID digestAlgorithm;
  private AlgorithmID digestEncryptionAlgorithm;
  private Attribute[] authenticatedAttributes;
  /** The encoding of the authenticated attributes as they were decoded. */
  private byte[] authenticatedAttributesEncoding;
  private byte[] encryptedDigest;
  private Attribute[] unauthenticatedAttributes;
  private PrivateKey privateKey;
  private TimeStampClient timeStampClient;
  private OCTET_STRING messageDigest;

  /** The signed-data this signer belongs to: gives the content digest. */
  SignedDataStream signedData;

  public SignerInfo() {
  }

  /**
   * A signer with the digest encryption algorithm of the key (rsaEncryption, DSA or ECDSA with
   * the digest).
   */
  public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm,
      PrivateKey privateKey) {
    this(issuerAndSerialNumber, digestAlgorithm, keyAlgorithm(privateKey, digestAlgorithm), privateKey);
  }

  public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm,
      AlgorithmID digestEncryptionAlgorithm, PrivateKey privateKey) {
    this.issuerAndSerialNumber = issuerAndSerialNumber;
    this.digestAlgorithm = (AlgorithmID) digestAlgorithm.clone();
    this.digestEncryptionAlgorithm = (AlgorithmID) digestEncryptionAlgorithm.clone();
    this.privateKey = privateKey;
  }

  public SignerInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  private static AlgorithmID keyAlgorithm(PrivateKey key, AlgorithmID digest) {
    String alg = key.getAlgorithm();
    if (alg.equals("RSA")) {
      return AlgorithmID.rsaEncryption;
    }
    if (alg.equals("DSA")) {
      return AlgorithmID.dsaX957;
    }
    if (alg.equalsIgnoreCase("EC") || alg.equalsIgnoreCase("ECDSA")) {
      return digest.equals(AlgorithmID.sha256) ? AlgorithmID.ecdsa_with_Sha256
          : digest.equals(AlgorithmID.sha384) ? AlgorithmID.ecdsa_with_Sha384
          : digest.equals(AlgorithmID.sha512) ? AlgorithmID.ecdsa_with_Sha512 : AlgorithmID.ecdsaWithSHA1;
    }
    throw new IllegalArgumentException("Unsupported key algorithm " + alg);
  }

  public void decode(ASN1Object obj) throws CodingException {
    int version = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
    if (version != 1) {
      throw new CodingException("Unsupported SignerInfo version " + version);
    }
    issuerAndSerialNumber = new IssuerAndSerialNumber(obj.getComponentAt(1));
    digestAlgorithm = new AlgorithmID(obj.getComponentAt(2));
    int i = 3;
    if (obj.getComponentAt(i).isA(ASN.CON_SPEC)) {
      ASN1Object set = implicitSet(obj.getComponentAt(i++));
      authenticatedAttributes = (Attribute[]) ASN.parseSequenceOf(set, Attribute.class);
      authenticatedAttributesEncoding = DerCoder.encode(set);
    }
    digestEncryptionAlgorithm = new AlgorithmID(obj.getComponentAt(i++));
    encryptedDigest = (byte[]) obj.getComponentAt(i++).getValue();
    if (i < obj.countComponents()) {
      unauthenticatedAttributes = (Attribute[]) ASN.parseSequenceOf(implicitSet(obj.getComponentAt(i)),
          Attribute.class);
    }
  }

  private static ASN1Object implicitSet(ASN1Object tagged) throws CodingException {
    try {
      ((CON_SPEC) tagged).forceImplicitlyTagged(ASN.SET);
    } catch (IllegalArgumentException e) {
      throw new CodingException(e.getMessage(), e);
    }
    return (ASN1Object) tagged.getValue();
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(1));
    seq.addComponent(issuerAndSerialNumber.toASN1Object());
    seq.addComponent(digestAlgorithm.toASN1Object());
    if (authenticatedAttributes != null) {
      if (messageDigest == null && getAuthenticatedAttribute(ObjectID.messageDigest) == null) {
        messageDigest = new OCTET_STRING();
        messageDigest.addEncodeListener(this, MESSAGE_DIGEST);
        Attribute[] attrs = new Attribute[authenticatedAttributes.length + 1];
        System.arraycopy(authenticatedAttributes, 0, attrs, 0, authenticatedAttributes.length);
        attrs[authenticatedAttributes.length] = new Attribute(ObjectID.messageDigest,
            new ASN1Object[] { messageDigest });
        authenticatedAttributes = attrs;
      }
      seq.addComponent(new CON_SPEC(0, ASN.createSetOf(authenticatedAttributes, true), true));
    }
    seq.addComponent(digestEncryptionAlgorithm.toASN1Object());
    OCTET_STRING signature = new OCTET_STRING();
    signature.addEncodeListener(this, SIGNATURE);
    seq.addComponent(signature);
    Attribute[] unauthenticated = unauthenticatedAttributes;
    if (timeStampClient != null) {
      SEQUENCE token = new SEQUENCE();
      token.addEncodeListener(this, TIME_STAMP);
      int n = unauthenticated == null ? 0 : unauthenticated.length;
      unauthenticated = new Attribute[n + 1];
      if (n > 0) {
        System.arraycopy(unauthenticatedAttributes, 0, unauthenticated, 0, n);
      }
      unauthenticated[n] = new Attribute(ObjectID.timeStampToken, new ASN1Object[] { token });
    }
    if (unauthenticated != null) {
      seq.addComponent(new CON_SPEC(1, ASN.createSetOf(unauthenticated, true), true));
    }
    return seq;
  }

  /** Fills the message digest attribute, the encrypted digest and the time-stamp token. */
  public void encodeCalled(ASN1Object obj, int event) throws CodingException {
    try {
      switch (event) {
        case MESSAGE_DIGEST:
          obj.setValue(signedData.getMessageDigest(digestAlgorithm));
          break;
        case SIGNATURE:
          obj.setValue(signature());
          break;
        case TIME_STAMP:
          ASN1Object token = timeStampClient.requestTimeStampToken(signature()).toASN1Object();
          ASN1Object[] components = new ASN1Object[token.countComponents()];
          for (int i = 0; i < components.length; i++) {
            components[i] = token.getComponentAt(i);
          }
          obj.setValue(components);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      throw new CodingException("Cannot sign: " + e.getMessage(), e);
    }
  }

  /** @return the encrypted digest, computed on first use */
  private byte[] signature() throws Exception {
    if (encryptedDigest == null) {
      SecurityProvider provider = SecurityProvider.getSecurityProvider();
      byte[] signature;
      if (authenticatedAttributes != null) {
        if (messageDigest != null) {
          messageDigest.setValue(signedData.getMessageDigest(digestAlgorithm));
        }
        signature = provider.calculateSignatureFromSignedAttributes(digestEncryptionAlgorithm,
            digestAlgorithm, privateKey, DerCoder.encode(ASN.createSetOf(authenticatedAttributes, true)));
      } else {
        signature = provider.calculateSignatureFromHash(digestEncryptionAlgorithm, digestAlgorithm,
            privateKey, signedData.getMessageDigest(digestAlgorithm));
      }
      encryptedDigest = signedData.encryptDigest(signature);
    }
    return encryptedDigest;
  }

  /**
   * @return whether the signature is valid for the content digest of the signed-data
   */
  boolean verify(PublicKey publicKey) throws SignatureException {
    try {
      SecurityProvider provider = SecurityProvider.getSecurityProvider();
      byte[] digest = signedData.getMessageDigest(digestAlgorithm);
      byte[] signature = signedData.decryptDigest(encryptedDigest);
      if (authenticatedAttributes == null) {
        return provider.verifySignatureFromHash(digestEncryptionAlgorithm, digestAlgorithm,
            publicKey, digest, signature);
      }
      Attribute md = getAuthenticatedAttribute(ObjectID.messageDigest);
      if (md == null || !MessageDigest.isEqual(digest, (byte[]) md.getValue()[0].getValue())) {
        throw new SignatureException("The message digest attribute differs from the content digest");
      }
      byte[] attrs = authenticatedAttributesEncoding != null ? authenticatedAttributesEncoding
          : DerCoder.encode(ASN.createSetOf(authenticatedAttributes, true));
      return provider.verifySignatureFromSignedAttributes(digestEncryptionAlgorithm, digestAlgorithm,
          publicKey, attrs, signature);
    } catch (SignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new SignatureException("Cannot verify the signature: " + e.getMessage(), e);
    }
  }

  /** Sets the authenticated attributes (a messageDigest attribute is added when encoding). */
  public void setAuthenticatedAttributes(Attribute[] attributes) {
    authenticatedAttributes = attributes;
    authenticatedAttributesEncoding = null;
    messageDigest = null;
  }

  /** @return the first authenticated attribute of the type, or null */
  public Attribute getAuthenticatedAttribute(ObjectID type) {
    for (int i = 0; authenticatedAttributes != null && i < authenticatedAttributes.length; i++) {
      if (authenticatedAttributes[i].getType().equals(type)) {
        return authenticatedAttributes[i];
      }
    }
    return null;
  }

  /**
   * Has a time-stamp token over the encrypted digest requested when the signer info is written,
   * put in the unauthenticated attributes (RFC 3161, appendix A).
   */
  public void requestTimeStamp(TimeStampClient client) {
    timeStampClient = client;
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public String toString() {
    return "SignerInfo: " + issuerAndSerialNumber + ", digestAlgorithm: " + digestAlgorithm
        + ", digestEncryptionAlgorithm: " + digestEncryptionAlgorithm;
  }
}
