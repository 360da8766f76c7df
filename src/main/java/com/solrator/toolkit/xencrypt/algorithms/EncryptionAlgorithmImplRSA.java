package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.util.URI;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * This class implements the following XML Encryption algorithm URIs:
 * http://www.w3.org/2001/04/xmlenc#rsa-1_5
 * http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p
 * <p>rsa-1_5 uses the RSA/ECB/PKCS1Padding transformation, rsa-oaep-mgf1p uses
 * the RSA/OAEP/PKCS1Padding transformation, both from the "Entrust" provider.</p>
 * <p>This Class only supports encryption and decryption.</p>
 */
public final class EncryptionAlgorithmImplRSA implements EncryptionAlgorithm {



  /**
   * Transformation for rsa-1_5; requested from the "Entrust" provider in setURI.
   */
  private static final String rsaEcbTransformation =
        "RSA/ECB/PKCS1Padding";
  /**
   * Transformation for rsa-oaep-mgf1p; encrypt and decrypt pair it with an RSAOAEPParameterSpec
   * built with the no-argument constructor.
   */
  private static final String rsaOaepTransformation =
        "RSA/OAEP/PKCS1Padding";


  /**
   * No URI accepted yet; encrypt refuses to run in this mode, and decrypt falls through to its
   * unsupported-algorithm branch.
   */
  private static final int modeNone = 0;
  private static final int modeRsa15 = 1;
  private static final int modeOaep = 2;


  /**
   * Stays null until setURI runs, so getURI before then reaches its catch and throws a runtime
   * exception.
   */
  private String algorithmUri = null;

  private int mode = modeNone;

  /**
   * Created only once setURI accepts a URI; before that it is null.
   */
  private Cipher cipher;

  /**
   * Reference to the private decryption key.
   */
  private PrivateKey privateKey;
  /** Reference to the public encryption key */
  private RSAPublicKey publicKey;

  /**
  Creates a new instance of this EncryptionAlgorithm.
  */
  EncryptionAlgorithmImplRSA() throws EncryptionAlgorithmException {

  }


  /**
   * This method does nothing.
  */
  public void initEncrypt() throws EncryptionAlgorithmException {
  }

  /**
   * This method does nothing due to the RSA algorithm not using the
   * parameters.
  */
  public void initDecrypt(byte ivBytes[], byte oidbytes[])
  throws EncryptionAlgorithmException {
  }

    /**
   * This method should not be called since the RSA algorithm does not
   * use a shared secret.
  */
  public byte[] getEncoded() {
    return null;
  }


  /**
  * {@inheritDoc}
  */
  public URI getURI() {
    // A URI that cannot be parsed becomes an unchecked exception, so callers need not declare one.
    try {
      return new URI(algorithmUri);
    }
    catch (Exception e) {
      throw new XMLERuntimeException("XMLERuntime.03");
    }
  }

  /**
  Sets this EncryptionAlgorithm instance's algorithm URI.
  Only the first call has an effect.
  @param algorithmURI is the URI this EncryptionAlgorithm instance will
  allow for as its algorithm.
  @exception EncryptionAlgorithmException Thrown if the algorithm URI is
  not supported by this EncryptionAlgorithm.
  */
  public void setURI(URI algorithmURI) throws EncryptionAlgorithmException {
    String transformation;
    // Only the first call counts, so the mode and cipher chosen here stay fixed for the life of
    // the instance.
    if (algorithmUri != null) return;
    // The URI is stored before it is validated, so an unsupported URI still blocks every later
    // setURI call on this instance.
    algorithmUri = algorithmURI.toString();
    // The comparison ignores case, but the URI is stored exactly as the caller gave it.
    if (algorithmUri.equalsIgnoreCase(
          "http://www.w3.org/2001/04/xmlenc#rsa-1_5")) {
      mode = modeRsa15;
    }
    else if (algorithmUri.equalsIgnoreCase(
          "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
      mode = modeOaep;
    }
    else {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
    }
    // A failed provider lookup leaves mode set but cipher null; a later encrypt or decrypt then
    // fails inside its catch block.
    try {
      transformation = (mode==modeRsa15) ? rsaEcbTransformation :
            rsaOaepTransformation;
      cipher = Cipher.getInstance(transformation,
                "Entrust");
    }
    catch (NoSuchProviderException e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.14");
    }
    catch (NoSuchAlgorithmException e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.14");
    }
    catch (NoSuchPaddingException e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.15");
    }
  }

  /**
   * This method should not be called since the RSA algorithm does not
   * use parameters.
  */
  public String getIVparameters() {
    return null;
  }

  /**
  Decrypts the specified ciphertext.
  @param toBeDecrypted is the byte array containing the ciphertext to be
  decrypted by this EncryptionAlgorithm.
  @return the data, in byte array format, that is the result of the
  decryption.
  * @exception EncryptionAlgorithmException Thrown if no decryption key is set,
  the algorithm is not supported or the decryption fails.
  */
  public byte[] decrypt(byte toBeDecrypted[]) throws EncryptionAlgorithmException {
    // Decrypt checks the input and key before the mode. It never checks for modeNone, so with no
    // URI set it ends in the unsupported-algorithm branch.
    if (toBeDecrypted == null) {
      Object arg01[] = {"toBeDecrypted"};
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", arg01);
    }
    if (privateKey == null) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.01");
    }
    if (mode == modeRsa15) {
      try {
        // Re-initialised on every call, so the same instance can switch between encrypt and
        // decrypt.
        cipher.init(Cipher.DECRYPT_MODE,privateKey);
        return cipher.doFinal(toBeDecrypted);
      }
      catch (Exception e) {
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.02",e);
      }
    }
    else if (mode == modeOaep) {
      try {
        // A fresh parameter spec on each call, so no OAEP state carries over between operations.
        RSAOAEPParameterSpec algoParams = null;
        try {
          algoParams = new RSAOAEPParameterSpec();
        }
        catch (Exception e) {
          throw new EncryptionAlgorithmException("EncryptionAlgorithm.02");
        }
        cipher.init(Cipher.DECRYPT_MODE,privateKey,algoParams);
        return cipher.doFinal(toBeDecrypted);
      }
      catch (Exception e) {
        // Any OAEP failure, including a bad key or corrupt ciphertext, is reported under one code
        // and the cause is dropped.
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.07");
      }
    }
    else {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
    }
  }

  /**
  Encrypts the specified plaintext.
  @param toBeEncrypted is the byte array containing the plaintext to be
  encrypted by this EncryptionAlgorithm.
  @return the ciphertext, in byte array format, that is the result of the
  encryption.
  * @exception EncryptionAlgorithmException Thrown if no algorithm or encryption
  key is set, or the encryption fails.
  */
  public byte[] encrypt(byte toBeEncrypted[]) throws EncryptionAlgorithmException {
    byte retval[] = null;
    // Unlike decrypt, no URI is an error of its own here. A null plaintext is not checked and
    // surfaces as a cipher failure in the catch.
    if (mode == modeNone) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03");
    }
    // Encryption needs the public key; the private key set for decryption is never used here.
    if (publicKey == null) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.04");
    }
    if (mode==modeRsa15) {
      try {
        cipher.init(Cipher.ENCRYPT_MODE,publicKey);
        retval = cipher.doFinal(toBeEncrypted);
      }
      catch (Exception e) {
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.05");
      }
    }
    else if (mode==modeOaep) {
      try {
        RSAOAEPParameterSpec algoParams = null;
        try {
          algoParams = new RSAOAEPParameterSpec();
        }
        catch (Exception e) {
          throw new EncryptionAlgorithmException("EncryptionAlgorithm.06");
        }
        cipher.init(Cipher.ENCRYPT_MODE,publicKey,algoParams);
        retval = cipher.doFinal(toBeEncrypted);
      }
      catch (Exception e) {
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.07");
      }
    }
    else {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
    }
    return retval;
  }

  /**
  Sets the private decryption key to be used by this EncryptionAlgorithm.
  @param decryptionKey is the private decryption key to be used by this EncryptionAlgorithm.
  @exception EncryptionAlgorithmException Thrown if the  key is not
    a suitable RSA private key.
  */
  public void setPrivateKey(PrivateKey decryptionKey) throws EncryptionAlgorithmException {
    if (decryptionKey == null) {
      Object arg01[] = {"decryptionKey"};
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01",arg01);
    }
    // Any PrivateKey that also implements RSAKey is accepted; key size is checked only when the
    // cipher is initialised.
    if (!(decryptionKey instanceof RSAKey)) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.09");
    }
    privateKey = decryptionKey;
  }

  /**
  Sets the public encryption key to be used by this EncryptionAlgorithm.
  @param encryptionKey is the public encryption key to be used by this EncryptionAlgorithm.
  @exception EncryptionAlgorithmException Thrown if the  key is not
    a suitable RSA public key.
  */
  public void setPublicKey(PublicKey encryptionKey) throws EncryptionAlgorithmException {
    if (encryptionKey == null) {
      Object arg01[] = {"encryptionKey"};
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01",arg01);
    }
    // The key must be an RSAPublicKey, which is stricter than the RSAKey test used for private
    // keys.
    if (!(encryptionKey instanceof RSAPublicKey)) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.18");
    }
    publicKey = (RSAPublicKey) encryptionKey;
  }

}
