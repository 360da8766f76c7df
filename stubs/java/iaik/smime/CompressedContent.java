// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.cms.CMSParsingException;
import iaik.cms.CompressedDataStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * An application/pkcs7-mime; smime-type=compressed-data part (RFC 3274): a CompressedData in a
 * ContentInfo.
 */
public class CompressedContent {

  private final SMimeCompressed compressed;

  /** Reads the CompressedData of a received part; its content is decompressed when read. */
  public CompressedContent(DataSource dataSource) throws IOException {
    DerInputStream contentInfo = new DerInputStream(dataSource.getInputStream()).readSequence();
    ObjectID contentType = contentInfo.readObjectID();
    if (!contentType.equals(CompressedDataStream.contentType)) {
      throw new IOException("Content type not CompressedData: " + contentType.getName());
    }
    try {
      compressed = new SMimeCompressed(contentInfo.readContextSpecific());
    } catch (CMSParsingException e) {
      throw new IOException("Unable to parse CompressedData: " + e.getMessage(), e);
    }
  }

  /** Writes the CompressedData (its content compressed again) in a ContentInfo. */
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    compressed.writeTo(os);
  }
}
