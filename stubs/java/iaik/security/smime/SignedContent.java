// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.security.smime;

import iaik.utils.InternalErrorException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

/**
 * The type and header fields of PKCS#7 signed S/MIME content, as EncryptedContent reads them
 * when the signed content is encrypted: application/x-pkcs7-mime (signed-data, sent base64
 * encoded) or multipart/signed.
 */
public class SignedContent {

  /** Set when the content is put into an EncryptedContent. */
  boolean encrypted;

  /** Whether the content is application/x-pkcs7-mime, sent base64 encoded. */
  boolean useBase64;

  private final ContentType contentType;

  /**
   * @param implicit true for application/x-pkcs7-mime (the content inside the signed-data),
   *        false for multipart/signed (a detached signature)
   */
  public SignedContent(boolean implicit) {
    useBase64 = implicit;
    if (implicit) {
      contentType = new ContentType("application", "x-pkcs7-mime", null);
      contentType.setParameter("smime-type", "signed-data");
      contentType.setParameter("name", "smime.p7m");
    } else {
      contentType = new ContentType("multipart", "signed", null);
      contentType.setParameter("protocol", "application/x-pkcs7-signature");
      contentType.setParameter("micalg", "sha1");
    }
  }

  public String getContentType() {
    return contentType.toString();
  }

  /** Marks the message as an attachment smime.p7m, base64 encoded. */
  public void setHeaders(Message message) {
    try {
      message.setDisposition("attachment");
      message.setFileName("smime.p7m");
      message.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException e) {
      throw new InternalErrorException(e);
    }
  }
}
