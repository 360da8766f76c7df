package iaik.security.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidKeyException;

import javax.crypto.spec.DESKeySpec;

public class DESKeyGenerator extends v {

  /** Constructs a new DES key generator. */
  public DESKeyGenerator() {
    // 64 is the full key size including the eight parity bits.
    super("DES", 64);
  }

  /**
   * Generates a DES key as SecretKey, retrying until the key is not weak.
   * @return the generated key.
   */
  @Override
  protected javax.crypto.SecretKey engineGenerateKey() {
    SecurityEngine.assertCryptoOperationsAllowed();
    boolean weak;
    try {
      do {
        byte[] keyData = super.engineGenerateKey().getEncoded();
        // Parity must be fixed before the weak-key test, because weak keys are listed with odd
        // parity.
        adjustParity(keyData, 0);
        weak = DESKeySpec.isWeak(keyData, 0);
        if (!weak) {
          return new SecretKey(keyData, "DES");
        }
      } while (weak);
    } catch (InvalidKeyException ex) {
      throw new RuntimeException(ex.toString());
    }
    // Not reachable; the loop only ends by returning a key or throwing.
    return null;
  }

  /**
   * Bit masks used to check parity.
   */
  private final static byte[] parityMasks = { 
    0x01, 0x02, 0x04, (byte)0x08, 
    0x10, 0x20, 0x40, (byte)0x80 
  };
    
  /**
   * Adjusts the parity bits of DES key data to odd parity.
   *
   * @param keyData the key data.
   * @param theOffset the start offset.
   */
  public static void adjustParity(byte[] keyData, int theOffset) {
    SecurityEngine.assertCryptoOperationsAllowed();
    for (int i = 0; i < 8; i++) {
      int numBits = 0;
      // Starts at mask 1 so the parity bit itself is not counted.
      for (int j = 1; j < parityMasks.length; j++) {
        try {
          if ((keyData[i+theOffset] & parityMasks[j]) == parityMasks[j]) {
            numBits++;
          }
        } catch (RuntimeException theException) {
          throw theException;
        }
      }
      try {
        if ((numBits & 1) > 0) {
          keyData[i+theOffset] &= (byte)(~1);
        } else {
          keyData[i+theOffset] |= (byte) 1;
        }
      } catch (RuntimeException theException) {
        throw theException;
      }
    }
  }

  /**
   * Checks whether the parity bits of the given key data are equal to the
   * given parity.
   * Returns true, if the parity bits match the given parity, false
   * otherwise.
   *
   * @param keyData the key data.
   * @param theOffset the start offset.
   * @param parity the parity to check.
   * @return <code>true</code> if the parity matched, <code>false</code> otherwise.
   */
  public static boolean checkParity(byte[] keyData, int theOffset, boolean parity) {
    SecurityEngine.assertCryptoOperationsAllowed();
    for (int i = 0; i < 8; i++) {
      int numBits = 0;
      for (int j = 0; j < parityMasks.length; j++) {
        try {
          if ((keyData[i+theOffset] & parityMasks[j]) == parityMasks[j]) {
            numBits++;
          }
        } catch (RuntimeException theException) {
          throw theException;
        }
      }
      try {
        if ((numBits & 1) > 0) {
          if (!parity) {
            return false;
          }
        } else {
          if (parity) {
            return false;
          }
        }
      } catch (RuntimeException theException) {
        throw theException;
      }
    }
    return true;
  }

}
