package iaik.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;

/**
 * A wrapper for an "inner" MimeBodyPart whose content is to be signed.
 */
public class SigningPreparer extends SMimeBodyPart {

  /**
   * Constructor.
   *
   * @param dataHandler The DataHandler containing the content to be signed.
   */
  public SigningPreparer(DataHandler dataHandler) {
    // No explicit content type is passed, so the type is taken from the DataHandler.
    super(dataHandler, null);
  }

  /**
   * Update headers before generating a signature and write to stream.
   *
   * @see javax.mail.internet.MimeBodyPart#writeTo
   */
  @Override
  public void writeTo(OutputStream outStream) throws IOException, MessagingException {
    // create a SigningMultipart wrapper
    SigningMultipart mp = new SigningMultipart(this, "signed");

    // add the body part
    mp.addBodyPart(this);

    // modify the multipart headers
    mp.updateHeaders();

    // update the multipart headers once more
    mp.updateHeaders();

    // and write to stream using MimeBodyPart.writeTo method
    super.writeTo(outStream);
  }
}
