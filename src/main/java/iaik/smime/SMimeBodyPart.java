/*
 * Writes a MIME body part in canonical form and, when a JMailSMimeSigned signer is attached,
 * digests the bytes written and hands that digest to the signer. All of this happens in writeTo.
 * It first checks that multipart content is an SMimeMultipart, and when signing it also checks
 * that multipart's parts. It then wraps the target stream in a canonicalizer, a
 * DigestOutputStream, or both, before the superclass writes the part.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMimeBodyPart extends MimeBodyPart {

  /**
   *  Debugging stuff.
   */
  private static boolean debug = false;

  /**
   * If a signer is set, the underlying <TT>iaik.smime.SMimeMultiPart</TT>
   * will be validated.
   */
  JMailSMimeSigned signer = null;

  boolean canonicalOutput = true;
  boolean writing = false;

  static {
    debug = DebugCMS.getDebugMode() && debug;
  }

  public SMimeBodyPart() {
    super();
  }

  public SMimeBodyPart(InternetHeaders ih, byte[] bytes) throws MessagingException {
    super(ih, bytes);
  }

  /**
   * The data handler is assigned to the inherited field directly, and the signer given here makes
   * writeTo compute and store a digest.
   */
  public SMimeBodyPart(DataHandler dh, JMailSMimeSigned signer) {
    this.signer = signer;
    this.dh = dh;
  }

  /**
   * Output the body part as an RFC 2045 compliant stream.
   *
   */
  @Override
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    writing = true;
    MessageDigest messageDigest = null;

    // With canonical output switched off, the part is written as is: no multipart check, no
    // canonicalization and no digest, even if a signer is set.
    if(!canonicalOutput) {
      super.writeTo(os);
      return;
    }

    String contentType = getContentType();

    // perform additional checks on multipart
    if((contentType != null)  && contentType.startsWith("multipart")) {
      // check if we really got a multipart
      Object mPart = getDataHandler().getContent();

      // Multipart content must be an SMimeMultipart, or a plain MimeMultipart is rejected. Only
      // when signing are its parts checked to be SMimeBodyPart instances, and content that is no
      // MimeMultipart passes unchecked.
      if(mPart instanceof MimeMultipart) {
        if(!(mPart instanceof SMimeMultipart))
          throw new MessagingException("Please use SMimeMultipart"
                                        + " instead of MimeMultipart!");
        else if(signer != null)
          ((SMimeMultipart) mPart).checkParts();
      }
    }

    try {
      String encoding = getEncoding();
      OutputStream actualOS = null;

      if(signer == null) {
        // no signer set -> only canonicalize the output
        actualOS = SMimeParameters.getCanonicalizer().canonicalizeOutputStream(
          new BufferedOutputStream(os), contentType, encoding);
        super.writeTo(actualOS);
      }
      else {
        messageDigest = signer.digestAlgorithm.getMessageDigestInstance();

        // Multipart content is digested exactly as written. For other content the digest stream
        // sits beneath the canonicalizer, so the digest covers the canonical bytes that reach os.
        if((contentType != null) && contentType.startsWith("multipart")) {
          // multipart content is digested without canonicalization
          super.writeTo(new DigestOutputStream(new BufferedOutputStream(os), messageDigest));
        }
        else {
          // write SMimeBodyPart -> calculate cannonicalized message digest
          actualOS = new DigestOutputStream(new BufferedOutputStream(os), messageDigest);

          super.writeTo(SMimeParameters.getCanonicalizer().canonicalizeOutputStream(actualOS, contentType, encoding));
        }

        // digest() finishes the hash and resets the MessageDigest, so it is read once per write.
        byte[] digest = messageDigest.digest();

        signer.setMessageDigest(signer.digestAlgorithm, digest);
      }
    }
    catch(GeneralSecurityException gsEx) {
      // Security failures in this block become an unchecked InternalErrorException rather than a
      // MessagingException.
      throw new InternalErrorException(gsEx);
    }
  }
}
