// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * A PKCS #12 PFX in password integrity and password privacy mode (RFC 7292).
 * <p>
 * Read: {@link #PKCS12(InputStream)} parses the PFX, {@link #verify(char[])} checks its MAC and
 * {@link #decrypt(char[])} decrypts the encrypted safes and shrouded keys. The password-based
 * schemes read are PBES2 (PBKDF2 with HMAC-SHA-1/2, AES-CBC or DES-EDE3-CBC) and the PKCS #12
 * schemes with SHA-1 (3-key and 2-key triple DES, 128- and 40-bit RC2); the MAC may use SHA-1 or
 * SHA-2.
 * <p>
 * Written: {@link #PKCS12(KeyBag[], CertificateBag[])}, {@link #encrypt(char[])} and
 * {@link #writeTo(OutputStream)} give what current JDKs write themselves: the certificates in an
 * encryptedData safe and the keys in pkcs8ShroudedKeyBags of a data safe, both with PBES2
 * (PBKDF2-HMAC-SHA-256, AES-256-CBC), and an HMAC-SHA-256 MAC; 10000 iterations each.
 */
public class PKCS12 {

  /** Iterations of the key derivations when writing. */
  static final int ITERATIONS = 10000;

  private AuthenticatedSafe[] authenticatedSafes;

  private KeyBag[] keyBags;

  private CertificateBag[] certificateBags;

  /** The content the MAC covers: the DER AuthenticatedSafe, once read or encrypted. */
  private byte[] authSafeContent;

  private MacData macData;

  /**
   * Parses a PFX from the stream (read to its end).
   */
  public PKCS12(InputStream is) throws PKCSParsingException, IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = is.read(buf)) > 0) {
      bos.write(buf, 0, n);
    }
    try {
      Pfx pfx = Pfx.getInstance(ASN1Primitive.fromByteArray(bos.toByteArray()));
      ContentInfo authSafe = pfx.getAuthSafe();
      if (!authSafe.getContentType().equals(PKCSObjectIdentifiers.data)) {
        throw new PKCSParsingException("Only the password integrity mode is supported; found content type " + authSafe.getContentType());
      }
      authSafeContent = ASN1OctetString.getInstance(authSafe.getContent()).getOctets();
      macData = pfx.getMacData();
      ContentInfo[] infos = org.bouncycastle.asn1.pkcs.AuthenticatedSafe.getInstance(ASN1Primitive.fromByteArray(authSafeContent)).getContentInfo();
      authenticatedSafes = new AuthenticatedSafe[infos.length];
      for (int i = 0; i < infos.length; i++) {
        authenticatedSafes[i] = AuthenticatedSafe.parse(infos[i]);
      }
    } catch (IOException | IllegalArgumentException | IllegalStateException | ClassCastException e) {
      throw new PKCSParsingException("Invalid PKCS#12 PFX: " + e.getMessage());
    }
  }

  /**
   * Creates a PFX holding the given keys and certificates; {@link #encrypt(char[])} protects it
   * before it is written.
   */
  public PKCS12(KeyBag[] keyBags, CertificateBag[] certificateBags) {
    this.keyBags = keyBags == null ? new KeyBag[0] : keyBags.clone();
    this.certificateBags = certificateBags == null ? new CertificateBag[0] : certificateBags.clone();
  }

  /**
   * Checks the MAC with the given password. A PFX without MAC data gives false, since nothing
   * then shows the password to be right.
   */
  public boolean verify(char[] password) throws PKCSException {
    if (authSafeContent == null) {
      throw new PKCSException("The PKCS#12 object has not been encrypted yet");
    }
    if (macData == null) {
      return false;
    }
    DigestInfo digestInfo = macData.getMac();
    Digest digest = digest(digestInfo.getAlgorithmId().getAlgorithm());
    int iterations = macData.getIterationCount() == null ? 1 : macData.getIterationCount().intValue();
    byte[] mac = mac(digest, password, macData.getSalt(), iterations, authSafeContent);
    return MessageDigest.isEqual(mac, digestInfo.getDigest());
  }

  /**
   * Decrypts the encrypted safes and the shrouded keys. A wrong password fails here with a
   * PKCSException.
   */
  public void decrypt(char[] password) throws PKCSException {
    if (authenticatedSafes == null) {
      throw new PKCSException("Nothing to decrypt: the PKCS#12 object was not read from an encoding");
    }
    for (int i = 0; i < authenticatedSafes.length; i++) {
      authenticatedSafes[i].decrypt(password);
    }
  }

  /**
   * Protects the keys and certificates with the password and computes the MAC, so that the
   * PFX can be written.
   */
  public void encrypt(char[] password) throws PKCSException {
    if (keyBags == null) {
      throw new PKCSException("Only a PKCS#12 object created from bags can be encrypted");
    }
    Protection protection = new Protection();
    try {
      ASN1EncodableVector infos = new ASN1EncodableVector();
      if (certificateBags.length > 0) {
        byte[] certs = safeContents(certificateBags, password, protection);
        AlgorithmIdentifier alg = protection.pbes2();
        byte[] enc = protection.crypt(true, alg, certs, password);
        infos.add(new ContentInfo(PKCSObjectIdentifiers.encryptedData,
            new EncryptedData(PKCSObjectIdentifiers.data, alg, new DEROctetString(enc))));
      }
      if (keyBags.length > 0) {
        infos.add(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(safeContents(keyBags, password, protection))));
      }
      authSafeContent = new DERSequence(infos).getEncoded(ASN1Encoding.DER);
      byte[] salt = protection.random(20);
      byte[] mac = mac(new SHA256Digest(), password, salt, ITERATIONS, authSafeContent);
      macData = new MacData(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), mac), salt, ITERATIONS);
    } catch (IOException e) {
      throw new PKCSException("Cannot encode the PKCS#12 content: " + e.getMessage());
    }
    List<AuthenticatedSafe> safes = new ArrayList<AuthenticatedSafe>();
    if (certificateBags.length > 0) {
      safes.add(new AuthenticatedSafe(certificateBags));
    }
    if (keyBags.length > 0) {
      safes.add(new AuthenticatedSafe(keyBags));
    }
    authenticatedSafes = safes.toArray(new AuthenticatedSafe[safes.size()]);
  }

  /**
   * Writes the DER encoding of the PFX; it must have been read or encrypted before.
   */
  public void writeTo(OutputStream os) throws IOException {
    if (authSafeContent == null) {
      throw new IOException("The PKCS#12 object has to be encrypted before it is written");
    }
    Pfx pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authSafeContent)), macData);
    os.write(pfx.getEncoded(ASN1Encoding.DER));
    os.flush();
  }

  public AuthenticatedSafe[] getAuthenticatedSafes() {
    return authenticatedSafes == null ? null : authenticatedSafes.clone();
  }

  /**
   * Returns the certificate bags of all safes (of an encrypted safe only after decrypt).
   */
  public CertificateBag[] getCertificateBags() {
    if (authenticatedSafes == null) {
      return certificateBags.clone();
    }
    List<CertificateBag> list = new ArrayList<CertificateBag>();
    for (int i = 0; i < authenticatedSafes.length; i++) {
      SafeBag[] bags = authenticatedSafes[i].getSafeBags();
      for (int j = 0; j < bags.length; j++) {
        if (bags[j] instanceof CertificateBag) {
          list.add((CertificateBag) bags[j]);
        }
      }
    }
    return list.toArray(new CertificateBag[list.size()]);
  }

  private static byte[] safeContents(SafeBag[] bags, char[] password, Protection protection) throws PKCSException, IOException {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (int i = 0; i < bags.length; i++) {
      v.add(bags[i].toBag(password, protection));
    }
    return new DERSequence(v).getEncoded(ASN1Encoding.DER);
  }

  // ------------------------------------------------------------------ password-based crypto

  /**
   * The protection of the content written: PBES2 parameters with fresh salts and IVs.
   */
  static final class Protection {

    private final SecureRandom random = new SecureRandom();

    byte[] random(int length) {
      byte[] b = new byte[length];
      random.nextBytes(b);
      return b;
    }

    AlgorithmIdentifier pbes2() {
      PBKDF2Params kdf = new PBKDF2Params(random(16), ITERATIONS, 32,
          new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE));
      return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
          new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, kdf),
          new EncryptionScheme(NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(random(16)))));
    }

    EncryptedPrivateKeyInfo encryptKey(byte[] pkcs8, char[] password) throws PKCSException {
      AlgorithmIdentifier alg = pbes2();
      return new EncryptedPrivateKeyInfo(alg, crypt(true, alg, pkcs8, password));
    }

    byte[] crypt(boolean encrypt, AlgorithmIdentifier alg, byte[] data, char[] password) throws PKCSException {
      return PKCS12.crypt(encrypt, alg, data, password);
    }
  }

  static byte[] decrypt(AlgorithmIdentifier alg, byte[] data, char[] password) throws PKCSException {
    return crypt(false, alg, data, password);
  }

  /**
   * Encrypts or decrypts with a PBES2 or PKCS #12 password-based scheme.
   */
  static byte[] crypt(boolean encrypt, AlgorithmIdentifier alg, byte[] data, char[] password) throws PKCSException {
    ASN1ObjectIdentifier oid = alg.getAlgorithm();
    BlockCipher engine;
    CipherParameters params;
    try {
      if (oid.equals(PKCSObjectIdentifiers.id_PBES2)) {
        PBES2Parameters p = PBES2Parameters.getInstance(alg.getParameters());
        if (!p.getKeyDerivationFunc().getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2)) {
          throw new PKCSException("Unsupported PBES2 key derivation function: " + p.getKeyDerivationFunc().getAlgorithm());
        }
        PBKDF2Params kdf = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
        ASN1ObjectIdentifier encOid = p.getEncryptionScheme().getAlgorithm();
        int keyLength;
        if (encOid.equals(NISTObjectIdentifiers.id_aes128_CBC)) {
          keyLength = 16;
        } else if (encOid.equals(NISTObjectIdentifiers.id_aes192_CBC)) {
          keyLength = 24;
        } else if (encOid.equals(NISTObjectIdentifiers.id_aes256_CBC)) {
          keyLength = 32;
        } else if (encOid.equals(PKCSObjectIdentifiers.des_EDE3_CBC)) {
          keyLength = 24;
        } else {
          throw new PKCSException("Unsupported PBES2 encryption scheme: " + encOid);
        }
        engine = keyLength == 24 && encOid.equals(PKCSObjectIdentifiers.des_EDE3_CBC) ? new DESedeEngine() : AESEngine.newInstance();
        byte[] iv = ASN1OctetString.getInstance(p.getEncryptionScheme().getParameters()).getOctets();
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(prf(kdf.getPrf().getAlgorithm()));
        byte[] pw = PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password == null ? new char[0] : password);
        try {
          gen.init(pw, kdf.getSalt(), kdf.getIterationCount().intValue());
          params = new ParametersWithIV(gen.generateDerivedParameters(keyLength * 8), iv);
        } finally {
          java.util.Arrays.fill(pw, (byte) 0);
        }
      } else {
        PKCS12PBEParams p = PKCS12PBEParams.getInstance(alg.getParameters());
        byte[] salt = p.getIV();
        int iterations = p.getIterations().intValue();
        if (oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)) {
          engine = new DESedeEngine();
          params = IvGenerator.keyAndIv(new SHA1Digest(), password, salt, iterations, 192, 64);
        } else if (oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd2_KeyTripleDES_CBC)) {
          engine = new DESedeEngine();
          params = IvGenerator.keyAndIv(new SHA1Digest(), password, salt, iterations, 128, 64);
        } else if (oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC)
            || oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC)) {
          int bits = oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC) ? 128 : 40;
          engine = new RC2Engine();
          ParametersWithIV kiv = IvGenerator.keyAndIv(new SHA1Digest(), password, salt, iterations, bits, 64);
          params = new ParametersWithIV(new RC2Parameters(((KeyParameter) kiv.getParameters()).getKey(), bits), kiv.getIV());
        } else {
          throw new PKCSException("Unsupported password-based encryption algorithm: " + oid);
        }
      }
    } catch (IllegalArgumentException e) {
      throw new PKCSException("Invalid parameters of " + oid + ": " + e.getMessage());
    }
    BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine), new PKCS7Padding());
    cipher.init(encrypt, params);
    byte[] out = new byte[cipher.getOutputSize(data.length)];
    try {
      int len = cipher.processBytes(data, 0, data.length, out, 0);
      len += cipher.doFinal(out, len);
      if (len == out.length) {
        return out;
      }
      byte[] result = java.util.Arrays.copyOf(out, len);
      java.util.Arrays.fill(out, (byte) 0);
      return result;
    } catch (InvalidCipherTextException e) {
      throw new PKCSException("Decryption failed (wrong password?): " + e.getMessage());
    }
  }

  private static byte[] mac(Digest digest, char[] password, byte[] salt, int iterations, byte[] data) {
    byte[] key = IvGenerator.macKey(digest, password, salt, iterations);
    HMac hmac = new HMac(digest);
    hmac.init(new KeyParameter(key));
    java.util.Arrays.fill(key, (byte) 0);
    hmac.update(data, 0, data.length);
    byte[] out = new byte[hmac.getMacSize()];
    hmac.doFinal(out, 0);
    return out;
  }

  private static Digest digest(ASN1ObjectIdentifier oid) throws PKCSException {
    if (oid.equals(X509ObjectIdentifiers.id_SHA1)) {
      return new SHA1Digest();
    }
    if (oid.equals(NISTObjectIdentifiers.id_sha224)) {
      return new SHA224Digest();
    }
    if (oid.equals(NISTObjectIdentifiers.id_sha256)) {
      return new SHA256Digest();
    }
    if (oid.equals(NISTObjectIdentifiers.id_sha384)) {
      return new SHA384Digest();
    }
    if (oid.equals(NISTObjectIdentifiers.id_sha512)) {
      return new SHA512Digest();
    }
    throw new PKCSException("Unsupported MAC digest algorithm: " + oid);
  }

  private static Digest prf(ASN1ObjectIdentifier oid) throws PKCSException {
    if (oid.equals(PKCSObjectIdentifiers.id_hmacWithSHA1)) {
      return new SHA1Digest();
    }
    if (oid.equals(PKCSObjectIdentifiers.id_hmacWithSHA224)) {
      return new SHA224Digest();
    }
    if (oid.equals(PKCSObjectIdentifiers.id_hmacWithSHA256)) {
      return new SHA256Digest();
    }
    if (oid.equals(PKCSObjectIdentifiers.id_hmacWithSHA384)) {
      return new SHA384Digest();
    }
    if (oid.equals(PKCSObjectIdentifiers.id_hmacWithSHA512)) {
      return new SHA512Digest();
    }
    throw new PKCSException("Unsupported PBKDF2 pseudo-random function: " + oid);
  }
}
