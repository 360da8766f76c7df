package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CompressedDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the CompressedDataParser API of CMS. It can
 * be used to parse an incoming CompressedData stream as well as to
 * create a CompressedData stream.
 * <p>
 * The ASN.1 type of CompressedData is:
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *    contentType ContentType,
 *    content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 *
 * ContentType ::= OBJECT IDENTIFIER
 *
 * id-ct-compressedData OBJECT IDENTIFIER ::= { iso(1) member-body(2)
 *    us(840) rsadsi(113549) pkcs(1) pkcs-9(9) smime(16) ct(1) 9 }
 *
 * CompressedData ::= SEQUENCE {
 *    version CMSVersion,
 *    compressionAlgorithm CompressionAlgorithmIdentifier,
 *    encapContentInfo EncapsulatedContentInfo }
 * </pre>
 * <p>
 * A CompressedData object may be converted into DER-encoded form using the writeTo( OutputStream )
 * method.
 *
 */
public class SMimeCompressed extends CompressedDataStream {

    /**
   * Returns an ASN.1 structure representing this CompressedData object.
   * It uses the specified block size for the content encoding.
   *
   * @param blockSize the buffer size.
   * @return an ASN.1 representation of this object.
   * @exception CMSException if this object is not properly initialized.
   */
  @Override
  public ASN1Object toASN1Object(int blockSize) throws CMSException {
    // A negative size selects the default of 2048. Zero and positive values are kept as given.
    this.m_blockSize = blockSize;
    if (this.m_blockSize < 0) {
      this.m_blockSize = 2048;
    }

    // The result is a ContentInfo: the content type, then a [0] wrapper holding the CompressedData
    // built by the superclass.
    SEQUENCE compressed = new SEQUENCE(true);

    // write contentType
    compressed.addComponent(getContentType());

    // write content
    CON_SPEC content = new CON_SPEC(0, super.toASN1Object(this.m_blockSize));
    // The [0] wrapper uses indefinite-length encoding, so its total length never has to be known
    // before the block-encoded content is written.
    content.setIndefiniteLength(true);
    compressed.addComponent(content);

    return compressed;
  } // toASN1Object


  /**
   * Outputs this object into a stream in DER-encoded form. No more CMS related data can be added
   * after this call is made. In most cases, the MIME coder should be used for final output
   * instead. This method uses the given block size.
   *
   * @param out the output stream this object should be written to.
   * @param blockSize the block size used for the content encoding.
   * @exception IOException if this object is not properly initialized or some I/O error
   * occurs.
   */
  @Override
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    // The size is stored in the field first, because the no-argument toASN1Object call below
    // receives no size of its own.
    m_blockSize = blockSize;
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    }
    catch (CMSException ex) {
      // Only the text of the CMSException is kept; the cause is not chained.
      throw new IOException(ex.toString());
    }
  }

  /**
   * Outputs this object into a stream in DER-encoded form. No more CMS related data can be added
   * after this call is made. In most cases, the MIME coder should be used for final output
   * instead. This method uses a block size of 2048.
   *
   * @param out the output stream this object should be written to.
   * @exception IOException if this object is not properly initialized or some I/O error
   * occurs.
   */
  @Override
  public void writeTo(OutputStream out) throws IOException {
    // This is the same 2048 default that toASN1Object uses for a negative size.
    writeTo(out, 2048);
  }

  /**
   * Set the compression algorithm.
   *
   * @param compressionAlgorithm the compression algorithm.
   */
  public void setCompressionAlgorithm(AlgorithmID compressionAlgorithm) {
    // A clone is stored, so later changes to the caller's AlgorithmID do not affect this object. A
    // null argument throws NullPointerException.
    m_compressionAlgorithm = (AlgorithmID) compressionAlgorithm.clone();
  }

  /**
   * Creates a new CompressedData object from an input stream. The DER-encoded or BER-encoded
   * data is read from the input stream and all compressed data is made accessible in
   * the returned object.
   *
   * @param inputStream the stream to read the ContentInfo object from.
   * @exception CMSParsingException if a parsing error occurs.
   * @exception IOException if an I/O error occurs or the input stream is not properly initialized.
   */
  public SMimeCompressed(InputStream inputStream) throws CMSParsingException, IOException {
    super(inputStream);
  }

  /** Creates a new CompressedDataParser for a new CompressedData object.*/
  public SMimeCompressed() {
    super();
    // New objects encapsulate plain data unless the content type is changed later.
    m_encapContentType = ObjectID.cms_data;
  }

}
