/*
 * Creates random CAST3 keys of 40, 48, 56 or 64 bits, 64 unless set otherwise. Each init call, and
 * each key generation, first checks SecurityEngine.assertCryptoOperationsAllowed. Key generation
 * also writes a FIPS audit entry. If no SecureRandom was given, generation falls back to the
 * provider default. Key bytes are drawn from whichever random source was set last.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class Cast3KeyGenerator extends KeyGeneratorSpi {
  private SecureRandom random;
  /**
   * The size is in bits; the default of 64 gives an 8-byte key.
   */
  int keySize = 64;

  @Override
  protected void engineInit(SecureRandom secureRandom) {
    SecurityEngine.assertCryptoOperationsAllowed();
    // This init keeps the current keySize, so a size set earlier stays in force.
    this.random = secureRandom;
  }

  @Override
  protected void engineInit(int keySize, SecureRandom secureRandom)
      throws InvalidParameterException {
    try {
      SecurityEngine.assertCryptoOperationsAllowed();
      // The random source is stored before the size check, so a rejected size still replaces it
      // while leaving keySize unchanged.
      this.random = secureRandom;
      if (((keySize != 64) && (keySize != 40)) && (keySize != 48) && (keySize != 56)) {
        throw new InvalidParameterException("Invalid CAST3 key size; supported key sizes - [40, 48, 56, 64] bits, found - " + keySize + " bits");
      }
      this.keySize = keySize;
    } catch (InvalidParameterException ipe) {
      throw ipe;
    }

  }

  @Override
  protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom)
      throws InvalidAlgorithmParameterException {
    try {
      SecurityEngine.assertCryptoOperationsAllowed();
      // Only a null spec is accepted; in that case the call just sets the random source.
      if (algorithmParameterSpec != null) {
        throw new InvalidAlgorithmParameterException("Algorithm parameters are not supported by this key generator implementation");
      }
    } catch (InvalidAlgorithmParameterException iape) {
      throw iape;
    }

    this.random = secureRandom;
  }

  @Override
  protected SecretKey engineGenerateKey() {
    try {
      Fips140AuditLogger.writeFipsAuditLog("Key Generation:  Generating Cast3 Key using Cast3KeyGenerator");
      SecurityEngine.assertCryptoOperationsAllowed();
      // The default random source is fetched lazily and kept for later keys.
      if (this.random == null) {
        this.random = Entrust.getDefaultSecureRandomInstance();
      }
    } catch (InvalidParameterException ife) {
      throw ife;
    }

    // Converts bits to bytes by shifting right by 3, so 40 bits gives 5 bytes and 56 bits gives 7.
    byte[] bytes = new byte[this.keySize >>> 3];
    this.random.nextBytes(bytes);
    return new iaik.security.cipher.SecretKey(bytes, "CAST3");
  }
}
