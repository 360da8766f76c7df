package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * This data content handler processes a PKCS_10 CertificateRequest.
 */
public class pkcs10_content implements DataContentHandler
{
  /**
   * The supported DataFlavor.
   */
  private ActivationDataFlavor flavor;

  /**
   * Construct a new instance of pkcs10_content.
   */
  public pkcs10_content()
  {
    flavor = new ActivationDataFlavor(String.class, "application/pkcs10", "PKCS10 CertificateRequest");
  }

  /*
   * Return the DataFlavours supported by this data content handler.
   * 
   * @return DataFlavor[] list of DataFlavours supported.
   */
  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
    return new DataFlavor[]{flavor};
  }

  /*
   * Return the Transfer Data of type DataFlavor from the passed DataSource.
   * 
   * @param thisFlavor DataFlavor to return the data in.
   * @param dataSource DataSource.
   * 
   * @exception IOException if the requested data could not be returned.
   */
  @Override
  public Object getTransferData(DataFlavor thisFlavor, DataSource dataSource)
  throws IOException
  {
    if (flavor.equals(thisFlavor)){
      return getContent(dataSource);
    }

    return null;
  }

  /**
   * Construct a object from the passed dataSource.
   * 
   * @param dataSource message data for this object.
   * 
   * @return Object the decoded object.
   * 
   * @exception IOException if there was a parsing error on the passed DataSource, or the data could
   * not be obtained correctly.
   */
  @Override
  public Object getContent(DataSource dataSource)
  throws IOException
  {
    // A null source is rejected here with an IOException rather than reaching the PKCS10Content
    // constructor.
    if (dataSource == null){
      throw new IOException("Cannot get content form null dataSource!");
    }

    // there exists exactly one content-type: application/pkcs10
    return new PKCS10Content(dataSource);
  }

  /**
   * Write the passed object to the specified mimetype.
   * 
   * @param obj The object to convert to a byte stream.
   * @param mimeType Encoding to use for this conversion.
   * @param stream OutputStream for te stream.
   * 
   * @exception IOException if the object could not be serialized to the passed stream.
   */
  @Override
  public void writeTo(Object obj, String mimeType, OutputStream stream)
  throws IOException
  {

    try{
      // Any other object type is rejected through the same MessagingException-to-IOException path
      // used for write failures.
      if (!(obj instanceof PKCS10Content)){
        throw new MessagingException("This data content handler only can process " +
            "instances of PKCS10Content!");
      }
      ((PKCS10Content)obj).writeTo(stream);
    }catch (MessagingException e){
      throw new IOException(e.toString());
    }

  }

}
