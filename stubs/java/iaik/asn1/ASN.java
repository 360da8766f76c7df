// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An ASN.1 tag: tag number, tag class and a display name. The constants stand for the universal
 * types; a context-specific tag reads as {@link #CON_SPEC}. Decoding looks up the class to build for
 * a universal tag in a registry that custom types join through {@link #register(ASN, Class)}.
 */
public class ASN {

  /** Tag class bits of the identifier octet (X.690 8.1.2.2). */
  public static final int UNIVERSAL = 0x00;
  public static final int APPLICATION = 0x40;
  public static final int CONTEXT_SPECIFIC = 0x80;
  public static final int PRIVATE = 0xC0;
  /** The constructed bit of the identifier octet. */
  public static final int CONSTRUCTED = 0x20;

  private static final Hashtable<Integer, Class<?>> registry = new Hashtable<>();
  private static final Hashtable<Integer, ASN> universal = new Hashtable<>();

  public static final ASN BOOLEAN = std(1, "BOOLEAN", iaik.asn1.BOOLEAN.class);
  public static final ASN INTEGER = std(2, "INTEGER", iaik.asn1.INTEGER.class);
  public static final ASN BIT_STRING = std(3, "BIT STRING", iaik.asn1.BIT_STRING.class);
  public static final ASN OCTET_STRING = std(4, "OCTET STRING", iaik.asn1.OCTET_STRING.class);
  public static final ASN NULL = std(5, "NULL", iaik.asn1.NULL.class);
  public static final ASN ObjectID = std(6, "OBJECT IDENTIFIER", iaik.asn1.ObjectID.class);
  public static final ASN ENUMERATED = std(10, "ENUMERATED", iaik.asn1.ENUMERATED.class);
  public static final ASN UTF8String = std(12, "UTF8String", iaik.asn1.UTF8String.class);
  public static final ASN SEQUENCE = std(16, "SEQUENCE", iaik.asn1.SEQUENCE.class);
  public static final ASN SET = std(17, "SET", iaik.asn1.SET.class);
  public static final ASN PrintableString = std(19, "PrintableString", iaik.asn1.PrintableString.class);
  public static final ASN IA5String = std(22, "IA5String", iaik.asn1.IA5String.class);
  public static final ASN UTCTime = std(23, "UTCTime", iaik.asn1.UTCTime.class);
  public static final ASN GeneralizedTime = std(24, "GeneralizedTime", iaik.asn1.GeneralizedTime.class);
  public static final ASN GeneralString = std(27, "GeneralString", iaik.asn1.GeneralString.class);
  public static final ASN BMPString = std(30, "BMPString", iaik.asn1.BMPString.class);
  // string types that certificates carry and the callers never name: decoded as OtherString
  static final ASN NumericString = std(18, "NumericString", OtherString.class);
  static final ASN T61String = std(20, "T61String", OtherString.class);
  static final ASN VisibleString = std(26, "VisibleString", OtherString.class);
  static final ASN UniversalString = std(28, "UniversalString", OtherString.class);
  /** Any context-specific tag; the tag number of a CON_SPEC object is its own. */
  public static final ASN CON_SPEC = new ASN(0, "CONTEXT SPECIFIC", CONTEXT_SPECIFIC);

  private final int tag;
  private final int tagClass;
  private final String name;

  /**
   * A universal tag.
   * @param tag the tag number
   * @param name the display name
   */
  public ASN(int tag, String name) {
    this(tag, name, UNIVERSAL);
  }

  /**
   * A tag of the given class.
   * @param tag the tag number
   * @param name the display name
   * @param tagClass one of UNIVERSAL, APPLICATION, CONTEXT_SPECIFIC, PRIVATE
   */
  public ASN(int tag, String name, int tagClass) {
    this.tag = tag;
    this.name = name;
    this.tagClass = tagClass;
  }

  private static ASN std(int tag, String name, Class<?> cls) {
    ASN asn = new ASN(tag, name);
    registry.put(tag, cls);
    universal.put(tag, asn);
    return asn;
  }

  /** @return the tag number */
  public int getTag() {
    return tag;
  }

  /** @return the tag class bits (UNIVERSAL, APPLICATION, CONTEXT_SPECIFIC or PRIVATE) */
  public int getTagClass() {
    return tagClass;
  }

  /** @return the display name */
  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    if (!(o instanceof ASN)) {
      return false;
    }
    ASN other = (ASN) o;
    return other.tag == tag && other.tagClass == tagClass;
  }

  public int hashCode() {
    return tagClass << 24 ^ tag;
  }

  public String toString() {
    return name;
  }

  /**
   * Registers the class that decoding builds for a universal tag.
   * @param type the tag
   * @param cls a subclass of ASN1Object with a public no-argument constructor
   */
  public static void register(ASN type, Class cls) {
    if (!ASN1Object.class.isAssignableFrom(cls)) {
      throw new IllegalArgumentException(cls.getName() + " is no ASN1Object");
    }
    registry.put(type.getTag(), cls);
    universal.put(type.getTag(), type);
  }

  /** The registered universal tag of that number, or null. */
  static ASN universalTag(int tag) {
    return universal.get(tag);
  }

  /**
   * Creates an empty object of the class registered for a universal tag.
   * @return the object, or null if none is registered
   */
  static ASN1Object newInstance(int tag) throws CodingException {
    Class<?> cls = registry.get(tag);
    if (cls == null) {
      return null;
    }
    try {
      ASN1Object o = (ASN1Object) cls.getDeclaredConstructor().newInstance();
      if (o instanceof OtherString) {
        o.asnType = universal.get(tag);
      }
      return o;
    } catch (ReflectiveOperationException e) {
      throw new CodingException("Cannot create " + cls.getName(), e);
    }
  }

  /**
   * Creates an object of the given universal type from its content octets.
   * @param type the type
   * @param content the content octets (no tag, no length)
   * @return the decoded object
   */
  public static ASN1Object create(ASN type, byte[] content) throws CodingException {
    ASN1Object o = newInstance(type.getTag());
    if (o == null) {
      throw new CodingException("No class registered for " + type.getName());
    }
    DerCoder.decodeContent(o, content);
    return o;
  }

  /**
   * Builds a SET OF the ASN.1 forms of the given values.
   */
  public static ASN1Object createSetOf(ASN1Type[] values) throws CodingException {
    return createSetOf(values, false);
  }

  /**
   * Builds a SET OF the ASN.1 forms of the given values.
   * @param sort whether the encoding orders the components as DER requires for SET OF
   */
  public static ASN1Object createSetOf(ASN1Type[] values, boolean sort) throws CodingException {
    SET set = new SET();
    set.setSorted(sort);
    for (ASN1Type v : values) {
      set.addComponent(v.toASN1Object());
    }
    return set;
  }

  /**
   * Builds a SEQUENCE OF the ASN.1 forms of the vector's elements (ASN1Type or ASN1Object).
   */
  public static ASN1Object createSequenceOf(Vector values) throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (Object v : values) {
      seq.addComponent(v instanceof ASN1Type ? ((ASN1Type) v).toASN1Object() : (ASN1Object) v);
    }
    return seq;
  }

  /**
   * Parses a SEQUENCE OF or SET OF into an array of the given ASN1Type class: each element is
   * built with the public no-argument constructor and then decoded.
   * @return an array of that class (callers cast it)
   */
  public static Object parseSequenceOf(ASN1Object obj, Class cls) throws CodingException {
    int n = obj.countComponents();
    Object array = Array.newInstance(cls, n);
    for (int i = 0; i < n; i++) {
      ASN1Type t;
      try {
        t = (ASN1Type) cls.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | ClassCastException e) {
        throw new CodingException("Cannot create " + cls.getName(), e);
      }
      t.decode(obj.getComponentAt(i));
      Array.set(array, i, t);
    }
    return array;
  }
}
