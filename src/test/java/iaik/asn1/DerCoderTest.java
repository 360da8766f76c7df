package iaik.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;

public class DerCoderTest {

  @Test
  public void keytoolCertificateDecodesAndEncodesToTheSameBytes() throws Exception {
    byte[] der = KeytoolCertificate.make().der;
    SEQUENCE cert = (SEQUENCE) DerCoder.decode(der);
    assertEquals(3, cert.countComponents());
    SEQUENCE tbs = (SEQUENCE) cert.getComponentAt(0);
    // version [0] EXPLICIT INTEGER 2 (v3)
    assertEquals(BigInteger.valueOf(2), ((ASN1Object) tbs.getComponentAt(0).getValue()).getValue());
    AlgorithmID sigAlg = new AlgorithmID(cert.getComponentAt(1));
    assertEquals(AlgorithmID.ecdsa_with_Sha256, sigAlg);
    assertEquals("SHA256withECDSA", sigAlg.getImplementationName());
    Name issuer = new Name(tbs.getComponentAt(3));
    assertEquals(KeytoolCertificate.DN, issuer.getRFC2253String());
    ObjectID keyAlg = (ObjectID) tbs.getComponentAt(6).getComponentAt(0).getComponentAt(0);
    assertEquals(ObjectID.Algorithms.id_ecPublicKey, keyAlg);

    assertArrayEquals(der, DerCoder.encode(cert));
    assertArrayEquals(DerCoder.encode(cert.getComponentAt(1)), DerCoder.encode(sigAlg.toASN1Object()));
    assertArrayEquals(DerCoder.encode(tbs.getComponentAt(3)), DerCoder.encode(issuer.toASN1Object()));

    // subjectAltName: implicitly tagged dNSName [2] and iPAddress [7]
    SEQUENCE extensions = (SEQUENCE) tbs.getComponentAt(7).getValue();
    GeneralNames san = null;
    for (int i = 0; i < extensions.countComponents(); i++) {
      ASN1Object ext = extensions.getComponentAt(i);
      if (ext.getComponentAt(0).equals(new ObjectID("2.5.29.17"))) {
        byte[] value = (byte[]) ext.getComponentAt(ext.countComponents() - 1).getValue();
        san = new GeneralNames(DerCoder.decode(value));
      }
    }
    Enumeration names = san.getNames();
    GeneralName dns = (GeneralName) names.nextElement();
    GeneralName ip = (GeneralName) names.nextElement();
    assertEquals(GeneralName.dNSName, dns.getType());
    assertEquals("example.com", dns.getName());
    assertEquals(GeneralName.iPAddress, ip.getType());
    assertEquals("127.0.0.1", ip.getName());
  }

  @Test
  public void truncatedEncodingRaisesCodingException() throws Exception {
    byte[] der = DerCoder.encode(new ObjectID("1.2.840.113549.1.7.1"));
    for (int length : new int[] { der.length - 1, 1 }) {
      try {
        DerCoder.decode(Arrays.copyOf(der, length));
        fail("decoded " + length + " octets");
      } catch (CodingException expected) {
      }
    }
    // a long-form length that promises more than the input holds
    try {
      DerCoder.decode(new byte[] { 0x30, (byte) 0x82, 0x01, 0x00, 0x05, 0x00 });
      fail();
    } catch (CodingException expected) {
    }
  }

  @Test
  public void indefiniteLengthContentIsStreamedAndReadBack() throws Exception {
    // ContentInfo { data, [0] EXPLICIT OCTET STRING } with the content in segments of 4 octets
    SEQUENCE contentInfo = new SEQUENCE(true);
    contentInfo.addComponent(ObjectID.cms_data);
    CON_SPEC content = new CON_SPEC(0,
        new OCTET_STRING(new ByteArrayInputStream("hello world".getBytes()), 4));
    content.setIndefiniteLength(true);
    contentInfo.addComponent(content);
    byte[] ber = DerCoder.encode(contentInfo);
    assertEquals("308006092A864886F70D010701A0802480040468656C6C04046F20776F0403726C64"
        + "000000000000", Util.toString(ber, ""));

    DerInputStream in = new DerInputStream(new ByteArrayInputStream(ber));
    DerInputStream seq = in.readSequence();
    assertEquals(ObjectID.cms_data, seq.readObjectID());
    DerInputStream explicit = seq.readContextSpecific();
    assertEquals(4, explicit.nextTag());
    assertEquals("hello world", new String(explicit.readOctetString().readAllBytes()));
    assertEquals(-1, explicit.nextTag());
    assertEquals(-1, seq.nextTag());

    ASN1Object decoded = DerCoder.decode(ber);
    assertTrue(decoded.isIndefiniteLength());
    assertEquals("hello world",
        new String((byte[]) ((ASN1Object) decoded.getComponentAt(1).getValue()).getValue()));
  }

  @Test
  public void implicitlyTaggedFieldsAreReadAsTheirType() throws Exception {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(5));
    seq.addComponent(new CON_SPEC(1, ASN.createSetOf(new Attribute[] {
        new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.cms_data }) }), true));
    seq.addComponent(new CON_SPEC(40, new INTEGER(7), true));
    byte[] der = DerCoder.encode(seq);
    // [1] constructed keeps the SET's content; [40] needs the high tag number form 9F 28
    assertEquals("3023020105A11A301806092A864886F70D010903310B06092A864886F70D010701"
        + "9F280107", Util.toString(der, ""));

    DerInputStream in = new DerInputStream(new ByteArrayInputStream(der)).readSequence();
    assertEquals(BigInteger.valueOf(5), in.readInteger());
    assertEquals(1, in.readContextSpecific(17));
    Attribute[] attributes = (Attribute[]) ASN.parseSequenceOf(DerCoder.decode(in), Attribute.class);
    assertEquals(ObjectID.contentType, attributes[0].getType());

    ASN1Object decoded = DerCoder.decode(der);
    CON_SPEC high = (CON_SPEC) decoded.getComponentAt(2);
    assertEquals(40, high.getAsnType().getTag());
    high.forceImplicitlyTagged(ASN.INTEGER);
    assertEquals(BigInteger.valueOf(7), ((ASN1Object) high.getValue()).getValue());
    assertArrayEquals(der, DerCoder.encode(decoded));
  }

  @Test
  public void sortedSetOfOrdersByEncoding() throws Exception {
    Attribute longer = new Attribute(ObjectID.signingTime, new ASN1Object[] { new UTCTime("700101000000Z") });
    Attribute shorter = new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.cms_data });
    ASN1Type[] attributes = { longer, shorter };
    byte[] kept = DerCoder.encode(ASN.createSetOf(attributes));
    byte[] sorted = DerCoder.encode(ASN.createSetOf(attributes, true));
    assertEquals((byte) 0x1C, kept[3]); // signingTime first, as given
    assertEquals((byte) 0x18, sorted[3]); // contentType first: 30 18 .. sorts before 30 1C ..
  }

  @Test
  public void objectIdentifierArcsFollowX690() throws Exception {
    // X.690 8.19.5 example: {2 999 3} is 06 03 88 37 03
    assertEquals("0603883703", Util.toString(DerCoder.encode(new ObjectID("2.999.3")), ""));
    String uuidArc = "2.25.179649651558451934031101852999908080433.5";
    assertEquals(uuidArc, DerCoder.decode(DerCoder.encode(new ObjectID(uuidArc))).getValue());
  }
}
