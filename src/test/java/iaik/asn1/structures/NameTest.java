package iaik.asn1.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class NameTest {

  @Test
  public void rfc2253NameParsesAndPrintsBack() throws Exception {
    String dn = "CN=Doe\\, John+UID=jd,OU=\\#1 \\+ Sales\\ ,O=\u00c9t\u00e9 Corp,DC=example,C=US";
    Name name = new RFC2253NameParser(dn).parse();
    assertEquals(dn, name.getRFC2253String());
    // most significant RDN first in the encoding, as the JDK encodes the same string
    assertArrayEquals(new X500Principal(dn).getEncoded(), DerCoder.encode(name.toASN1Object()));
    assertArrayEquals(new Object[] { "Doe, John" }, name.getRDNValues(ObjectID.commonName));
  }

  @Test
  public void escapesQuotesAndHexValuesAreRead() throws Exception {
    Name name = new Name("CN=\\C3\\A9t\\C3\\A9 ; O=\"Quoted, Inc\" , "
        + "1.2.840.113549.1.9.1=#16056140622E63");
    assertEquals("CN=\u00e9t\u00e9,O=Quoted\\, Inc,1.2.840.113549.1.9.1=#16056140622E63",
        name.getRFC2253String());
    assertEquals("CN=\u00e9t\u00e9,O=Quoted\\, Inc,EMAILADDRESS=a@b.c", name.toString());
    assertEquals(name, new Name(name.toString()));
  }

  @Test
  public void namesCompareWithoutCaseAndExtraSpaces() throws Exception {
    assertEquals(new Name("CN=A  B,O=X"), new Name("cn=a b, o=x"));
    assertNotEquals(new Name("CN=A,O=X"), new Name("O=X,CN=A"));
  }

  @Test
  public void malformedNamesAreRejected() {
    for (String dn : new String[] { "CN", "CN=\"open", "CN=a\\", "CN=a\"b", "XX=y" }) {
      try {
        new RFC2253NameParser(dn).parse();
        fail(dn);
      } catch (RFC2253NameParserException expected) {
      }
    }
  }
}
