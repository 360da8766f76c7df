package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * This class represents the EncryptedContentInfo structure defined in RFC
 * 2630<P>
 * The ASN.1 syntax as defined in RFC 2630 is: <PRE>
 * <P>
 * EncryptedContentInfo ::= SEQUENCE {
 *   contentType			ContentType,
 *   contentEncryptionAlgorithm	ContentEncryptionAlgorithmIdentifier,
 *   encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL 
 * }
 * </pre>
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

  // specific for EncryptedContentInfo

  /**
   * The encrypted content.
   */
  byte[] encryptedContent;

  /**
   * Creates an empty EncryptedContentInfo.
   */
  protected EncryptedContentInfo() {
  }

  /**
   * Creates an EncryptedContentInfo.
   *
   * @param contentType_ the type identifier of the content.
   * @param encryptedContent the encrypted content.
   */
  public EncryptedContentInfo(ObjectID contentType_, byte[] encryptedContent)
  {

    this();

    // The array is stored, not copied, so later changes to it by the caller show up here.
    this.encryptedContent = encryptedContent;
    this.contentType_ = contentType_;
  }

  /**
   * Creates an EncryptedContentInfo with the given content type and
   * content encryption algorithm.
   *
   * @param contentType_ the type identifier of the content.
   * @param contentEncryptionAlgorithm_ the content encryption algorithm.
   */
  public EncryptedContentInfo(ObjectID contentType_,
    AlgorithmID contentEncryptionAlgorithm_) {

    this();
    this.contentType_ = contentType_;
    this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithm_;
  }

  /**
   * Creates an EncryptedContentInfo from a parsed ASN.1 object.
   *
   * @param encryptedContentInfo the ASN.1 object
   *
   * @exception CMSParsingException if parsing fails due to malformed data.
   */
  public EncryptedContentInfo(ASN1Object encryptedContentInfo)
    throws CMSParsingException  {

    this();
    decode(encryptedContentInfo);
  }

  /**
   * Creates an EncryptedContentInfo from a DER encoded stream.
   *
   * @param in the input stream to read the DER encoded EncryptedContentInfo from.
   *
   * @exception IOException if reading of data fails due to any I/O error.
   * @exception CMSParsingException if parsing fails due to malformed data.
   */
  public EncryptedContentInfo(InputStream in) throws IOException,
    CMSParsingException  {

    this();
    decode(in);
  }

  /**
   * Decodes an EncryptedContentInfo from the given ASN.1 object.
   *
   * @param encryptedContentInfo the ASN.1 object.
   *
   * @exception CMSParsingException if parsing fails due to malformed data.
   */
  public void decode(ASN1Object encryptedContentInfo)
    throws CMSParsingException {

    if (encryptedContentInfo == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    }

    try {
      // The ASN.1 object is encoded and then read back through the stream parser, so both ways of
      // building the object go through one decode path.
      byte[] encoded = DerCoder.encode(encryptedContentInfo);
      if (encoded == null) {
        throw new CMSParsingException("Error parsing ASN.1 object!");
      }
      decode(new ByteArrayInputStream(encoded));
    } catch(IOException ex) {
      // Only the message of the I/O error is kept; its stack trace and cause are dropped.
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Decodes an EncryptedContentInfo from the given InputStream.
   *
   * @param in the InputStream to read the data from
   *
   * @exception CMSParsingException if parsing fails due to malformed data.
   */
  @Override
  protected void decode(InputStream in) throws IOException,
    CMSParsingException  {

    super.decode(in);
    // The whole encrypted content is read into memory here, so the stream from the superclass is
    // used up afterwards.
    if (this.inputStream_ != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamCopier sc = new StreamCopier(this.inputStream_, out);
      sc.copyStream();
      this.encryptedContent = out.toByteArray();
    }
    // content will be set when decrypted...
  }

  /**
   * Set the key for the to be processed encrypted content stored in
   * EncryptedContentInfo. The key-argument here will always be the
   * content-encryption-key.
   *
   * @param algorithmID the AlgorithmID representing the content-encryption
   *        algorithm.
   * @param contentEncryptionKey the secret key to use for decryption or
   *        verification.
   * @param algParamSpec the AlgorithmParameterSpec holding special
   *        algorithm specific info.
   *
   * @exception NoSuchAlgorithmException if the algorithm is not
   *            supported.
   * @exception InvalidKeyException if the key is invalid for this
   *            specific algorithm.
   * @exception InvalidAlgorithmParameterException if algorithm specific
   *            parameters are invalid.
   */
  @Override
  public void setupCipher(AlgorithmID algorithmID, Key contentEncryptionKey,
    AlgorithmParameterSpec algParamSpec) throws NoSuchAlgorithmException,
    InvalidKeyException, InvalidAlgorithmParameterException {

    try {
      // After this call the cipher, if one was created, is ready for decryption with the given key
      // and parameters.
      super.setupCipher(algorithmID, contentEncryptionKey, algParamSpec);

      // With no cipher or no encrypted content there is nothing to decrypt, so the method returns
      // without error.
      if (this.cipher_ == null) {
        return;
      }

      if (this.encryptedContent == null) {
        return;
      }

      // decrypted content should be available after next statement
      try {
        // The field is overwritten with the plaintext, so after this it no longer holds
        // ciphertext, and another setupCipher call would decrypt the plaintext again.
        this.encryptedContent = this.cipher_.doFinal(this.encryptedContent);
      } catch (BadPaddingException bpe) {
        // Padding and block size failures are rethrown as InvalidAlgorithmParameterException,
        // which keeps the declared exception list short; a wrong key often shows up as a padding
        // error.
        throw new InvalidAlgorithmParameterException(
          "Padding error at content encryption: "+bpe.getMessage());
      } catch (IllegalBlockSizeException ibse) {
          throw new InvalidAlgorithmParameterException(
            "Illegal block size for content encryption: "+
            ibse.getMessage());
      }
    } catch (NoSuchAlgorithmException ex) {
      throw ex;
    }
  }

  /**
   * Set the key for the to be processed encrypted content stored in
   * EncryptedContentInfo. The key-argument here will always be the
   * content-encryption-key.
   *
   * @param algorithmID the AlgorithmID representing the content-encryption
   *        algorithm.
   * @param contentEncryptionKey the secret key to use for decryption or
   *        verification.
   * @param algParams the AlgorithmParameters holding special algorithm
   *        specific info.
   *
   * @exception NoSuchAlgorithmException if the algorithm is not
   *            supported.
   * @exception InvalidKeyException if the key is invalid for this
   *            specific algorithm.
   * @exception InvalidAlgorithmParameterException if algorithm specific
   *            parameters are invalid.
   */
  @Override
  public void setupCipher(AlgorithmID algorithmID, Key contentEncryptionKey,
    AlgorithmParameters algParams) throws NoSuchAlgorithmException,
    InvalidKeyException, InvalidAlgorithmParameterException {

    try {
      super.setupCipher(algorithmID, contentEncryptionKey, algParams);

      if (this.cipher_ == null) {
        return;
      }

      if (this.encryptedContent == null) {
        return;
      }

      // decrypted content should be available after next statement
      try {
        // As in the other overload, the ciphertext in this field is replaced by the plaintext.
        this.encryptedContent = this.cipher_.doFinal(this.encryptedContent);
      } catch (BadPaddingException bpe) {
        throw new InvalidAlgorithmParameterException(
          "Padding error at content encryption: "+bpe.getMessage());
      } catch (IllegalBlockSizeException ibse) {
        throw new InvalidAlgorithmParameterException(
          "Illegal block size for content encryption: "+
          ibse.getMessage());
      }
    } catch (NoSuchAlgorithmException ex) {
      throw ex;
    }
  }

 /**
  * Set the key to use for the to be processed encrypted content
  * EncryptedContentInfo is part of. The key-argument here will always be
  * the content-encryption-key.
  *
  * @param contentEncryptionKey the secret key to use for decryption or
  *        verification.
  * @param algParamSpec the AlgorithmParameterSpec holding special
  *        algorithm specific info.
  *
  * @exception NoSuchAlgorithmException if the algorithm is not
  *            supported.
  * @exception InvalidKeyException if the key is invalid for this
  *            specific algorithm.
  * @exception InvalidAlgorithmParameterException if algorithm specific
  *            parameters are invalid.
  */
  @Override
  public void setupCipher(Key contentEncryptionKey,
    AlgorithmParameterSpec algParamSpec) throws NoSuchAlgorithmException,
    InvalidKeyException, InvalidAlgorithmParameterException {

    try {
      super.setupCipher(contentEncryptionKey, algParamSpec);

      // Unlike the overloads that take an AlgorithmID, this one does not check cipher_ for null
      // before using it.
      if (this.encryptedContent == null) {
        return;
      }

      try {
        // This also replaces the ciphertext with the plaintext, so it must run only once per
        // decoded object.
        this.encryptedContent = this.cipher_.doFinal(this.encryptedContent);
      } catch (BadPaddingException bpe) {
        throw new InvalidAlgorithmParameterException(
          "Padding error: "+bpe.toString());
      } catch (IllegalBlockSizeException ibse) {
        throw new InvalidAlgorithmParameterException(
          "Illegal blocksize: "+ibse.toString());
      }
    } catch (NoSuchAlgorithmException nsae) {
      throw nsae;
    }
  }

 /**
  * Set the key to use for the to be processed encrypted content
  * EncryptedContentInfo is part of. The key-argument here will always be
  * the content-encryption-key.
  *
  * @param contentEncryptionKey the secret key to use for decryption or
  *        verification.
  * @param algParams the AlgorithmParameters holding special algorithm
  *        specific info.
  *
  * @exception NoSuchAlgorithmException if the algorithm is not
  *            supported.
  * @exception InvalidKeyException if the key is invalid for this
  *            specific algorithm.
  * @exception InvalidAlgorithmParameterException if algorithm specific
  *            parameters are invalid.
  */
  @Override
  public void setupCipher(Key contentEncryptionKey, 
    AlgorithmParameters algParams) throws NoSuchAlgorithmException,
    InvalidKeyException, InvalidAlgorithmParameterException {

    try {
      super.setupCipher(contentEncryptionKey, algParams);

      if (this.encryptedContent == null) {
        return;
      }

      try {
        // This replaces the ciphertext with the plaintext in the same way as the overloads above.
        this.encryptedContent = this.cipher_.doFinal(this.encryptedContent);
      } catch (BadPaddingException bpe) {
        throw new InvalidAlgorithmParameterException(
          "Padding error: "+bpe.toString());
      } catch (IllegalBlockSizeException ibse) {
        throw new InvalidAlgorithmParameterException(
          "Illegal blocksize: "+ibse.toString());
      }
    } catch (NoSuchAlgorithmException nsae) {
      throw nsae;
    }
  }

  /**
   * Returns an ASN.1 representation of this object.
   *
   * @return the ASN.1 representation of this object.
   *
   * @exception CMSException
   */
  @Override
  public ASN1Object toASN1Object() throws CMSException {

    try {
      if (this.contentEncryptionAlgorithm_ == null) {
        throw new CMSException("contentEncryptionAlgorithm field not set!");
      }
    } catch (CMSException e) {
      throw e;
    }

    boolean def;
    // Unlike EncapsulatedContentInfoStream, the default block size of -1 gives false here, so only
    // a positive block size sets this flag.
    def = this.blockSize_ > 0;

    SEQUENCE seq = new SEQUENCE(def);
    OCTET_STRING os;

    seq.addComponent(this.contentType_);
    seq.addComponent(this.contentEncryptionAlgorithm_.toASN1Object());
    // if encryptedContent was defined set it:
    if ((this.encryptedContent == null) || 
      (this.encryptedContent.length <= 0)) {
      return seq;
    }

    if (this.blockSize_ > 0) {
      // The byte array is wrapped in a stream so the OCTET STRING can be split into chunks of
      // blockSize_ bytes.
      os = new OCTET_STRING(new ByteArrayInputStream(this.encryptedContent),
      this.blockSize_);
    } else {
      os = new OCTET_STRING(this.encryptedContent);
    }
    // The true flag makes the [0] tag IMPLICIT, as the EncryptedContent syntax requires, so the
    // OCTET STRING tag is replaced rather than wrapped.
    CON_SPEC tmp = new CON_SPEC(0, os, true);
    seq.addComponent(tmp);
    return seq;
  }

  /**
   * Returns the content contained in this object.
   *
   * @return the content contained in this object.
   */
  public byte[] getContent() {
    // This returns the stored array, not a copy, and after a setupCipher call it holds the
    // decrypted content.
    return this.encryptedContent;
  }

  /**
   * Returns an InputStream on the content contained in this object.
   *
   * @return an InputStream on the content contained in this object.
   */
  @Override
  public InputStream getInputStream()  {
    InputStream in;
    byte[] content = getContent();
    if (content != null) {
      in = new ByteArrayInputStream(content);
    } else {
      in = null;
    }
    return in;
  }

  /**
   * Checks whether the object contains content (encrypted data).
   *
   * @return true if the object contains content (encrypted data), false
   *         otherwise.
   */
  @Override
  public boolean hasContent() {
    boolean hasContent;
    // This checks the byte array, not the superclass stream, so only content that was read into
    // memory counts.
    hasContent = (this.encryptedContent != null);
    return hasContent;
  }

  /**
   * Returns the DER encoding of this object.
   *
   * @return the DER encoding of this object.
   *
   * @exception CMSException if DER encoding of the object fails.
   */
  public byte[] getEncoded() throws CMSException {
    byte[] encoded;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), out);
      encoded = out.toByteArray();
    } catch (IOException ioe) {
        throw new CMSException(ioe.getMessage());
    }
    return encoded;
  }
}
