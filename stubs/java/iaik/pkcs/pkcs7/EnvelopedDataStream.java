// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.EncryptedContentInfoStream;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * PKCS#7 enveloped-data (PKCS#7 v1.5, 10.1) as a stream:
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *   version Version,  -- 0
 *   recipientInfos RecipientInfos,
 *   encryptedContentInfo EncryptedContentInfo }
 * </pre>
 * The content is encrypted while it is written, and decrypted while it is read from
 * {@link #getInputStream()} once a setupCipher method has set the key.
 */
public class EnvelopedDataStream implements ContentStream {

  protected int block_size = -1;

  Vector<RecipientInfo> recipientInfos = new Vector<>();
  EncryptedContentInfoStream encryptedContentInfo;
  SecretKey contentEncryptionKey;
  final SecureRandom random = new SecureRandom();

  protected EnvelopedDataStream() {
  }

  /**
   * Enveloped-data of the content read from the stream, encrypted with a new key of the
   * algorithm.
   * @param keyLength the key length in bits; 0 or less for the length the algorithm implies
   */
  public EnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm,
      int keyLength) throws NoSuchAlgorithmException {
    encryptedContentInfo = new EncryptedContentInfoStream(ObjectID.pkcs7_data, content);
    contentEncryptionKey = encryptedContentInfo.setupCipher(contentEncryptionAlgorithm, keyLength);
  }

  /** Reads enveloped-data from the stream, up to the encrypted content. */
  public EnvelopedDataStream(InputStream is) throws PKCSParsingException, IOException {
    decode(is);
  }

  public void decode(InputStream is) throws PKCSParsingException, IOException {
    DerInputStream der = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);
    DerInputStream seq = der.readSequence();
    seq.readInteger();
    recipientInfos = readRecipientInfos(seq);
    encryptedContentInfo = readEncryptedContentInfo(seq);
  }

  static Vector<RecipientInfo> readRecipientInfos(DerInputStream seq) throws IOException,
      PKCSParsingException {
    Vector<RecipientInfo> infos = new Vector<>();
    try {
      ASN1Object set = DerCoder.decode(seq);
      for (int i = 0; i < set.countComponents(); i++) {
        infos.addElement(new RecipientInfo(set.getComponentAt(i)));
      }
    } catch (CodingException e) {
      throw SignedDataStream.parsingException(e);
    }
    return infos;
  }

  static EncryptedContentInfoStream readEncryptedContentInfo(DerInputStream seq)
      throws IOException, PKCSParsingException {
    try {
      return new EncryptedContentInfoStream(seq);
    } catch (CMSParsingException e) {
      throw SignedDataStream.parsingException(e);
    }
  }

  public void addRecipientInfo(RecipientInfo recipientInfo) {
    recipientInfos.addElement(recipientInfo);
  }

  public void setRecipientInfos(RecipientInfo[] infos) {
    recipientInfos.removeAllElements();
    for (RecipientInfo info : infos) {
      recipientInfos.addElement(info);
    }
  }

  public RecipientInfo[] getRecipientInfos() {
    return recipientInfos.toArray(new RecipientInfo[0]);
  }

  /**
   * Decrypts the content encryption key with the recipient's private key and the recipient
   * info at the index, and sets up the decryption of the content.
   */
  public void setupCipher(PrivateKey recipientKey, int recipientInfoIndex)
      throws PKCSException, InvalidKeyException, NoSuchAlgorithmException {
    if (recipientInfoIndex < 0 || recipientInfoIndex >= recipientInfos.size()) {
      throw new PKCSException("No RecipientInfo at index " + recipientInfoIndex);
    }
    String keyAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName();
    setupCipher(recipientInfos.elementAt(recipientInfoIndex).decryptKey(recipientKey, keyAlgorithm));
  }

  /** Sets up the decryption of the content with the content encryption key. */
  public void setupCipher(Key contentEncryptionKey) throws InvalidKeyException, NoSuchAlgorithmException {
    encryptedContentInfo.setupCipher(contentEncryptionKey);
    this.contentEncryptionKey = (SecretKey) contentEncryptionKey;
  }

  /** @return the encrypted content info: the content encryption algorithm and the content */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo;
  }

  /** @return the content: decrypted when decoding (after setupCipher) */
  public InputStream getInputStream() {
    return encryptedContentInfo.getInputStream();
  }

  public ObjectID getContentType() {
    return ObjectID.cms_envelopedData;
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

  protected ASN1Object toASN1Object(int blockSize) throws PKCSException {
    SEQUENCE seq = new SEQUENCE(blockSize > 0);
    seq.addComponent(new INTEGER(0));
    seq.addComponent(recipientInfoSet());
    seq.addComponent(encryptedContentInfo(blockSize));
    return seq;
  }

  /** The recipient infos, the content encryption key encrypted for each. */
  ASN1Object recipientInfoSet() throws PKCSException {
    try {
      for (RecipientInfo info : recipientInfos) {
        info.encryptKey(contentEncryptionKey, random);
      }
      return ASN.createSetOf(getRecipientInfos(), true);
    } catch (CodingException e) {
      throw RecipientInfo.exception("Cannot encode the recipient infos", e);
    }
  }

  ASN1Object encryptedContentInfo(int blockSize) throws PKCSException {
    encryptedContentInfo.setBlockSize(blockSize > 0 ? blockSize : 0);
    try {
      return encryptedContentInfo.toASN1Object();
    } catch (CMSException e) {
      throw RecipientInfo.exception("Cannot encode the encrypted content", e);
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (PKCSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public String toString(boolean detailed) {
    return "recipientInfos: " + recipientInfos.size() + "\nencryptedContentInfo: "
        + encryptedContentInfo;
  }

  public String toString() {
    return toString(false);
  }
}
