package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the content info structure defined in RFC 2630<P>
 * The ASN.1 syntax as defined in RFC 2630 is: <PRE>
 * <P>
 * ContentInfo ::= SEQUENCE {
 *   contentType		ObjectIdentifier,
 *   content			[0] EXPLICIT ANY DEFINED BY contentType OPTIONAL
 * }
 * </PRE>
 */
public class EncapsulatedContentInfoStream {

  /**
   * The content type.
   */
  protected ObjectID contentType_;

  /**
   * The content inputstream of this object.
   */
  protected InputStream contentData_;

  /**
   * Creates an empty EncapsulatedContentInfo.
   */
  protected EncapsulatedContentInfoStream() {
  }

  /**
   * Creates an EncapsulatedContentInfo with the given content type and content
   *
   * @param in the content to embed.
   * @param contentType_ the content type.
   */
  public EncapsulatedContentInfoStream(InputStream in, ObjectID contentType_) {

    this();
    this.contentType_ = contentType_;
    this.contentData_ = in;
  }

  /**
   * Creates an EncapsulatedContentInfo with the given content type and
   * without any content.
   *
   * @param contentType_ the content type.
   */
  public EncapsulatedContentInfoStream(ObjectID contentType_) {

    this();
    this.contentType_ = contentType_;
    this.contentData_ = null;
  }

  /**
   * Creates an EncapsulatedContentInfo from a DER encoded stream.
   *
   * @param in the input stream to read the DER encoded content from.
   *
   * @exception IOException if reading of data fails due to any I/O error.
   * @exception CMSParsingException if parsing fails due to malformed data.
   */
  public EncapsulatedContentInfoStream(InputStream in) throws IOException, 
    CMSParsingException  {

    this();
    // An already wrapped DER stream is used as is, so its read position is kept; any other stream
    // is wrapped once here.
    if(in instanceof iaik.asn1.DerInputStream) {
      decode((DerInputStream)in);
    } else {
      decode(new DerInputStream(in));
    }
  }

  /**
   * Decodes an EncapsulatedContentInfo from the given DER encoded stream.
   *
   * @param in the input stream to read the DER encoded content info from.
   *
   * @exception IOException if reading of data fails due to any I/O error.
   * @exception CMSParsingException if parsing fails due to malformed data.
   */
  protected void decode(DerInputStream in) throws IOException, 
    CMSParsingException  {

    DerInputStream din;
    DerInputStream content;
    // Everything below reads from the inner SEQUENCE stream, so anything after the SEQUENCE in the
    // outer stream stays unread.
    din = in.readSequence();

    // first read the content type:
    try {
      this.contentType_ = (din.readObjectID());
    } catch (IOException ioe) {
      throw ioe;
    }

    // A next tag of -1 means the SEQUENCE holds nothing after the content type, which is how the
    // optional [0] content shows up as absent.
    boolean b = din.nextTag() == -1;
    if (b) {
      // content data is absent
      this.contentData_ = null;
    } else {
      // The [0] tag is EXPLICIT, so the OCTET STRING sits inside it and must be read as its own
      // element.
      content = din.readContextSpecific();
      try {
        // 4 is the OCTET STRING tag
        if (content.nextTag() != 4) {
          throw new CMSParsingException("Next tag no OCTET STRING!");
        }
      } catch (IOException ioe) {
        throw ioe;
      }
      // The content stays a stream and is not copied, so it can be read only once and only while
      // the source stream is open.
      this.contentData_ = new NotifyEOFInputStream(content.readOctetString());
      // At the end of the content the ends of [0] and of the SEQUENCE are read (indefinite lengths).
      ((NotifyEOFInputStream) this.contentData_).addEOFListener(
          () -> { content.nextTag(); din.nextTag(); });
    }
  }

  /**
   * Returns an ASN.1 representation of this object.
   *
   * @return ASN1Object
   * @exception CMSException
   */
  public ASN1Object toASN1Object() throws CMSException {

    try {
      // A content type is the one field that is always encoded, so an object without one cannot be
      // turned into ASN.1.
      if (this.contentType_ == null) {
        throw new CMSException("Cannot create ASN.1 object. At least "
          + "the content type must be set!");
      }
    } catch (CMSException e) {
      throw e;
    }

    // create the appropriate OCTET STRING:
    OCTET_STRING os;

    boolean def;
    // A blockSize_ of -1 (the default) and any positive value both give true here; only 0 gives
    // false.
    def = this.blockSize_ != 0;

    SEQUENCE seq = new SEQUENCE(def);
    seq.addComponent(this.contentType_);

    // With no content the SEQUENCE holds only the content type, matching the absent case in
    // decode.
    if (this.contentData_ == null) {
      return seq;
    }

    // A positive block size splits the OCTET STRING into chunks, for example 10000 bytes with a
    // block size of 4096 become chunks of 4096, 4096 and 1808 bytes.
    if (this.blockSize_ > 0) {
      os = new OCTET_STRING(this.contentData_, this.blockSize_);
    } else {
      os = new OCTET_STRING(this.contentData_);
    }

    CON_SPEC tmp = new CON_SPEC(0, os);
    // set length definite/indefinite:
    tmp.setIndefiniteLength(def);
    seq.addComponent(tmp);

    return seq;
  }

  /**
   * Writes the DER encoded representation of this object to the given
   * OutputStream.
   *
   * @param out the OutputStream for writing the DER encoded representation.
   *
   * @exception IOException if an I/O error occurs.
   * @exception CMSException if DER encoding fails.
   */
  public void writeTo(OutputStream out) throws IOException, CMSException  {

    // Encoding reads the content stream, so a second call may find it already used up.
    DerCoder.encodeTo(toASN1Object(), out);
  }

  /**
   * The size of the blocks when writing the DER encoded content info:
   * -1 for one block encoding, a positive value for the length of
   * content chunks. Per default, the block size is -1.
   */
  protected int blockSize_ = -1;

  /**
   * Sets the default block size for encoding, the block size defines the
   * number of bytes in the inner parts of the octetstring of the content.
   *
   * @param i the new block size.
   */
  public void setBlockSize(int i) {
    this.blockSize_ = i;
  }

  /**
   * Checks whether encapsulated data is available.
   *
   * @return true if encapsulated data is available.
   */
  public boolean hasContent() {

    return (this.contentData_ != null);
  }

  /**
   * Returns the inputstream representing the encapsulated content.
   *
   * @return the content or null, if no content was set.
   */
  public InputStream getContentInputStream() {

    return this.contentData_;
  }

  /**
   * Returns the content type identifier of this content info.
   *
   * @return the content type identifier of this content info.
   */
  public ObjectID getContentType() {

    return this.contentType_;
  }

  /**
   * Returns a String representation of this object.
   *
   * @return a String representing this object.
   */
  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a String representation of this object.
   *
   * @param bytes_ true if the content should be printed.
   * @return a String representing this object.
   */
  public String toString(boolean bytes_) {
    StringBuffer sb = new StringBuffer();

    sb.append("ContentType: " + this.contentType_.getName() + " {\n");

    if (this.contentData_ != null) {
      try {
        // available() only counts bytes that can be read without blocking, which may be fewer than
        // the whole content; an I/O error just leaves out the count.
        sb.append(this.contentData_.available()
          + " bytes available from input stream ");
      } catch (IOException ex) {
        // ignore
      }
      if (bytes_) {
        // This appends the stream object's toString(), not the content bytes, so the stream is not
        // read.
        sb.append(this.contentData_);
      }
    } else {
      sb.append("no content!");
    }

    return sb.toString();
  }

}
