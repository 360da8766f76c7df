/*
 * Wraps a Triple DES cipher in CBC mode with PKCS5 padding; the cipher is created once, in the
 * constructor. initEncrypt generates a key if none is held and lets the cipher choose the IV,
 * while initDecrypt builds the key from raw bytes and uses the IV it is given. After either init,
 * encrypt and decrypt each process one whole message, and getEncoded and getIVparameters return
 * the key and IV needed to decrypt.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.utils.Util;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class EncryptionAlgorithmImpl3DES implements EncryptionAlgorithm {
  private static final String cipherTransformation = "DESede/CBC/PKCS5Padding";
  
  private String uriString = null;
  private SecretKey secretKey = null;
  
  private Cipher cipher;
  
  private byte[] iv;

  
  EncryptionAlgorithmImpl3DES() throws EncryptionAlgorithmException {
    try {
      this.cipher = Cipher.getInstance(
          "DESede/CBC/PKCS5Padding", 
          "Entrust");
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.14", e);
    } 
  }

  
  /**
   * Mode 1 is Cipher.ENCRYPT_MODE; because no IV is passed, the cipher generates one, which is
   * kept for getIVparameters.
   */
  public void initEncrypt() throws EncryptionAlgorithmException {
    try {
      try {
        if (this.secretKey == null)
          this.secretKey = KeyGenerator.getInstance(
              "DESede", 
              "Entrust").generateKey(); 
      } catch (Exception e) {
        throw e;
      } 
      this.cipher.init(1, this.secretKey);
      this.iv = this.cipher.getIV();
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03");
    } 
  }

  
  /**
   * The key bytes are used only when no key is held yet, so if initEncrypt ran earlier its key is
   * kept and the argument is ignored. DESedeKeySpec needs at least 24 bytes, and a shorter key
   * becomes EncryptionAlgorithm.04 like any other failure. Mode 2 is Cipher.DECRYPT_MODE.
   */
  public void initDecrypt(byte[] key, byte[] iv) throws EncryptionAlgorithmException {
    this.iv = iv;
    try {
      if (this.secretKey == null) {
        DESedeKeySpec desSpec = new DESedeKeySpec(key);
        this.secretKey = SecretKeyFactory.getInstance("DESede", "IAIK")
          .generateSecret(desSpec);
      } 
      IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
      this.cipher.init(2, this.secretKey, ivSpec);
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.04");
    } 
  }
  
  public void setPrivateKey(PrivateKey key) throws EncryptionAlgorithmException {}
  
  public void setPublicKey(PublicKey key) {}
  
  /**
   * Needs a prior initEncrypt or initDecrypt, since no key is held before then.
   */
  public byte[] getEncoded() {
    return this.secretKey.getEncoded();
  }
  
  public URI getURI() {
    try {
      return new URI(this.uriString);
    } catch (Exception e) {
      throw new XMLERuntimeException("XMLERuntime.03");
    } 
  }

  
  /**
   * Only the first URI is kept; later calls are ignored.
   */
  public void setURI(URI transformation) {
    try {
      if (this.uriString == null) {
        this.uriString = transformation.toString();
      }
    } catch (XMLERuntimeException e) {
      throw e;
    } 
  }
  
  /**
   * Base64-encodes the IV and turns it into a String using the charset named by
   * IXSILConstants.JAVA_ENCODING_ISO88591_; an unsupported charset gives EncryptionAlgorithm.19.
   */
  public String getIVparameters() throws EncryptionAlgorithmException {
    String iv3DESparameters = null;
    try {
      iv3DESparameters = new String(Util.Base64Encode(this.iv), 
          IXSILConstants.JAVA_ENCODING_ISO88591_);
    } catch (UnsupportedEncodingException e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.19");
    } 
    return iv3DESparameters;
  }
  
  public byte[] decrypt(byte[] bytesToBeDecrypted) throws EncryptionAlgorithmException {
    if (bytesToBeDecrypted == null) {
      Object[] msgargs = { "bytesToBeDecrypted" };
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", msgargs);
    } 
    byte[] result = null;
    try {
      result = this.cipher.doFinal(bytesToBeDecrypted);
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.12", e);
    } 
    return result;
  }
  
  /**
   * doFinal pads to 8-byte blocks, so 20 bytes become 24 and 16 bytes also become 24 because a
   * full padding block is added; the cipher then returns to its state after init.
   */
  public byte[] encrypt(byte[] bytesToBeEncrypted) throws EncryptionAlgorithmException {
    if (bytesToBeEncrypted == null) {
      Object[] msgargs = { "bytesToBeEncrypted" };
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", msgargs);
    } 

    
    byte[] result = null;
    try {
      result = this.cipher.doFinal(bytesToBeEncrypted);
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.13", e);
    } 
    return result;
  }
}
