// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.PBEKey;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptographic services the CMS classes use (digests, signatures, key wrapping, key
 * agreement), handed on to the installed JCA providers. One instance is installed at a time;
 * a subclass (e.g. IaikProvider) changes where the JCA objects come from by overriding
 * {@link #getSignature(String, int, Key)}.
 */
public class SecurityProvider {

  /** {@link #getSignature(String, int, Key)} mode: initialize for signing. */
  public static final int SIGNATURE_SIGN = 1;
  /** {@link #getSignature(String, int, Key)} mode: initialize for verification. */
  public static final int SIGNATURE_VERIFY = 2;

  private static SecurityProvider securityProvider = new SecurityProvider();

  private SecureRandom random;

  public SecurityProvider() {
  }

  /** @return the installed security provider */
  public static synchronized SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /** Installs the security provider the CMS classes use (null: the plain JCA one). */
  public static synchronized void setSecurityProvider(SecurityProvider provider) {
    securityProvider = provider == null ? new SecurityProvider() : provider;
  }

  /** @return a MessageDigest of the algorithm */
  public MessageDigest getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    return algorithm.getMessageDigestInstance();
  }

  /** @return the random generator for keys, IVs and salts */
  public synchronized SecureRandom getSecureRandom() {
    if (random == null) {
      random = new SecureRandom();
    }
    return random;
  }

  /**
   * @return the key of the password for the password based encryption algorithm
   */
  public Key getPBEKey(char[] password, AlgorithmID pbeAlgorithm) throws Exception {
    try {
      return SecretKeyFactory.getInstance(pbeAlgorithm.getImplementationName())
          .generateSecret(new PBEKeySpec(password));
    } catch (NoSuchAlgorithmException e) {
      // a PBE cipher takes the password itself as its key
      return new PBEKey(password);
    }
  }

  /**
   * @return the algorithm parameters of the algorithm identifier (null if it has none)
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithm) throws Exception {
    return algorithm.getAlgorithmParameters();
  }

  /**
   * @param micalg the micalg parameter of a multipart/signed content type (RFC 5751 3.4.3.2),
   *        e.g. "sha-256" or "sha-1,md5"
   * @return the digest algorithms it names that are known (an empty array if none)
   */
  public AlgorithmID[] getMicAlgs(String micalg) {
    Vector<AlgorithmID> algs = new Vector<>();
    if (micalg != null) {
      for (String name : micalg.split(",")) {
        String n = name.trim().toLowerCase().replace("-", "");
        AlgorithmID alg = n.equals("sha1") ? AlgorithmID.sha1 : n.equals("sha224") ? AlgorithmID.sha224
            : n.equals("sha256") ? AlgorithmID.sha256 : n.equals("sha384") ? AlgorithmID.sha384
            : n.equals("sha512") ? AlgorithmID.sha512 : n.equals("md5") ? AlgorithmID.md5 : null;
        if (alg != null) {
          algs.addElement(alg);
        }
      }
    }
    return algs.toArray(new AlgorithmID[0]);
  }

  // ------------------------------------------------------------------ signatures

  /**
   * @param algorithm the JCA name of the signature algorithm (e.g. "SHA256withRSA")
   * @param mode {@link #SIGNATURE_SIGN} or {@link #SIGNATURE_VERIFY}
   * @param key the private key (signing) or public key (verifying)
   * @return a Signature initialized for the mode
   */
  protected Signature getSignature(String algorithm, int mode, Key key) throws Exception {
    return initSignature(Signature.getInstance(algorithm), mode, key);
  }

  /** Initializes the signature for the mode. */
  Signature initSignature(Signature signature, int mode, Key key) throws InvalidKeyException {
    if (mode == SIGNATURE_SIGN) {
      signature.initSign((PrivateKey) key, getSecureRandom());
    } else {
      signature.initVerify((PublicKey) key);
    }
    return signature;
  }

  /**
   * Signs data (the DER encoded signed attributes): the data is hashed with the digest algorithm
   * and signed with the key algorithm of the signature algorithm.
   */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey key, byte[] data) throws Exception {
    Signature s = getSignature(signatureName(digestAlgorithm, signatureAlgorithm, key),
        SIGNATURE_SIGN, key);
    s.update(data);
    return s.sign();
  }

  /** Verifies a signature over data (the DER encoded signed attributes). */
  public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey key, byte[] data, byte[] signatureValue)
      throws Exception {
    Signature s = getSignature(signatureName(digestAlgorithm, signatureAlgorithm, key),
        SIGNATURE_VERIFY, key);
    s.update(data);
    return s.verify(signatureValue);
  }

  /**
   * Signs a hash computed before: RSA signs the DigestInfo (RFC 8017 9.2), DSA and ECDSA the hash
   * itself.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey key, byte[] hash) throws Exception {
    String keyAlg = keyAlgorithm(signatureAlgorithm, key);
    Signature s = getSignature("NONEwith" + keyAlg, SIGNATURE_SIGN, key);
    s.update(keyAlg.equals("RSA") ? digestInfo(digestAlgorithm, hash) : hash);
    return s.sign();
  }

  /** Verifies a signature over a hash computed before. */
  public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey key, byte[] hash, byte[] signatureValue)
      throws Exception {
    String keyAlg = keyAlgorithm(signatureAlgorithm, key);
    Signature s = getSignature("NONEwith" + keyAlg, SIGNATURE_VERIFY, key);
    s.update(keyAlg.equals("RSA") ? digestInfo(digestAlgorithm, hash) : hash);
    return s.verify(signatureValue);
  }

  /** DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING } */
  static byte[] digestInfo(AlgorithmID digestAlgorithm, byte[] hash) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new AlgorithmID(digestAlgorithm.getAlgorithm()).toASN1Object());
    seq.addComponent(new OCTET_STRING(hash));
    return DerCoder.encode(seq);
  }

  /** @return e.g. "SHA256withRSA" for the digest and the key algorithm of the signature */
  static String signatureName(AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, Key key)
      throws NoSuchAlgorithmException {
    String digest = digestAlgorithm.getImplementationName().replace("-", "").toUpperCase();
    if (digest.equals("SHA")) {
      digest = "SHA1";
    }
    return digest + "with" + keyAlgorithm(signatureAlgorithm, key);
  }

  /** @return RSA, DSA or ECDSA: the key algorithm the signature algorithm uses */
  static String keyAlgorithm(AlgorithmID signatureAlgorithm, Key key) {
    String name;
    try {
      name = signatureAlgorithm.getImplementationName().toUpperCase();
    } catch (NoSuchAlgorithmException e) {
      name = key.getAlgorithm().toUpperCase();
    }
    if (name.contains("ECDSA") || name.equals("EC")) {
      return "ECDSA";
    }
    if (name.contains("DSA")) {
      return "DSA";
    }
    if (name.contains("RSA")) {
      return "RSA";
    }
    return key.getAlgorithm();
  }

  // ------------------------------------------------------------------ key wrapping

  /** Wraps (encrypts) the content encryption key with the key encryption key. */
  public byte[] wrapKey(SecretKey cek, AlgorithmID wrapAlgorithm, SecretKey kek,
      AlgorithmParameters params) throws Exception {
    Cipher c = Cipher.getInstance(wrapAlgorithm.getImplementationName());
    if (params != null) {
      c.init(Cipher.WRAP_MODE, kek, params, getSecureRandom());
    } else {
      c.init(Cipher.WRAP_MODE, kek, getSecureRandom());
    }
    return c.wrap(cek);
  }

  /**
   * Unwraps a content encryption key.
   * @param cekAlgorithm the algorithm name the key gets
   */
  public SecretKey unwrapKey(byte[] wrappedKey, AlgorithmID wrapAlgorithm, SecretKey kek,
      AlgorithmParameters params, String cekAlgorithm) throws Exception {
    Cipher c = Cipher.getInstance(wrapAlgorithm.getImplementationName());
    if (params != null) {
      c.init(Cipher.UNWRAP_MODE, kek, params);
    } else {
      c.init(Cipher.UNWRAP_MODE, kek);
    }
    return (SecretKey) c.unwrap(wrappedKey, cekAlgorithm, Cipher.SECRET_KEY);
  }

  // ------------------------------------------------------------------ key agreement

  /**
   * Creates an ephemeral key pair on the domain parameters of the recipient's key, for the
   * originator of a KeyAgreeRecipientInfo.
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreeAlgorithm, PublicKey otherKey)
      throws Exception {
    KeyPairGenerator kpg;
    AlgorithmParameterSpec params;
    if (otherKey instanceof ECKey) {
      kpg = KeyPairGenerator.getInstance("EC");
      params = ((ECKey) otherKey).getParams();
    } else if (otherKey instanceof DHKey) {
      kpg = KeyPairGenerator.getInstance("DH");
      params = ((DHKey) otherKey).getParams();
    } else {
      throw new InvalidKeyException("No key agreement key: " + otherKey.getAlgorithm());
    }
    kpg.initialize(params, getSecureRandom());
    return kpg.generateKeyPair();
  }

  /**
   * @exception InvalidKeyException if the keys are not on the same domain parameters
   */
  public void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey) throws Exception {
    boolean same;
    if (privateKey instanceof ECKey && publicKey instanceof ECKey) {
      java.security.spec.ECParameterSpec a = ((ECKey) privateKey).getParams();
      java.security.spec.ECParameterSpec b = ((ECKey) publicKey).getParams();
      same = a.getCurve().equals(b.getCurve()) && a.getGenerator().equals(b.getGenerator())
          && a.getOrder().equals(b.getOrder());
    } else if (privateKey instanceof DHKey && publicKey instanceof DHKey) {
      javax.crypto.spec.DHParameterSpec a = ((DHKey) privateKey).getParams();
      javax.crypto.spec.DHParameterSpec b = ((DHKey) publicKey).getParams();
      same = a.getP().equals(b.getP()) && a.getG().equals(b.getG());
    } else {
      same = false;
    }
    if (!same) {
      throw new InvalidKeyException("The keys have different domain parameters");
    }
  }

  /**
   * Creates the key encryption key of a KeyAgreeRecipientInfo: the shared secret ZZ of the key
   * agreement (ESDH, RFC 2631, or ECDH, RFC 5753) put through the key derivation function of the
   * scheme (RFC 2631 2.1.2 with SHA-1, or ANSI X9.63 with the scheme's hash), over the
   * OtherInfo / ECC-CMS-SharedInfo naming the key wrap algorithm, the user keying material and the
   * key length.
   * @param keyLength the key encryption key length in bits
   * @param kekAlgorithm the algorithm name of the key encryption key (e.g. "AES")
   */
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreeAlgorithm, PrivateKey privateKey,
      PublicKey publicKey, AlgorithmID keyWrapAlgorithm, int keyLength, byte[] ukm,
      String kekAlgorithm) throws Exception {
    String agreement = keyAgreeAlgorithm.getImplementationName();
    boolean ec = privateKey instanceof ECKey;
    KeyAgreement ka;
    if (!ec) {
      ka = KeyAgreement.getInstance("DH");
    } else if (agreement.equals("ECCDH")) {
      ka = KeyAgreement.getInstance("cofactorECDH");
    } else {
      ka = KeyAgreement.getInstance("ECDH");
    }
    ka.init(privateKey);
    ka.doPhase(publicKey, true);
    byte[] zz = ka.generateSecret();
    String hash = ec ? x963Hash(keyAgreeAlgorithm) : "SHA-1";
    MessageDigest md = MessageDigest.getInstance(hash);
    int bytes = (keyLength + 7) / 8;
    byte[] kek = new byte[bytes];
    byte[] suppPubInfo = new byte[] { (byte) (keyLength >>> 24), (byte) (keyLength >>> 16),
        (byte) (keyLength >>> 8), (byte) keyLength };
    int off = 0;
    for (int counter = 1; off < bytes; counter++) {
      byte[] counterOctets = new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16),
          (byte) (counter >>> 8), (byte) counter };
      SEQUENCE info = new SEQUENCE();
      if (ec) {
        // ECC-CMS-SharedInfo ::= SEQUENCE { keyInfo AlgorithmIdentifier,
        //   entityUInfo [0] EXPLICIT OCTET STRING OPTIONAL, suppPubInfo [2] EXPLICIT OCTET STRING }
        info.addComponent(keyWrapAlgorithm.toASN1Object(false));
      } else {
        // OtherInfo ::= SEQUENCE { keyInfo SEQUENCE { algorithm OBJECT IDENTIFIER,
        //   counter OCTET STRING SIZE (4) }, partyAInfo [0] OCTET STRING OPTIONAL,
        //   suppPubInfo [2] OCTET STRING }
        SEQUENCE keyInfo = new SEQUENCE();
        keyInfo.addComponent(keyWrapAlgorithm.getAlgorithm());
        keyInfo.addComponent(new OCTET_STRING(counterOctets));
        info.addComponent(keyInfo);
      }
      if (ukm != null) {
        info.addComponent(new CON_SPEC(0, new OCTET_STRING(ukm)));
      }
      info.addComponent(new CON_SPEC(2, new OCTET_STRING(suppPubInfo)));
      md.update(zz);
      if (ec) {
        md.update(counterOctets);
      }
      md.update(DerCoder.encode(info));
      byte[] block = md.digest();
      int n = Math.min(block.length, bytes - off);
      System.arraycopy(block, 0, kek, off, n);
      off += n;
    }
    return new SecretKeySpec(kek, kekAlgorithm);
  }

  /** @return the hash of the X9.63 KDF the ECDH scheme names (its name reads ...shaNNNkdf...) */
  private static String x963Hash(AlgorithmID keyAgreeAlgorithm) {
    String name = keyAgreeAlgorithm.getName().toLowerCase();
    for (String bits : new String[] { "224", "256", "384", "512" }) {
      if (name.contains("sha" + bits + "kdf")) {
        return "SHA-" + bits;
      }
    }
    return "SHA-1";
  }
}
