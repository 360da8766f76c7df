// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.SEQUENCE;

/**
 * ContentInfo (RFC 5652, 3) around a content that is encoded as a stream:
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   content [0] EXPLICIT ANY DEFINED BY contentType }
 * </pre>
 * The indefinite length form is used when the content has a block size &gt; 0.
 */
public class ContentInfoStream {

  private final ContentStream content;

  public ContentInfoStream(ContentStream content) {
    this.content = content;
  }

  public ASN1Object toASN1Object() throws CMSException {
    boolean indefinite = content.getBlockSize() > 0;
    SEQUENCE seq = new SEQUENCE(indefinite);
    seq.addComponent(content.getContentType());
    CON_SPEC tagged = new CON_SPEC(0, content.toASN1Object());
    tagged.setIndefiniteLength(indefinite);
    seq.addComponent(tagged);
    return seq;
  }
}
