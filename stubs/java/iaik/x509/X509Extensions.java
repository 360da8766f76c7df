// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PrivateKeyUsagePeriod;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * A set of X.509 extensions (RFC 5280, 4.1: Extensions ::= SEQUENCE OF Extension). Each extension
 * is kept as the DER encoding of its extnValue content, keyed by its OID, in the table for its
 * criticality; it is turned into its implementation class (see {@link #register}) when asked
 * for.
 */
public class X509Extensions {

  /** Implementation classes of extensions, keyed by OID. */
  private static final Hashtable<ObjectID, Class<?>> implementations = new Hashtable<>();

  static {
    register(AuthorityKeyIdentifier.oid, AuthorityKeyIdentifier.class);
    register(SubjectKeyIdentifier.oid, SubjectKeyIdentifier.class);
    register(KeyUsage.oid, KeyUsage.class);
    register(ExtendedKeyUsage.oid, ExtendedKeyUsage.class);
    register(BasicConstraints.oid, BasicConstraints.class);
    register(CertificatePolicies.oid, CertificatePolicies.class);
    register(PrivateKeyUsagePeriod.oid, PrivateKeyUsagePeriod.class);
    register(NameConstraints.oid, NameConstraints.class);
    register(ReasonCode.oid, ReasonCode.class);
    register(FreshestCRL.oid, FreshestCRL.class);
    // the extension classes this project holds itself, registered by name so that a missing one
    // leaves the others working
    String[] own = {
      "iaik.x509.extensions.SubjectAltName",
      "iaik.x509.extensions.AuthorityInfoAccess",
      "iaik.x509.extensions.SubjectInfoAccess",
      "iaik.x509.extensions.CRLDistributionPoints",
      "iaik.x509.extensions.CRLNumber",
      "iaik.x509.extensions.netscape.NetscapeComment",
      "com.solrator.toolkit.x509.extensions.CertificateIssuer",
      "com.solrator.toolkit.x509.extensions.DeltaCRLIndicator",
      "com.solrator.toolkit.x509.extensions.HoldInstructionCode",
      "com.solrator.toolkit.x509.extensions.InvalidityDate",
      "com.solrator.toolkit.x509.extensions.IssuingDistributionPoint",
    };
    for (String name : own) {
      try {
        Class<?> c = Class.forName(name);
        register((ObjectID) c.getField("oid").get(null), c);
      } catch (Exception | LinkageError e) {
        // not part of this build
      }
    }
  }

  /** Critical extensions: OID to DER encoding of the extension value. */
  protected Hashtable critical_extensions = new Hashtable();

  /** Non-critical extensions: OID to DER encoding of the extension value. */
  protected Hashtable noncritical_extensions = new Hashtable();

  /** The OIDs in the order the extensions were read or added. */
  private final Vector<ObjectID> order = new Vector<>();

  public X509Extensions() {
  }

  /**
   * Parses an Extensions SEQUENCE.
   */
  public X509Extensions(ASN1Object obj) throws X509ExtensionException {
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        ASN1Object ext = obj.getComponentAt(i);
        ObjectID oid = (ObjectID) ext.getComponentAt(0);
        boolean crit = false;
        int idx = 1;
        if (ext.countComponents() == 3) {
          crit = ((Boolean) ext.getComponentAt(1).getValue()).booleanValue();
          idx = 2;
        }
        byte[] value = (byte[]) ext.getComponentAt(idx).getValue();
        put(oid, value, crit);
      }
    } catch (CodingException | ClassCastException | IndexOutOfBoundsException e) {
      throw new X509ExtensionException("Invalid extensions: " + e);
    }
  }

  /**
   * Registers the class that implements the extension with the given OID.
   */
  public static void register(ObjectID oid, Class cls) {
    implementations.put(oid, cls);
  }

  /**
   * Creates an empty instance of the class registered for the given OID.
   *
   * @throws InstantiationException if no class is registered or it cannot be instantiated
   */
  public static V3Extension create(ObjectID oid) throws InstantiationException {
    Class<?> c = implementations.get(oid);
    if (c == null) {
      throw new InstantiationException("No implementation registered for extension " + oid.getID());
    }
    try {
      return (V3Extension) c.getDeclaredConstructor().newInstance();
    } catch (InstantiationException e) {
      throw e;
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new InstantiationException("Cannot create extension " + oid.getID() + ": " + e);
    }
  }

  private void put(ObjectID oid, byte[] value, boolean crit) {
    if (!critical_extensions.containsKey(oid) && !noncritical_extensions.containsKey(oid)) {
      order.addElement(oid);
    }
    critical_extensions.remove(oid);
    noncritical_extensions.remove(oid);
    (crit ? critical_extensions : noncritical_extensions).put(oid, value);
  }

  /**
   * Adds the given extension; an extension with the same OID is replaced in its place.
   */
  public void addExtension(V3Extension extension) throws X509ExtensionException {
    put(extension.getObjectID(), DerCoder.encode(extension.toASN1Object()), extension.isCritical());
  }

  /**
   * Removes the extension with the given OID.
   *
   * @return whether it was present
   */
  public boolean removeExtension(ObjectID oid) {
    boolean found = critical_extensions.remove(oid) != null;
    found |= noncritical_extensions.remove(oid) != null;
    order.removeElement(oid);
    return found;
  }

  public void removeAllExtensions() {
    critical_extensions.clear();
    noncritical_extensions.clear();
    order.clear();
  }

  /**
   * Returns the extension with the given OID as an instance of its registered class (an
   * UnknownExtension if none is registered), or null if it is not present.
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    boolean crit = true;
    byte[] value = (byte[]) critical_extensions.get(oid);
    if (value == null) {
      value = (byte[]) noncritical_extensions.get(oid);
      if (value == null) {
        return null;
      }
      crit = false;
    }
    V3Extension ext;
    try {
      ext = create(oid);
    } catch (InstantiationException e) {
      ext = new UnknownExtension(oid);
    }
    ext.setCritical(crit);
    try {
      ext.init(DerCoder.decode(value));
    } catch (X509ExtensionException | CodingException | RuntimeException e) {
      throw new X509ExtensionInitException(oid, crit, "Cannot parse extension " + oid.getID() + ": " + e);
    }
    return ext;
  }

  /** Returns the DER encoding of the value of the extension with the given OID, or null. */
  byte[] getRawValue(ObjectID oid) {
    byte[] v = (byte[]) critical_extensions.get(oid);
    return v != null ? v : (byte[]) noncritical_extensions.get(oid);
  }

  public boolean hasExtensions() {
    return countExtensions() > 0;
  }

  public int countExtensions() {
    return critical_extensions.size() + noncritical_extensions.size();
  }

  /** Returns the OIDs (dotted strings) of the critical extensions. */
  public Set<String> getCriticalExtensionOIDs() {
    return oids(critical_extensions);
  }

  /** Returns the OIDs (dotted strings) of the non-critical extensions. */
  public Set<String> getNonCriticalExtensionOIDs() {
    return oids(noncritical_extensions);
  }

  private static Set<String> oids(Hashtable table) {
    Set<String> s = new HashSet<>();
    for (Enumeration e = table.keys(); e.hasMoreElements();) {
      s.add(((ObjectID) e.nextElement()).getID());
    }
    return s;
  }

  /** Whether a critical extension is present for which no implementation is registered. */
  public boolean hasUnsupportedCriticalExtension() {
    for (Enumeration e = critical_extensions.keys(); e.hasMoreElements();) {
      if (!implementations.containsKey(e.nextElement())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the Extensions SEQUENCE, in the order the extensions were read or added.
   */
  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    Vector<ObjectID> all = new Vector<>(order);
    for (Hashtable table : new Hashtable[] { critical_extensions, noncritical_extensions }) {
      for (Enumeration e = table.keys(); e.hasMoreElements();) {
        Object oid = e.nextElement();
        if (!all.contains(oid)) {
          all.addElement((ObjectID) oid);
        }
      }
    }
    for (ObjectID oid : all) {
      boolean crit = critical_extensions.containsKey(oid);
      byte[] value = (byte[]) (crit ? critical_extensions.get(oid) : noncritical_extensions.get(oid));
      if (value == null) {
        continue;
      }
      SEQUENCE ext = new SEQUENCE();
      ext.addComponent(oid);
      if (crit) {
        ext.addComponent(new BOOLEAN(true));
      }
      ext.addComponent(new OCTET_STRING(value));
      seq.addComponent(ext);
    }
    return seq;
  }
}
