// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A PKCS#7 content type that is encoded and decoded as a stream: the content is read from or
 * handed out as an InputStream.
 */
public interface ContentStream {

  /** @return the object identifier of this content type */
  public ObjectID getContentType();

  /** Reads this content (the content of a ContentInfo) from the stream. */
  public void decode(InputStream is) throws PKCSParsingException, IOException;

  /** @return the ASN.1 form of this content */
  public ASN1Object toASN1Object() throws PKCSException;

  /** @return the block size (&gt; 0: indefinite length encoding, content in such segments) */
  public int getBlockSize();

  /** Sets the block size (&gt; 0: indefinite length encoding, content in such segments). */
  public void setBlockSize(int blockSize);

  public String toString(boolean detailed);
}
