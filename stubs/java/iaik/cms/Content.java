// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;

/**
 * A CMS content type that is held in memory and can be decoded from an ASN.1 object as well.
 */
public interface Content extends ContentStream {

  /** Decodes this content from its ASN.1 form. */
  public void decode(ASN1Object obj) throws CMSParsingException;
}
