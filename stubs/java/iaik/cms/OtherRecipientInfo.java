// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.util.Hashtable;

/**
 * OtherRecipientInfo (RFC 5652, 6.2.5), the base of recipient info types defined elsewhere:
 * <pre>
 * OtherRecipientInfo ::= SEQUENCE {
 *   oriType OBJECT IDENTIFIER,
 *   oriValue ANY DEFINED BY oriType }
 * </pre>
 * A type is known when its class (with a public no-argument constructor, decoding the whole
 * SEQUENCE) is registered for its oriType.
 */
public abstract class OtherRecipientInfo extends RecipientInfo {

  private static final Hashtable<ObjectID, Class<? extends OtherRecipientInfo>> types = new Hashtable<>();

  protected OtherRecipientInfo() {
  }

  /** Registers the class implementing the recipient info type oriType. */
  public static void register(ObjectID oriType, Class<? extends OtherRecipientInfo> implementation) {
    types.put(oriType, implementation);
  }

  /**
   * @return the recipient info of the registered class for its oriType, or null if no class is
   *         registered for it
   */
  public static RecipientInfo parseOtherRecipientInfo(ASN1Object obj) throws CodingException {
    Class<? extends OtherRecipientInfo> cls = types.get((ObjectID) obj.getComponentAt(0));
    if (cls == null) {
      return null;
    }
    OtherRecipientInfo info;
    try {
      info = cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new CodingException("Cannot create " + cls.getName(), e);
    }
    info.decode(obj);
    return info;
  }
}
