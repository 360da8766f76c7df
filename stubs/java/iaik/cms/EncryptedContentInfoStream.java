// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * EncryptedContentInfo (RFC 5652, 6.1) as a stream:
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *   encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre>
 * For encoding, the plain content is read from a stream and encrypted while it is written; for
 * decoding, the stream handed out by {@link #getInputStream()} decrypts the content as it is read,
 * once a setupCipher method has set the key.
 */
public class EncryptedContentInfoStream {

  protected ObjectID contentType_;
  protected AlgorithmID contentEncryptionAlgorithm_;
  /** The cipher encrypting (encoding) or decrypting (decoding) the content. */
  protected Cipher cipher_;
  /** The plain content (encoding) or the encrypted content (decoding), as set up. */
  protected InputStream inputStream_;
  protected int blockSize_ = -1;

  protected SecurityProvider securityProvider_ = SecurityProvider.getSecurityProvider();

  protected EncryptedContentInfoStream() {
  }

  /**
   * For encoding: the content of the given type, read from the stream.
   */
  public EncryptedContentInfoStream(ObjectID contentType, InputStream content) {
    contentType_ = contentType;
    inputStream_ = content;
  }

  /**
   * For decoding: reads the EncryptedContentInfo from the stream, up to the encrypted content.
   */
  public EncryptedContentInfoStream(InputStream in) throws IOException, CMSParsingException {
    decode(in);
  }

  protected void decode(InputStream in) throws IOException, CMSParsingException {
    DerInputStream der = in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in);
    final DerInputStream seq = der.readSequence();
    contentType_ = seq.readObjectID();
    contentEncryptionAlgorithm_ = new AlgorithmID(seq);
    if (seq.nextIsContextSpecific()) {
      int tag = seq.readContextSpecific(4);
      if (tag != 0) {
        throw new CMSParsingException("Invalid tag for the encrypted content: " + tag);
      }
      // at the end of the content the end of the sequence is read, so that what follows the
      // EncryptedContentInfo can be read from the enclosing stream
      inputStream_ = new FilterInputStream(seq.readOctetString()) {
        private boolean ended;

        public int read() throws IOException {
          return end(super.read());
        }

        public int read(byte[] b, int off, int len) throws IOException {
          return end(super.read(b, off, len));
        }

        private int end(int n) throws IOException {
          if (n < 0 && !ended) {
            ended = true;
            seq.nextTag();
          }
          return n;
        }
      };
    } else {
      seq.nextTag();
    }
  }

  /**
   * For encoding: creates a content encryption key of the algorithm and sets up the cipher.
   * @param keyLength the key length in bits; 0 or less for the length the algorithm implies
   * @return the content encryption key
   */
  public SecretKey setupCipher(AlgorithmID contentEncAlg, int keyLength)
      throws NoSuchAlgorithmException {
    KeyGenerator kg = contentEncAlg.getKeyGeneratorInstance();
    if (keyLength <= 0) {
      keyLength = impliedKeyLength(contentEncAlg);
    }
    try {
      if (keyLength > 0) {
        kg.init(keyLength, securityProvider_.getSecureRandom());
      } else {
        kg.init(securityProvider_.getSecureRandom());
      }
      SecretKey key = kg.generateKey();
      setupCipher(contentEncAlg, key, (AlgorithmParameterSpec) null);
      return key;
    } catch (GeneralSecurityException | RuntimeException e) {
      NoSuchAlgorithmException n = new NoSuchAlgorithmException(
          "Cannot set up " + contentEncAlg.getName() + ": " + e.getMessage());
      n.initCause(e);
      throw n;
    }
  }

  /** @return the key length an AES identifier names (its OID), 0 for the others */
  private static int impliedKeyLength(AlgorithmID alg) {
    String oid = alg.getAlgorithm().getID();
    if (oid.startsWith("2.16.840.1.101.3.4.1.")) {
      int n = Integer.parseInt(oid.substring(oid.lastIndexOf('.') + 1));
      return n < 20 ? 128 : n < 40 ? 192 : 256;
    }
    return 0;
  }

  /**
   * For encoding: sets up the cipher with the key and parameters (null: the cipher chooses
   * them, e.g. a random IV); the algorithm identifier gets the parameters the cipher uses.
   */
  public void setupCipher(AlgorithmID contentEncAlg, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    contentEncryptionAlgorithm_ = (AlgorithmID) contentEncAlg.clone();
    cipher_ = cipherInstance(contentEncryptionAlgorithm_);
    if (params != null) {
      cipher_.init(Cipher.ENCRYPT_MODE, key, params, securityProvider_.getSecureRandom());
    } else {
      cipher_.init(Cipher.ENCRYPT_MODE, key, securityProvider_.getSecureRandom());
    }
    encrypting();
  }

  /**
   * For encoding: sets up the cipher with the key and parameters.
   */
  public void setupCipher(AlgorithmID contentEncAlg, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    contentEncryptionAlgorithm_ = (AlgorithmID) contentEncAlg.clone();
    cipher_ = cipherInstance(contentEncryptionAlgorithm_);
    cipher_.init(Cipher.ENCRYPT_MODE, key, params, securityProvider_.getSecureRandom());
    encrypting();
  }

  private void encrypting() {
    AlgorithmParameters used = cipher_.getParameters();
    if (used != null) {
      contentEncryptionAlgorithm_.setAlgorithmParameters(used);
    }
    if (inputStream_ != null) {
      inputStream_ = new CipherInputStream(inputStream_, cipher_);
    }
  }

  /**
   * For decoding: sets up the cipher with the content encryption key and the parameters of the
   * decoded algorithm identifier.
   */
  public void setupCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException {
    try {
      setupCipher(key, contentEncryptionAlgorithm_.getAlgorithmParameters());
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException("Cannot set up the cipher: " + e.getMessage(), e);
    }
  }

  /**
   * For decoding: sets up the cipher with the content encryption key and the parameters.
   */
  public void setupCipher(Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    cipher_ = cipherInstance(contentEncryptionAlgorithm_);
    cipher_.init(Cipher.DECRYPT_MODE, key, params);
    decrypting();
  }

  /**
   * For decoding: sets up the cipher with the content encryption key and the parameters.
   */
  public void setupCipher(Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    cipher_ = cipherInstance(contentEncryptionAlgorithm_);
    cipher_.init(Cipher.DECRYPT_MODE, key, params);
    decrypting();
  }

  private void decrypting() {
    if (inputStream_ != null) {
      inputStream_ = new CipherInputStream(inputStream_, cipher_);
    }
  }

  private static Cipher cipherInstance(AlgorithmID alg) throws NoSuchAlgorithmException {
    try {
      return alg.getCipherInstance();
    } catch (GeneralSecurityException e) {
      NoSuchAlgorithmException n = new NoSuchAlgorithmException(
          "No cipher for " + alg.getName() + ": " + e.getMessage());
      n.initCause(e);
      throw n;
    }
  }

  /** @return the content: plain when decoding with the cipher set up, encrypted when encoding */
  public InputStream getInputStream() {
    return inputStream_;
  }

  public ObjectID getContentType() {
    return contentType_;
  }

  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm_;
  }

  /** @return whether encrypted content is present */
  public boolean hasContent() {
    return inputStream_ != null;
  }

  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  public ASN1Object toASN1Object() throws CMSException {
    if (contentEncryptionAlgorithm_ == null) {
      throw new CMSException("The content encryption algorithm is not set");
    }
    SEQUENCE seq = new SEQUENCE(blockSize_ > 0);
    seq.addComponent(contentType_);
    seq.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    if (inputStream_ != null) {
      OCTET_STRING content = blockSize_ > 0 ? new OCTET_STRING(inputStream_, blockSize_)
          : new OCTET_STRING(inputStream_);
      seq.addComponent(new CON_SPEC(0, content, true));
    }
    return seq;
  }

  public String toString() {
    return "contentType: " + (contentType_ == null ? "not set" : contentType_.getName())
        + "\ncontentEncryptionAlgorithm: " + contentEncryptionAlgorithm_ + "\n";
  }
}
