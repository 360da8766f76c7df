package iaik.utils;

import static org.junit.Assert.assertArrayEquals;

import iaik.asn1.KeytoolCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ASN1InputStreamTest {

  @Test
  public void pemAndDerCertificateReadAsTheSameOctets() throws Exception {
    KeytoolCertificate cert = KeytoolCertificate.make();
    // the PEM armour lines reach ASN1InputStream.notify through Base64InputStream's table
    assertArrayEquals(cert.der,
        new ASN1InputStream(new ByteArrayInputStream(cert.pem)).readAllBytes());
    // Plain DER must pass through ASN1InputStream unchanged, giving the same octets as the PEM
    // form.
    assertArrayEquals(cert.der,
        new ASN1InputStream(new ByteArrayInputStream(cert.der)).readAllBytes());
  }

  @Test
  public void utilBase64MatchesBase64OutputStreamAndDecodesBack() throws Exception {
    // 100 bytes leave one byte over (100 = 33 * 3 + 1), so the last Base64 group is a partial one;
    // i * 7 also wraps into negative byte values.
    byte[] data = new byte[100];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i * 7);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Base64OutputStream b64 = new Base64OutputStream(out);
    b64.write(data);
    b64.close();
    assertArrayEquals(out.toByteArray(), Util.Base64Encode(data));
    assertArrayEquals(data, Util.Base64Decode(out.toByteArray()));
    assertArrayEquals(data,
        new Base64InputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes());
  }
}
