// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * Base of all X.509 v3 extensions (RFC 5280, 4.1: Extension ::= SEQUENCE { extnID, critical,
 * extnValue }). A subclass names its OID and turns the decoded extnValue content into its fields
 * (init) and back (toASN1Object).
 */
public abstract class V3Extension {

  /** Whether this extension is marked critical. */
  protected boolean critical;

  public V3Extension() {
  }

  /** Returns the OID of this extension. */
  public abstract ObjectID getObjectID();

  /** Initializes this extension from the ASN.1 value carried in extnValue. */
  public abstract void init(ASN1Object obj) throws X509ExtensionException;

  /** Returns the ASN.1 value to be carried in extnValue. */
  public abstract ASN1Object toASN1Object() throws X509ExtensionException;

  public boolean isCritical() {
    return critical;
  }

  public void setCritical(boolean critical) {
    this.critical = critical;
  }

  /** Returns the name of this extension, taken from its OID. */
  public String getName() {
    return getObjectID().getName();
  }
}
