package iaik.cms;

import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
  * This class implements the SEQUENCE type EnvelopedData in a
  * streaming manner.
  *
  * @see ContentStream
  */
public class EnvelopedDataStream implements ContentStream, EOFListener {
  
  /*---------------------------------------------------------------------------
  | MEMBERS
  ---------------------------------------------------------------------------*/

  /**
    * Debug flag.
    */
  private static boolean debug = false;
  
  protected int version_;

  protected OriginatorInfo originatorInfo_;

  protected Vector<RecipientInfo> recipientInfos_; 

  protected EncryptedContentInfoStream encryptedContentInfo_; 

  protected SecretKey symmetricKey_;
  
  protected int blockSize_ = -1;
  
  protected Attribute[] unprotectedAttrs_;

  protected DerInputStream m_envelopedData;
    

	/*---------------------------------------------------------------------------
	  | METHODS
	  ---------------------------------------------------------------------------*/

	/**
   * Creates an empty EnvelopedDataStream.
   */	
  protected EnvelopedDataStream() {
    version_           = 0;
    recipientInfos_    = new Vector<RecipientInfo>();
  }
  
  /**
    * Creates an EnvelopedData object with the given parameters.
    *
    * @param unencryptedContent the raw content that will be wrapped in
    * a PKCS#7 EncryptedContentInfo object.
    * @param cea the algorithm to be used for content encryption.
    */
  public EnvelopedDataStream(InputStream unencryptedContent, AlgorithmID cea) 
      throws NoSuchAlgorithmException {
    // A block size of -1 leaves the choice to the encrypted content info, so no buffering size is
    // forced here.
    this(ObjectID.cms_data, unencryptedContent, cea, -1);
  }
  
  /**
    * Creates an EnvelopedData object with the given parameters.
    *
    * @param contentType the content being an ObjectID
    * @param unencryptedContent the raw content that will be wrapped in
    * a PKCS#7 EncryptedContentInfo object.
    * @param cea the algorithm to be used for content encryption.
    */
  public EnvelopedDataStream(ObjectID contentType, 
                             InputStream unencryptedContent,
                             AlgorithmID cea) throws NoSuchAlgorithmException {
    this(contentType, unencryptedContent, cea, -1);
  }
  
  /**
    * Creates an EnvelopedData object with the given parameters.
    *
    * @param unencryptedContent the raw content that will be wrapped in
    * a PKCS#7 EncryptedContentInfo object.
    * @param cea the algorithm to be used for content encryption.
    * @param blockSize the block size of the symmetric cipher. Needed to
    * determine the blocksize of the output. Set blocksize greater than 0 
    * to enforce buffering. For stream ciphers set blockSize to 0.
    */
  public EnvelopedDataStream(InputStream unencryptedContent, AlgorithmID cea,
                             int blockSize) throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, unencryptedContent, cea, blockSize);
  }

  /**
    * Creates an EnvelopedData object with the given parameters.
    *
    * @param contentType the content being an ObjectID
    * @param unencryptedContent the raw content that will be wrapped in
    * a PKCS#7 EncryptedContentInfo object.
    * @param cea the algorithm to be used for content encryption.
    * @param blockSize the block size of the symmetric cipher. Needed to
    * determine the blocksize of the output. Set blocksize greater than 0 
    * to enforce buffering. For stream ciphers set blockSize to 0.
    */
  public EnvelopedDataStream(ObjectID contentType,
                             InputStream unencryptedContent, AlgorithmID cea,
                             int blockSize) throws NoSuchAlgorithmException {
    this();
    encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, unencryptedContent);
    // The generated content key is kept so toASN1Object can wrap it for every recipient added
    // later; decoded objects leave it null and wrap nothing.
    symmetricKey_ = encryptedContentInfo_.setupCipher(cea, blockSize);
  }
  
  /**
    * Creates an EnvelopedDataStream from the given recipient infos and
    * encrypted content info.
    */
  public EnvelopedDataStream(RecipientInfo[] recipientInfos, 
                             EncryptedContentInfoStream encryptedContentInfo) {
    // Recipient infos go through addRecipientInfo one by one so each can raise the version to 2.
    this();
    setRecipientInfos(recipientInfos);
    encryptedContentInfo_ = encryptedContentInfo;
  }
    
  public EnvelopedDataStream(InputStream in) 
    throws CMSParsingException, IOException {
      this();
    decode(in);
  }

  /**
   * Parsing is lazy: only the header fields are read here, and the content stays unread in
   * m_envelopedData until getInputStream is drained, after which notifyEOF reads the trailing
   * unprotected attributes.
   */
  @Override
  public void decode(InputStream in) 
    throws IOException, CMSParsingException {
      
    // Callers may pass a DerInputStream already positioned at the structure; wrapping it again
    // would lose that position.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
        
    m_envelopedData = ((DerInputStream)in).readSequence();
      
    version_ = m_envelopedData.readInteger().intValue();

    // OriginatorInfo is optional and is the only field that may appear before the recipient infos
    // as a context-specific element, so any tag other than 0 is rejected.
    if (m_envelopedData.nextIsContextSpecific()) {
      int tag;
      try {
        tag = m_envelopedData.readContextSpecific(16);
        if (tag != 0) {
          throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
        }
      } catch (IOException e) {
        throw e;
      }
      originatorInfo_ = new OriginatorInfo(m_envelopedData);
    }
      
    recipientInfos_ = Util.getVector(RecipientInfo.parseRecipientInfos(m_envelopedData));
    
    encryptedContentInfo_ = new EncryptedContentInfoStream(m_envelopedData);
  }

	/**
	  * Returns the content type object identifier for EnvelopedData.
	  *
    * @return ObjectID the OID for EnvelopedData
		*/
	@Override
	public ObjectID getContentType() {
		return ObjectID.cms_envelopedData;
	}

  /**
    * Sets or replaces the OriginatorInfo of this object.
    *
    * @param originatorInfo info providing details about the originator of the message.
    */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    originatorInfo_ = originatorInfo;
    // Setting originator info forces version 2 even when the info is empty and will not be
    // encoded.
    version_ = 2;
  }

  /**
    * Sets or replaces the RecipientInfos of this object.
    *
    * @param recipientInfo info providing details about the recipients of the message.
    */
  public void setRecipientInfos(RecipientInfo[] recipientInfo) {
    // The list is cleared first, so a null array fails after the old recipients are already gone.
    recipientInfos_.removeAllElements();
    for (int i = 0; i < recipientInfo.length; i++) {
      addRecipientInfo(recipientInfo[i]);
    }
  }

  /**
    * Adds a <code>RecipientInfo</code> to this object.
    *
    * @param recipientInfo a <code>RecipientInfo</code> of an recipient.
    */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    recipientInfos_.addElement(recipientInfo);
    // The version is only ever raised here, never lowered, so removing a higher-version recipient
    // later keeps version 2.
    if (recipientInfo.getVersion() > 0) {
      // a RecipientInfo with a version above 0 requires version 2
      version_ = 2;
    }
    
  }

  /**
    * Sets or replaces the unprotected attributes of this object.
    *
    * @param unprotectedAttrs unprotected attributes.
    */
  public void setUnprotectedAttributes(Attribute[] unprotectedAttrs) {
    unprotectedAttrs_ = unprotectedAttrs;
    // Version 2 is set even for null or empty attributes, which toASN1Object then leaves out.
    version_ = 2;
  }

  /**
   * Sets the blocksize of the underlying cipher. This enforces buffering
   * and padding.
   *
   * @param blockSize the block size of the block cipher used for content encryption.
   *
   */
  @Override
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }
  
  @Override
  public int getBlockSize() {
    return blockSize_;
  }
  
  /**
    * Setup the cipher to decrypt the encrypted content using the 
    * private key for the recipient info at the given index.
    * The key is used for decrypting the symmetric encryption key
    * and then the content cipher is set up.
    *
    * @param key the recipient's private key.
    * @param recipientInfoIndex the zero-based index number of the 
    * <code>RecipientInfo</code> identifying which recipient's private-key 
    * shall decrypt the encrypted content.
    * @exception InvalidKeyException if the given key is not suitable to
    * decrypt the symmetric encryption key.
    * @exception CMSException if the symmetric key cannot be decrypted.
    * @exception NoSuchAlgorithmException if any of the algorithms used for decryption is not supported by the installed providers.
    */
  public void setupCipher(Key key, int recipientInfoIndex) 
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    // An index outside the list throws ArrayIndexOutOfBoundsException from Vector rather than a
    // CMSException.
    RecipientInfo recipientInfo 
      = (recipientInfos_.elementAt(recipientInfoIndex));
    setupCipher(recipientInfo.decryptKey(key));
  }
    
  /**
    * Setup the cipher to decrypt the encrypted content using the 
    * given password and the recipient info at the given index.
    *
    * @param password the password
    * @param recipientInfoIndex the zero-based index number of the 
    * <code>RecipientInfo</code> to be used.
    * @exception Exception if the password isn't required for the selected
    * recipient info or the content cipher cannot be set up.
    */
  public void setupCipher(SecureStringBuffer password, int recipientInfoIndex) 
      throws Exception {
    setupCipher(password, recipientInfos_.elementAt(recipientInfoIndex));
  }
  
  /**
    * Setup the cipher to decrypt the encrypted content using the 
    * given password and recipient info.
    * The recipient info must be a <code>PasswordRecipientInfo</code>.
    *
    * @param password the password
    * @param recipientInfo the <code>RecipientInfo</code> to be used.
    * @exception Exception if password isn't required for <code>recipientInfo</code>
    * or the content cipher cannot be set up.
    */
  public void setupCipher(SecureStringBuffer password, RecipientInfo recipientInfo) 
      throws Exception {
    try {
      if (!recipientInfo.isPasswordRequired()) {
         throw new Exception("Password isn't required for this recipient info");
      }
    } catch (Exception e) {
      throw e;
    }
    // The cast holds only if isPasswordRequired is true solely for PasswordRecipientInfo;
    // otherwise this throws ClassCastException.
    setupCipher(((PasswordRecipientInfo)recipientInfo).decryptKey(password));
  }
  
  /**
    * Setup the cipher to decrypt the encrypted content using the 
    * private-key identified by the passed key-identifier.
    * The <code>RecipientInfo</code> for the given <code>KeyIdentifier</code> is used
    * for decrypting the symmetric encryption key and then the content cipher is set up.
    *
    * @param key the user's private key corresponding to <code>recipidentifier</code>
    * @param recipidentifier the <code>KeyIdentifier</code> identifying which recipient's private-key 
    * shall decrypt the encrypted content.
    * @exception CMSException if no <code>RecipientInfo</code> for the given <code>recipidentifier</code> is
    * included in this <code>EnvelopedDataStream</code>.
    * @exception InvalidKeyException if the given key is not suitable to 
    * decrypt a symmetric encryption key.
    * @exception NoSuchAlgorithmException if any of the algorithms used for decryption is not supported by the installed providers.
    */
  public void setupCipher(Key key, KeyIdentifier recipidentifier) 
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    RecipientInfo recipientInfo = getRecipientInfo(recipidentifier);
    try {
      if (recipientInfo == null) {
         throw new CMSException("No recipient for the given recipient identifier included!");
      }
    } catch (CMSException e) {
      throw e;
    }
    setupCipher(recipientInfo.decryptKey(key, recipidentifier));
  }
  
  /**
    * Setup the cipher to decrypt the encrypted content using the 
    * private key of the recipient with the given certificate.
    * The first <code>RecipientInfo</code> matching the certificate is used
    * for decrypting the symmetric encryption key and then the content cipher is set up.
    *
    * @param key the recipient's private key.
    * @param reciCert the certificate of the recipient.
    * @exception InvalidKeyException if the given key is not suitable to
    * decrypt the symmetric encryption key.
    * @exception CMSException if none of the <code>RecipientInfo</code>s included 
    * in this object belongs to the given certificate.
    * @exception NoSuchAlgorithmException if any of the algorithms used for decryption is not supported by the installed providers.
    */
  public void setupCipher(Key key, X509Certificate reciCert) 
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    RecipientInfo recipientInfo = null;
    CertificateIdentifier recipidentifier = null;
    // The first recipient info that matches the certificate wins; later matches are never tried
    // even if decryption with the first fails.
    Enumeration keysEnum = recipientInfos_.elements();
    while (keysEnum.hasMoreElements()){
       recipientInfo = (RecipientInfo)keysEnum.nextElement();
       recipidentifier = recipientInfo.isRecipientInfoFor(reciCert);
       if (recipidentifier != null) {
         break;
       }
    }
    try {
      // The identifier is checked instead of recipientInfo, since recipientInfo still holds the
      // last element after a loop with no match.
      if (recipidentifier == null) {
         throw new CMSException("No recipient for the given recipient identifier included!");
      }
    } catch (CMSException e) {
      throw e;
    }
    setupCipher(recipientInfo.decryptKey(key, recipidentifier));
  }
    
  /**
    * Setup the cipher to decrypt the encrypted content using the given symmetric 
    * key.
    *
    * @param cek symmetric content encryption key for decryption.
    * @exception CMSException if the content cipher cannot be set up.
    * @exception InvalidKeyException if the given key is not suitable for decryption.
    * @exception NoSuchAlgorithmException if any of the algorithms used for decryption is not supported by the installed providers.
    */
  public void setupCipher(Key cek) 
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    encryptedContentInfo_.setupCipher(cek);
  }
  
  /**
   * The returned stream reports EOF back here, which is what triggers reading the unprotected
   * attributes that follow the content.
   */
  public InputStream getInputStream() {
    // This must be called after a setupCipher overload when reading, so the content is decrypted
    // as it streams.
    NotifyEOFInputStream nis = new NotifyEOFInputStream(encryptedContentInfo_.getInputStream());
    nis.addEOFListener(this);
    return nis;
  }

	/** 
	  * Returns the version of this object.
	  *
    * @return int The version of this object.
		*/ 
	public int getVersion() {
		return version_;
	}

  /** 
	  * Returns the OriginatorInfo of this object.
	  *
    * @return the OriginatorInfo.
		*/ 
	public OriginatorInfo getOriginatorInfo() {
		return originatorInfo_;
	}

  /** 
	  * Returns the RecipientInfos of this object.
	  *
    * @return the RecipientInfos.
		*/ 
	public RecipientInfo[] getRecipientInfos() {
		// A new array is returned each call; changing it does not change this object's list.
		return (RecipientInfo[]) 
      Util.toArray(recipientInfos_, RecipientInfo.class);
	}

  /**
    * Returns the <code>RecipientInfo</code> object for the specified
    * recipient or null if this object does not contain any 
    * <code>RecipientInfo</code> for the given certificate.
    * @param recip the certificate of the recipient identifying the requested 
    * <code>RecipientInfo</code>.
    * @return the <code>RecipientInfo</code> object for the specified
    * recipient or null.
    */
  public RecipientInfo getRecipientInfo(X509Certificate recip) {
    RecipientInfo recipientInfo;
    Enumeration keysEnum = recipientInfos_.elements();
    while (keysEnum.hasMoreElements()){
       recipientInfo = (RecipientInfo)keysEnum.nextElement();
       if (recipientInfo.isRecipientInfoFor(recip) != null)
         return recipientInfo;
    }
    return null;
  }

  /**
    * Returns the <code>RecipientInfo</code> object for the specified
    * recipient or null, if this object does not contain a
    * <code>RecipientInfo</code> for <code>recipidentifier</code>.
    * @param recipidentifier the KeyIdentifier of the recipient.
    * @return the <code>RecipientInfo</code> object for the specified
    * recipient or null, if this object does not contain a
    * <code>RecipientInfo</code> for <code>recipidentifier</code>.
    */
  public RecipientInfo getRecipientInfo(KeyIdentifier recipidentifier) {
    RecipientInfo recipientInfo;
    Enumeration keysEnum = recipientInfos_.elements();
    while (keysEnum.hasMoreElements()){
       recipientInfo = (RecipientInfo)keysEnum.nextElement();
       if (recipientInfo.isRecipientInfoFor(recipidentifier))
        return recipientInfo;
    }
    return null;
  }
  
	/**
	  * Returns the EncryptedContentInfo of this object.
	  *
    * @return the EncryptedContentInfo.
		*/
	public EncryptedContentInfoStream getEncryptedContentInfo() {
		return encryptedContentInfo_;
	}

	/**
	  * Returns the unprotected attributes.
	  * If no unprotected attributes are present, this method returns null.
	  *
    * @return the unprotected attributes or null.
		*/
	public Attribute[] getUnprotectedAttributes() {
		return unprotectedAttrs_;
	}

	/**
	  * Returns the unprotected attribute addressed by the given OID.
	  * If the specified unprotected attribute is not present, this method
    * returns null.
	  *
    * @return the unprotected attribute addressed by the given OID
    * or null.
		*/
	public Attribute getUnprotectedAttribute(ObjectID oid) {
    if (unprotectedAttrs_ == null)
      return null;
		for (int i = 0; i < unprotectedAttrs_.length; i++) {
			// A null type on any stored attribute throws NullPointerException here.
			if (unprotectedAttrs_[i].getType().equals(oid))
				return unprotectedAttrs_[i];
		}
		return null;
	}

  /**
    * Returns an ASN.1 object from this object.
    * 
    * @return ASN1Object The ASN.1 object corresponding to this
    * object.
    * @exception CMSException If this object does not contain
    * a valid ASN.1 object.
    */
  @Override
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * A bs of 0 or below falls back to the stored block size, so the default -1 from toASN1Object
   * defers to setBlockSize.
   */
  protected ASN1Object toASN1Object(int bs) 
      throws CMSException {
    try {
      if (bs <= 0) {
        bs = blockSize_;  
      }
      
      if (recipientInfos_ == null) {
         throw new CMSException("No recipients specified.");
      }
      
      // The key is wrapped again for every recipient on each encoding, so recipients added after
      // the first write are covered by the next one.
      if (symmetricKey_ != null) {
        // Encrypt the content encryption key for each recipient:
        Enumeration keysEnum = recipientInfos_.elements();
        while (keysEnum.hasMoreElements()){
          ((RecipientInfo)keysEnum.nextElement()).encryptKey(symmetricKey_);
        }        
      }
      
      SEQUENCE seq;
      // The block size must reach the content info before its ASN.1 form is built, since it
      // decides whether the content is written in chunks.
      encryptedContentInfo_.setBlockSize(bs);
      // Any bs other than 0 builds the sequence with indefinite-length encoding, so streamed
      // content can be written without knowing its length; 0 gives a definite length.
      seq = new SEQUENCE(bs != 0);
      
      seq.addComponent(new INTEGER(version_));
      
      if ((originatorInfo_ != null) && (!originatorInfo_.isEmpty())) {
        // originatorInfo is optional:
        seq.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }
      
      // The recipient infos are always written, even when the list is empty.
      seq.addComponent(RecipientInfo.encodeSequence(recipientInfos_));
      
      seq.addComponent(encryptedContentInfo_.toASN1Object());

      if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
        // unprotectedAttributes are optional:
        ASN1Object attributes = ASN.createSetOf(unprotectedAttrs_);
        seq.addComponent(new CON_SPEC(1, attributes, true));
      }
      return seq;
    } catch (CodingException e) {
      throw new CMSException(e.toString());
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }
  
  public void writeTo(OutputStream os, int bs) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(bs), os);
    } catch (CMSException e) {
      // Unlike the one-argument writeTo, this keeps the CMSException as the cause.
      throw (IOException) new IOException(e.toString()).initCause(e);
    }
  }

  @Override
  public String toString() {
    return toString(false);
  }

  /**
    * Returns all the CMS objects contained in this object as a huge String.
    *
    * @param verbose if set all recipient infos of this object
    * will be printed as well.
    * @return a String representing all CMS objects contained in this object.
    */
  @Override
  public String toString(boolean verbose) {
    StringBuffer buf = new StringBuffer();
    buf.append("Version: " + version_ + "\n");
    if ((originatorInfo_ != null) && (!originatorInfo_.isEmpty())) {
      buf.append("originatorInfo: " + originatorInfo_ + "\n");
    }
    if (verbose) {
      for (int i=0; i<recipientInfos_.size(); i++) {
        buf.append("\nRecipientInfo " + (i+1) + ":{\n");
        buf.append(recipientInfos_.elementAt(i).toString());
        buf.append("\n}");
      }
    } else {
      buf.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    }
    buf.append("\nEncryptedContentInfo: {\n");
    buf.append(encryptedContentInfo_.toString() + "}");
    if (unprotectedAttrs_ != null) {
      buf.append("unprotected attributes:\n");
      for (int i=0; i<unprotectedAttrs_.length; i++) {
        buf.append(unprotectedAttrs_[i].toString());
      }
    }
    return buf.toString();
  }

  @Override
  public void notifyEOF() throws IOException {
    // Called once the content stream ends; only then is the parser positioned after the encrypted
    // content, where the optional [1] unprotected attributes may follow.
    if (!m_envelopedData.nextIsContextSpecific()) {
      return;
    }
    try {
      int tag;
      try {
        tag = m_envelopedData.readContextSpecific(17);
        if (tag != 1) {
          throw new CodingException("Invalid tag for unprotected attributes: "
                                    + tag);
        }
      } catch (CodingException e) {
        throw e;
      }
      
      ASN1Object asn1Attributes = DerCoder.decode(m_envelopedData);
      // This replaces any attributes set before decoding.
      unprotectedAttrs_ = (Attribute[])
        ASN.parseSequenceOf(asn1Attributes, Attribute.class);
    } catch (CodingException ex) {
      throw new IOException("Error parsing unprotected attributes: "
                            + ex.getMessage());
    }
  }
    
  static {
    // Debug output stays off unless both the global CMS debug mode and the local flag are set.
    debug = DebugCMS.getDebugMode() && debug;
  }
}
