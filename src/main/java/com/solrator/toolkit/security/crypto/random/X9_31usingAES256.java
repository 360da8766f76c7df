package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * ANSI X9.31 PRNG.
 * <p>
 * This PRNG uses AES256 to generate random bits, following the ANSI X9.31
 * 'PRNG Using Block Cipher Algorithm.'
 * </p>
 * <p>
 * There are 384 bits of seed data required for this class.  Of this, 256 bits
 * are used as a key, and 128 bits serve as the initial <i>v</i> (sometimes
 * called the 'state variable' or LAST_OUTPUT) for the PRNG.
 * </p>
 *
 * @see SeedGenerator
 *
 */
public class X9_31usingAES256 extends X9_31 {
    private static final long serialVersionUID = 0L;
    /**
     * 48 bytes of seed: the first 32 become the AES-256 key and the next 16 become the initial
     * state block.
     */
    private static final int SEED_BYTES = 48;

  /**
   * Build an X9_31usingAES256 and pulls seed data from {@link SeedGenerator}.
   */
  public X9_31usingAES256(){
    super(true);
    // The seed array is wiped by initSeed, so it is not reused after this call.
    byte[] seed = SeedGenerator.generateSeed();

    try {
      initSeed(seed);
    }
    catch(IllegalArgumentException e){
      // initSeed only throws IllegalArgumentException when the seed is null or shorter than 48
      // bytes, so this reports a short seed generator rather than bad caller input.
      throw new EntrustLogicError("The seed generator did not provide enough initial seed data", e);
    }
  }

    /**
     * Build an X9_31usingAES256 from the given seed data.
     *
     * @param seed
     *            Seed data for the PRNG.
     * @param copy
     *            Flag passed on to the superclass constructor.
     * @throws IllegalArgumentException
     *             if the seed array contains fewer than 48 bytes of seed
     *             data.
     * @throws SecurityException
     *             if the JCE provider is not installed.
     */
  X9_31usingAES256(byte[] seed, boolean copy)
    throws IllegalArgumentException, SecurityException {
    // initSeed wipes the caller's seed array whether or not it succeeds, so callers must not rely
    // on its contents afterwards.
    super(copy);
    initSeed(seed);
  }

    /**
     * Build an X9_31usingAES256 using the seed data provided.
     *
     * @param v
     *            Initial state variable (also called LAST_OUTPUT) of the PRNG.
     *            This value must contain exactly 16 bytes of data.
     * @param k
     *            The key for the PRNG.  The key data must contain exactly 32
     *            bytes of data.
     * @param dt
     *            A counter, composed of 16 bytes of data.
     * @throws IllegalArgumentException
     *             if any input array does not contain exactly the specifed
     *             number of bytes on seed data.
     * @throws SecurityException
     *             if the JCE provider is not installed.
     */
    X9_31usingAES256(byte[] v, byte[] k, byte[] dt)
            throws IllegalArgumentException, SecurityException {
        super(false);
        SecretKey key = null;
        try {
            // Length checks run inside the try so that the finally block still wipes v and k when
            // a length is wrong.
            if (v == null || v.length != 16) {
                throw new IllegalArgumentException("'v' must contain exactly" + " 16 bytes of data");
            }

            if (k == null || k.length != 32) {
                throw new IllegalArgumentException("'k' must contain exactly" + " 32 bytes of data");
            }

            if (dt == null || dt.length != 16) {
                throw new IllegalArgumentException("'dt' must contain exactly" + " 16 bytes of data");
            }

            // Only v is copied into state; this.key is not filled here, so a later engineSetSeed
            // on an instance built this way XORs into whatever this.key holds.
            CryptoUtils.arraycopy(v, 0, intermediate, 0, 16);

            try {
                cipher = Cipher.getInstance("AES/ECB/NoPadding", "Entrust");
            } catch (NoSuchProviderException nspe) {
                throw new EntrustProviderMissingException();
            } catch (NoSuchAlgorithmException nsae) {
                throw new EntrustProviderTamperedException("Cipher", nsae);
            } catch (NoSuchPaddingException nspe) {
                throw new EntrustProviderTamperedException("Cipher", nspe);
            }

            key = new SecretKey(k, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // dt is kept by reference, not copied, and is not wiped in the finally block, unlike v
            // and k.
            this.timeVector = dt;

        } catch (GeneralSecurityException e) {
            throw new EntrustLogicError(e);
        } finally {
            // Wiping the caller's arrays means the Known Answer Test must build fresh arrays for
            // every case.
            SecureUtils.wipe(v);
            SecureUtils.wipe(k);

            v = null;
            k = null;

            if (key != null) {
                // The SecretKey holds its own key material, so it is destroyed once the cipher has
                // been initialised.
                key.destroyCriticalData();
                key = null;
            }
        }
    }

    /**
     * Runs the Known Answer Tests required to comply with FIPS.  If the
     * output does not match the predefined values, the security engine is put
     * into its error state.
     */
  public static void runFipsKat() {
    // Runs only while the security engine allows crypto operations, so the test cannot execute in
    // the error state.
    SecurityEngine.assertCryptoOperationsAllowed();
    byte[] k = new byte[] {-90, -107, 6, -28, -27, -128, -122, -31, -71, -25,
        -26, 62, 104, -56, -66, -123, 103, -112, 88, 39, 114, -35,
        101, 99, -37, -120, -18, 105, 35, -29, -115, -64};
    byte[] dt = new byte[] {98, -88, 113, 57, -85, 104, -88, 109, -66, 95, 112,
        82, -101, 100, -45, 23};
    byte[] v = new byte[] {-128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Each case uses the same key with different v and dt values, and checks only the first
    // generated block.
    X9_31usingAES256 prng = new X9_31usingAES256(v, k, dt);

    byte[] correctValue = new byte[] { -102, 51, 101, -52, 100, -125, -23, -60,
        29, 70, -69, 100, -81, 51, 95, 21 };
    try {
      if (!CryptoUtils.isEqual(prng.nextBlock(), correctValue)) {
        // A mismatch does not throw; it moves the engine into its error state, which later crypto
        // calls will refuse to run in.
        SecurityEngine.setErrorState("X9_31usingAES256 PRNG Known Answer Test Failed");
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }

    // The arrays are rebuilt because the constructor wiped the previous k and v.
    k = new byte[] { -90, -107, 6, -28, -27, -128, -122, -31, -71, -25, -26, 62, 104,
        -56, -66, -123, 103, -112, 88, 39, 114, -35, 101, 99, -37, -120, -18,
        105, 35, -29, -115, -64 };
    dt = new byte[] { 98, -88, 113, 57, -85, 104, -88, 109, -66, 95, 112, 82, -101,
        100, -45, 86 };
    v = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0 };
    prng = new X9_31usingAES256(v, k, dt);

    correctValue = new byte[] { -45, -112, 48, 20, 103, -123, 52, -27, 109, -37,
        112, 112, -126, -121, -12, -11 };
    try {
      if (!CryptoUtils.isEqual(prng.nextBlock(), correctValue)) {
        SecurityEngine.setErrorState("X9_31usingAES256 PRNG Known Answer Test Failed");
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }

    k = new byte[] { -90, -107, 6, -28, -27, -128, -122, -31, -71, -25, -26, 62, 104,
        -56, -66, -123, 103, -112, 88, 39, 114, -35, 101, 99, -37, -120, -18,
        105, 35, -29, -115, -64 };
    dt = new byte[] { 98, -88, 113, 57, -85, 104, -88, 109, -66, 95, 112, 82, -101,
        100, -45, -106 };
    v = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    prng = new X9_31usingAES256(v, k, dt);

    correctValue = new byte[] { -112, -22, -37, -120, -42, -118, -37, 85, -93, -112,
        -80, -80, 83, 63, -53, 3 };
    try {
      if (!CryptoUtils.isEqual(prng.nextBlock(), correctValue)) {
        SecurityEngine.setErrorState("X9_31usingAES256 PRNG Known Answer Test Failed");
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    }
  }

    /**
     * Set additional seed information into the PRNG.
     *
     * @param seed
     *            Array of bytes to add as seed data to the PRNG.
     */
    @Override
    protected final synchronized void engineSetSeed(byte[] seed)
            throws SecurityException {
        // Reseeding is refused while the security engine is in its error state.
        SecurityEngine.assertCryptoOperationsAllowed();

        byte[] digest = null;

        // A null or empty seed leaves the key and state unchanged, and the cipher is not re-keyed.
        if (seed != null && seed.length != 0) {
            // Digest the seed before adding to the state of the PRNG.
            try {
                // SHA-384 yields 48 bytes, exactly enough for 32 key bytes plus 16 state bytes, so
                // every digest byte below is in range.
                MessageDigest md = AlgorithmID.MessageDigestAlgs.id_sha384
                        .getEntrustMessageDigestInstance();
                digest = md.digest(seed);
            } catch (NoSuchAlgorithmException nsae) {
                throw new EntrustProviderTamperedException("MessageDigest",
                        nsae);
            }

            // Xor the digested seed data with the state of the PRNG.
            this.key[0] ^= digest[0];
            this.key[1] ^= digest[1];
            this.key[2] ^= digest[2];
            this.key[3] ^= digest[3];
            this.key[4] ^= digest[4];
            this.key[5] ^= digest[5];
            this.key[6] ^= digest[6];
            this.key[7] ^= digest[7];
            this.key[8] ^= digest[8];
            this.key[9] ^= digest[9];
            this.key[10] ^= digest[10];
            this.key[11] ^= digest[11];
            this.key[12] ^= digest[12];
            this.key[13] ^= digest[13];
            this.key[14] ^= digest[14];
            this.key[15] ^= digest[15];
            this.key[16] ^= digest[16];
            this.key[17] ^= digest[17];
            this.key[18] ^= digest[18];
            this.key[19] ^= digest[19];
            this.key[20] ^= digest[20];
            this.key[21] ^= digest[21];
            this.key[22] ^= digest[22];
            this.key[23] ^= digest[23];
            this.key[24] ^= digest[24];
            this.key[25] ^= digest[25];
            this.key[26] ^= digest[26];
            this.key[27] ^= digest[27];
            this.key[28] ^= digest[28];
            this.key[29] ^= digest[29];
            this.key[30] ^= digest[30];
            this.key[31] ^= digest[31];

            // Digest bytes 32 to 47 are mixed into the state block, so no digest byte is reused.
            intermediate[0] ^= digest[32];
            intermediate[1] ^= digest[33];
            intermediate[2] ^= digest[34];
            intermediate[3] ^= digest[35];
            intermediate[4] ^= digest[36];
            intermediate[5] ^= digest[37];
            intermediate[6] ^= digest[38];
            intermediate[7] ^= digest[39];
            intermediate[8] ^= digest[40];
            intermediate[9] ^= digest[41];
            intermediate[10] ^= digest[42];
            intermediate[11] ^= digest[43];
            intermediate[12] ^= digest[44];
            intermediate[13] ^= digest[45];
            intermediate[14] ^= digest[46];
            intermediate[15] ^= digest[47];

            SecureUtils.wipe(digest);
            digest = null;

            // The cipher must be re-initialised with the updated key bytes; changing this.key
            // alone does not affect the running cipher.
            SecretKey key = new SecretKey(this.key, "AES");

            try {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } catch (GeneralSecurityException gse) {
                throw new EntrustLogicError(gse);
            } finally {
                key.destroyCriticalData();
                key = null;
            }
        }
    }

    /**
     * AES is a 128-bit block cipher, so the block size for this PRNG is 128
     * bits, or 16 bytes.
     *
     * @return the block size of the PRNG algorithm, in bytes.
     */
    @Override
    final int getBlockSize() {
        return 16;
    }

    /**
     * Combine two blocks of bytes together with the XOR operator, storing the
     * combined blocks into the first byte array.
     *
     * @param stateChunk
     *            The block that receives the combined result.
     * @param dateTimeChunk
     *            The block XORed into the first one.
     */
    @Override
    final void xorInto(byte[] stateChunk, byte[] dateTimeChunk) {
        // Assumes both arrays have at least 16 bytes, which is the block size returned by
        // getBlockSize.
        stateChunk[0] ^= dateTimeChunk[0];
        stateChunk[1] ^= dateTimeChunk[1];
        stateChunk[2] ^= dateTimeChunk[2];
        stateChunk[3] ^= dateTimeChunk[3];
        stateChunk[4] ^= dateTimeChunk[4];
        stateChunk[5] ^= dateTimeChunk[5];
        stateChunk[6] ^= dateTimeChunk[6];
        stateChunk[7] ^= dateTimeChunk[7];
        stateChunk[8] ^= dateTimeChunk[8];
        stateChunk[9] ^= dateTimeChunk[9];
        stateChunk[10] ^= dateTimeChunk[10];
        stateChunk[11] ^= dateTimeChunk[11];
        stateChunk[12] ^= dateTimeChunk[12];
        stateChunk[13] ^= dateTimeChunk[13];
        stateChunk[14] ^= dateTimeChunk[14];
        stateChunk[15] ^= dateTimeChunk[15];
    }

    /**
     * Ensures that the correct amount of seed is passed to the PRNG, and
     * initializes the state of the PRNG using that seed data.
     * <p>
     * This method also ensures that the supplied seed data is erased after the
     * completion of this method.
     * </p>
     *
     * @param seed
     *            The seed data used to initialize the PRNG.
     * @throws IllegalArgumentException
     *             if seed is null or an incorrect number of bytes of seed data
     *             are provided.
     * @throws SecurityException
     *             if configuration of the ciphers fails.
     */
    private void initSeed(byte[] seed) throws IllegalArgumentException,
            SecurityException {
        SecretKey key = null;
        try {
            // Seeds longer than 48 bytes are accepted, but only the first 48 bytes are used.
            if (seed == null || seed.length < SEED_BYTES) {
                throw new IllegalArgumentException("'seed' must contain"
                        + " at least " + SEED_BYTES + " bytes of data");
            }

            try {
                cipher = Cipher.getInstance("AES/ECB/NoPadding", "Entrust");
            } catch (NoSuchProviderException nspe) {
                throw new EntrustProviderMissingException();
            } catch (NoSuchAlgorithmException nsae) {
                throw new EntrustProviderTamperedException("Cipher", nsae);
            } catch (NoSuchPaddingException nspe) {
                throw new EntrustProviderTamperedException("Cipher", nspe);
            }

            // A new this.key array is allocated here and kept on the instance so engineSetSeed can
            // XOR further entropy into it.
            this.key = new byte[32];
            CryptoUtils.arraycopy(seed, 0, this.key, 0, 32);

            key = new SecretKey(this.key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // The state is copied after the cipher has been keyed, so a key failure leaves state
            // untouched.
            CryptoUtils.arraycopy(seed, 32, intermediate, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Logic Problem: " + e.toString());
        } finally {
            // The caller's seed array is always wiped, even when the length check fails.
            SecureUtils.wipe(seed);
            seed = null;

            if (key != null) {
                key.destroyCriticalData();
                key = null;
            }
        }
    }
}
