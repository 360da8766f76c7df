/*
 * Builds the textual PEM-style header of an Entrust archive and writes it as ASCII. Callers first
 * fill the header through the package-private setters: an initialised cipher, the secret key, the
 * originator certificates, the signature, the recipients and the OAEP flag. write then reads that
 * state and the options. For encrypted archives it emits DEK-Info, the originator encryption
 * certificate, and a wrapped copy of the secret key for the originator and for each recipient. For
 * signed archives it emits the verification certificate, MIC-Info and the signature.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class PemHeader {

  private PemOptions options;
  private Cipher cipher;
  private SecretKey secretKey;
  private X509Certificate originatorVerificationCertificate;
  private X509Certificate originatorEncryptionCertificate;
  /**
   * Recipient certificates, kept in insertion order. Each one gets its own Recipient-ID and
   * Key-Info block in the header.
   */
  private List recipients;
  private byte[] signature;
  private boolean useOaep;

  /*
   * Constructor
   */
  PemHeader(PemOptions options) {
    this.options = options;
    this.recipients = new ArrayList();
  }

  /**
   * Returns the number of bytes written, so the caller knows how long the header is. Every line
   * ends with CRLF, and the order of the lines is fixed by the order of the checks below.
   */
  public int write(OutputStream outputStream)
      throws java.io.IOException, ArchiveException {

    StringBuffer sb = new StringBuffer(16 * 1024);

    if (options.isEncrypted()) {
      sb.append("Proc-Type: 4,ENCRYPTED\r\n");
    } else {
      sb.append("Proc-Type: 4,MIC-ONLY\r\n");
    }

    sb.append("Content-Domain: RFC822\r\n");
    sb.append("EntrustFile-Version: 2.0\r\n");

    if (options.isEncrypted()) {
      sb.append(buildDekInfo());
      sb.append("Originator-Certificate:\r\n");

      try {
        sb.append(Util.toASCIIString(Util.Base64Encode(this.originatorEncryptionCertificate.getEncoded())));
        sb.append("\r\n");
      } catch (Exception e) {
        throw new ArchiveException("Could not encode originator encryption certificate for PEM header", e);
      }

      // The originator also gets a wrapped copy of the secret key, under its own encryption
      // certificate.
      appendKeyInfo(sb, this.originatorEncryptionCertificate, secretKey);
    }

    if (options.isSigned()) {
      sb.append("Originator-Certificate:\r\n");

      try {
        sb.append(Util.toASCIIString(Util.Base64Encode(this.originatorVerificationCertificate.getEncoded())));
        sb.append("\r\n");
      } catch (Exception e) {
        throw new ArchiveException("Could not encode originator verification certificate for PEM header", e);
      }

      // MIC-Info is chosen from the verification key's algorithm name. For example, "EC" and
      // "ECDSA" both give the ECDSA line, and any other name besides RSA and DSA aborts the write.
      String signatureAlgorithmString = this.originatorVerificationCertificate.getPublicKey().getAlgorithm();

      if (signatureAlgorithmString.equalsIgnoreCase("RSA")) {
        sb.append("MIC-Info: SHA1, RSA,\r\n");
      } else if (signatureAlgorithmString.equalsIgnoreCase("DSA")) {
        sb.append("MIC-Info: SHA1, DSA,\r\n");
      } else if ((signatureAlgorithmString
          .equalsIgnoreCase("EC"))
          || (signatureAlgorithmString
              .equalsIgnoreCase("ECDSA"))) {
        sb.append("MIC-Info: SHA1, ECDSA,\r\n");
      } else {
        throw new ArchiveAlgorithmException("The signature algorithm used to sign is " + signatureAlgorithmString + ", but Entrust Archive format only supports RSA with SHA-1, DSA, and ECDSA");
      }

      byte[] output = null;

      if (options.isEncrypted()) {
        try {
          // Re-initialises the cipher with its own current parameters. The signature is therefore
          // encrypted under the same key and IV that DEK-Info announces.
          AlgorithmParameters ivParams = cipher.getParameters();
          cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
          output = cipher.doFinal(signature);
        } catch (Exception e) {
          throw new ArchiveException("Could not encrypt Entrust Archive signature", e);
        }
      } else {
        // Without encryption, the raw signature bytes are Base64-encoded as they are.
        output = signature;
      }

      sb.append(Util.toASCIIString(Util.Base64Encode(output)));
      sb.append("\r\n");
    }

    if (options.isEncrypted()) {
      for (int i = 0; i < recipients.size(); i++) {
        sb.append("Recipient-ID-Asymmetric:\r\n");
        sb.append(recipientName((X509Certificate) recipients.get(i)));
        sb.append("\r\n");
        appendKeyInfo(sb, (X509Certificate) recipients.get(i), secretKey);
      }
    }

    if (options.isCompressed()) {
      sb.append("Compress-Info: CM-1\r\n");
    }

    byte[] headerBytes = Util.toASCIIBytes(sb.toString());
    outputStream.write(headerBytes);
    return headerBytes.length;
  }

  /**
   * Wraps the symmetric key with the certificate's RSA public key. useOaep selects the padding,
   * but the Key-Info line says RSA either way. Any provider or key failure becomes an
   * ArchiveException.
   */
  private void appendKeyInfo(StringBuffer stringBuffer, X509Certificate certificate,
      SecretKey secretKey) throws ArchiveException {

    byte[] encrypt = null;

    try {
      Cipher rsaCipher = null;
      if (useOaep) {
        rsaCipher = Cipher.getInstance("RSA/OAEP/PKCS1Padding");
      } else {
        rsaCipher = Cipher.getInstance("RSA/2/PKCS1Padding");
      }
      rsaCipher.init(Cipher.WRAP_MODE, certificate);
      encrypt = rsaCipher.wrap(secretKey);
    } catch (Exception e) {
      throw new ArchiveException("Could not protect Archive symmetric encryption key", e);
    }

    stringBuffer.append("Key-Info: RSA,\r\n");
    stringBuffer.append(Util.toASCIIString(Util.Base64Encode(encrypt)));
    stringBuffer.append("\r\n");
  }

  /**
   * Returns the DEK-Info line for the configured algorithm. The AES variants add the key length
   * and the block size in bits. For example, a 16-byte block gives "AES-CBC,<hex
   * IV>,<keyLength>,128". The CAST and IDEA variants add only the key length, and the DES variants
   * give the IV alone. An algorithm not listed here throws.
   */
  private String buildDekInfo() throws ArchiveAlgorithmException {
    if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.id_aes256_CBC)
        || options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.id_aes192_CBC)
        || options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.id_aes128_CBC)) {
      return "DEK-Info: AES-CBC," + toHex(cipher.getIV())
          + "," + options.getKeyLength() + "," + (8 * cipher.getBlockSize()) + "\r\n";
    } else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast5CBC)) {
      return "DEK-Info: CAST5-CBC," + toHex(cipher.getIV())
          + "," + options.getKeyLength() + "\r\n";
    } else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast3CBC)) {
      return "DEK-Info: CAST3-CBC," + toHex(cipher.getIV())
          + "," + options.getKeyLength() + "\r\n";
    } else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.des_EDE3_CBC)) {
      return "DEK-Info: DES-EDE3-CBC," + toHex(cipher.getIV()) + "\r\n";
    } else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.desCBC)) {
      return "DEK-Info: DES-CBC," + toHex(cipher.getIV()) + "\r\n";
    } else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.ideaCBC)) {
      return "DEK-Info: IDEA-CBC," + toHex(cipher.getIV())
          + "," + options.getKeyLength() + "\r\n";
    } else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.rc2CBC)) {
      // RC2 differs from the other algorithms: it writes the Base64 of the cipher's encoded
      // parameters instead of a hex IV.
      AlgorithmParameters rc2Params = null;
      byte[] encoded = null;
      rc2Params = cipher.getParameters();

      try {
        encoded = rc2Params.getEncoded();
      } catch (IOException e) {
        throw new ArchiveAlgorithmException("Could not encode RC2 parameters for encryption", e);
      }

      return "DEK-Info: RC2-CBC," + Util.toASCIIString(Util.Base64Encode(encoded)) + "\r\n";
    } else {
      throw new ArchiveAlgorithmException("Unknown encryption algorithm used to encrypt archive!");
    }
  }

  /**
   * Hex form of the IV, used in every DEK-Info variant except RC2.
   */
  private String toHex(byte[] bytes) {
    return new ByteArray(bytes).toHexString();
  }

  private String recipientName(X509Certificate certificate) {
    X509CertificateWrapper wrapper = new X509CertificateWrapper(certificate);
    return wrapper.getHistoryName();
  }

  /*
   * Accessors
   */
  void setCipher(Cipher cipher) {
    // Must already be initialised before write, because buildDekInfo reads its IV, block size and
    // parameters.
    this.cipher = cipher;
  }

  void setSecretKey(SecretKey secretKey) {
    this.secretKey = secretKey;
  }

  void setSignature(byte[] signature) {
    this.signature = signature;
  }

  void setEncryptionCertificate(X509Certificate encryptionCertificate) {
    this.originatorEncryptionCertificate = encryptionCertificate;
  }

  void setVerificationCertificate(X509Certificate verificationCertificate) {
    this.originatorVerificationCertificate = verificationCertificate;
  }

  /**
   * Duplicates are not filtered out, so a certificate added twice gets two entries in the header.
   */
  void addRecipient(X509Certificate recipient) {
    recipients.add(recipient);
  }

  /**
   * When true, key wrapping uses RSA/OAEP; otherwise it uses the PKCS#1 transformation.
   */
  void setOaep(boolean useOaep) {
    this.useOaep = useOaep;
  }
}
