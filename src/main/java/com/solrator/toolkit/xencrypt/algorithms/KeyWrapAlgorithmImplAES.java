package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.util.URI;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
This class implements the following XML Encryption key wrap URIs:
http://www.w3.org/2001/04/xmlenc#kw-aes128
http://www.w3.org/2001/04/xmlenc#kw-aes192
http://www.w3.org/2001/04/xmlenc#kw-aes256
<p>Any other URI is treated as kw-aes256; the default key size is 256 bits.</p>
*/
public final class  KeyWrapAlgorithmImplAES implements KeyWrapAlgorithm {

  private String algorithmUri;

  /**
   * Set by setURI to 128, 192 or 256 bits, but no method here reads it.
   */
  private int keySize = 256;

  private SecretKey secretKey;

  private Cipher cipher;

  /**
  Creates a new instance of this KeyWrapAlgorithm.
  */
  KeyWrapAlgorithmImplAES() throws EncryptionAlgorithmException {
    try {
      // Bound at construction, so a missing Entrust provider or algorithm fails before any URI or
      // key is set.
      cipher = Cipher.getInstance("AesKeyWrap",
          "Entrust");
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.08",e);
    }
  }

  /**
  Returns this KeyWrapAlgorithm instance's algorithm URI.
  */
  public URI getURI() {
    try {
      return new URI(algorithmUri);
    }
    catch (Exception e) {
      throw new XMLERuntimeException("XMLERuntime.03");
    }
  }

  /**
  Sets this KeyWrapAlgorithm instance's algorithm URI.
  Only the first call has an effect.
  @param algorithmURI is the URI this KeyWrapAlgorithm instance will
  allow for its algorithm.
  */
  public void setURI(URI algorithmURI) {
    // Only the first call counts. The URI is never rejected here, so the factory's setURI call
    // cannot fail on this class.
    if (algorithmUri != null) return;
    algorithmUri = algorithmURI.toString();
    // Case is ignored, and the stored URI is rewritten to its lowercase form, so getURI always
    // returns one of the three known URIs.
    if (algorithmUri.equalsIgnoreCase(
          "http://www.w3.org/2001/04/xmlenc#kw-aes128")) {
      keySize = 128;
      algorithmUri = "http://www.w3.org/2001/04/xmlenc#kw-aes128";
      return;
    }
    if (algorithmUri.equalsIgnoreCase(
          "http://www.w3.org/2001/04/xmlenc#kw-aes192")) {
      keySize = 192;
      algorithmUri = "http://www.w3.org/2001/04/xmlenc#kw-aes192";
      return;
    }
    // Any URI that is not aes128 or aes192, including one unrelated to AES, is stored as
    // kw-aes256.
    keySize = 256;
    algorithmUri = "http://www.w3.org/2001/04/xmlenc#kw-aes256";
  }

  /**
  * {@inheritDoc}
  */
  public byte[] getEncoded() {
    // Throws NullPointerException if setSecretKey has not been called yet.
    return secretKey.getEncoded();
  }

  /**
   * This method returns null due to not handling initialisation vectors.
   * @return null
  */
  public String getIVparameters() {
    return null;
  }

  /**
  Initialises this KeyWrapAlgorithm ready for key wrapping.
  */
  public void initEncrypt() throws EncryptionAlgorithmException

  {
    try {
      if (secretKey == null) {
        throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
      }
      // The cipher is used in plain encrypt mode, not wrap mode, so encrypt can pass raw bytes to
      // doFinal.
      cipher.init(Cipher.ENCRYPT_MODE,secretKey);
    }
    catch (Exception e) {
      // Both init methods report under KeyWrapAlgorithm.03, so the code alone does not tell wrap
      // from unwrap.
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.03",e);
    }

  }

  /**
  Initialises this KeyWrapAlgorithm ready for unwrapping.
  @param initializationVector1 is not used.
  @param parameterBytes is not used.
  */
    public void initDecrypt(byte[] initializationVector1, byte[] parameterBytes )
    throws EncryptionAlgorithmException {
    try {
      if (secretKey == null) {
        throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
      }
      // The IV and parameter arguments are ignored.
      cipher.init(Cipher.DECRYPT_MODE,secretKey);
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.03",e);
    }

  }

  /**
  Key wraps a byte array using the secret AES key.
  @param bytesToBeWrapped is the byte array containing the key to be wrapped by this
  KeyWrapAlgorithm.
  @return the ciphertext, in byte array format, that is the result of the
  wrapping.
  @exception EncryptionAlgorithmException Thrown if the wrapping fails.
  */
  public byte[] encrypt(byte bytesToBeWrapped[]) throws EncryptionAlgorithmException {
    if (bytesToBeWrapped == null) {
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01",
          new String[]{"bytesToBeWrapped"});
    }
    byte retval[] = null;
    try {
      // initEncrypt must have run first. The input length must suit AES key wrap; the provider
      // decides what it accepts, and a rejection is reported as KeyWrapAlgorithm.01.
      retval = cipher.doFinal(bytesToBeWrapped);
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.01",e);
    }
    return retval;


    }

  /**
  Unwraps (decrypts) the specified ciphertext, returning the wrapped key.
  @param bytesToBeUnwrapped is the byte array containing the ciphertext to be
  decrypted by this KeyWrapAlgorithm.
  @return the key, in byte array format, that is the result of the
  unwrapping.
  @exception EncryptionAlgorithmException Thrown if the unwrapping fails.
  */
  public byte[] decrypt(byte bytesToBeUnwrapped[]) throws EncryptionAlgorithmException {
    if (bytesToBeUnwrapped == null) {
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01",
          new String[]{"bytesToBeUnwrapped"});
    }
    try {
      // initDecrypt must have run first; a failed integrity check or bad length is reported as
      // KeyWrapAlgorithm.02.
      return cipher.doFinal(bytesToBeUnwrapped);
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.02", e);
    }

  }

  /**
  Sets this KeyWrapAlgorithm's key wrapping key.
  @param key is the AES key to be used by this algorithm.
  */
  public void setSecretKey(SecretKey key) throws EncryptionAlgorithmException {
    // The key is stored as given; its size is not compared with the keySize taken from the URI.
    secretKey = key;
  }

  /**
   * This method does nothing.
  */
  public void setPrivateKey(PrivateKey decryptionKey)
      throws EncryptionAlgorithmException {
  }

  /**
   * This method does nothing.
  */
  public void setPublicKey(PublicKey encryptionKey)
      throws EncryptionAlgorithmException {
  }


}
