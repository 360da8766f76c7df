package iaik.ixsil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.xml.util.DOMUtilsImplApache;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.init.IXSILInit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Both DOM utilities (Xerces and JAXP based) check a Signature element against the XML Signature
 * schema that ships with the init properties.
 */
public class SchemaValidationTest {

  /**
   * A minimal Signature in the element order the schema requires. "AAAA" is valid base64 because
   * only the structure is checked.
   */
  static final String SIGNATURE = "<r xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:Signature><ds:SignedInfo>"
      + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
      + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"/>"
      + "<ds:Reference URI=\"\"><ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/>"
      + "<ds:DigestValue>AAAA</ds:DigestValue></ds:Reference></ds:SignedInfo>"
      + "<ds:SignatureValue>AAAA</ds:SignatureValue></ds:Signature></r>";

  @BeforeClass
  public static void init() throws Exception {
    IXSILInit.init(new URI("iaik/ixsil/init/init.properties"));
  }

  static Element signature(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    // getFirstChild is the Signature only because nothing, not even whitespace, comes before it
    // inside r.
    return (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
        .getDocumentElement().getFirstChild();
  }

  @Test
  public void validSignaturePassesAndMisorderedOneFails() throws Exception {
    for (DOMUtilsInterface utils : new DOMUtilsInterface[] {new DOMUtilsImpl(), new DOMUtilsImplApache()}) {
      Element checked = utils.schemaValidateSignatureElement(signature(SIGNATURE), null, null);
      assertEquals("Signature", checked.getLocalName());
      try {
        // Puts SignatureValue ahead of SignedInfo, which the schema's sequence does not allow.
        utils.schemaValidateSignatureElement(signature(SIGNATURE.replace("<ds:SignatureValue>AAAA</ds:SignatureValue>", "")
            .replace("<ds:SignedInfo>", "<ds:SignatureValue>AAAA</ds:SignatureValue><ds:SignedInfo>")), null, null);
        fail(utils.getClass().getName());
      } catch (DOMUtilsException expected) {
      }
    }
  }

  /** A schema given for one call is not used by a later call, also when the first call fails. */
  @Test
  public void extraSchemaOfAFailedCallIsNotKeptForTheNext() throws Exception {
    // The extra schema types x:count as xs:int, so "many" is invalid against it.
    File xsd = File.createTempFile("count", ".xsd");
    xsd.deleteOnExit();
    Files.write(xsd.toPath(), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:example:x\">"
        + "<xs:element name=\"count\" type=\"xs:int\"/></xs:schema>").getBytes(StandardCharsets.UTF_8));
    String withObject = SIGNATURE.replace("</ds:Signature>",
        "<ds:Object><x:count xmlns:x=\"urn:example:x\">many</x:count></ds:Object></ds:Signature>");
    DOMUtilsImpl utils = new DOMUtilsImpl();
    try {
      utils.schemaValidateSignatureElement(signature(withObject), xsd.toURI().toString(), null);
      fail();
    } catch (DOMUtilsException expected) {
    }
    // Without an extra schema the same element passes; a failure here would mean the first call's
    // schema was kept.
    assertEquals("Signature", utils.schemaValidateSignatureElement(signature(withObject), null, null).getLocalName());
  }
}
