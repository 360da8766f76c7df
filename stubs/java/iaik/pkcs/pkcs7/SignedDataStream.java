// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * PKCS#7 signed-data (PKCS#7 v1.5, 9.1) as a stream:
 * <pre>
 * SignedData ::= SEQUENCE {
 *   version Version,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   contentInfo ContentInfo,
 *   certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos }
 * </pre>
 * The content (of type data) is digested while it is read from {@link #getInputStream()}: by the
 * encoder in implicit mode, by the caller in explicit mode (before the encoding is written) and
 * when decoding (before a signature is verified).
 */
public class SignedDataStream implements ContentStream {

  /** The content is included. */
  public static final int IMPLICIT = 1;
  /** The content is sent by other means (a detached signature). */
  public static final int EXPLICIT = 2;

  protected int mode = IMPLICIT;
  protected int block_size = -1;
  protected Vector signer_infos = new Vector();

  int version = 1;
  X509Certificate[] certificates;
  X509CRL[] crls;
  DerInputStream thisObject;

  /** The content; digested as it is read once {@link #getInputStream()} set that up. */
  private InputStream inputStream;
  private boolean digesting;
  /** The digest algorithms, with their MessageDigest and value. */
  private final Vector<Object[]> digests = new Vector<>();

  protected SignedDataStream() {
  }

  /**
   * Signed-data of the data read from the stream, included in the encoding (mode
   * {@link #IMPLICIT}) or not ({@link #EXPLICIT}).
   */
  public SignedDataStream(InputStream content, int mode) {
    this.inputStream = content;
    this.mode = mode;
  }

  /**
   * For verifying signed-data whose content came by other means: the content is digested with
   * the algorithms as it is read from {@link #getInputStream()}; then {@link #decode(InputStream)}
   * reads the signed-data.
   */
  public SignedDataStream(InputStream content, AlgorithmID[] digestAlgorithms) {
    this.mode = EXPLICIT;
    for (AlgorithmID alg : digestAlgorithms) {
      addDigestAlgorithm(alg);
    }
    this.inputStream = content;
  }

  /** Reads signed-data from the stream (see {@link #decode(InputStream)}). */
  public SignedDataStream(InputStream is) throws PKCSParsingException, IOException {
    decode(is);
  }

  private Object[] digestEntry(AlgorithmID alg) {
    for (Object[] d : digests) {
      if (((AlgorithmID) d[0]).equals(alg)) {
        return d;
      }
    }
    return null;
  }

  private void addDigestAlgorithm(AlgorithmID alg) {
    if (digestEntry(alg) == null) {
      digests.addElement(new Object[] { alg, null, null });
    }
  }

  AlgorithmID[] getDigestAlgorithms() {
    AlgorithmID[] algs = new AlgorithmID[digests.size()];
    for (int i = 0; i < algs.length; i++) {
      algs[i] = (AlgorithmID) digests.elementAt(i)[0];
    }
    return algs;
  }

  /** Puts the stream through a MessageDigest of each digest algorithm. */
  InputStream digest(InputStream is) throws NoSuchAlgorithmException {
    for (Object[] d : digests) {
      MessageDigest md = ((AlgorithmID) d[0]).getMessageDigestInstance();
      d[1] = md;
      d[2] = null;
      is = new DigestInputStream(is, md);
    }
    digesting = true;
    return is;
  }

  /**
   * Reads the signed-data up to its content. An included content is then read from
   * {@link #getInputStream()}, and at its end the certificates, CRLs and SignerInfos are read;
   * without included content they are read at once, and the content is given with
   * {@link #setInputStream(InputStream)}.
   */
  public void decode(InputStream is) throws PKCSParsingException, IOException {
    DerInputStream der = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);
    thisObject = der.readSequence();
    version = thisObject.readInteger().intValue();
    readDigestAlgorithms();
    final DerInputStream contentInfo = thisObject.readSequence();
    ObjectID contentType = contentInfo.readObjectID();
    if (contentInfo.nextTag() < 0) {
      mode = EXPLICIT;
      readTrailer();
      return;
    }
    if (!contentType.equals(ObjectID.pkcs7_data)) {
      throw new PKCSParsingException("Unsupported content type " + contentType.getName());
    }
    mode = IMPLICIT;
    final DerInputStream tagged = contentInfo.readContextSpecific();
    NotifyEOFInputStream content = new NotifyEOFInputStream(tagged.readOctetString());
    content.addEOFListener(() -> {
      tagged.nextTag();
      contentInfo.nextTag();
      readTrailer();
    });
    try {
      inputStream = digest(content);
    } catch (NoSuchAlgorithmException e) {
      throw parsingException(e);
    }
  }

  void readDigestAlgorithms() throws IOException, PKCSParsingException {
    try {
      ASN1Object set = DerCoder.decode(thisObject);
      for (int i = 0; i < set.countComponents(); i++) {
        addDigestAlgorithm(new AlgorithmID(set.getComponentAt(i)));
      }
    } catch (CodingException e) {
      throw parsingException(e);
    }
  }

  static PKCSParsingException parsingException(Exception cause) {
    PKCSParsingException e = new PKCSParsingException(cause.getMessage());
    e.initCause(cause);
    return e;
  }

  /** Reads certificates, CRLs and SignerInfos, which follow the content. */
  void readTrailer() throws IOException {
    try {
      while (thisObject.nextIsContextSpecific()) {
        int tag = thisObject.readContextSpecific(17);
        ASN1Object set = DerCoder.decode(thisObject);
        if (tag == 0) {
          Vector<X509Certificate> certs = new Vector<>();
          for (int i = 0; i < set.countComponents(); i++) {
            if (set.getComponentAt(i).isA(ASN.SEQUENCE)) { // PKCS#6 extended certificates are [0]
              certs.addElement(new X509Certificate(DerCoder.encode(set.getComponentAt(i))));
            }
          }
          certificates = certs.toArray(new X509Certificate[0]);
        } else if (tag == 1) {
          crls = new X509CRL[set.countComponents()];
          for (int i = 0; i < crls.length; i++) {
            crls[i] = new X509CRL(set.getComponentAt(i));
          }
        } else {
          throw new IOException("Invalid tag in signed-data: " + tag);
        }
      }
      ASN1Object signers = DerCoder.decode(thisObject);
      for (int i = 0; i < signers.countComponents(); i++) {
        SignerInfo signerInfo = new SignerInfo(signers.getComponentAt(i));
        signerInfo.signedData = this;
        signer_infos.addElement(signerInfo);
      }
      thisObject.nextTag();
    } catch (CodingException | CertificateException e) {
      throw new IOException("Invalid signed-data: " + e.getMessage(), e);
    }
  }

  /** Sets the content (explicit mode), digested as it is read from {@link #getInputStream()}. */
  public void setInputStream(InputStream is) {
    inputStream = is;
    digesting = false;
  }

  /**
   * @return the content, digested as it is read; in explicit mode it must be read to its end
   *         before the signed-data is written, and when verifying before verify is called
   */
  public InputStream getInputStream() {
    if (!digesting && inputStream != null) {
      try {
        inputStream = digest(inputStream);
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
    return inputStream;
  }

  /**
   * @return the digest of the content read (see {@link #getInputStream()})
   * @exception NoSuchAlgorithmException if the content was not digested with the algorithm
   */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    Object[] d = digestEntry(digestAlgorithm);
    if (d == null || d[1] == null) {
      throw new NoSuchAlgorithmException("The content is not digested with " + digestAlgorithm.getName());
    }
    if (d[2] == null) {
      d[2] = ((MessageDigest) d[1]).digest();
    }
    return (byte[]) d[2];
  }

  /** Sets the certificates to include. */
  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  /** @return the included certificates */
  public X509Certificate[] getCertificates() {
    return certificates;
  }

  /**
   * Adds a signer; its digest algorithm is added to the digest algorithms.
   * @exception NoSuchAlgorithmException if no MessageDigest of it is installed
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    signerInfo.getDigestAlgorithm().getMessageDigestInstance();
    if (digesting && digestEntry(signerInfo.getDigestAlgorithm()) == null) {
      throw new NoSuchAlgorithmException("The content is read already");
    }
    addDigestAlgorithm(signerInfo.getDigestAlgorithm());
    signerInfo.signedData = this;
    signer_infos.addElement(signerInfo);
  }

  /** @return the SignerInfos */
  public SignerInfo[] getSignerInfos() {
    SignerInfo[] infos = new SignerInfo[signer_infos.size()];
    signer_infos.copyInto(infos);
    return infos;
  }

  /**
   * Verifies the signature of the signer at the index with the public key of its certificate,
   * which must be included.
   * @return the signer's certificate
   */
  public X509Certificate verify(int signerIndex) throws SignatureException {
    SignerInfo signerInfo = signerInfo(signerIndex);
    for (int i = 0; certificates != null && i < certificates.length; i++) {
      if (signerInfo.getIssuerAndSerialNumber().isIssuerOf(certificates[i])) {
        verify(certificates[i].getPublicKey(), signerIndex);
        return certificates[i];
      }
    }
    throw new SignatureException("The certificate of the signer is not included");
  }

  /**
   * Verifies the signature of the signer at the index with the public key.
   * @return the SignerInfo
   */
  public SignerInfo verify(PublicKey publicKey, int signerIndex) throws SignatureException {
    SignerInfo signerInfo = signerInfo(signerIndex);
    if (!signerInfo.verify(publicKey)) {
      throw new SignatureException("Signature verification failed");
    }
    return signerInfo;
  }

  private SignerInfo signerInfo(int index) throws SignatureException {
    if (index < 0 || index >= signer_infos.size()) {
      throw new SignatureException("No SignerInfo at index " + index);
    }
    return (SignerInfo) signer_infos.elementAt(index);
  }

  /** Hook for signed-and-enveloped-data: the encrypted digest as it is written. */
  byte[] encryptDigest(byte[] signature) throws PKCSException {
    return signature;
  }

  /** Hook for signed-and-enveloped-data: the signature of an encrypted digest as read. */
  byte[] decryptDigest(byte[] encryptedDigest) throws PKCSException {
    return encryptedDigest;
  }

  public int getMode() {
    return mode;
  }

  public ObjectID getContentType() {
    return ObjectID.pkcs7_signedData;
  }

  public void setBlockSize(int blockSize) {
    block_size = blockSize;
  }

  public int getBlockSize() {
    return block_size;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    return toASN1Object(block_size);
  }

  /**
   * @param blockSize &gt; 0: the indefinite length form, the content in segments of this size
   */
  protected ASN1Object toASN1Object(int blockSize) throws PKCSException {
    boolean indefinite = blockSize > 0;
    InputStream content = getInputStream();
    SEQUENCE contentInfo = new SEQUENCE(indefinite);
    contentInfo.addComponent(ObjectID.pkcs7_data);
    if (mode == IMPLICIT && content != null) {
      CON_SPEC tagged = new CON_SPEC(0, indefinite ? new OCTET_STRING(content, blockSize)
          : new OCTET_STRING(content));
      tagged.setIndefiniteLength(indefinite);
      contentInfo.addComponent(tagged);
    }
    SEQUENCE seq = new SEQUENCE(indefinite);
    seq.addComponent(new INTEGER(version));
    seq.addComponent(algorithmSet(getDigestAlgorithms()));
    seq.addComponent(contentInfo);
    addTrailer(seq);
    return seq;
  }

  static SET algorithmSet(AlgorithmID[] algs) throws PKCSException {
    try {
      return (SET) ASN.createSetOf(algs, true);
    } catch (CodingException e) {
      throw RecipientInfo.exception("Cannot encode the algorithms", e);
    }
  }

  /** Adds certificates, CRLs and SignerInfos. */
  void addTrailer(SEQUENCE seq) throws PKCSException {
    try {
      if (certificates != null && certificates.length > 0) {
        seq.addComponent(new CON_SPEC(0, ASN.createSetOf(certificates, true), true));
      }
      if (crls != null && crls.length > 0) {
        seq.addComponent(new CON_SPEC(1, ASN.createSetOf(crls, true), true));
      }
      seq.addComponent(ASN.createSetOf(getSignerInfos(), true));
    } catch (CodingException e) {
      throw RecipientInfo.exception("Cannot encode the signed-data", e);
    }
  }

  /** Writes the encoding of this signed-data (without ContentInfo). */
  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, block_size);
  }

  public void writeTo(OutputStream os, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), os);
    } catch (PKCSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean detailed) {
    // The detailed flag is ignored in this stub, which prints the same summary either way; in
    // IAIK, true asks for detailed information on the contents.
    StringBuffer buf = new StringBuffer("Version: " + version + "\n");
    buf.append("certificates: " + (certificates == null ? 0 : certificates.length) + "\n");
    for (int i = 0; i < signer_infos.size(); i++) {
      buf.append("signerInfo " + (i + 1) + ": " + signer_infos.elementAt(i) + "\n");
    }
    return buf.toString();
  }
}
