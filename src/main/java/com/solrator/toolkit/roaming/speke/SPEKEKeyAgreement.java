/*
 * Performs SPEKE key agreement on top of the DH agreement class. An init method records the local
 * private key with the modulus p and base s. doPhase raises the peer's value q to the private
 * exponent r modulo p, and generateSecret returns the result. An init call must precede doPhase,
 * and a last-phase doPhase must precede generateSecret, which otherwise returns null.
 */
package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.dh.DHKeyAgreement;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class SPEKEKeyAgreement extends DHKeyAgreement {
  // Members 

  private SPEKEPrivateKey  privateKey;
  /**
   * Modulus and base taken at init; doPhase checks the peer key's parameters against them and
   * reduces modulo p.
   */
  private BigInteger       s, p;
  /**
   * Fixed-length secret from the last phase; it stays null until a last phase runs, and
   * generateSecret returns this array itself.
   */
  private byte []          secretBytes;

  // Methods 
  
  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    SecurityEngine.assertCryptoOperationsAllowed();

    if (!(key instanceof SPEKEPrivateKey))
      throw new InvalidKeyException("Only SPEKE private key allowed");

    privateKey = (SPEKEPrivateKey) key;

    p = privateKey.getParams().getP ();
    s = privateKey.getParams().getS ();
  }
  
  /**
   * Takes p and s from the supplied spec rather than from the key, so they may differ from the
   * private key's own parameters.
   */
  protected void engineInit(Key key, AlgorithmParameterSpec params,SecureRandom random) throws InvalidKeyException {
      SecurityEngine.assertCryptoOperationsAllowed();
         
    if (!(key instanceof SPEKEPrivateKey))
        throw new InvalidKeyException("Only SPEKE private key allowed");

    if (!(params instanceof SPEKEParameterSpec))
        throw new InvalidKeyException("Only SPEKE parameters allowed");

    privateKey = (SPEKEPrivateKey) key;

    p = ((SPEKEParameterSpec)params).getP();
    s = ((SPEKEParameterSpec)params).getS();
    
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, SecurityException {
    SecurityEngine.assertCryptoOperationsAllowed();

    if (! (key instanceof SPEKEPublicKey))
      throw new InvalidKeyException("SPEKE public key needed.");

    SPEKEPublicKey publicKey = (SPEKEPublicKey) key;

    SPEKEParameterSpec keyParams = publicKey.getParams ();

    // rejected only when neither p nor s matches
    if (! (p.equals (keyParams.getP ()) || s.equals (keyParams.getS ())))
      throw new InvalidKeyException ("SPEKE parameters are not equal.");
 
    BigInteger q = publicKey.getQ ();
    // the peer value must lie strictly between 1 and p-1
    if (q == null || q.compareTo (BigInteger.ONE) <= 0
        || q.compareTo (p.subtract (BigInteger.ONE)) >= 0)
      throw new InvalidKeyException ("SPEKE public value out of range.");
    // Shared value K = q^r mod p; both sides reach the same K because each raises the other's s^x
    // to its own exponent.
    BigInteger K = q.modPow (privateKey.getR (), p);

    /*
     * The secret is generated as a fixed length byte array
     * of SPEKEParameterSpec.pByteLength bytes
     */
    
    if (lastPhase) {
        secretBytes = K.toByteArray ();
        // Left-pads with zeros so the secret is always pByteLength bytes; e.g. a 127-byte K with
        // pByteLength 128 is copied in at offset 1.
        if (secretBytes.length < SPEKEParameterSpec.pByteLength) {
            byte []temp = new byte [SPEKEParameterSpec.pByteLength];
            System.arraycopy(secretBytes, 0, temp, 
                    SPEKEParameterSpec.pByteLength - secretBytes.length, secretBytes.length);
            secretBytes = temp;
        }
        // If we get a leading 00 byte.
        else if (secretBytes.length > SPEKEParameterSpec.pByteLength) {
            // toByteArray adds a zero sign byte when the top bit is set, giving pByteLength+1
            // bytes; keeping the trailing pByteLength bytes drops it.
            byte []temp = new byte [SPEKEParameterSpec.pByteLength];
            System.arraycopy(secretBytes, secretBytes.length - temp.length, 
                    temp, 0, temp.length);
            secretBytes = temp;
        }
        return null;
    }
    	
    // A non-final phase returns the intermediate value as a public key with the private key's
    // parameters.
    return new SPEKEPublicKey(K, privateKey.getParams());
  }

  protected byte [] engineGenerateSecret() {
	    SecurityEngine.assertCryptoOperationsAllowed();
    return secretBytes;
  }
}
