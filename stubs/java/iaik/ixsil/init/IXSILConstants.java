// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.ixsil.init;

/**
 * Constants of the XML signature library.
 */
public class IXSILConstants {

  /**
   * Namespace URI of the attributes of XML Signature elements (Algorithm, URI, Id, ...): these
   * attributes are unqualified, so the value is null.
   */
  public static final String NAMESPACE_URI_XMLSIGNATURE_ATTR_ = null;

  /** Line separator written by the serializers. */
  public static final String NL_ = "\n";

  /**
   * Java name of the ISO-8859-1 encoding; IXSILInit.init sets it to the first alias this JVM
   * accepts.
   */
  public static String JAVA_ENCODING_ISO88591_ = "ISO8859_1";
}
