// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PKCS#7 ContentInfo around a content encoded as a stream:
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * </pre>
 * Reading one gives the signed-data, enveloped-data or signed-and-enveloped-data content, ready
 * to be read on as a stream.
 */
public class ContentInfoStream {

  static final ObjectID pkcs7_signedAndEnvelopedData =
      new ObjectID("1.2.840.113549.1.7.4", "signedAndEnvelopedData");

  private ObjectID contentType;
  private ContentStream content;

  public ContentInfoStream(ContentStream content) {
    this.content = content;
    this.contentType = content.getContentType();
  }

  /**
   * Reads a ContentInfo of signed-data, enveloped-data or signed-and-enveloped-data from the
   * stream, up to what its content type reads as a stream.
   */
  public ContentInfoStream(InputStream is) throws PKCSParsingException, IOException {
    DerInputStream der = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);
    DerInputStream seq = der.readSequence();
    contentType = seq.readObjectID();
    if (contentType.equals(ObjectID.pkcs7_signedData)) {
      content = new SignedDataStream();
    } else if (contentType.equals(ObjectID.cms_envelopedData)) {
      content = new EnvelopedDataStream();
    } else if (contentType.equals(pkcs7_signedAndEnvelopedData)) {
      content = new SignedAndEnvelopedDataStream();
    } else {
      // Only signed-data, enveloped-data and signed-and-enveloped-data are read in this stub; the
      // IAIK ContentInfoStream also reads data, digested-data and encrypted-data.
      throw new PKCSParsingException("Unsupported content type " + contentType.getName());
    }
    content.decode(seq.readContextSpecific());
  }

  public ObjectID getContentType() {
    return contentType;
  }

  /** @return the content */
  public ContentStream getContent() {
    return content;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    boolean indefinite = content.getBlockSize() > 0;
    SEQUENCE seq = new SEQUENCE(indefinite);
    seq.addComponent(contentType);
    CON_SPEC tagged = new CON_SPEC(0, content.toASN1Object());
    tagged.setIndefiniteLength(indefinite);
    seq.addComponent(tagged);
    return seq;
  }

  /** Writes the encoding of this ContentInfo (reading the content stream as it goes). */
  public void writeTo(OutputStream os) throws IOException, PKCSException {
    DerCoder.encodeTo(toASN1Object(), os);
  }
}
