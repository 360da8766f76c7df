// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralSubtree;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The NameConstraints extension (RFC 5280, 4.2.1.10):
 * SEQUENCE { permittedSubtrees [0] GeneralSubtrees OPTIONAL, excludedSubtrees [1] GeneralSubtrees OPTIONAL }
 * with implicit tags; GeneralSubtrees ::= SEQUENCE SIZE (1..MAX) OF GeneralSubtree.
 */
public class NameConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.30", "NameConstraints");

  private GeneralSubtree[] permittedSubtrees;
  private GeneralSubtree[] excludedSubtrees;

  public NameConstraints() {
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    permittedSubtrees = null;
    excludedSubtrees = null;
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
        c.forceImplicitlyTagged(ASN.SEQUENCE);
        ASN1Object trees = (ASN1Object) c.getValue();
        GeneralSubtree[] t = new GeneralSubtree[trees.countComponents()];
        for (int j = 0; j < t.length; j++) {
          t[j] = new GeneralSubtree(trees.getComponentAt(j));
        }
        if (c.getAsnType().getTag() == 0) {
          permittedSubtrees = t;
        } else {
          excludedSubtrees = t;
        }
      }
    } catch (CodingException | RuntimeException e) {
      throw new X509ExtensionException("Invalid NameConstraints: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    try {
      if (permittedSubtrees != null) {
        seq.addComponent(new CON_SPEC(0, subtrees(permittedSubtrees), true));
      }
      if (excludedSubtrees != null) {
        seq.addComponent(new CON_SPEC(1, subtrees(excludedSubtrees), true));
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return seq;
  }

  private static ASN1Object subtrees(GeneralSubtree[] trees) throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (GeneralSubtree t : trees) {
      seq.addComponent(t.toASN1Object());
    }
    return seq;
  }

  public GeneralSubtree[] getPermittedSubtrees() {
    return permittedSubtrees;
  }

  public GeneralSubtree[] getExcludedSubtrees() {
    return excludedSubtrees;
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    return "permitted: " + (permittedSubtrees == null ? 0 : permittedSubtrees.length)
        + ", excluded: " + (excludedSubtrees == null ? 0 : excludedSubtrees.length);
  }
}
