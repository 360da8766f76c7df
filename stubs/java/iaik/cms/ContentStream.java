// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CMS content type (RFC 5652) that is encoded and decoded as a stream: the content is read from
 * or handed out as an InputStream, never held in memory as a whole.
 */
public interface ContentStream {

  /** @return the object identifier of this content type (e.g. id-signedData) */
  public ObjectID getContentType();

  /** Reads the BER/DER encoding of this content from the stream (the content of ContentInfo). */
  public void decode(InputStream is) throws IOException, CMSParsingException;

  /** @return the ASN.1 form of this content */
  public ASN1Object toASN1Object() throws CMSException;

  /** @return the block size of the encoding (&gt; 0: indefinite length, segments of this size) */
  public int getBlockSize();

  /** Sets the block size of the encoding (&gt; 0: indefinite length, segments of this size). */
  public void setBlockSize(int blockSize);

  /** @return a description of this content, with details if asked for */
  public String toString(boolean detailed);
}
