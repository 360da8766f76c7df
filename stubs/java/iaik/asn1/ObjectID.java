// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Hashtable;

/**
 * The ASN.1 type OBJECT IDENTIFIER; the value is the dotted String ("2.5.4.3"). Object identifiers
 * built with a name are entered in a registry, so a decoded identifier finds its name again.
 */
public class ObjectID extends ASN1Object {

  private static final Hashtable<String, ObjectID> registry = new Hashtable<>();

  // content types (PKCS #7, RFC 5652)
  public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "data");
  public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2", "signedData");
  public static final ObjectID cms_data = pkcs7_data;
  public static final ObjectID cms_signedData = pkcs7_signedData;
  public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "envelopedData");
  public static final ObjectID cms_digestedData = new ObjectID("1.2.840.113549.1.7.5", "digestedData");
  public static final ObjectID cms_encryptedData = new ObjectID("1.2.840.113549.1.7.6", "encryptedData");
  public static final ObjectID cms_authData = new ObjectID("1.2.840.113549.1.9.16.1.2", "authData");
  public static final ObjectID tstInfo = new ObjectID("1.2.840.113549.1.9.16.1.4", "tstInfo");
  // attributes (PKCS #9, RFC 5652, RFC 5035, RFC 3161)
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
  public static final ObjectID extensionRequest = new ObjectID("1.2.840.113549.1.9.14", "extensionRequest");
  public static final ObjectID symmetricCapabilities = new ObjectID("1.2.840.113549.1.9.15", "symmetricCapabilities");
  public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "signingCertificate");
  public static final ObjectID timeStampToken = new ObjectID("1.2.840.113549.1.9.16.2.14", "timeStampToken");
  // PKCS #12 bag types
  public static final ObjectID pkcs12_keyBag = new ObjectID("1.2.840.113549.1.12.10.1.1", "keyBag");
  public static final ObjectID pkcs12_pkcs8ShroudedKeyBag = new ObjectID("1.2.840.113549.1.12.10.1.2", "pkcs8ShroudedKeyBag");
  public static final ObjectID pkcs12_certBag = new ObjectID("1.2.840.113549.1.12.10.1.3", "certBag");
  // X.520, RFC 5280
  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
  public static final ObjectID anyPolicy = new ObjectID("2.5.29.32.0", "anyPolicy");
  public static final ObjectID caIssuers = new ObjectID("1.3.6.1.5.5.7.48.2", "caIssuers");

  /** Algorithm identifiers. */
  public static class Algorithms {
    public static final ObjectID id_sha1 = new ObjectID("1.3.14.3.2.26", "SHA-1");
    public static final ObjectID id_sha224 = new ObjectID("2.16.840.1.101.3.4.2.4", "SHA-224");
    public static final ObjectID id_sha256 = new ObjectID("2.16.840.1.101.3.4.2.1", "SHA-256");
    public static final ObjectID id_sha384 = new ObjectID("2.16.840.1.101.3.4.2.2", "SHA-384");
    public static final ObjectID id_sha512 = new ObjectID("2.16.840.1.101.3.4.2.3", "SHA-512");
    public static final ObjectID id_mgf1 = new ObjectID("1.2.840.113549.1.1.8", "MGF1");
    public static final ObjectID desCBC = new ObjectID("1.3.14.3.2.7", "DES-CBC");
    public static final ObjectID des_EDE3_CBC = new ObjectID("1.2.840.113549.3.7", "DES-EDE3-CBC");
    public static final ObjectID cast5CBC = new ObjectID("1.2.840.113533.7.66.10", "CAST5-CBC");
    public static final ObjectID id_aes128_CBC = new ObjectID("2.16.840.1.101.3.4.1.2", "AES128-CBC");
    public static final ObjectID id_aes192_CBC = new ObjectID("2.16.840.1.101.3.4.1.22", "AES192-CBC");
    public static final ObjectID id_aes256_CBC = new ObjectID("2.16.840.1.101.3.4.1.42", "AES256-CBC");
    public static final ObjectID id_aes128_GCM = new ObjectID("2.16.840.1.101.3.4.1.6", "AES128-GCM");
    public static final ObjectID id_aes192_GCM = new ObjectID("2.16.840.1.101.3.4.1.26", "AES192-GCM");
    public static final ObjectID id_aes256_GCM = new ObjectID("2.16.840.1.101.3.4.1.46", "AES256-GCM");
    // ANSI X9.62 / SEC 1 v2 (C.3) / RFC 5480
    public static final ObjectID id_ecPublicKey = new ObjectID("1.2.840.10045.2.1", "ecPublicKey");
    public static final ObjectID id_ecPublicKeyRestricted = new ObjectID("1.2.840.10045.2.2", "ecPublicKeyTypeRestricted");
    public static final ObjectID id_ecDH = new ObjectID("1.3.132.1.12", "ecDH");
    public static final ObjectID id_ecMQV = new ObjectID("1.3.132.1.13", "ecMQV");
  }

  /**
   * Attributes of a certificate-definition policy certificate, named as the callers' messages
   * name them. Their registered numbers are not in this project, so they sit under a UUID arc
   * (X.667, 2.25) of this build: policy certificates made and read by this build agree, foreign
   * ones will not match.
   */
  public static class EntrustCertDefn {
    private static final String ARC = "2.25.179649651558451934031101852999908080433";
    public static final ObjectID allowCMPOverride = new ObjectID(ARC + ".1", "entrustCertDefnAllowCMPOverride");
    public static final ObjectID allowCMPPublish = new ObjectID(ARC + ".2", "entrustCertDefnAllowCMPPublish");
    public static final ObjectID allowUnknownExtensions = new ObjectID(ARC + ".3", "entrustCertDefnAllowUnknownExtensions");
    public static final ObjectID enableUpdateDate = new ObjectID(ARC + ".4", "entrustCertDefnEnableUpdateDate");
    public static final ObjectID enforceClientPolicy = new ObjectID(ARC + ".5", "entrustCertDefnEnforceClientPolicy");
    public static final ObjectID excludeBasicConstraints = new ObjectID(ARC + ".6", "entrustCertDefnExcludeBasicConstraints");
    public static final ObjectID excludeCDP = new ObjectID(ARC + ".7", "entrustCertDefnExcludeCDP");
    public static final ObjectID excludeCertPolicy = new ObjectID(ARC + ".8", "entrustCertDefnExcludeCertPolicy");
    public static final ObjectID excludeEntrustVersInfo = new ObjectID(ARC + ".9", "entrustCertDefnExcludeEntrustVersInfo");
    public static final ObjectID excludePrivateKeyUsage = new ObjectID(ARC + ".10", "entrustCertDefnExcludePrivateKeyUsage");
    public static final ObjectID excludeSubjectAltName = new ObjectID(ARC + ".11", "entrustCertDefnExcludeSubjectAltName");
    public static final ObjectID excludeSubjectKeyId = new ObjectID(ARC + ".12", "entrustCertDefnExcludeSubjectKeyId");
    public static final ObjectID ignorePerUserLifetime = new ObjectID(ARC + ".13", "entrustCertDefnIgnorePerUserLifetime");
    public static final ObjectID keyBackup = new ObjectID(ARC + ".14", "entrustCertDefnKeyBackup");
    public static final ObjectID keyClientGenerated = new ObjectID(ARC + ".15", "entrustCertDefnKeyClientGenerated");
    public static final ObjectID keyCSP = new ObjectID(ARC + ".16", "entrustCertDefnKeyCSP");
    public static final ObjectID keyCSPExport = new ObjectID(ARC + ".17", "entrustCertDefnKeyCSPExport");
    public static final ObjectID keyCSPForSCLO = new ObjectID(ARC + ".18", "entrustCertDefnKeyCSPForSCLO");
    public static final ObjectID keyCSPProtect = new ObjectID(ARC + ".19", "entrustCertDefnKeyCSPProtect");
    public static final ObjectID keyType = new ObjectID(ARC + ".20", "entrustCertDefnKeyType");
    public static final ObjectID keyUsagePolicy = new ObjectID(ARC + ".21", "entrustCertDefnKeyUsagePolicy");
    public static final ObjectID latestCMPSigning = new ObjectID(ARC + ".22", "entrustCertDefnLatestCMPSigning");
    public static final ObjectID lifetime = new ObjectID(ARC + ".23", "entrustCertDefnLifetime");
    public static final ObjectID lifetimeDays = new ObjectID(ARC + ".24", "entrustCertDefnLifetimeDays");
    public static final ObjectID pivContainer = new ObjectID(ARC + ".25", "entrustCertDefnPivContainer");
    public static final ObjectID privateKeyUsage = new ObjectID(ARC + ".26", "entrustCertDefnPrivateKeyUsage");
    public static final ObjectID publishAtKeyUpdate = new ObjectID(ARC + ".27", "entrustCertDefnPublishAtKeyUpdate");
    public static final ObjectID publishDN = new ObjectID(ARC + ".28", "entrustCertDefnPublishDN");
    public static final ObjectID publishExpired = new ObjectID(ARC + ".29", "entrustCertDefnPublishExpired");
    public static final ObjectID publishPolicy = new ObjectID(ARC + ".30", "entrustCertDefnPublishPolicy");
    public static final ObjectID publishRevoked = new ObjectID(ARC + ".31", "entrustCertDefnPublishRevoked");
    public static final ObjectID sanHandling = new ObjectID(ARC + ".32", "entrustCertDefnCMPSANHandling");
    public static final ObjectID updateDate = new ObjectID(ARC + ".33", "entrustCertDefnUpdateDate");
    public static final ObjectID updatePercent = new ObjectID(ARC + ".34", "entrustCertDefnUpdatePercent");
    public static final ObjectID useCMPSigning = new ObjectID(ARC + ".35", "entrustCertDefnUseCMPSigning");
  }

  private String id;
  private String name;
  private String shortName;

  /** Used by the decoder. */
  public ObjectID() {
    asnType = ASN.ObjectID;
  }

  /**
   * @param id the dotted form, e.g. "2.5.4.3"
   * @exception IllegalArgumentException if it is no valid object identifier
   */
  public ObjectID(String id) {
    this(id, null, null);
  }

  /**
   * Creates and registers a named object identifier.
   */
  public ObjectID(String id, String name) {
    this(id, name, null);
  }

  /**
   * Creates and registers a named object identifier with a short name (such as "CN").
   */
  public ObjectID(String id, String name, String shortName) {
    this();
    check(id);
    this.id = id;
    this.name = name;
    this.shortName = shortName;
    if (name != null) {
      registry.putIfAbsent(id, this);
    }
  }

  private static void check(String id) {
    String[] arcs = id.split("\\.", -1);
    if (arcs.length < 2) {
      throw new IllegalArgumentException("Invalid object identifier: " + id);
    }
    for (String a : arcs) {
      if (a.isEmpty() || !a.chars().allMatch(c -> c >= '0' && c <= '9')
          || (a.length() > 1 && a.charAt(0) == '0')) {
        throw new IllegalArgumentException("Invalid object identifier: " + id);
      }
    }
    int first = Integer.parseInt(arcs[0]);
    if (first > 2 || (first < 2 && new BigInteger(arcs[1]).compareTo(BigInteger.valueOf(39)) > 0)) {
      throw new IllegalArgumentException("Invalid object identifier: " + id);
    }
  }

  /**
   * @return the registered object identifier of that dotted form, or a new unnamed one
   */
  public static ObjectID getObjectID(String id) {
    ObjectID o = registry.get(id);
    return o != null ? o : new ObjectID(id);
  }

  /** @return the dotted form */
  public String getID() {
    return id;
  }

  /** @return the name, or the dotted form if none is known */
  public String getName() {
    if (name != null) {
      return name;
    }
    ObjectID r = registry.get(id);
    return r != null && r.name != null ? r.name : id;
  }

  /** @return the short name, or the name if none is known */
  public String getShortName() {
    if (shortName != null) {
      return shortName;
    }
    ObjectID r = registry.get(id);
    return r != null && r.shortName != null ? r.shortName : getName();
  }

  /** @return the dotted form */
  public Object getValue() {
    return id;
  }

  /** Sets the dotted form. */
  public void setValue(Object value) {
    check((String) value);
    id = (String) value;
    name = null;
    shortName = null;
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && id.equals(((ObjectID) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  protected void encode(OutputStream os) throws IOException {
    String[] arcs = id.split("\\.");
    BigInteger first = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40))
        .add(new BigInteger(arcs[1]));
    writeArc(os, first);
    for (int i = 2; i < arcs.length; i++) {
      writeArc(os, new BigInteger(arcs[i]));
    }
  }

  private static void writeArc(OutputStream os, BigInteger arc) throws IOException {
    int groups = Math.max(1, (arc.bitLength() + 6) / 7);
    for (int i = groups - 1; i >= 0; i--) {
      int b = arc.shiftRight(7 * i).intValue() & 0x7F;
      os.write(i > 0 ? b | 0x80 : b);
    }
  }

  protected void decode(int length, InputStream is) throws IOException {
    byte[] b = is.readNBytes(length);
    if (b.length != length || length == 0) {
      throw new IOException("Invalid object identifier encoding");
    }
    StringBuilder s = new StringBuilder();
    BigInteger arc = BigInteger.ZERO;
    boolean first = true;
    for (int i = 0; i < b.length; i++) {
      if (arc.signum() == 0 && (b[i] & 0xFF) == 0x80) {
        throw new IOException("Object identifier arc with leading 0x80");
      }
      arc = arc.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7F));
      if ((b[i] & 0x80) != 0) {
        if (i == b.length - 1) {
          throw new IOException("Object identifier cut short");
        }
        continue;
      }
      if (first) {
        int x = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
        s.append(x).append('.').append(arc.subtract(BigInteger.valueOf(40L * x)));
        first = false;
      } else {
        s.append('.').append(arc);
      }
      arc = BigInteger.ZERO;
    }
    id = s.toString();
  }

  /** @return the name and the dotted form */
  public String toString() {
    String n = getName();
    return n.equals(id) ? id : n + " (" + id + ")";
  }
}
