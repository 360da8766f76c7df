// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.smime;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.PKCS7Util;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * The PKCS#7 enveloped-data of an encrypted S/MIME message (application/x-pkcs7-mime,
 * smime-type=enveloped-data), read and written wrapped in a ContentInfo.
 */
public class SMimeEncrypted extends EnvelopedDataStream {

  /**
   * Enveloped-data of the content, encrypted with a new key of the algorithm.
   * @param keyLength the key length in bits; 0 for the algorithm's own
   */
  public SMimeEncrypted(InputStream content, AlgorithmID contentEncryptionAlgorithm, int keyLength)
      throws NoSuchAlgorithmException {
    super(content, contentEncryptionAlgorithm, keyLength);
  }

  public SMimeEncrypted(byte[] content, AlgorithmID contentEncryptionAlgorithm, int keyLength)
      throws NoSuchAlgorithmException {
    this(new ByteArrayInputStream(content), contentEncryptionAlgorithm, keyLength);
  }

  /** Reads the enveloped-data from a ContentInfo, up to the encrypted content. */
  public SMimeEncrypted(InputStream in) throws IOException {
    DerInputStream contentInfo = new DerInputStream(in).readSequence();
    if (!contentInfo.readObjectID().equals(ObjectID.cms_envelopedData)) {
      throw new IOException("Content type not EnvelopedData!");
    }
    try {
      decode(contentInfo.readContextSpecific());
    } catch (PKCSParsingException e) {
      throw new IOException("Unable to parse EnvelopedData: " + e.getMessage(), e);
    }
  }

  /** @return the algorithm the content is encrypted with */
  public AlgorithmID getEncryptionAlgorithm() {
    return getEncryptedContentInfo().getContentEncryptionAlgorithm();
  }

  /** @return the index of the recipient info of the certificate, or -1 */
  public int getRecipientInfoIndex(X509Certificate certificate) {
    RecipientInfo[] infos = getRecipientInfos();
    for (int i = 0; i < infos.length; i++) {
      if (infos[i].getIssuerAndSerialNumber().isIssuerOf(certificate)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Decrypts the content encryption key with the recipient's private key; then the content can
   * be read decrypted from {@link #getInputStream()}.
   * @return the length of the content encryption key in bits
   */
  public int decryptSymmetricKey(PrivateKey key, int recipientIndex) throws SMimeException, InvalidKeyException {
    RecipientInfo[] infos = getRecipientInfos();
    if (recipientIndex < 0 || recipientIndex >= infos.length) {
      throw new SMimeException("No RecipientInfo at index " + recipientIndex);
    }
    try {
      SecretKey cek = infos[recipientIndex].decryptKey(key,
          getEncryptionAlgorithm().getRawImplementationName());
      setupCipher(cek);
      return cek.getEncoded().length * 8;
    } catch (PKCSException | NoSuchAlgorithmException e) {
      throw new SMimeException("Key/content decryption error: " + e.getMessage());
    }
  }

  /** Decrypts the content encryption key with the user's key of the first recipient info it has. */
  public void decryptSymmetricKey(User user) throws UserNotLoggedInException, NotARecipientException,
      SMimeException {
    Object[] key = PKCS7Util.getRecipientDecryptionKey(user, getRecipientInfos());
    decrypt((PrivateKey) key[0], ((Integer) key[1]).intValue());
  }

  /** Decrypts the content encryption key with the source's key of the first recipient info it has. */
  public void decryptSymmetricKey(KeyAndCertificateSource source) throws NotARecipientException, SMimeException {
    Object[] key = PKCS7Util.getRecipientDecryptionKey(source, getRecipientInfos());
    decrypt((PrivateKey) key[0], ((Integer) key[1]).intValue());
  }

  private void decrypt(PrivateKey key, int recipientIndex) throws SMimeException {
    try {
      decryptSymmetricKey(key, recipientIndex);
    } catch (InvalidKeyException e) {
      throw new SMimeException("Unable to decrypt content: " + e.getMessage());
    }
  }

  /** Writes the enveloped-data wrapped in a ContentInfo, the content in blocks of 2048 octets. */
  public void writeTo(OutputStream os) throws IOException {
    setBlockSize(2048);
    try {
      DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), os);
    } catch (PKCSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /** @return the encoding of the enveloped-data wrapped in a ContentInfo */
  public byte[] toByteArray() throws SMimeException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      writeTo(out);
    } catch (IOException e) {
      throw new SMimeException("Cannot encode the enveloped data: " + e.getMessage());
    }
    return out.toByteArray();
  }
}
