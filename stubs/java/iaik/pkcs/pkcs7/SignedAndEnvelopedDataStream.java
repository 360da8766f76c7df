// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * PKCS#7 signed-and-enveloped-data (PKCS#7 v1.5, 11) as a stream:
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *   version Version,  -- 1
 *   recipientInfos RecipientInfos,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   encryptedContentInfo EncryptedContentInfo,
 *   certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos }
 * </pre>
 * The plain content is digested and encrypted while it is written; each signer's encrypted
 * digest is in addition encrypted with the content encryption key (PKCS#7 11, step 4), with the
 * algorithm and parameters of the content. Decoding, the content is decrypted and digested while
 * it is read from {@link #getInputStream()} after setupCipher; at its end the signers are read
 * and can be verified.
 */
public class SignedAndEnvelopedDataStream extends SignedDataStream {

  private final EnvelopedDataStream envelope = new EnvelopedDataStream();

  SignedAndEnvelopedDataStream() {
  }

  /**
   * Signed-and-enveloped-data of the content read from the stream, encrypted with a new key of
   * the algorithm.
   * @param keyLength the key length in bits; 0 or less for the length the algorithm implies
   */
  public SignedAndEnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm,
      int keyLength) throws NoSuchAlgorithmException {
    super(content, IMPLICIT);
    // the content is read (digested, then encrypted) only when the encoding is written, once the
    // signers and so the digest algorithms are known
    InputStream digested = new InputStream() {
      private InputStream in;

      private InputStream in() {
        if (in == null) {
          in = getInputStream();
        }
        return in;
      }

      public int read() throws IOException {
        return in().read();
      }

      public int read(byte[] b, int off, int len) throws IOException {
        return in().read(b, off, len);
      }
    };
    envelope.encryptedContentInfo = new EncryptedContentInfoStream(ObjectID.pkcs7_data, digested);
    envelope.contentEncryptionKey = envelope.encryptedContentInfo.setupCipher(contentEncryptionAlgorithm,
        keyLength);
  }

  public void decode(InputStream is) throws PKCSParsingException, IOException {
    DerInputStream der = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);
    thisObject = der.readSequence();
    version = thisObject.readInteger().intValue();
    envelope.recipientInfos = EnvelopedDataStream.readRecipientInfos(thisObject);
    readDigestAlgorithms();
    envelope.encryptedContentInfo = EnvelopedDataStream.readEncryptedContentInfo(thisObject);
  }

  public void addRecipientInfo(RecipientInfo recipientInfo) {
    envelope.addRecipientInfo(recipientInfo);
  }

  public RecipientInfo[] getRecipientInfos() {
    return envelope.getRecipientInfos();
  }

  /**
   * Decrypts the content encryption key with the recipient's private key and the recipient
   * info at the index, and sets up the decryption of the content.
   */
  public void setupCipher(PrivateKey recipientKey, int recipientInfoIndex)
      throws PKCSException, InvalidKeyException, NoSuchAlgorithmException {
    envelope.setupCipher(recipientKey, recipientInfoIndex);
    decrypting();
  }

  /** Sets up the decryption of the content with the content encryption key. */
  public void setupCipher(Key contentEncryptionKey) throws InvalidKeyException, NoSuchAlgorithmException {
    envelope.setupCipher(contentEncryptionKey);
    decrypting();
  }

  /** The decrypted content is digested as it is read; the signers follow its end. */
  private void decrypting() throws NoSuchAlgorithmException {
    NotifyEOFInputStream content = new NotifyEOFInputStream(envelope.getInputStream());
    content.addEOFListener(this::readTrailer);
    setInputStream(content);
  }

  byte[] encryptDigest(byte[] signature) throws PKCSException {
    return digestCipher(Cipher.ENCRYPT_MODE, signature);
  }

  byte[] decryptDigest(byte[] encryptedDigest) throws PKCSException {
    return digestCipher(Cipher.DECRYPT_MODE, encryptedDigest);
  }

  private byte[] digestCipher(int mode, byte[] data) throws PKCSException {
    AlgorithmID alg = envelope.encryptedContentInfo.getContentEncryptionAlgorithm();
    SecretKey key = envelope.contentEncryptionKey;
    if (key == null) {
      throw new PKCSException("The content encryption key is not set up");
    }
    try {
      Cipher c = alg.getCipherInstance();
      c.init(mode, key, alg.getAlgorithmParameters());
      return c.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw RecipientInfo.exception("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "en" : "de")
          + "crypt the digest", e);
    }
  }

  public ObjectID getContentType() {
    return ContentInfoStream.pkcs7_signedAndEnvelopedData;
  }

  protected ASN1Object toASN1Object(int blockSize) throws PKCSException {
    SEQUENCE seq = new SEQUENCE(blockSize > 0);
    seq.addComponent(new INTEGER(1));
    seq.addComponent(envelope.recipientInfoSet());
    seq.addComponent(algorithmSet(getDigestAlgorithms()));
    seq.addComponent(envelope.encryptedContentInfo(blockSize));
    addTrailer(seq);
    return seq;
  }

  public String toString(boolean detailed) {
    return super.toString(detailed) + envelope.toString(detailed);
  }
}
