/*
 * Contract for symmetric cipher wrappers selected by algorithm URI: set the URI, call initEncrypt
 * or initDecrypt with key and IV bytes, then encrypt or decrypt whole messages. getEncoded and
 * getIVparameters expose the key bytes and the Base64 IV that are needed to decrypt later.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import iaik.ixsil.util.URI;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface EncryptionAlgorithm {
  URI getURI();
  
  void setURI(URI uri) throws EncryptionAlgorithmException;
  
  byte[] getEncoded();
  
  void initEncrypt() throws EncryptionAlgorithmException;
  
  void initDecrypt(byte[] key, byte[] iv) throws EncryptionAlgorithmException;
  
  void setPrivateKey(PrivateKey privateKey) throws EncryptionAlgorithmException;
  
  void setPublicKey(PublicKey publicKey) throws EncryptionAlgorithmException;
  
  byte[] encrypt(byte[] data) throws EncryptionAlgorithmException;
  
  byte[] decrypt(byte[] data) throws EncryptionAlgorithmException;
  
  String getIVparameters() throws EncryptionAlgorithmException;
}
