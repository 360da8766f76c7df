// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * CompressedData (RFC 3274) as a stream:
 * <pre>
 * CompressedData ::= SEQUENCE {
 *   version CMSVersion,  -- 0
 *   compressionAlgorithm CompressionAlgorithmIdentifier,
 *   encapContentInfo EncapsulatedContentInfo }
 * </pre>
 * The content is compressed (encoding) or decompressed (decoding) while it is read.
 */
public class CompressedDataStream implements ContentStream {

  /** id-ct-compressedData */
  public static final ObjectID contentType =
      new ObjectID("1.2.840.113549.1.9.16.1.9", "id-ct-compressedData");

  private static final int COMPRESS = 0;
  private static final int DECOMPRESS = 1;

  protected int m_blockSize = -1;
  protected AlgorithmID m_compressionAlgorithm = (AlgorithmID) CompressionProvider.zlib_compress.clone();
  /** The type of the compressed content. */
  protected ObjectID m_encapContentType;
  /** The plain content (encoding) or the decompressed content (decoding). */
  protected InputStream m_inputStream;

  public CompressedDataStream() {
  }

  /** Reads a CompressedData from the stream; the content is decompressed as it is read. */
  public CompressedDataStream(InputStream is) throws CMSParsingException, IOException {
    decode(is);
  }

  public void decode(InputStream is) throws IOException, CMSParsingException {
    DerInputStream der = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);
    DerInputStream seq = der.readSequence();
    seq.readInteger();
    m_compressionAlgorithm = new AlgorithmID(seq);
    DerInputStream eci = seq.readSequence();
    m_encapContentType = eci.readObjectID();
    if (eci.nextTag() < 0) {
      m_inputStream = null;
      return;
    }
    InputStream compressed = eci.readContextSpecific().readOctetString();
    try {
      m_inputStream = new CompressionProvider().getInputStreamCompressEngine(m_compressionAlgorithm,
          compressed, DECOMPRESS, 0).getInputStream();
    } catch (NoSuchAlgorithmException e) {
      throw new CMSParsingException(e.getMessage(), e);
    }
  }

  /** Sets the content to compress. */
  public void setInputStream(InputStream content) {
    m_inputStream = content;
  }

  /** @return the content: decompressed when decoding */
  public InputStream getInputStream() {
    return m_inputStream;
  }

  public ObjectID getContentType() {
    return contentType;
  }

  public void setBlockSize(int blockSize) {
    m_blockSize = blockSize;
  }

  public int getBlockSize() {
    return m_blockSize;
  }

  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(m_blockSize);
  }

  /**
   * @param blockSize &gt; 0: the indefinite length form, the compressed content in segments of
   *        this size
   */
  public ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (m_encapContentType == null) {
      throw new CMSException("The content type is not set");
    }
    SEQUENCE seq = new SEQUENCE(blockSize > 0);
    seq.addComponent(new INTEGER(0));
    seq.addComponent(m_compressionAlgorithm.toASN1Object(false));
    SEQUENCE eci = new SEQUENCE(blockSize > 0);
    eci.addComponent(m_encapContentType);
    if (m_inputStream != null) {
      InputStream compressed;
      try {
        compressed = new CompressionProvider().getInputStreamCompressEngine(m_compressionAlgorithm,
            m_inputStream, COMPRESS, blockSize > 0 ? blockSize : 0).getInputStream();
      } catch (NoSuchAlgorithmException e) {
        throw new CMSException(e.getMessage(), e);
      }
      CON_SPEC tagged = new CON_SPEC(0, blockSize > 0 ? new OCTET_STRING(compressed, blockSize)
          : new OCTET_STRING(compressed));
      tagged.setIndefiniteLength(blockSize > 0);
      eci.addComponent(tagged);
    }
    seq.addComponent(eci);
    return seq;
  }

  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, m_blockSize);
  }

  public void writeTo(OutputStream os, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), os);
    } catch (CMSException e) {
      IOException io = new IOException(e.getMessage());
      io.initCause(e);
      throw io;
    }
  }

  public String toString(boolean detailed) {
    // This stub ignores the detailed flag and always gives the same summary; the IAIK class gives
    // more detail when it is true.
    return "compressionAlgorithm: " + m_compressionAlgorithm + "\ncontent type: "
        + (m_encapContentType == null ? "not set" : m_encapContentType.getName());
  }

  public String toString() {
    return toString(false);
  }
}
