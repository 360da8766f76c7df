package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;
import iaik.utils.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the ContentInfo defined in the CMS. A ContentInfo can be
 * used to parse every registered CMS structure (e.g. AuthenticatedData, SignedData etc).
 * To do this the {@link #ContentInfo(InputStream) constructor} can be used.
 * <p>To create new Content instances you can use the {@link #create(ObjectID) factory} available.
 * 
 */
public class ContentInfo {

  /**
   * LocalFactory used for this ContentInfo instance.
   */
  private static LocalFactory registry;

  /**
   * ObjectID specifying the ContentType.
   */
  ObjectID contentType;

  /**
   * The Content for this ContentInfo.
   */
  Content content;

  byte[] tracedData;
  
  static { 
    // The registry must exist before the register calls below, which all go through it.
    registry = new LocalFactory();
    register(ObjectID.cms_data, Data.class);
    register(ObjectID.cms_digestedData, DigestedData.class);
    register(ObjectID.cms_signedData, SignedData.class);
    register(ObjectID.cms_envelopedData, EnvelopedData.class);
    register(ObjectID.cms_encryptedData, EncryptedData.class);
    register(ObjectID.cms_authData, AuthenticatedData.class);
  }

  /**
   * Creates a new Content type of the given objectID. If the given objectID is
   * unknown an exception is thrown.
   * @param objID The ObjectID of the Content to create.
   * @return Content object that can be used as parameter to 
   * creation of ContentInfo instance.
   * @throws CMSException If the given Object ID does not map to a registered Content type.
   */
  public static Content create(ObjectID objID) throws CMSException {
    try {
      // Unregistered IDs surface as InstantiationException and become a CMSException.
      Object content = registry.create(Content.class, objID, false);
      return (Content)content;
    } catch (InstantiationException ie) {
      throw new CMSException("No CMS type registered for the given object ID!");
    }
  }

  /**
   * This factory creates a Content instance as specified by the given object ID and
   * decodes it from the given ASN.1 object.
   * @param objectID The ObjectID of the Content to create.
   * @param obj The ASN.1 object to decode the content from.
   * @return A Content instance.
   * @exception CMSParsingException If the content cannot be created.
   */
  public static Content create(ObjectID objectID, ASN1Object obj) throws CMSParsingException {
    try {
      Content content = create(objectID);
      content.decode(obj);
      return content;
  
    }
    catch (CMSException e) {
      // Only the message survives; the original exception cause is dropped.
      throw new CMSParsingException(e.getMessage());
    } 
  }

  /**
   * This method can be used to register a specific Content
   * implementation for a given ObjectID.
   * @param objID The ObjectID specifying the Content.
   * @param clazz The Content class to register.
   */
  public static void register(ObjectID objID, Class clazz) {
    registry.register(Content.class, objID, clazz);
  }


  /**
   * Constructor for ContentInfo.
   */
  private ContentInfo() {
  }
  
  /**
   * Creates a new ContentInfo instance of the given 
   * Content instance. The contenttype of the ContentInfo 
   * object is the same one returned by 
   * {@link Content#getContentType() Content.getContentType()}.
   * 
   * @param content The content for this ContentInfo instance.
   */
  public ContentInfo(Content content) {
    contentType = content.getContentType();
    this.content = content;
  }


  /**
   * Creates a ContentInfo instance and fill it with the
   * data from the given ASN.1 object. This method is used to parse
   * ASN.1 trees that are from type ContentInfo.
   *
   * @param object the ASN.1 object, holding the ContentInfo.
   * @exception CMSParsingException if the data does not match the
   * required structure.
   */
  public ContentInfo(ASN1Object object) throws CMSParsingException {
    
    // Round-trips the ASN.1 tree through DER so parsing shares the stream decoder; an I/O failure
    // on a byte array is treated as an internal error.
    ByteArrayInputStream is = new ByteArrayInputStream(DerCoder.encode(object));
    try {
      decode(new DerInputStream(is));
    } catch (IOException e) {
    	throw new InternalErrorException("Error form ByteArrayInputStream!", e);
    }
  }


  /**
   * Parses the InputStream that includes a CMS.
   * 
   * @param inStream InputStream that includes a CMS message.
   * @exception IOException If the Stream has a syntax error.
   * @exception CMSParsingException If the data does not match the required structure.
   */
  public ContentInfo(InputStream inStream) throws IOException, CMSParsingException {
    // Reuses an existing DerInputStream so its read position is not lost by wrapping it again.
    if (inStream instanceof DerInputStream) {
        decode((DerInputStream)inStream);
    }
    else {
        decode(new DerInputStream(inStream));
    }
  }
  
  /**
   * Parses the InputStream that includes a CMS.
   * 
   * @param der DerInputStream that includes a CMS message.
   * @exception IOException If the Stream has a syntax error.
   * @exception CMSParsingException If the data does not match the required structure.
   */
  protected void decode(DerInputStream der) throws IOException, CMSParsingException {

    DerInputStream seq = der.readSequence();
    contentType = seq.readObjectID();
    // The content sits under explicit tag [0]; the type must be read first to pick the Content
    // class.
    DerInputStream cder = seq.readContextSpecific();

    try {
      content = create(contentType);
    } catch (CMSException e) {
      throw new CMSParsingException(e.getMessage());
    }
    // Records the raw bytes consumed by the content decoder so getContentInputStream can replay
    // them later.
    TracedInputStream tracedStream = new TracedInputStream(cder);
    content.decode(tracedStream);
    tracedData = tracedStream.getTracedData();
    // Advances past the end of the tagged content so the outer stream is left positioned after it.
    cder.nextTag();
  }
  

  /**
   * This method returns an ASN.1 type containing the ContentInfo object, 
   * represented by ASN.1 objects.
   *
   * @return ASN1Object A SEQUENCE holding the ASN1 object.
   * @exception CMSException If the object cannot be built.
   */
  public ASN1Object toASN1Object() throws CMSException {

    if (contentType == null)
      throw new CMSException("Cannot create ASN.1 object. At least the content type must be set!");

    boolean indefL = false;
    if (content != null) {
      // A positive block size from the content switches both the outer SEQUENCE and the [0]
      // wrapper to indefinite length together.
      indefL = (content.getBlockSize() > 0);
    }
    
    SEQUENCE seq = new SEQUENCE(indefL);

    seq.addComponent(contentType);

    if (content != null) {
      CON_SPEC cSpec = new CON_SPEC(0, content.toASN1Object());
      cSpec.setIndefiniteLength(indefL);
      seq.addComponent(cSpec);
    }
    else {
      // Checked after the content type, so a missing type is reported first.
      throw new CMSException("CMS ContentInfo with empty content not allowed!");
    }
    
    return seq;

  }

  
  /**
   * Returns the DER encoded version of this ContentInfo.
   *
   * @return byte array containing the encoded object.
   * @exception CMSException If the ASN.1 encoding fails.
   */
  public byte[] toByteArray()
    throws CMSException {

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), baos);
      return (baos.toByteArray());
    } catch (IOException e) {
      throw new CMSException(e.getMessage());
    }
  }

  /**
   * Writes the DER encoded version of this ContentInfo.
   *
   * @param outStream The OutputStream to write to.
   * @throws IOException If writing fails.
   * @throws CMSException If the ASN.1 object cannot be built.
   */
  public void writeTo(OutputStream outStream)
    throws IOException, CMSException {

    DerCoder.encodeTo(toASN1Object(), outStream);
  }

  
  /**
   * Returns the Content instance of this ContentInfo.
   * Either an Content instance is set for this ContentInfo or
   * it has been parsed from a given InputStream 
   * <b>if you use the corresponding constructor</b>.
   * 
   * @return Content instance of this ContentInfo.
   */
  public Content getContent() {
    return content;
  }

  /**
   * This method returns the input stream that the content specific ASN.1 sequence 
   * can be read from.
   * 
   * @return The InputStream that the content specific ASN.1 sequence can be read from,
   * or <code>null</code> if nothing has been parsed.
   */
  public InputStream getContentInputStream() {
    // Only set by decode; instances built from a Content return null here.
    if (tracedData == null) {
        return null;
    }
    return new ByteArrayInputStream(tracedData); 
  }

  /**
   * Returns the content type of this ContentInfo.
   * Either a contentType was explicitly set for this ContentInfo, or
   * it has been parsed from a given InputStream <b>if you use the 
   * corresponding constructor</b>.
   *
   * @return The contentType of this ContentInfo (if any).
   */
  public ObjectID getContentType() {
    return contentType;
  }


  /**
   * Sets the content and its content type for this ContentInfo. 
   * 
   * @param content The content of this ContentInfo instance.
   */
  public void setContent(Content content) {
    this.contentType = content.getContentType();
    this.content = content;
  }

  /**
   * Returns a String representation of this ContentInfo object.
   * 
   * @return The string representation of this ContentInfo object.
   */
  @Override
  public String toString() {
      return toString(false);
  }

  /**
   * Returns a String representation of this ContentInfo object.
   * 
   * @param verbose Sets whether the result is verbose (if set, possibly large amounts of data is included).
   * @return The string representation of this ContentInfo object.
   */
  public String toString(boolean verbose) {
    StringBuffer buffer = new StringBuffer();
    // Throws NullPointerException if no content type was ever set.
    buffer.append("ContentType: " + contentType.getName() + " {\n");
    if (content == null) {
      buffer.append("No content!\n");
    }
    else {
      buffer.append(content.toString(verbose) + "\n}");
    }
    return buffer.toString();
  }
}
