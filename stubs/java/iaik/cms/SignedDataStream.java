// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Vector;

/**
 * SignedData (RFC 5652, 5.1) as a stream:
 * <pre>
 * SignedData ::= SEQUENCE {
 *   version CMSVersion,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   encapContentInfo EncapsulatedContentInfo,
 *   certificates [0] IMPLICIT CertificateSet OPTIONAL,
 *   crls [1] IMPLICIT RevocationInfoChoices OPTIONAL,
 *   signerInfos SignerInfos }
 * </pre>
 * The content is digested while it is read from {@link #getInputStream()}: when encoding in
 * implicit mode by the encoder itself, in explicit mode (content not included) by the caller
 * before the encoding is written; when decoding by the caller, after which the signatures can be
 * verified.
 */
public class SignedDataStream implements ContentStream, EOFListener, MessageDigestProvider {

  /** The content is included in the SignedData. */
  public static final int IMPLICIT = 1;
  /** The content is sent by other means (a detached signature). */
  public static final int EXPLICIT = 2;

  protected int mode_ = IMPLICIT;
  protected int version_ = 1;
  /** The type of the encapsulated content. */
  protected ObjectID contentType_;
  /** The SignerInfos. */
  protected Vector signerInfos_;
  protected CertificateSet certSet_;
  protected X509CRL[] crls_;
  /** The content, digested as it is read. */
  protected InputStream inputStream_;
  /** The SignedData being decoded, positioned after what was read so far. */
  protected DerInputStream thisObject_;
  protected int blockSize_ = -1;
  protected SecurityProvider securityProvider_ = SecurityProvider.getSecurityProvider();

  /** The digest algorithms with their digests. */
  DigestEntryList digestEntryList;

  /** Whether inputStream_ already digests what is read from it. */
  private boolean digesting;

  protected SignedDataStream() {
    signerInfos_ = new Vector();
    digestEntryList = new DigestEntryList(this);
  }

  /** A SignedData for content of the given type, set later (or none: a certificate list). */
  public SignedDataStream(ObjectID contentType) {
    this();
    contentType_ = contentType;
  }

  /**
   * A SignedData of the data read from the stream, included in the encoding (mode
   * {@link #IMPLICIT}) or not ({@link #EXPLICIT}).
   */
  public SignedDataStream(InputStream content, int mode) {
    this(ObjectID.cms_data);
    inputStream_ = content;
    mode_ = mode;
  }

  /**
   * For verifying a SignedData whose content came by other means: the content is digested with
   * the given algorithms while it is read from {@link #getInputStream()}; then
   * {@link #decode(InputStream)} reads the SignedData.
   */
  public SignedDataStream(InputStream content, AlgorithmID[] digestAlgorithms) {
    this(ObjectID.cms_data);
    mode_ = EXPLICIT;
    digestEntryList.addAlgorithms(digestAlgorithms);
    setInputStream(content);
  }

  /** Reads a SignedData from the stream (see {@link #decode(InputStream)}). */
  public SignedDataStream(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /**
   * Reads the SignedData up to its content. An included content is then read from
   * {@link #getInputStream()}; at its end the certificates, CRLs and SignerInfos are read. Without
   * included content they are read at once, and the content is given with
   * {@link #setInputStream(InputStream)}.
   */
  public void decode(InputStream is) throws IOException, CMSParsingException {
    DerInputStream der = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);
    thisObject_ = der.readSequence();
    version_ = thisObject_.readInteger().intValue();
    try {
      AlgorithmID[] algs = (AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(thisObject_),
          AlgorithmID.class);
      for (AlgorithmID alg : algs) {
        if (!digestEntryList.hasAlgorithm(alg)) {
          digestEntryList.addAlgorithm(alg);
        }
      }
    } catch (CodingException e) {
      throw new CMSParsingException("Invalid digest algorithms: " + e.getMessage(), e);
    }
    final DerInputStream eci = thisObject_.readSequence();
    contentType_ = eci.readObjectID();
    if (eci.nextTag() < 0) {
      mode_ = EXPLICIT;
      notifyEOF();
      return;
    }
    mode_ = IMPLICIT;
    final DerInputStream tagged = eci.readContextSpecific();
    NotifyEOFInputStream content = new NotifyEOFInputStream(tagged.readOctetString());
    content.addEOFListener(new EOFListener() {
      public void notifyEOF() throws IOException {
        // the ends of [0] and of the EncapsulatedContentInfo come before the certificates
        tagged.nextTag();
        eci.nextTag();
        SignedDataStream.this.notifyEOF();
      }
    });
    try {
      inputStream_ = digestEntryList.wrapStream(content, true);
    } catch (NoSuchAlgorithmException e) {
      throw new CMSParsingException(e.getMessage(), e);
    }
    digesting = true;
  }

  /**
   * Reads what follows the content: the certificates, the CRLs and the SignerInfos.
   */
  public void notifyEOF() throws IOException {
    try {
      while (thisObject_.nextIsContextSpecific()) {
        int tag = thisObject_.readContextSpecific(17);
        if (tag == 0) {
          certSet_ = new CertificateSet(thisObject_);
        } else if (tag == 1) {
          ASN1Object set = DerCoder.decode(thisObject_);
          Vector<X509CRL> crls = new Vector<>();
          for (int i = 0; i < set.countComponents(); i++) {
            ASN1Object c = set.getComponentAt(i);
            if (c.isA(ASN.SEQUENCE)) { // other revocation information formats are [1]
              crls.addElement(new X509CRL(c));
            }
          }
          crls_ = crls.toArray(new X509CRL[0]);
        } else {
          throw new CMSParsingException("Invalid tag in SignedData: " + tag);
        }
      }
      ASN1Object signers = DerCoder.decode(thisObject_);
      for (int i = 0; i < signers.countComponents(); i++) {
        SignerInfo signerInfo = new SignerInfo(signers.getComponentAt(i));
        signerInfo.messageSource = this;
        signerInfos_.addElement(signerInfo);
      }
      thisObject_.nextTag();
    } catch (CodingException | CMSParsingException e) {
      IOException io = new IOException("Invalid SignedData: " + e.getMessage());
      io.initCause(e);
      throw io;
    }
  }

  /**
   * Sets the content: for verifying a SignedData without included content, or for encoding.
   * It is digested as it is read from {@link #getInputStream()}.
   */
  public void setInputStream(InputStream is) {
    try {
      inputStream_ = digestEntryList.wrapStream(is, true);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    digesting = true;
  }

  /**
   * @return the content, digested as it is read (it must be read to its end before the SignedData
   *         is encoded in explicit mode, or verified)
   */
  public InputStream getInputStream() {
    if (!digesting && inputStream_ != null) {
      try {
        inputStream_ = digestEntryList.wrapStream(inputStream_, false);
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
      digesting = true;
    }
    return inputStream_;
  }

  /** @return the digest of the content read so far (see {@link #getInputStream()}) */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    return digestEntryList.getDigestValue(digestAlgorithm);
  }

  /**
   * Adds a signer; its digest algorithm is added to the digest algorithms.
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    signerInfo.messageSource = this;
    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    if (!digestEntryList.hasAlgorithm(digestAlgorithm)) {
      if (digesting) {
        throw new NoSuchAlgorithmException("The content is read already; cannot add digest algorithm "
            + digestAlgorithm.getName());
      }
      digestEntryList.addAlgorithm(digestAlgorithm);
    }
    signerInfos_.addElement(signerInfo);
    if (signerInfo.getVersion() == 3) {
      version_ = 3;
    }
  }

  /** @return the SignerInfos */
  public SignerInfo[] getSignerInfos() {
    SignerInfo[] infos = new SignerInfo[signerInfos_.size()];
    signerInfos_.copyInto(infos);
    return infos;
  }

  /**
   * Verifies the signature of the signer at the index with the public key of its certificate,
   * which must be included.
   * @return the signer's certificate
   */
  public X509Certificate verify(int signerInfoIndex) throws SignatureException {
    if (signerInfoIndex < 0 || signerInfoIndex >= signerInfos_.size()) {
      throw new SignatureException("No SignerInfo at index " + signerInfoIndex);
    }
    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    X509Certificate cert = certSet_ == null ? null
        : certSet_.getX509Certificate(signerInfo.getSignerIdentifier());
    if (cert == null) {
      throw new SignatureException("The certificate of the signer is not included");
    }
    verify(signerInfo, cert);
    return cert;
  }

  /**
   * Verifies the signature of the signer the certificate belongs to.
   * @return the SignerInfo of that signer
   */
  public SignerInfo verify(X509Certificate signerCertificate) throws SignatureException {
    for (int i = 0; i < signerInfos_.size(); i++) {
      SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(i);
      if (signerInfo.getSignerIdentifier().identifiesCert(signerCertificate)) {
        verify(signerInfo, signerCertificate);
        return signerInfo;
      }
    }
    throw new SignatureException("No SignerInfo for the given certificate");
  }

  private static void verify(SignerInfo signerInfo, X509Certificate cert) throws SignatureException {
    try {
      if (!signerInfo.verifySignature(cert.getPublicKey())) {
        throw new SignatureException("Signature verification failed");
      }
    } catch (java.security.InvalidKeyException e) {
      throw new SignatureException(e.getMessage(), e);
    }
  }

  public Certificate[] getCertificates() {
    return certSet_ == null ? null : certSet_.getCertificates();
  }

  public X509Certificate[] getX509Certificates() {
    return certSet_ == null ? null : certSet_.getX509Certificates();
  }

  public AttributeCertificate[] getAttributeCertificates() {
    return certSet_ == null ? null : certSet_.getAttributeCertificates();
  }

  public CertificateSet getCertificateSet() {
    return certSet_;
  }

  /** Sets the certificates to include (X.509 or attribute certificates). */
  public void setCertificates(Certificate[] certificates) {
    certSet_ = new CertificateSet();
    certSet_.setCertificates(certificates);
  }

  public void setCertificateSet(CertificateSet certificates) {
    certSet_ = certificates;
  }

  public X509CRL[] getCRLs() {
    return crls_;
  }

  public void setCRLs(X509CRL[] crls) {
    crls_ = crls;
  }

  public ObjectID getContentType() {
    return ObjectID.cms_signedData;
  }

  /** @return the type of the signed (encapsulated) content */
  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }

  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  public int getBlockSize() {
    return blockSize_;
  }

  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(blockSize_);
  }

  /**
   * @param blockSize &gt; 0: the indefinite length form with the content in segments of this
   *        size; a negative value takes the block size set
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize < 0) {
      blockSize = blockSize_;
    }
    if (signerInfos_ == null) {
      throw new CMSException("No SignerInfo specified!");
    }
    InputStream content = getInputStream();
    EncapsulatedContentInfoStream eci = mode_ == IMPLICIT && content != null
        ? new EncapsulatedContentInfoStream(content, contentType_)
        : new EncapsulatedContentInfoStream(contentType_);
    eci.setBlockSize(blockSize > 0 ? blockSize : 0);
    SEQUENCE seq = new SEQUENCE(blockSize > 0);
    try {
      seq.addComponent(new INTEGER(version_));
      seq.addComponent(ASN.createSetOf(digestEntryList.getAlgorithms(), true));
      seq.addComponent(eci.toASN1Object());
      if (certSet_ != null && !certSet_.isEmpty()) {
        seq.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));
      }
      if (crls_ != null && crls_.length > 0) {
        seq.addComponent(new CON_SPEC(1, ASN.createSetOf(crls_), true));
      }
      seq.addComponent(ASN.createSetOf(getSignerInfos(), true));
    } catch (CodingException e) {
      throw new CMSException("Cannot encode the SignedData: " + e.getMessage(), e);
    }
    return seq;
  }

  /** Writes the encoding of this SignedData (without ContentInfo). */
  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, blockSize_);
  }

  public void writeTo(OutputStream os, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), os);
    } catch (CMSException e) {
      IOException io = new IOException(e.getMessage());
      io.initCause(e);
      throw io;
    }
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean detailed) {
    StringBuffer buf = new StringBuffer();
    buf.append("Version: " + version_ + "\n");
    buf.append("mode: " + (mode_ == IMPLICIT ? "implicit" : "explicit") + "\n");
    buf.append("content type: " + (contentType_ == null ? "not set" : contentType_.getName()) + "\n");
    if (certSet_ != null) {
      buf.append("certificates: " + certSet_);
    }
    if (crls_ != null) {
      buf.append("crls: " + crls_.length + "\n");
    }
    for (int i = 0; i < signerInfos_.size(); i++) {
      buf.append("signerInfo " + (i + 1) + ": "
          + (detailed ? "{\n" + ((SignerInfo) signerInfos_.elementAt(i)).toString(true) + "}\n"
              : ((SignerInfo) signerInfos_.elementAt(i)).getSignerIdentifier() + "\n"));
    }
    return buf.toString();
  }
}
