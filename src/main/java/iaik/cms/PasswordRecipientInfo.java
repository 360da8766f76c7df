package iaik.cms;

import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.PWRIKekWrapParameterSpec;
import iaik.security.spec.PBKDF2KeyAndParameterSpec;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public class PasswordRecipientInfo extends RecipientInfo {
  private static final int DEFAULT_VERSION = 0;

  private static final int DEFAULT_TAG = 0;

  private static final int CHECK_LENGTH = 4;

  /** The key derivation algorithm of this PasswordRecipientInfo. */
  protected AlgorithmID keyDerivationAlgorithm_;

  private byte[] encryptedKey;

  private SecretKey kek;

  /**
   * Constructor for an empty recipient info. Uses AES-128 CBC inside the PWRI KEK wrap algorithm
   * and PBKDF2 as key derivation algorithm by default.
   */
  public PasswordRecipientInfo() {
    version_ = DEFAULT_VERSION;

    // have a default algorithm for the CEK wrap operation
    try {
      // Any failure is swallowed here. The other constructors set the algorithm again when they
      // are given one.
      setKekAlgorithm((AlgorithmID) AlgorithmID.aes_128_CBC.clone());
    }
    catch (Exception e) {
      // ignore here
    }

    keyDerivationAlgorithm_ = (AlgorithmID) AlgorithmID.pbkdf2.clone();
  }

  /**
   * Constructs an PasswordRecipientInfo instance given an algorithm to use for the CEK wrap
   * operation and the encrypted key bytes. The default key derivation algorithm is kept.
   * 
   * @param keyAlg the algorithm to be used for the key wrap operation. If null, the default
   *          algorithm is kept.
   * @param encKey the encrypted key bytes
   * @exception NoSuchAlgorithmException if an unsupported algorithm is specified
   * @exception InvalidParameterSpecException if invalid algorithm parameters are specified
   */
  public PasswordRecipientInfo(AlgorithmID keyAlg, byte[] encKey) throws NoSuchAlgorithmException,
      InvalidParameterSpecException {
    this();

    if (keyAlg != null) {
      setKekAlgorithm((AlgorithmID) keyAlg.clone());
    }
    encryptedKey = encKey;
  }
 
  /**
   * Constructs an PasswordRecipientInfo instance given algorithms for the key derivation and CEK
   * wrap operation and the encrypted key bytes.
   * 
   * @param keyAlg the algorithm to be used for the key wrap operation. If null, the default
   *          algorithm is kept.
   * @param keyDerivationAlg the algorithm to be used for the key derivation operation. If null,
   *          the default algorithm is kept.
   * @param encKey the encrypted key bytes
   * 
   * @exception NoSuchAlgorithmException if an unsupported algorithm is specified
   * @exception InvalidParameterSpecException if invalid algorithm parameters are specified
   */
  public PasswordRecipientInfo(AlgorithmID keyDerivationAlg, AlgorithmID keyAlg, byte[] encKey)
      throws NoSuchAlgorithmException, InvalidParameterSpecException {
    this();

    if (keyDerivationAlg != null) {
      keyDerivationAlgorithm_ = (AlgorithmID) keyDerivationAlg.clone();
    }
    
    try {
      if (keyAlg != null) {
        setKekAlgorithm((AlgorithmID) keyAlg.clone());
      }
    }
    catch (NoSuchAlgorithmException e) {
      throw e;
    }

    encryptedKey = encKey;
  }

  /**
   * Constructor for specifying an already derived KEK and an algorithm for CEK wrap operation. No
   * validation of the algorithm is done.
   * 
   * @exception NoSuchAlgorithmException if the algorithm specified is not supported
   * @exception InvalidParameterSpecException if the algorithm specified has parameters which
   *              couldn't be properly encoded.
   */
  public PasswordRecipientInfo(AlgorithmID keyEncrAlg, SecretKey kek, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidParameterSpecException {
    this();

    // keyEncrAlg becomes the inner algorithm of the PWRI wrap. params, when given, replace its
    // parameters.
    AlgorithmID myAlgID = (AlgorithmID) keyEncrAlg.clone();

    if (params != null) {
      myAlgID.setAlgorithmParameters(params);
    }

    setKekAlgorithm(myAlgID);
    this.kek = kek;
  }

  /**
   * Convenience constructor for specifying an already derived KEK and an algorithm for CEK wrap
   * operation without separate algorithm parameters.
   */
  public PasswordRecipientInfo(AlgorithmID keyEncrAlg, SecretKey kek) throws NoSuchAlgorithmException,
      InvalidParameterSpecException {
    this(keyEncrAlg, kek, null);
  }

  public PasswordRecipientInfo(ASN1Object recipientInfo) throws CodingException {
    this();
    decode(recipientInfo);
  }

  /**
   * Instantiate a PasswordRecipientInfo based off of a secret whose bytes are encoded in a
   * SecureStringBuffer. The key derivation parameters may be given either as a
   * PBKDF2KeyAndParameterSpec or as any other AlgorithmParameterSpec.
   */
  public PasswordRecipientInfo(SecureStringBuffer passwordKey, AlgorithmID keyDerivationAlg,
      AlgorithmParameterSpec algoParams, AlgorithmID keyAlg, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeySpecException, CodingException,
      InvalidAlgorithmParameterException, InvalidParameterSpecException, CMSException {
    this();

	// Starts from the content algorithm set by this(), which is AES-128 CBC, unless keyAlg
	// replaces it.
	AlgorithmID myKeyEncAlgId = (AlgorithmID) getContentEncryptionAlgorithm().clone();
	if (keyAlg != null)
	{
	  myKeyEncAlgId =  (AlgorithmID) keyAlg.clone();
	}
    
    if (params != null) {
      myKeyEncAlgId.setAlgorithmParameters(params);
    }
	
    try
    {
	    setKekAlgorithm(myKeyEncAlgId);
	
        if (keyDerivationAlg != null)
        {
      	  this.keyDerivationAlgorithm_ = (AlgorithmID) keyDerivationAlg.clone();
        }
    }
    catch (NoSuchAlgorithmException e) {
      throw e;
    }
    
    try {
      if (algoParams != null) {
        if (algoParams instanceof PBKDF2KeyAndParameterSpec) {
          PBKDF2KeyAndParameterSpec kdfSpec = (PBKDF2KeyAndParameterSpec) algoParams;
          keyDerivationAlgorithm_.setParameter(kdfSpec.toASN1Object());
        }
        else {
          // any other spec is handed to the generic PBE parameters
          AlgorithmParameters kdfParams = AlgorithmParameters.getInstance("PBE");
          kdfParams.init(algoParams);
          keyDerivationAlgorithm_.setAlgorithmParameters(kdfParams);
        }
      }
    }
    catch (NoSuchAlgorithmException e) {
      throw e;
    }        
 
    // This runs last. The key size comes from the content algorithm stored by setKekAlgorithm, and
    // the derivation parameters must already be set on keyDerivationAlgorithm_.
    deriveKek(myKeyEncAlgId, passwordKey);
  }

  /**
   * Decodes a PasswordRecipientInfo ASN.1 object.
   * 
   * @param ros the ASN1 object input.
   */
  public void decode(ASN1Object ros) throws CodingException {

    try {
      // read version
      version_ = ((BigInteger) ros.getComponentAt(0).getValue()).intValue();
      if (version_ != DEFAULT_VERSION) {
        throw new CodingException("Version# was " + version_);
      }
    }
    catch (CodingException e) {
      throw e;
    }

    try{
      // Version, the optional [0], the algorithm and the key give at most 4 components.
      if (ros.countComponents() > 4) {
        throw new CodingException("Got more components than expected");
      }
    }
    catch (CodingException e) {
      throw e;
    }

    int idx = 1;

    // read keyDerivationAlgorithm
    try {
      ASN1Object component = ros.getComponentAt(idx);
      // keyDerivationAlgorithm is optional and, when present, must be tagged [0]. When it is
      // absent, idx stays at 1 and the key encryption algorithm is read from that slot.
      if (component.isA(ASN.CON_SPEC)) {
        // would fail if the tag isn't correct
        if (component.getAsnType().getTag() == 0) {
          CON_SPEC ast = (CON_SPEC) component;
          // need to force the tagging now.
          ast.forceImplicitlyTagged(ASN.SEQUENCE);
          keyDerivationAlgorithm_ = new AlgorithmID((ASN1Object) ast.getValue());
          idx++; // increment index of optional component
        }
        else {
          throw new CodingException("Invalid tag for the keyDerivative Algorithm: "
              + component.getAsnType().getTag());
        }
      }
      else
      {
          // A null derivation algorithm makes decryptKey(password, name) fail until the
          // three-argument overload supplies one.
          keyDerivationAlgorithm_ = null;
      }
    }
    catch (CodingException e) {
      throw e;
    }

    keyEncryptionAlgorithm_ = new AlgorithmID(ros.getComponentAt(idx++));

    encryptedKey = (byte[]) ros.getComponentAt(idx).getValue();
  }

  /**
   * Writes this Recipient Info as ASN.1 object.
   * 
   * @return the ASN1 object representation of this recipient info.
   * @exception NullPointerException if the key encryption algorithm or the encrypted key were not
   *              yet set
   */
  public ASN1Object toASN1Object() {

    try {
      if (keyEncryptionAlgorithm_ == null) {
        throw new NullPointerException("keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");
      }
    }
    catch (NullPointerException e) {
      throw e;
    }
    
    try {
      if (encryptedKey == null) {
        throw new NullPointerException("encryptedKey field of this PasswordRecipientInfo not set!");
      }
    } catch (NullPointerException e) {
      throw e;
    }
    
    // Each PasswordRecipientInfo object consists of a SEQUENCE:
    SEQUENCE ros = new SEQUENCE();
    ros.addComponent(new INTEGER(version_)); // version
    if (keyDerivationAlgorithm_ != null) {
      // The implicit [0] tag matches what decode expects. It is left out entirely when no
      // derivation algorithm is set.
      ros.addComponent(new CON_SPEC(DEFAULT_TAG, keyDerivationAlgorithm_.toASN1Object(), true)); // keyDerivativeAlgorithm
    }
    
    ros.addComponent(keyEncryptionAlgorithm_.toASN1Object()); // keyEncryptionAlgorithm
    ros.addComponent(new OCTET_STRING(encryptedKey)); // encryptedKey
    return ros;
  }

  /**
   * Decrypt the previously encoded key.
   * @param password used to compute the key encryption key used in encoding.
   */
  public SecretKey decryptKey(SecureStringBuffer password) throws Exception {

   try {
     // Every failure is reported as a possibly wrong password, whatever the cause. "RAW" is used
     // as the CEK algorithm name.
     return decryptKey(password, "RAW");
   } catch (Exception e) {
      throw new CMSException("Could not decrypt the secret key.  The password used to derive the key"
          + " may be incorrect: " + e.getMessage());
    }
  }

  /**
   * Decrypt the previously encoded key using the given key derivation algorithm.
   * 
   * @param keyAlgorithm This string represents the encryption algorithm of the CEK. It is ignored
   *          for this version of RecipientInfo.
   * @param password used to compute the key encryption key used in encoding.
   */
  public SecretKey decryptKey(SecureStringBuffer password, String keyAlgorithm, AlgorithmID keyDerivationAlgorithm) throws Exception {
    // This replaces the stored derivation algorithm, including one decoded from the structure. A
    // null argument throws before any derivation.
    keyDerivationAlgorithm_ = (AlgorithmID) keyDerivationAlgorithm.clone();
    return decryptKey(password, null);
  }
  
  public SecretKey decryptKey(SecureStringBuffer password, String keyAlgorithmName) throws NoSuchAlgorithmException,
      InvalidParameterSpecException, InvalidAlgorithmParameterException, InvalidKeyException,
      IllegalStateException, IllegalBlockSizeException, BadPaddingException, ShortBufferException,
      NoSuchPaddingException, CMSException {

    if (keyDerivationAlgorithm_ == null) {
      throw new CMSException("key derivation algorithm wasn't specified");
    }

    AlgorithmID encryptionAlgIdentifer = getContentEncryptionAlgorithm();

    deriveKek(encryptionAlgIdentifer, password);

    return unwrapKey(encryptionAlgIdentifer, keyAlgorithmName);
  }

  private void deriveKek(AlgorithmID encryptionAlgIdentifer, SecureStringBuffer password) throws CMSException {
    try {
      // The KEK length comes from the content algorithm inside the PWRI parameters, not from the
      // argument. A 128-bit key size gives 16 bytes.
      int keyLength = getContentEncryptionAlgorithm().toEntrustAlgorithmID().getSymmetricKeySize() / 8;

      KeyGenerator kdfKeyGen = keyDerivationAlgorithm_.getKeyGeneratorInstance();
      try {
        PBKDF2KeyAndParameterSpec keyDerivationSpec;
        // when the parameters come from an already encoded structure, the number of
        // desired key bytes has to be given explicitly.
        if (keyDerivationAlgorithm_.getParameter() == null) {
          // Without encoded parameters, the spec is built from the password alone.
          keyDerivationSpec = new PBKDF2KeyAndParameterSpec(password);
        }
        else {
          keyDerivationSpec = new PBKDF2KeyAndParameterSpec(keyDerivationAlgorithm_.getParameter(),
              password, keyLength);
        }
        kdfKeyGen.init(keyDerivationSpec);
      }
      catch (CodingException e) {
        throw new CMSException("Could not decode the key derivation parameters of "
            + keyDerivationAlgorithm_.getName(), e);
      }

      kek = kdfKeyGen.generateKey();

      // wipe() runs on the caller's buffer once the KEK exists, so that buffer can't feed a second
      // derivation.
      password.wipe();
    }
    catch (NoSuchAlgorithmException e) {
      throw new CMSException("Unknown key derivation algorithm"
          + keyDerivationAlgorithm_.getName(), e);
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new CMSException("Unknown key derivation algorithm"
          + keyDerivationAlgorithm_.getName(), e);
    }
    catch (GeneralSecurityException e) {
      throw new CMSException("Could not determine the size of the key encryption algorithm: "
          + keyEncryptionAlgorithm_.getName(), e);
    }
  }

  private SecretKey unwrapKey(AlgorithmID encryptionAlgIdentifer, String keyAlgorithmName)
      throws IllegalStateException, IllegalBlockSizeException, BadPaddingException,
      InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
      ShortBufferException, NoSuchPaddingException, CMSException {

    byte[] formattedKey = getEncryptedKey();

    // the content encryption key algorithm here is needed for two reasons
    // #1 are the algorithm parameters of the CEK algorithm needed for the unwrap operation
    // #2 what is the block size of the desired algorithm
    AlgorithmParameters contentEncryptionParams = getContentEncryptionAlgorithm()
        .getAlgorithmParameters();

    Cipher cipher = Cipher.getInstance(getCipherTransformation(getContentEncryptionAlgorithm()));
    int blockSize = cipher.getBlockSize();

    int formattedKeyLength = formattedKey.length;

    // verify that the formatted key is of a practical length...
    try {
      // The unwrap needs a second-last block as IV and whole blocks for CBC. Shorter or ragged
      // input is rejected before any decryption.
      if (formattedKeyLength < 2 * blockSize) {
        throw new IllegalArgumentException("formatted CEK is too short");
      }
    }
    catch (IllegalStateException e3) {
      throw e3;
    }
    
    try {
      if (formattedKeyLength % blockSize != 0) {
        throw new IllegalArgumentException(
            "formatted CEK is not an integral number of blcks: " + blockSize);
      }
    }
    catch (IllegalStateException e2) {
      throw e2;
    }
    

    byte[] theIV = new byte[blockSize];

    // use the 2nd last block as IV for decrypting the last block
    System.arraycopy(formattedKey, formattedKeyLength - 2 * blockSize, theIV, 0, theIV.length);

    // step one: decrypt the last block with the KEK
    cipher.init(Cipher.DECRYPT_MODE, this.kek, new IvParameterSpec(theIV));
    // The wrapped key is decrypted from the outside in. With the second-last ciphertext block as
    // IV, the last block decrypts on its own. For a 32-byte key and 16-byte blocks, the IV is
    // bytes 0..15 and the block decrypted is bytes 16..31.
    cipher.update(formattedKey, formattedKeyLength - blockSize, blockSize, theIV, 0);

    // step 2: feed the recovered block into the cipher and decrypt all blocks
    cipher.update(theIV);
    // This pass removes the outer encryption layer. The inner layer is then removed below with the
    // IV kept in the content encryption parameters.
    byte[] finalWrappedKey = cipher.update(formattedKey, 0, formattedKeyLength);

    // final step: unwrap the key with the content encryption parameters
    cipher.init(Cipher.DECRYPT_MODE, this.kek, contentEncryptionParams);
    byte[] key = cipher.doFinal(finalWrappedKey);

    verifyCheckBytes(key);

    // The arguments follow formatKey's layout: the key starts after the 4-byte header, and its
    // length comes from the first byte.
    SecretKey myCEK = new iaik.security.cipher.SecretKey(key, CHECK_LENGTH, key[0],
        keyAlgorithmName);

    return myCEK;
  }

  private void verifyCheckBytes(byte[] decryptedKey) throws CMSException {
    // the length of the key is stored in front of the key
    byte byteCount = decryptedKey[0];

    try {
      // A 16-byte key in a 32-byte block passes, since 16 + 4 <= 32. A stored length that runs
      // past the decrypted data is rejected.
      if (byteCount + CHECK_LENGTH > decryptedKey.length) {
        throw new CMSException("Encrypted CEK key length is not what was expected: " + byteCount);
      }
    }
    catch (CMSException e1) {
      throw e1;
    }
    
    // the check bytes are the complements of the first key bytes
    try {
      // Layout is [len][~k0][~k1][~k2][k0 k1 ...], as written by formatKey. Byte idx is checked
      // against the complement of key byte idx-1, which sits at idx+3.
      for (int idx = 1; idx < CHECK_LENGTH; idx++) {
        byte checkByte = decryptedKey[idx];
        if (checkByte != (byte) ~decryptedKey[idx + 3]) {
          throw new CMSException("Wrapped CEK is corrupt: byte " + idx);
        }
      }
    }
    catch (CMSException e1) {
      throw e1;
    }
  }

  /**
   * Returns the cipher transformation without padding for the cipher specified by the given
   * algorithmID object.
   * 
   * @exception NoSuchAlgorithmException if an unsupported algorithm is specified
   */
  private static String getCipherTransformation(AlgorithmID algID) throws NoSuchAlgorithmException {
    // Padding is stripped so the cipher handles the exact block layout built here.
    // "AES/CBC/PKCS5Padding" becomes "AES/CBC/NoPadding", and "AES/CBC" becomes
    // "AES/CBC/NoPadding".
    String implName = algID.getImplementationName();
    // strip the padding part of a full transformation
    if (implName.indexOf("/") != implName.lastIndexOf("/")) {
      implName = implName.substring(0, implName.lastIndexOf("/"));
    }
    return implName + "/NoPadding";
  }

  public SecretKey decryptKey(Key recipientKey, String keyAlgorithm) throws CMSException,
      InvalidKeyException {

	    /*
	     * make sure recipientKey is valid for decrypting the CEK and record reference to it.
	     */
	    if (!(recipientKey instanceof SecretKey)) {
	      throw new InvalidKeyException("Need a secret key for decrypting the content encryption key!");
	    }
	    // A given KEK replaces any KEK derived earlier on this object.
	    this.kek = (SecretKey) recipientKey;
	
	    if (keyAlgorithm == null) {
	      try {
	        keyAlgorithm = getContentEncryptionAlgorithm().getRawImplementationName();
	      }
	      catch (NoSuchAlgorithmException ex) {
	          throw new CMSException("The encryption algorithm " + getContentEncryptionAlgorithm(), ex);
	      }
	    }
	
	    // strip everything up to and including "Wrap"
	    int wrapIdx = keyAlgorithm.indexOf("Wrap");
	    if (wrapIdx > 0) {
	      wrapIdx += "Wrap".length();
	      if (wrapIdx < keyAlgorithm.length()) {
	        keyAlgorithm = keyAlgorithm.substring(wrapIdx++);
	      }
	    }
	    
	    try {
	      return unwrapKey(this.keyEncryptionAlgorithm_, keyAlgorithm);
	    }
	    catch (Exception e) {
	        throw new CMSException("Couldn't unwrap the CEK using the given KEK", e);
	    }
  }

  /**
   * Decrypts the content encryption key with the given KEK; the key identifier is ignored.
   */
  public SecretKey decryptKey(Key recipientKey, KeyIdentifier id, String keyAlgorithm)
      throws java.security.InvalidKeyException,
      CMSException {
    return decryptKey(recipientKey, keyAlgorithm);
  }

  public void encryptKey(SecretKey cek) throws CMSException {
    try {
      // An object that already holds an encrypted key is never re-wrapped. A later call with a
      // different CEK leaves the stored bytes unchanged.
      if (encryptedKey != null) {
        return;
      }
    }
    catch (Exception e4) {
      throw e4;
    }

    try {
      if (keyEncryptionAlgorithm_ == null) {
        throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
      }
    }
    catch (Exception e3) {
      throw e3;
    }

    try {
      // A KEK comes only from a constructor given one, from a password constructor, or from a
      // prior decryptKey call.
      if (kek == null) {
        throw new NullPointerException("A KEK hasn't been derived or specified.");
      }
    }
    catch (Exception e2) {
      throw e2;
    }

    try {
      if (cek == null) {
        throw new NullPointerException("Cannot encrypt a null key!");
      }
    }
    catch (Exception e1) {
      throw e1;
    }

    AlgorithmID encryptionAlgCode = getContentEncryptionAlgorithm();
    Cipher cipher = null;

    try {
      // Obtain the required Cipher instance.
      cipher = Cipher.getInstance(getCipherTransformation(encryptionAlgCode));

      // KEK the encryption cipher.
      cipher.init(Cipher.ENCRYPT_MODE, kek, encryptionAlgCode.getAlgorithmParameters());
      // now that the cipher is initialized, add array of check bytes.
      byte[] keyBytes = formatKey(cek, cipher);

      // encrypt the formatted CEK twice
      encryptedKey = finishWrap(keyBytes, cipher);

    }
    catch (Exception e) {
      throw new CMSException("Unable to encrypt the symmetric key", e);
    }
  }

  private byte[] finishWrap(byte[] rawCEK, Cipher encipher) throws NoSuchAlgorithmException,
      InvalidParameterSpecException {

    byte[] result = null;
    AlgorithmParameters myAlgParams = this.keyEncryptionAlgorithm_.getAlgorithmParameters();

    PWRIKekWrapParameterSpec s = myAlgParams
        .getParameterSpec(PWRIKekWrapParameterSpec.class);

    // Records the IV the cipher actually used, so the encoded parameters let unwrapKey's final
    // init reproduce the inner layer.
    s.getEncryptionAlgorithm().setAlgorithmParameters(encipher.getParameters());

    // The changed parameters are set again on the key encryption algorithm, so they are the ones
    // that get encoded.
    keyEncryptionAlgorithm_.setAlgorithmParameters(myAlgParams);

    // Enciphered content CEK
    byte[] inter = encipher.update(rawCEK);
    result = encipher.update(inter);

    return result;
  }

  /**
   * Prepends the length byte and three check bytes to the raw CEK and pads it with random bytes
   * to the cipher's block size.
   * 
   * @param cek The key to be encrypted.
   * @param myCipher The cipher whose block size is used.
   */
  private byte[] formatKey(SecretKey cek, Cipher myCipher) throws CMSException {
    byte[] rawCEK = cek.getEncoded();

    int keyLength = rawCEK.length;
    int blockSize = myCipher.getBlockSize();

    int amount = keyLength + CHECK_LENGTH;

    // When the header and key already fill whole blocks, pad is a full block, never zero. A
    // 16-byte key with 16-byte blocks gives 20 + 12 = 32 bytes. A 12-byte key gives 16 + 16 = 32.
    int pad = blockSize - (amount % blockSize);

    byte[] result = new byte[keyLength + CHECK_LENGTH + pad];

    // first byte holds the key length
    result[0] = (byte) keyLength;
    // check bytes: complements of the first three key bytes
    result[1] = (byte) ~rawCEK[0];
    result[2] = (byte) ~rawCEK[1];
    result[3] = (byte) ~rawCEK[2];

    System.arraycopy(rawCEK, 0, result, CHECK_LENGTH, rawCEK.length);

    if (pad != 0) {
      SecureRandom sr = Entrust.getDefaultSecureRandomInstance();

      byte[] randomBytes = new byte[pad];
      sr.nextBytes(randomBytes);
      System.arraycopy(randomBytes, 0, result, result.length
          - randomBytes.length, randomBytes.length);
    }

    return result;
  }

  /**
   * get the algorithm spec that contains the real algorithm used to encrypt the message.
   * 
   * @return the AlgorithmID
   */
  private final AlgorithmID getContentEncryptionAlgorithm() throws CMSException {

    // the algorithm id is carried inside the PWRI KEK wrap parameters
    try {
      // Fails with a CMSException when the key encryption parameters don't hold a
      // PWRIKekWrapParameterSpec. This can happen after decoding a foreign identifier.
      return getKeyEncryptionAlgorithm().getAlgorithmParameters().getParameterSpec(PWRIKekWrapParameterSpec.class)
          .getEncryptionAlgorithm();
    }
    catch (InvalidParameterSpecException e) {
      throw new CMSException("Couldn't get the PWRIKekWrapParameterSpec", e);
    }
    catch (NoSuchAlgorithmException e2) {
      throw new CMSException("Couldn't get the PWRIKekWrapParameterSpec", e2);
    }
  }

  /**
   * Sets a new key wrap algorithm. No validation of the algorithm is done at this point.
   * 
   * @param id algorithm to be used in the wrap operation
   * @exception NoSuchAlgorithmException if the PWRI KEK algorithm parameters are not supported
   */
  private void setKekAlgorithm(AlgorithmID id) throws NoSuchAlgorithmException,
      InvalidParameterSpecException {

    // The outer identifier is always cms_pwri_kek. The given id travels only inside its
    // PWRIKekWrapParameterSpec, which getContentEncryptionAlgorithm reads back.
    AlgorithmParameters algParams = AlgorithmParameters.getInstance(AlgorithmID.cms_pwri_kek
        .getName());
    algParams.init(new PWRIKekWrapParameterSpec(id));

    keyEncryptionAlgorithm_ = (AlgorithmID) AlgorithmID.cms_pwri_kek.clone();
    keyEncryptionAlgorithm_.setAlgorithmParameters(algParams);
  }

  /**
   * Lists the recipient identifiers associated with this RecipientInfo.
   * 
   * @return an empty array, since no KeyIdentifiers can be used to identify this RecipientInfo
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // A password recipient carries no identifier, so this list is always empty and the
    // isRecipientInfoFor checks never match.
    return new KeyIdentifier[0];
  }

  /**
   * Returns true if this is the recipient info for the specified key identifier.
   * 
   * @param rid The key identifier to check
   * @return true if this is the recipient info for the specified key identifier
   */
  public boolean isRecipientInfoFor(KeyIdentifier rid) {
    return false;
  }

  /**
   * Returns a non-null certificate identifier if this is the recipient info for the specified
   * certificate.
   * 
   * @param recipientCert The certificate to check
   * @return a certificate identifier if this is the recipient info
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCert) {
    return null;
  }

  /**
   * Returns the encrypted key of this PasswordRecipientInfo.
   * 
   * @return the raw bytes of the encrypted key
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * Method implemented for the RecipientInfo interface. Returns the encrypted key.
   */
  public byte[] getEncryptedKey(KeyIdentifier rid) throws CMSException {
    return encryptedKey;
  }

  /**
   * Returns the key derivation algorithm for this PasswordRecipientInfo.
   * 
   * @return the key derivation algorithm for this PasswordRecipientInfo
   */
  public AlgorithmID getKeyDerivationAlgorithm() {
    return keyDerivationAlgorithm_;
  }

  public String toString() {
    StringBuilder str = new StringBuilder(200);

    try {
      str.append("version: ").append(version_).append("\n");
      str.append("KEK: ").append(kek).append("\n");
      str.append("derivationKeyAlgorithm: ").append(
          keyDerivationAlgorithm_ == null ? "not set" : keyDerivationAlgorithm_).append("\n");
      str.append("keyEncryptionAlgorithm: ").append(keyEncryptionAlgorithm_).append("\n");

      str.append("encryptedKey: ").append(
          encryptedKey == null ? "not set" : Util.toString(encryptedKey));
    }
    catch (NullPointerException np) {
      throw np;
    }

    return str.toString();
  }

  /**
   * Clones this PasswordRecipientInfo object.
   * 
   * @return Returns a clone of this PasswordRecipientInfo object.
   */
  public RecipientInfo makeClone() {

    PasswordRecipientInfo ret;

    ret = new PasswordRecipientInfo();

    try {
      if (encryptedKey != null) {
        ret.encryptedKey = new byte[encryptedKey.length];
        System.arraycopy(encryptedKey, 0, ret.encryptedKey, 0, encryptedKey.length);
      }
    }
    catch (NullPointerException np) {
      throw np;
    }

    // The KEK and both AlgorithmID objects are shared with the clone. Only the encrypted key bytes
    // are copied.
    ret.kek = kek;
    ret.keyDerivationAlgorithm_ = keyDerivationAlgorithm_;
    ret.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
    ret.securityProvider_ = securityProvider_;
    ret.version_ = version_;

    return ret;
  }

  /**
   * Returns the Key Encryption Key (KEK) previously set or derived.
   */
  public SecretKey getKEK() {
    return this.kek;
  }

  /**
   * Password is required to decrypt a PasswordRecipientInfo.
   */
  public boolean isPasswordRequired() {
    return true;
  }

}
