package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.cms.CompressedDataStream;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * This content handler adds support for the MIME type "multipart/encrypted" to the Java Activation
 * Framework. It is not necessary that anyone use these classes directly if used together with the
 * iaik.smime package.
 * This data content handler only returns one of the external (IAIK specific) interfaces
 * instances of EncryptedContent, SignedContent and CompressedContent.
 * 
 * @see iaik.smime.SMimeMultipart
 * @see iaik.smime.EncryptedContent
 * @see iaik.smime.SignedContent
 * @see iaik.smime.CompressedContent
 */
public class encrypted_content implements DataContentHandler
{
  /**
   * The DataFlavor that is supported by this DataContentHandler.
   */
  private ActivationDataFlavor flavor;
 
  /**
   * Create a new instance of encrypted_content.
   */
  public encrypted_content()
  {
    // The representation class is String although getContent returns content objects.
    flavor = new ActivationDataFlavor (String.class, "multipart/encrypted", "S/MIME Encrypted");
  }

  /**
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
   * Return the Transfer Data related to the passed DataFlavor.
   * 
   * @param currentFlavor DataFlavor to return the data in.
   * @param dataSource DataSource.
   * 
   * @return Object The constructed Object.
   * 
   * @exception IOException if the requested data could not be returned.
   */
  @Override
  public Object getTransferData(DataFlavor currentFlavor, DataSource dataSource)
  throws IOException
  {
    if (flavor.equals(currentFlavor)){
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
    Object content = null;

    /* get the main content type of this DataSource */
    String contentType = dataSource.getContentType().toLowerCase();

    /* if there is absolutely no contentType known, we cannot handle this object :-( */
    if (contentType != null){
      // Recognised by substring match on both new and old pkcs7-mime names; the smime-type
      // parameter selects the object class, and certs-only is also parsed as SignedContent.
      if ((contentType.indexOf("application/pkcs7-mime") != -1) ||
          (contentType.indexOf("application/x-pkcs7-mime") != -1)){
        /* found pkcs7-mime */
        if (contentType.indexOf("signed-data") != -1){
          /* this is a SignedContent */
          content = new SignedContent(dataSource);
        }else if (contentType.indexOf("enveloped-data") != -1){
          /* this is an encryptedContent */
          content = new EncryptedContent(dataSource);
        }else if (contentType.indexOf("certs-only") != -1){
          /* this is a SignedContent */
          content = new SignedContent(dataSource);
        }else if (contentType.indexOf("compressed-data") != -1){
          /* this is a CompressedContent */
          content = new CompressedContent(dataSource);
        }
      }
    }

    // The fallback reads the outer ContentInfo OID from a fresh input stream of the data source,
    // so it relies on getInputStream returning the data from the start again.
    if (content == null){
      /*
       * The content type did not tell the CMS type, so we read the content type OID from the
       * InputStream of the DataSource and call the constructor for the matching CMS type.
       */

      ObjectID contentID = new DerInputStream(dataSource.getInputStream()).readSequence().readObjectID();

      // Only signed, enveloped and compressed data are accepted; any other OID fails with an
      // IOException.
      if (contentID.equals(ObjectID.cms_signedData)){
        // found a signed content type
        content = new SignedContent(dataSource);
      }else if (contentID.equals(ObjectID.cms_envelopedData)){
        // found an encrypted content type
        content = new EncryptedContent(dataSource);
      }else if (contentID.equals(CompressedDataStream.contentType)){
        // found a compressed content type
        content = new CompressedContent(dataSource);
      }else{
        // unknown types are not supported
        throw new IOException("Unsupported CMS type!");
      }
    }

    return content;
  }

  /**
   * Write the passed object to the specified mimetype.
   * 
   * @param o The object to convert to a byte stream.
   * @param mimeType Encoding to use for this conversion.
   * @param os OutputStream for te stream.
   * 
   * @exception IOException if the object could not be serialized to the passed stream.
   */
  @Override
  public void writeTo(Object o, String mimeType, OutputStream os)
  throws IOException
  {
    /* first, try to write an encrypted content */
    try{
      if (o instanceof EncryptedContent){
        ((EncryptedContent)o).writeTo(os);
        return;
      }

      /* second, try to write a signed content */
      if (o instanceof SignedContent){
        ((SignedContent)o).writeTo(os);
        return;
      }

      /* third, try to write a compressed content */
      if (o instanceof CompressedContent){
        ((CompressedContent)o).writeTo(os);
        return;
      }

      // The type error is raised as MessagingException only to share the conversion to IOException
      // below with the writeTo calls.
      throw new MessagingException("Cannot write this object. It has to be an instance of " +
          "iaik.smime.EncryptedContent or iaik.smime.SignedContent or iaik.smime.CompressedContent!");
    }catch (MessagingException e){
      throw new IOException(e.toString());
    }
  }

}
