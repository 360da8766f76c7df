// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * The certificates carried by a PKCS#7 (RFC 2315, 9.1) SignedData "certs-only" message, as
 * published in .p7c files:
 * <pre>
 * ContentInfo ::= SEQUENCE { contentType ContentType, content [0] EXPLICIT ANY DEFINED BY contentType }
 * SignedData ::= SEQUENCE { version, digestAlgorithms, contentInfo,
 *   certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   crls [1] IMPLICIT CertificateRevocationLists OPTIONAL, signerInfos }
 * </pre>
 */
public class PKCS7CertList {

  private X509Certificate[] certificates = new X509Certificate[0];

  /** Reads a DER encoded ContentInfo holding SignedData from the stream. */
  public PKCS7CertList(InputStream is) throws IOException, PKCSParsingException {
    ASN1Object contentInfo;
    try {
      contentInfo = DerCoder.decode(is);
    } catch (CodingException e) {
      throw new PKCSParsingException("Cannot decode ContentInfo: " + e.getMessage());
    }
    decode(contentInfo);
  }

  private void decode(ASN1Object contentInfo) throws PKCSParsingException {
    try {
      ObjectID type = (ObjectID) contentInfo.getComponentAt(0);
      if (!ObjectID.pkcs7_signedData.equals(type)) {
        throw new PKCSParsingException("No SignedData but " + type.getName());
      }
      ASN1Object signedData = (ASN1Object) contentInfo.getComponentAt(1).getValue();
      List<X509Certificate> list = new ArrayList<>();
      for (int i = 3; i < signedData.countComponents(); i++) {
        ASN1Object c = signedData.getComponentAt(i);
        if (c.isA(ASN.CON_SPEC) && c.getAsnType().getTag() == 0) {
          ((CON_SPEC) c).forceImplicitlyTagged(ASN.SET);
          ASN1Object set = (ASN1Object) c.getValue();
          for (int j = 0; j < set.countComponents(); j++) {
            ASN1Object cert = set.getComponentAt(j);
            // other certificate formats are tagged; only X.509 certificates are plain SEQUENCEs
            if (cert.isA(ASN.SEQUENCE)) {
              list.add(new X509Certificate(DerCoder.encode(cert)));
            }
          }
        }
      }
      certificates = list.toArray(new X509Certificate[0]);
    } catch (CodingException | CertificateException | RuntimeException e) {
      throw new PKCSParsingException("Invalid SignedData: " + e.getMessage());
    }
  }

  /** Returns the certificates of the message. */
  public X509Certificate[] getCertificateList() {
    return certificates.clone();
  }
}
