// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.smime;

import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;
import com.solrator.toolkit.timestamp.TimeStampVerifier;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Hashtable;

/**
 * The CMS SignedData of an S/MIME signed message (RFC 5751 3.4), read and written wrapped in a
 * ContentInfo: the content of an application/pkcs7-mime (signed-data) part, or the smime.p7s
 * signature part of a multipart/signed message. For the latter the digest of the content part
 * is computed while the part is written and handed over with
 * {@link #setMessageDigest(AlgorithmID, byte[])}.
 */
public class SMimeSigned extends SignedDataStream {

  /** id-aa-encrypKeyPref (RFC 5751 2.5.3) */
  static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11", "SMIMEEncryptionKeyPreference");
  /** The attribute some mail clients read the encryption certificate from (an IssuerAndSerialNumber). */
  static final ObjectID msEncryptionCertificate = new ObjectID("1.3.6.1.4.1.311.16.4", "MSEncryptionCertificate");

  /** The digest algorithm of the signer added last: the one the content part is digested with. */
  AlgorithmID digestAlgorithm = AlgorithmID.sha1;

  /** Digests computed outside, by digest algorithm. */
  private final Hashtable<AlgorithmID, byte[]> messageDigests = new Hashtable<>();

  /**
   * @param in the content to sign (or null, set later)
   * @param mode {@link #IMPLICIT} (content included) or {@link #EXPLICIT}
   */
  public SMimeSigned(InputStream in, int mode) {
    super(in, mode);
  }

  /**
   * For verifying a multipart/signed message: the content part is digested with the algorithms
   * while it is read from {@link #getInputStream()}; then {@link #decode(InputStream)} reads the
   * signature.
   */
  public SMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms) throws IOException {
    super(in, digestAlgorithms);
  }

  /** Reads an application/pkcs7-mime signed-data content (a ContentInfo). */
  public SMimeSigned(InputStream in) throws IOException {
    super();
    decode(in);
  }

  /** Reads the SignedData from a ContentInfo. */
  public void decode(InputStream in) throws IOException {
    DerInputStream der = in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in);
    DerInputStream contentInfo = der.readSequence();
    if (!contentInfo.readObjectID().equals(ObjectID.cms_signedData)) {
      throw new IOException("Content type not SignedData!");
    }
    try {
      super.decode(contentInfo.readContextSpecific());
    } catch (CMSParsingException e) {
      throw new IOException("Unable to parse SignedData: " + e.getMessage(), e);
    }
  }

  /** Sets the digest of the content, computed while the content part was written. */
  public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digest) {
    messageDigests.put(digestAlgorithm, digest);
  }

  public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    byte[] digest = messageDigests.get(digestAlgorithm);
    return digest != null ? digest : super.getMessageDigest(digestAlgorithm);
  }

  /** @return the digest algorithms of the signers */
  public AlgorithmID[] getDigestAlgorithms() {
    SignerInfo[] signers = getSignerInfos();
    AlgorithmID[] algs = new AlgorithmID[signers.length];
    for (int i = 0; i < signers.length; i++) {
      algs[i] = signers[i].getDigestAlgorithm();
    }
    return algs;
  }

  /**
   * Adds a signer with SHA-1 and the signed attributes of RFC 5751 2.5: content type, signing
   * time and S/MIME capabilities.
   */
  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer)
      throws NoSuchAlgorithmException, InvalidKeyException {
    addSigner(key, signer, AlgorithmID.sha1, null);
  }

  /** Also names the signer's encryption certificate (see {@link #encryptionCertificateAttributes}). */
  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, IssuerAndSerialNumber encryptionCert,
      boolean includeEncryptionCertInfo) throws NoSuchAlgorithmException, InvalidKeyException {
    addSigner(key, signer, AlgorithmID.sha1, null, encryptionCert, includeEncryptionCertInfo);
  }

  /**
   * @param signatureAlgorithm the signature algorithm, or null for the one the key and the
   *        digest algorithm give
   */
  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm) throws NoSuchAlgorithmException, InvalidKeyException {
    addSigner(key, signer, digestAlgorithm, signatureAlgorithm, standardAttributes(null, false));
  }

  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, IssuerAndSerialNumber encryptionCert, boolean includeEncryptionCertInfo)
      throws NoSuchAlgorithmException, InvalidKeyException {
    addSigner(key, signer, digestAlgorithm, signatureAlgorithm,
        standardAttributes(encryptionCert, includeEncryptionCertInfo));
  }

  /** Adds a signer with the given signed attributes. */
  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm, Attribute[] signedAttributes)
      throws NoSuchAlgorithmException, InvalidKeyException {
    SignerInfo signerInfo;
    try {
      signerInfo = new SignerInfo(signer, digestAlgorithm, signatureAlgorithm, key);
    } catch (IllegalArgumentException e) {
      throw new InvalidKeyException(e.getMessage());
    }
    signerInfo.setSignedAttributes(signedAttributes);
    addSignerInfo(signerInfo);
    this.digestAlgorithm = signerInfo.getDigestAlgorithm();
  }

  /**
   * Content type, signing time and S/MIME capabilities; with an encryption certificate also the
   * SMIMEEncryptionKeyPreference attribute and, if includeEncryptionCertInfo, the same
   * certificate in the attribute that other mail clients read.
   */
  private static Attribute[] standardAttributes(IssuerAndSerialNumber encryptionCert,
      boolean includeEncryptionCertInfo) {
    SEQUENCE capabilities = new SEQUENCE();
    AlgorithmID[] algs = { AlgorithmID.aes_256_CBC, AlgorithmID.aes_192_CBC, AlgorithmID.aes_128_CBC,
        AlgorithmID.des_EDE3_CBC };
    for (AlgorithmID alg : algs) {
      SEQUENCE capability = new SEQUENCE();
      capability.addComponent(alg.getAlgorithm());
      capabilities.addComponent(capability);
    }
    int n = encryptionCert == null ? 3 : includeEncryptionCertInfo ? 5 : 4;
    Attribute[] attributes = new Attribute[n];
    attributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.cms_data });
    attributes[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] { new ChoiceOfTime().toASN1Object() });
    attributes[2] = new Attribute(ObjectID.symmetricCapabilities, new ASN1Object[] { capabilities });
    if (encryptionCert != null) {
      attributes[3] = new Attribute(encrypKeyPref,
          new ASN1Object[] { new CON_SPEC(0, encryptionCert.toASN1Object(), true) });
      if (includeEncryptionCertInfo) {
        attributes[4] = new Attribute(msEncryptionCertificate,
            new ASN1Object[] { encryptionCert.toASN1Object() });
      }
    }
    return attributes;
  }

  /** Verifies the signature of the signer at the index with the public key. */
  public void verify(PublicKey publicKey, int signerIndex) throws SignatureException {
    SignerInfo[] signers = getSignerInfos();
    if (signerIndex < 0 || signerIndex >= signers.length) {
      throw new SignatureException("No SignerInfo at index " + signerIndex);
    }
    try {
      if (!signers[signerIndex].verifySignature(publicKey)) {
        throw new SignatureException("Signature verification failed");
      }
    } catch (InvalidKeyException e) {
      throw new SignatureException(e.getMessage(), e);
    }
  }

  /**
   * Verifies the signature of the signer at the index and validates its certificate with the
   * verifier: at the time of the signature's time stamp if it has one (which is verified too),
   * else now.
   * @return the signer's certificate
   */
  public X509Certificate verifyAndValidate(int signerIndex, CertVerifier certVerifier)
      throws SignatureException, CertificationException, TimeStampException, RevocationWarningException {
    X509Certificate cert = verify(signerIndex);
    validate(getSignerInfos()[signerIndex], cert, certVerifier);
    return cert;
  }

  /** As {@link #verifyAndValidate(int, CertVerifier)} for the signer of the certificate. */
  public SignerInfo verifyAndValidate(X509Certificate signerCertificate, CertVerifier certVerifier)
      throws SignatureException, CertificationException, TimeStampException, RevocationWarningException {
    SignerInfo signerInfo = verify(signerCertificate);
    validate(signerInfo, signerCertificate, certVerifier);
    return signerInfo;
  }

  private static void validate(SignerInfo signerInfo, X509Certificate cert, CertVerifier certVerifier)
      throws CertificationException, TimeStampException, RevocationWarningException {
    Attribute tst = signerInfo.getUnsignedAttribute(ObjectID.timeStampToken);
    if (tst == null) {
      certVerifier.validate(cert);
      return;
    }
    TimeStampToken token;
    try {
      token = TimeStampToken.newInstance(tst.getValue()[0]);
      token.verifySignature();
    } catch (Exception e) {
      throw new TimeStampException("Invalid time-stamp token", e);
    }
    new TimeStampVerifier(certVerifier).verify(signerInfo.getSignatureValue(), token);
    certVerifier.validate(cert, token.getTstInfo().getGenTime());
  }

  /** Has a time stamp on the signature of the signer added last requested when it is encoded. */
  public void requestTimeStamp(TimeStampClient timeStampClient) {
    SignerInfo[] signers = getSignerInfos();
    if (signers.length > 0) {
      signers[signers.length - 1].requestTimeStamp(timeStampClient);
    }
  }

  /** Has a time stamp on the signature of the signer at the index requested when it is encoded. */
  public void requestTimeStamp(TimeStampClient timeStampClient, int signerIndex) {
    SignerInfo[] signers = getSignerInfos();
    if (signerIndex >= 0 && signerIndex < signers.length) {
      signers[signerIndex].requestTimeStamp(timeStampClient);
    }
  }

  /** Writes the SignedData wrapped in a ContentInfo, the content in blocks of 2048 octets. */
  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, 2048);
  }

  /** Writes the SignedData wrapped in a ContentInfo. */
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    blockSize_ = blockSize;
    try {
      DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), os);
    } catch (CMSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
