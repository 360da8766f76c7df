// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared work of the signed X.509 structures (certificates, CRLs, requests, attribute
 * certificates, OCSP responses): slicing the signed part out of the DER encoding as it was
 * received, naming signature algorithms for the JCA and checking signatures through
 * java.security.
 */
public final class SignatureSupport {

  private static final Map<String, String> NAMES = new HashMap<>();

  static {
    String[][] t = {
      { "1.2.840.113549.1.1.2", "MD2withRSA" }, { "1.2.840.113549.1.1.4", "MD5withRSA" },
      { "1.2.840.113549.1.1.5", "SHA1withRSA" }, { "1.3.14.3.2.29", "SHA1withRSA" },
      { "1.2.840.113549.1.1.10", "RSASSA-PSS" }, { "1.2.840.113549.1.1.11", "SHA256withRSA" },
      { "1.2.840.113549.1.1.12", "SHA384withRSA" }, { "1.2.840.113549.1.1.13", "SHA512withRSA" },
      { "1.2.840.113549.1.1.14", "SHA224withRSA" }, { "1.2.840.10040.4.3", "SHA1withDSA" },
      { "2.16.840.1.101.3.4.3.1", "SHA224withDSA" }, { "2.16.840.1.101.3.4.3.2", "SHA256withDSA" },
      { "1.2.840.10045.4.1", "SHA1withECDSA" }, { "1.2.840.10045.4.3.1", "SHA224withECDSA" },
      { "1.2.840.10045.4.3.2", "SHA256withECDSA" }, { "1.2.840.10045.4.3.3", "SHA384withECDSA" },
      { "1.2.840.10045.4.3.4", "SHA512withECDSA" }, { "1.3.101.112", "Ed25519" },
      { "1.3.101.113", "Ed448" },
    };
    for (String[] e : t) {
      NAMES.put(e[0], e[1]);
    }
  }

  private SignatureSupport() {
  }

  /** Returns the JCA name of the signature algorithm with the given OID, or the OID itself. */
  public static String jcaName(String oid) {
    String n = NAMES.get(oid);
    return n != null ? n : oid;
  }

  /**
   * Returns the raw encodings (tag, length and content) of the components of the SEQUENCE that
   * the given DER encoding starts with.
   */
  public static List<byte[]> components(byte[] der) {
    int[] outer = header(der, 0);
    int pos = outer[0];
    int end = outer[1] < 0 ? der.length : pos + outer[1];
    List<byte[]> list = new ArrayList<>();
    while (pos < end) {
      if (outer[1] < 0 && der[pos] == 0 && der[pos + 1] == 0) {
        break;
      }
      int[] h = header(der, pos);
      if (h[1] < 0) {
        throw new IllegalArgumentException("indefinite length component");
      }
      int len = h[0] - pos + h[1];
      byte[] c = new byte[len];
      System.arraycopy(der, pos, c, 0, len);
      list.add(c);
      pos += len;
    }
    return list;
  }

  /** Returns {offset of the content, content length (-1 if indefinite)} of the TLV at off. */
  private static int[] header(byte[] b, int off) {
    int p = off + 1;
    if ((b[off] & 0x1f) == 0x1f) {
      while ((b[p] & 0x80) != 0) {
        p++;
      }
      p++;
    }
    int l = b[p++] & 0xff;
    if (l == 0x80) {
      return new int[] { p, -1 };
    }
    if (l > 0x80) {
      int n = l & 0x7f;
      if (n > 4) {
        throw new IllegalArgumentException("length too long");
      }
      l = 0;
      for (int i = 0; i < n; i++) {
        l = (l << 8) | (b[p++] & 0xff);
      }
    }
    if (l < 0 || p + l > b.length) {
      throw new IllegalArgumentException("length beyond end of data");
    }
    return new int[] { p, l };
  }

  /**
   * Checks the signature over data made with the given algorithm and the private key belonging
   * to key.
   *
   * @param provider the provider to use, or null for the installed ones
   * @return whether the signature is correct
   */
  public static boolean verify(AlgorithmID alg, byte[] data, byte[] signature, PublicKey key,
      String provider) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
      NoSuchProviderException {
    String name = jcaName(alg.getAlgorithm().getID());
    Signature sig = provider == null ? Signature.getInstance(name)
        : Signature.getInstance(name, provider);
    if ("RSASSA-PSS".equals(name)) {
      ASN1Object params = alg.getParameter();
      try {
        AlgorithmParameters ap = AlgorithmParameters.getInstance("RSASSA-PSS");
        ap.init(DerCoder.encode(params));
        sig.setParameter(ap.getParameterSpec(PSSParameterSpec.class));
      } catch (Exception e) {
        throw new SignatureException("Invalid RSASSA-PSS parameters: " + e);
      }
    }
    try {
      sig.initVerify(key);
    } catch (InvalidKeyException e) {
      // a key class the provider does not know: hand it its standard encoding instead
      PublicKey jdkKey = toJdkKey(key);
      if (jdkKey == null) {
        throw e;
      }
      sig.initVerify(jdkKey);
    }
    sig.update(data);
    return sig.verify(signature);
  }

  /** Decodes the X.509 encoding of the given key with the JDK's key factories. */
  private static PublicKey toJdkKey(PublicKey key) {
    byte[] enc = key.getEncoded();
    if (enc == null) {
      return null;
    }
    for (String alg : new String[] { "RSA", "EC", "DSA", "Ed25519", "Ed448", "DH" }) {
      try {
        return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(enc));
      } catch (Exception e) {
        // try the next one
      }
    }
    return null;
  }
}
