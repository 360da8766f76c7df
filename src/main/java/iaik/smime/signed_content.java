package iaik.smime;

import iaik.asn1.DerCoder;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * This content handler adds support for the MIME type "multipart/signed"
 * to the Java Activation Framework. It is not
 * necessary that anyone use these classes directly if used together with the
 * iaik.smime package.
 * The Content object will be a SignedContent object.
 *
 * @see iaik.smime.SMimeMultipart
 * @see iaik.smime.SignedContent
 */
public class signed_content implements DataContentHandler
{


	/**
	 * The DataFlavor that is supported by this DataContentHandler. 
	 */
	private ActivationDataFlavor flavor;


	/**
	 * Create a new instance of signed_content.
	 */
	public signed_content()
	{
		flavor = new ActivationDataFlavor(String.class,
								"multipart/signed", "Multipart");
	}


  /*
   * Return the DataFlavours supported by this data content handler.
   * @return DataFlavor[] list of DataFlavours supported.
   */
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[]{ flavor };
	}
	

  /*
   * Return the Transfer Data related to the passed DataFlavor.
	 * @param currentFlavor DataFlavor to return the data in.
	 * @param dataSource DataSource.
   * @return Object The constructed Object.
	 * @exception IOException if the requested data could not be returned.
   */
	@Override
	public Object getTransferData (DataFlavor currentFlavor, DataSource dataSource)
								throws IOException
	{
		// check for the correct flavor
		if(flavor.equals(currentFlavor)){
			// liefer den content
			return getContent(dataSource);
		}

		// den angeforderten Flavor unterstuetze ich nicht
		return null;
	}


  /*
   * Construct a SignedContent object from the passed DataSource.
	 * 
   * @param dataSource message data for this object.
   * @return Object the decoded object.
	 * @exception IOException if the content could not be constructed.
   */
	@Override
	public Object getContent (DataSource dataSource) throws IOException
	{
    // Every data source is parsed as SignedContent, with no content-type check.
    return new SignedContent(dataSource);
	}


  /*
   * Write the data of the object identified by 'obj' to the specified 
   * OutputStream 'stream'.
	 *
	 * @param obj The object to convert to a byte stream.
	 * @param mimeType Encoding to use for this conversion.
	 * @param stream OutputStream for te stream.
	 * @exception IOException if the object could not be serialized to the
	 * passed stream.
   */
	@Override
	public void writeTo (Object obj, String mimeType, OutputStream stream)
									throws IOException
	{
    // JMailSMimeSigned is tested first, so an object that is both kinds takes this path.
    if (obj instanceof JMailSMimeSigned) {
      try {
        ((JMailSMimeSigned)obj).writeTo (stream);
      }
      catch (Exception e) {
        throw new IOException(e.toString());
      }
		}
    else if (obj instanceof SignedContent) {
      try{
        ((SignedContent)obj).writeTo(stream);
      }
      catch (MessagingException e) {
        throw new IOException(e.toString());
      }
		}
    else if (obj instanceof SignedData) {

      try {
        // A bare SignedData is wrapped in a ContentInfo and written DER encoded, giving the full
        // CMS structure rather than the inner SignedData alone.
        SignedData signedData = (SignedData) obj;
        // some magic to create the content-info of the signedData object
        ContentInfo contentInfo = new ContentInfo(signedData);

        DerCoder.encodeTo(contentInfo.toASN1Object(), stream);
      }
      catch (Exception e) {
        // All failures, including encoding errors, surface as IOException carrying only the
        // original message text.
        throw new IOException(e.toString());
      }
    }

    else
			throw new IOException("Cannot write this object. It has to be an instance "
									+ "of iaik.smime.JMailSMimeSigned or iaik.smime.SignedContent!");
	}

}
