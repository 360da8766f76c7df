/*
 * Wraps an AES cipher in CBC mode with PKCS5 padding, whose key size follows the URI given to
 * setURI: 128 or 192 bits for the matching identifiers and 256 otherwise. initEncrypt generates a
 * key of that size if none is held and lets the cipher choose the IV. initDecrypt builds the key
 * from raw bytes and uses the IV it is given. After either init, encrypt and decrypt each handle
 * one whole message.
 */
package com.solrator.toolkit.xencrypt.algorithms;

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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionAlgorithmImplAES
  implements EncryptionAlgorithm {
  private static final String cipherTransformation = "AES/CBC/PKCS5Padding";
  private String uriString = null;
  /**
   * Stays 256 until setURI selects another size, and is also used when setURI is never called.
   */
  private int keySize = 256;
  
  private SecretKey key = null;
  
  private Cipher cipher;
  
  private byte[] iv;


  EncryptionAlgorithmImplAES() throws EncryptionAlgorithmException {
    try {
      this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "IAIK");
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.14", e);
    } 
  }

  
  /**
   * Mode 1 is Cipher.ENCRYPT_MODE; because no IV is given, the cipher generates a 16-byte one,
   * which is stored for getIVparameters.
   */
  public void initEncrypt() throws EncryptionAlgorithmException {
    try {
      if (this.key == null) {
        KeyGenerator kg = KeyGenerator.getInstance("AES", "IAIK");
        kg.init(this.keySize);
        this.key = kg.generateKey();
      } 
      
      this.cipher.init(1, this.key);
      this.iv = this.cipher.getIV();
      this.key.getEncoded();
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03", e);
    } 
  }
  
  /**
   * Raw key bytes are used only when no key is held, and then their length, not keySize, sets the
   * AES key size. A null or malformed key or IV ends in EncryptionAlgorithm.04; mode 2 is
   * Cipher.DECRYPT_MODE.
   */
  public void initDecrypt(byte[] key, byte[] iv) throws EncryptionAlgorithmException {
    this.iv = iv;
    
    try {
      if (this.key == null) {
        SecretKeySpec secSpec = new SecretKeySpec(key, "AES");
        this.key = SecretKeyFactory.getInstance("AES", "IAIK")
          .generateSecret(secSpec);
      } 
      IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
      this.cipher.init(2, this.key, ivSpec);
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.04", e);
    } 
  }
  
  public void setPrivateKey(PrivateKey key) throws EncryptionAlgorithmException {}
  
  public void setPublicKey(PublicKey key) {}
  
  /**
   * Needs a prior init, since no key is held before then.
   */
  public byte[] getEncoded() {
    return this.key.getEncoded();
  }
  
  public URI getURI() {
    try {
      return new URI(this.uriString);
    } catch (Exception e) {
      throw new XMLERuntimeException("XMLERuntime.03");
    } 
  }

  
  /**
   * The first call fixes the URI; later calls return at once.
   */
  public void setURI(URI transformation) {
    try {
      if (this.uriString != null) {
        return;
      }
    } catch (XMLERuntimeException e) {
      throw e;
    } 
    try {
      this.uriString = transformation.toString();
      // Matching ignores case, and the stored string is replaced by the canonical identifier; for
      // example, an uppercase aes192-cbc URI gives keySize 192. A URI that matches neither,
      // including one that names another algorithm, falls through to 256 and the aes256-cbc
      // identifier.
      if (this.uriString.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes128-cbc")) {
        this.keySize = 128;
        this.uriString = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
        return;
      } 
    } catch (XMLERuntimeException e) {
      throw e;
    } 
    try {
      if (this.uriString.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes192-cbc")) {
        this.keySize = 192;
        this.uriString = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
        return;
      } 
    } catch (XMLERuntimeException e) {
      throw e;
    } 
    this.keySize = 256;
    this.uriString = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
  }

  
  /**
   * Base64-encodes the IV and turns it into a String using the charset named by
   * IXSILConstants.JAVA_ENCODING_ISO88591_; an unsupported charset gives EncryptionAlgorithm.19.
   */
  public String getIVparameters() throws EncryptionAlgorithmException {
    String ivParameters = null;
    try {
      ivParameters = new String(Util.Base64Encode(this.iv), IXSILConstants.JAVA_ENCODING_ISO88591_);
    } catch (UnsupportedEncodingException e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.19");
    } 
    return ivParameters;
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
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.20", e);
    } 
    return result;
  }

  /**
   * doFinal pads to 16-byte blocks, so 20 bytes become 32 and 32 become 48; the cipher then
   * returns to its state after init.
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
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.21", e);
    } 
    return result;
  }
}
