/*
 * Extends MimeMultipart with package-level helpers. They copy another instance's content type and
 * parent, and checkParts lets SMimeBodyPart.writeTo insist, when signing, that every part is an
 * SMimeBodyPart.
 */
package iaik.smime;

import iaik.DebugCMS;

import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMimeMultipart extends MimeMultipart {

  /**
   *  Debugging stuff.
   */
  private static boolean debug = false;

  static {
    debug = DebugCMS.getDebugMode() && debug;
  }

  public SMimeMultipart() {
    super();
  }

  public SMimeMultipart(DataSource dataSource) throws MessagingException {
    super(dataSource);
  }

  public SMimeMultipart(String subtype) {
    super(subtype);
  }

  /**
   * Copies the inherited contentType field directly, without parsing or updating any headers.
   */
  void copyContentType(SMimeMultipart source) {
    contentType = source.contentType;
  }

  void copyParent(SMimeMultipart source) {
    setParent(source.getParent());
  }

  @Override
  protected void updateHeaders() throws MessagingException {
    super.updateHeaders();
  }

  /**
   * Stops at the first part that is not an SMimeBodyPart, and an empty multipart passes. A part
   * that is not even a MimeBodyPart fails the cast with a ClassCastException instead.
   */
  void checkParts() throws MessagingException {
    Enumeration bodyParts = parts.elements();

    while(bodyParts.hasMoreElements()) {
      // check all parts if they are of type iaik.smime.SMimeBodyPart
      MimeBodyPart bodyPart = (MimeBodyPart) bodyParts.nextElement();

      try {
        if(!(bodyPart instanceof SMimeBodyPart))
          throw new MessagingException("Please use SMimeBodyPart"
                                      + " instead of MimeBodyPart!");
      }
      catch(MessagingException msgEx) {
        throw msgEx;
      }
    }
  }


}
