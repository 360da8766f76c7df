package iaik.security.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.pbe.PBEGenParameterSpec;
import iaik.security.spec.PBEKeyAndParameterSpec;
import iaik.utils.InternalErrorException;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * TripleDES cipher in CBC mode with PKCS5 padding, using the key and IV
 * derivation algorithm according to PKCS#12.
 * <p>
 * The key must be a PBE key in "RAW_BMP" format.
 */
public class PbeWithSHAAnd3_KeyTripleDES_CBC extends iaik.security.cipher.TripleDES {

  protected AlgorithmParameters params;

  /**
   * Create a new PBE TripleDES cipher in CBC mode with PKCS5 padding.
   */
  public PbeWithSHAAnd3_KeyTripleDES_CBC() {
    super();
    try {
      // Padding and mode are set through super because this class's own setters are no-ops; if
      // either call fails the cipher is unusable, so it is raised as a logic error.
      super.engineSetPadding("PKCS5Padding");
      super.engineSetMode("CBC");
    } catch (Exception ex) {
      throw new EntrustLogicError(ex);
    }
    try {
      // Ensures params is never null before any init, so engineGetParameters always returns a PBE
      // parameters object.
      params = AlgorithmParameters.getInstance("PBE", "IAIK");
    } catch (NoSuchProviderException nspEx) {
      throw new SecurityException("The IAIK JCA/JCE cryptographic service provider (CSP) is not installed; the IAIK CSP is required for the operation that was attempted (certain Toolkit functionality requires the IAIK CSP)", nspEx);
    } catch (NoSuchAlgorithmException nsaEx) {
      throw new SecurityException("The IAIK JCA/JCE cryptographic service provider has been tampered with: An implementation for a supported AlgorithmParameters algorithm could not be found", nsaEx);
    }
  }

  /**
   * Returns the PBE <code>AlgorithmParameters</code> used in this cipher.
   *
   * @return the PBE parameters (salt and iteration count) of this cipher
   */
  public AlgorithmParameters engineGetParameters() {
    SecurityEngine.assertCryptoOperationsAllowed();
    return params;
  }

  /**
   * Initialize this PbeWithSHAAnd3_KeyTripleDES_CBC cipher with a key, a source of randomness
   * and a mode (encrypt or decrypt). New PBE parameters are generated.
   *
   * @param mode Encrypt or Decrypt
   * @param key the key
   * @param random the source of randomness
   * @exception InvalidKeyException is thrown when the key is an invalid
   * encryption key
   */
  public void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
    SecurityEngine.assertCryptoOperationsAllowed();
    try {
      AlgorithmParameterGenerator g =
        AlgorithmParameterGenerator.getInstance("PBE", "IAIK");
      // Requests an 8-byte salt; a new salt is drawn on each call, so a decrypting side must
      // receive these parameters via engineGetParameters.
      g.init(8, random);
      params = g.generateParameters();
      initCipher(mode, key, random);
    } catch (NoSuchProviderException e) {
      throw new InvalidKeyException(e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidKeyException(e.getMessage());
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e.getMessage());
    } 
  }

  /**
   * Initialize this PbeWithSHAAnd3_KeyTripleDES_CBC cipher with a key, a set of
   * algorithm parameters, and a source of randomness.
   *
   * @exception InvalidKeyException if the given key is inappropriate for
   * initializing this cipher.
   * @exception InvalidAlgorithmParameterException if the given algorithm
   * parameters are inappropriate for this cipher.
   */
  public void engineInit(int mode, Key key, AlgorithmParameters params,
                         SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

    SecurityEngine.assertCryptoOperationsAllowed();
    // A null or non-PBE parameters object is rejected before params is replaced, so a failed call
    // leaves the earlier parameters in place.
    if (params != null && "PBE".equals(params.getAlgorithm())) {
      this.params = params;
      initCipher(mode, key, random);
    } else {
      throw new InvalidAlgorithmParameterException(
          "Parameters must be of type PBEParameters.");
    }
  }

  /**
   * Initialize this PbeWithSHAAnd3_KeyTripleDES_CBC cipher with a key, a set of
   * algorithm parameters, and a source of randomness.
   *
   * @exception InvalidKeyException if the given key is inappropriate for
   * initializing this cipher.
   * @exception InvalidAlgorithmParameterException if the given algorithm
   * parameters are inappropriate for this cipher.
   */
  public void engineInit(int mode, Key key, AlgorithmParameterSpec params,
                         SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

    SecurityEngine.assertCryptoOperationsAllowed();
    if (params == null) {
      // With no spec at all, fresh parameters are generated as in the key-and-random init.
      engineInit(mode, key, random);
    } else if (params instanceof PBEParameterSpec) {
      try {
        // An explicit salt and iteration count are copied into a new PBE parameters object; any
        // lookup or spec failure becomes the same generic parameter error.
        this.params = AlgorithmParameters.getInstance("PBE", "IAIK");
        this.params.init(params);
      } catch (NoSuchProviderException e) {
        throw new InvalidAlgorithmParameterException(
                 "Error setting algorithm parameters");
      } catch (NoSuchAlgorithmException e) {
        throw new InvalidAlgorithmParameterException(
                 "Error setting algorithm parameters");
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(
                 "Error setting algorithm parameters");
      } 
    } else if (params instanceof PBEGenParameterSpec) {
      try {
        AlgorithmParameterGenerator gen =
          AlgorithmParameterGenerator.getInstance("PBE", "IAIK");
        // The generator spec decides salt generation; the given random supplies the salt bytes.
        gen.init((PBEGenParameterSpec)params, random);
        this.params = gen.generateParameters();
      } catch (NoSuchProviderException e) {
        throw new InvalidAlgorithmParameterException(
                 "Error setting algorithm parameters.");
      } catch (NoSuchAlgorithmException e) {
        throw new InvalidAlgorithmParameterException(
                 "Error setting algorithm parameters.");
      }
    } else {
      throw new InvalidAlgorithmParameterException(
                 "Parameters must be an instance of "+
                 "PBEParameterSpec or PBEGenParameterSpec.");
    }

    // Reached only after params was set by one of the branches above; the null branch returns from
    // its own init and then derives again here.
    initCipher(mode, key, random);
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    SecurityEngine.assertCryptoOperationsAllowed();
    // Checks the underlying engine is DESede before reporting a size.
    if (!this.engine.getAlgorithm().startsWith("DESede")) {
      throw new InvalidKeyException("Cannot determine the key length, because the raw cipher underlying "
                                    + " this PbeWithSHAAnd3_KeyTripleDES_CBC instance is not DESede !");
    }
    // Computed once at class load by the static probe below.
    if (!desEdeAllowed) {
      throw new InvalidKeyException("DESede is not a permitted cipher according "+
                                    "to the jurisdiction policy files.");
    }
    // The value returned for either accepted PBE key type is fixed at 128, whatever the password
    // length.
    if (key instanceof PBEKey || key instanceof PBEKeyBMP) {
      return 128;
    } else {
      throw new InvalidKeyException("Invalid key for PbeWithSHAAnd3_KeyTripleDES_CBC");
    }
  }

  protected void initCipher(int mode, Key key, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

    // Only a PBE key in RAW_BMP form is accepted, because its encoded bytes are the password input
    // to the PKCS#12 derivation below; a null key fails here rather than at getEncoded.
    if (key == null || !key.getAlgorithm().equals("PBE") || !key.getFormat().equals("RAW_BMP")) {
      throw new InvalidKeyException("Must be a PBEKey in RAW_BMP format.");
    }
    byte[] raw_bmp_pw = key.getEncoded();
    PBEParameterSpec xparam;
    try {
      xparam = params.getParameterSpec(PBEParameterSpec.class);
    } catch (InvalidParameterSpecException ipsEx) {
      throw new InvalidAlgorithmParameterException(ipsEx.getMessage());
    }
    // Derives 24 key bytes (three 8-byte DES keys) from password, salt and iteration count with
    // the PKCS#12 key generator.
    PBEKeyAndParameterSpec xparam2 =
      new PBEKeyAndParameterSpec(raw_bmp_pw, xparam.getSalt(),
                                 xparam.getIterationCount(), 24);
    SecretKey key2;
    iaik.security.cipher.SecretKey iv;
    try {
      KeyGenerator kg;
      try {
        kg = KeyGenerator.getInstance("PKCS#12", "IAIK");
        kg.init(xparam2);
        key2 = kg.generateKey();

        kg = KeyGenerator.getInstance("PKCS#12-IV", "IAIK");
      } catch (NoSuchProviderException nspEx) {
        throw new InvalidKeyException("Cannot get an instance of a PKCS#12 "+
                                      "key generator: "+nspEx);
      } catch (InvalidAlgorithmParameterException iapEx) {
        throw new InvalidKeyException("Cannot get an instance of a PKCS#12 "+
                                      "key generator: "+iapEx);
      }
      // The IV is derived separately with the PKCS#12-IV generator from the same password, salt
      // and count, 8 bytes long to match the DES block size.
      kg.init(new PBEKeyAndParameterSpec(raw_bmp_pw, xparam.getSalt(),
                                         xparam.getIterationCount(), 8));
      iv = (iaik.security.cipher.SecretKey) kg.generateKey();

      // Calls the superclass init directly, since this class's engineInit overloads would replace
      // params and derive the key again.
      super.engineInit(mode, key2,
                new IvParameterSpec(iv.getEncoded()), random);
    } catch (NoSuchAlgorithmException nsaEx) {
      throw new InternalErrorException(nsaEx);
    }
  }

  /**
   * Ignored; the padding is fixed to PKCS5Padding.
   */
  @Override
  public void engineSetPadding(String padding) throws NoSuchPaddingException {
  }

  /**
   * Ignored; the mode is fixed to CBC.
   */
  @Override
  public void engineSetMode(String mode) throws NoSuchAlgorithmException {
  }

  /**
   * Stays false unless the static probe completes without throwing.
   */
  private static boolean desEdeAllowed = false;

  // Probes whether a DESede cipher may be initialized under the installed policy files.
  static {
    try {
      SecretKey tdesKey = null;
      KeyGenerator tdesKeyGen = KeyGenerator.getInstance("DESede", "IAIK");
      tdesKey = tdesKeyGen.generateKey();
      // Any failure, including a policy restriction on key size, is caught below and leaves DESede
      // marked as not allowed.
      Cipher cipher = Cipher.getInstance("DESede");
      cipher.init(Cipher.ENCRYPT_MODE, tdesKey);
      desEdeAllowed = true;
    } catch (Throwable t) {
      desEdeAllowed = false;
    }
  }

}
