package iaik.ixsil.algorithms;

import static org.junit.Assert.assertEquals;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The canonicalization transforms on octet input: namespace declarations, attribute order,
 * escaping, comments and xmlns="" as Canonical XML 1.0 and Exclusive XML Canonicalization say.
 */
public class CanonicalizationTest {

  /**
   * Namespace declarations out of order, a single-quoted attribute with a quote and a tab
   * reference, a double space, a comment and xmlns="" undeclaring the default namespace.
   */
  static final String INPUT = "<?xml version=\"1.0\"?>\n"
      + "<a:r xmlns:a=\"urn:a\" xmlns=\"urn:d\" z=\"1\" a:y=\"2\" b='\"x&#9;'>"
      + "<e  xmlns:u=\"urn:u\"><!--c--><f xmlns=\"\">t &amp; &lt; &gt;</f></e></a:r>";

  @BeforeClass
  public static void init() throws Exception {
    IXSILInit.init(new URI("iaik/ixsil/init/init.properties"));
  }

  static String canonicalize(Transform t) throws Exception {
    t.setInput(new ByteArrayInputStream(INPUT.getBytes(StandardCharsets.UTF_8)), null);
    return new String(Utils.readFromInputStream((InputStream) t.transform()), StandardCharsets.UTF_8);
  }

  @Test
  public void canonicalXml() throws Exception {
    // XML declaration and comment dropped. Namespaces come first, sorted; then b and z, which have
    // no namespace; then a:y. The quote becomes &quot; and the tab &#x9;.
    assertEquals("<a:r xmlns=\"urn:d\" xmlns:a=\"urn:a\" b=\"&quot;x&#x9;\" z=\"1\" a:y=\"2\">"
        + "<e xmlns:u=\"urn:u\"><f xmlns=\"\">t &amp; &lt; &gt;</f></e></a:r>",
        canonicalize(new TransformImplCanonicalXML()));
  }

  @Test
  public void exclusiveCanonicalXmlRendersOnlyVisiblyUsedNamespaces() throws Exception {
    // xmlns="urn:d" moves to e, where the default namespace is first used, and the unused xmlns:u
    // is dropped. f keeps xmlns="" because it undeclares a rendered default.
    assertEquals("<a:r xmlns:a=\"urn:a\" b=\"&quot;x&#x9;\" z=\"1\" a:y=\"2\">"
        + "<e xmlns=\"urn:d\"><f xmlns=\"\">t &amp; &lt; &gt;</f></e></a:r>",
        canonicalize(new TransformImplExclusiveCanonicalXML()));
  }
}
