package iaik.smime;

import javax.mail.MessagingException;

/**
 * A multipart wrapper used by SigningPreparer to update the headers of the part to be signed.
 */
class SigningMultipart extends SMimeMultipart
{
  final SigningPreparer outer;

  /**
   * Default constructor.
   *
   * @param subtype The subtype of this multipart, e.g. signed.
   */
  public SigningMultipart(SigningPreparer dataPart, String subtype)
  {
    // The back-reference to the part being signed is kept alongside the subtype; updateHeaders
    // itself only delegates to the superclass.
    super(subtype);

    // set the go-back reference
    outer = dataPart;
  }

  /**
   * Update headers.
   *
   * @see javax.mail.internet.MimeMultipart#updateHeaders
   * @exception MessagingException  Error in updating the headers.
   */
  @Override
  protected void updateHeaders()
  throws MessagingException
  {
    super.updateHeaders();
  }
}
