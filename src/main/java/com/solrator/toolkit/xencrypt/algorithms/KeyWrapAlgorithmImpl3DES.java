package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.util.URI;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
This class implements Triple DES key wrapping using the "DESedeWrapDESede"
transformation of the IAIK provider.
*/
public final class KeyWrapAlgorithmImpl3DES implements KeyWrapAlgorithm {


  /**
   * IAIK transformation used for both wrapping and unwrapping.
   */
  private static final String wrapTransformation = "DESedeWrapDESede";

  private String algorithmUri = null;

  /**
   * Not read by any method in this class.
   */
  private int keySize = 256;

  private SecretKey secretKey = null;

  private Cipher cipher;

  /**
  Creates a new instance of this KeyWrapAlgorithm.
  */
  KeyWrapAlgorithmImpl3DES() throws EncryptionAlgorithmException {
    try {
      // The cipher is bound at construction, so a missing IAIK provider fails here and not at wrap
      // time.
      cipher = Cipher.getInstance(wrapTransformation,"IAIK");
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.09",e);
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
    if (algorithmUri == null) {
      algorithmUri = algorithmURI.toString();
    }
  }

  /**
  * {@inheritDoc}
  */
  public byte[] getEncoded() {
    // Throws NullPointerException if setSecretKey has not been called yet.
    return secretKey.getEncoded();
  }

  /**
  Sets this KeyWrapAlgorithm's key wrapping key.
  @param key is the (Triple) DES key to be used by this algorithm.
  */
  public void setSecretKey(SecretKey key) throws EncryptionAlgorithmException {
    // The key is stored as given; null and wrong key types are caught only when initEncrypt or
    // initDecrypt runs.
    secretKey = key;
  }


  /**
  * {@inheritDoc}
  */
  public void initEncrypt() throws EncryptionAlgorithmException {
    // The missing-key exception thrown inside this try is caught below and replaced, so callers
    // always see KeyWrapAlgorithm.06.
    try {
      if (secretKey == null) {
        throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
      }
      cipher.init(Cipher.WRAP_MODE,secretKey);
      // The return value is discarded, so this line only calls getEncoded and affects nothing
      // here.
      secretKey.getEncoded();
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.06");
    }
  }

  /**
  * {@inheritDoc}
  */
  public void initDecrypt(byte[] initializationVector1, byte[] parameterBytes)
  throws EncryptionAlgorithmException {
    try {
      if (secretKey == null) {
        throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
      }
      // The arguments are ignored; unwrapping needs only the secret key.
      cipher.init(Cipher.UNWRAP_MODE,secretKey);
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.07");
    }
  }

  /**
  Key wraps a byte array using the secret Triple DES key.
  @param bytesToBeWrapped is the byte array containing the key to be wrapped by this
  KeyWrapAlgorithm.
  @return the ciphertext, in byte array format, that is the result of the
  wrapping.
  * @exception EncryptionAlgorithmException Thrown if the key cannot be built or wrapped.
  */
  public byte[] encrypt(byte[] bytesToBeWrapped) throws EncryptionAlgorithmException {
    if (bytesToBeWrapped == null) {
      Object arg01[] = {"bytesToBeWrapped"};
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01",arg01);
    }
    byte retval[] = null;
    try {
      DESedeKeySpec keySpec;
      // The bytes must hold a Triple DES key of at least 24 bytes, or DESedeKeySpec throws. Only
      // the first 24 bytes are used.
      keySpec = new DESedeKeySpec(bytesToBeWrapped);
      SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede","IAIK");
      SecretKey sk = skf.generateSecret(keySpec);
      // initEncrypt must have run first, because the cipher is only set to wrap mode there.
      retval =cipher.wrap(sk);
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.10",e);
    }
    return retval;
  }

  /**
  Unwraps (decrypts) the specified ciphertext, producing the wrapped key.
  @param bytesToBeUnwrapped is the byte array containing the ciphertext to be
  decrypted by this KeyWrapAlgorithm.
  @return the key, in byte array format, that is the result of the
  decryption.
  * @exception EncryptionAlgorithmException Thrown if the unwrapping fails.
  */
  public byte[] decrypt(byte bytesToBeUnwrapped[]) throws EncryptionAlgorithmException {
    if (bytesToBeUnwrapped == null) {
      Object arg01[] = {"bytesToBeUnwrapped"};
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01",arg01);
    }
    try {
      Key key;
      // initDecrypt must have run first. The result is rebuilt as a DESede secret key, and its raw
      // bytes are returned.
      key = cipher.unwrap(bytesToBeUnwrapped,"DESede",
          Cipher.SECRET_KEY);
      return key.getEncoded();
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.11", e);
    }
  }

  /**
   * This method returns null due to not handling initialisation vectors.
   * @return null
  */
  public String getIVparameters() throws EncryptionAlgorithmException {
    return null;
  }

  /**
   * This method does nothing.
  */
  public void setPrivateKey(PrivateKey decryptionKey) throws EncryptionAlgorithmException {
  }

  /**
   * This method does nothing.
  */
  public void setPublicKey(PublicKey encryptionKey) throws EncryptionAlgorithmException {
  }



}
