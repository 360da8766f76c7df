package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * This class represents an EncryptedData structure.<br/>
 * This is a minimal memory-footprint implementation using streams whenever applicable. 
 * Use instances of this class if you want to work with specially large EncryptedData objects.
 * So in general, this EncryptedData class does
 * enable handling large EncryptedData objects with low memory consumption. But you
 * have to be aware of being forced to process content data in order to ensure
 * minimal memory consumption.
 * 
 * EncryptedData ::= SEQUENCE {<br/>
 *     version CMSVersion,<br/>
 *     encryptedContentInfo EncryptedContentInfo,<br/>
 *     unprotectedAttrs [1] IMPLICIT SET SIZE (1..MAX) OF Attribute OPTIONAL }
 *
 */
public class EncryptedDataStream implements ContentStream, EOFListener {

  private static boolean debugMode;

  /**
   * The version of the message.
   */
  protected int version_ = 0;

  /**
   * Available block size of the underlying stream.
   */
  protected int blockSize_ = -1;

  /**
   * The encryptedContentInfo of this EncryptedData.
   */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /**
   * The optional unprotected attributes.
   */
  protected Attribute[] unprotectedAttrs_;

  /**
   * Our SecurityProvider.
   */
  protected SecurityProvider securityProvider_ = SecurityProvider.getSecurityProvider();
    
  static {
    // debug output stays switched off for this class
    debugMode = false;
    // Debug output is on only if the global switch and the local flag are both set; the local flag
    // is fixed to false, so it stays off.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Protected, no-arg constructor.
   */
  protected EncryptedDataStream() {
  }


  /**
   * Creates an EncryptedDataStream object from the passed EncryptedContentInfo object. 
   * No content will be encrypted.
   * <p>
   * Use the setupCipher() method to make this object use a specific key.
   * 
   * @param encryptedContentInfo_ the EncryptedContentInfo that is to be used for this EncryptedData.
   * @see EncryptedData#setupCipher
   */
  public EncryptedDataStream(EncryptedContentInfoStream encryptedContentInfo_) {
    this();
    this.encryptedContentInfo_ = encryptedContentInfo_;
  }

  
  /**
   * Create an EncryptedData object with data type id-data.
   *
   * @param content the input stream to read the content from.
   * @param blockSize the block size to use for encoding.
   */
  public EncryptedDataStream(InputStream content, int blockSize) {
    this(ObjectID.cms_data, content, blockSize);
  }

  /**
   * Create a EncryptedData object with the specified content type.
   *
   * @param type the type of this EncryptedData.
   * @param content the input stream to read the content from.
   * @param blockSize the block size to use for encoding.
   */
  public EncryptedDataStream(ObjectID type, InputStream content, int blockSize) {
    this();
    encryptedContentInfo_ = new EncryptedContentInfoStream(type, content);
    encryptedContentInfo_.setBlockSize(blockSize);
    // The block size is stored both here and in the content info so that a later toASN1Object(-1)
    // still encodes with it.
    blockSize_ = blockSize;
  }

  /**
   * Creates an EncryptedData from an DERInputStream.
   * @param inputStream a DERInputStream providing the DER-encoded data.
   * @exception IOException if an I/O error occurs.
   * @exception CMSParsingException if the InputStream cannot be parsed properly.
   */
  public EncryptedDataStream(InputStream inputStream) throws IOException, CMSParsingException {
    this();
    decode(inputStream);
  }

  /**
   * Set the block size if the underlying stream is a block cipher stream. Affects
   * the resulting BER encoding.
   * @param blockSize an int specifying the length of one block.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Get the block size if the underlying stream is a block cipher stream. Affects
   * the resulting BER encoding.
   * @return an int specifying the length of one block.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  
  /**
   * Kept after decode so that notifyEOF can read the trailing unprotected attributes from the same
   * stream once the content has been consumed.
   */
  protected DerInputStream m_encryptedData;
  
  /**
   * Decode this object from a DerInputStream.
   * @param derInputStream the DerInputStream providing the DER encoded EncryptedData.
   * @exception CMSParsingException if the InputStream cannot be parsed properly.
   * @exception IOException if an I/O error occurs.
   */
  public void decode(InputStream derInputStream) throws IOException, CMSParsingException {
    if (!(derInputStream instanceof DerInputStream)) {
      derInputStream = new DerInputStream(derInputStream);
    }
    // decode the main EncryptedData -----------------------------------------------------------------------
    m_encryptedData = ((DerInputStream)derInputStream).readSequence();
    version_ = m_encryptedData.readInteger().intValue();
    // The content info reads from the shared sequence stream, so nothing after it may be read
    // until its content has been fully consumed.
    encryptedContentInfo_ = new EncryptedContentInfoStream(m_encryptedData);
  }

  /**
   * Setup the cipher for to-be-encrypted content with the algorithm and password-based key 
   * computed from passed values, using 2000 iterations.<br>
   * 
   * @param oid the AlgorithmID specifying the encryption algorithm; its parameters
   * are set by this method.
   * @param passwd the password to apply.
   * @exception NoSuchAlgorithmException if the algorithm is not supported by the provider.
   * @exception InvalidKeyException if the key cannot be generated from the algorithm parameters.
   */
   public void setupCipher(AlgorithmID oid, char[] passwd) throws NoSuchAlgorithmException, InvalidKeyException {
     setupCipher(oid, passwd, 2000); // 2000 iterations by default
   }
  
  /**
   * Setup the cipher for to-be-encrypted content with the algorithm and password-based key 
   * computed from passed values.<br>
   * A random salt is generated and, together with the iteration count, stored as
   * parameters of the passed AlgorithmID.
   * 
   * @param oid the AlgorithmID specifying the encryption algorithm; its parameters
   * are set by this method.
   * @param passwd the password to apply.
   * @param iterationCount specifies the strength of the generated key (iterations).
   * @exception NoSuchAlgorithmException if the algorithm is not supported by the provider.
   * @exception InvalidKeyException if the key cannot be generated from the algorithm parameters.
   */
   public void setupCipher(AlgorithmID oid, char[] passwd, int iterationCount) 
                                        throws NoSuchAlgorithmException, InvalidKeyException {
    try {
      // The parameter spec must be created first: it writes the fresh salt and iteration count
      // into oid, and getPBEKey and the cipher setup then see those parameters.
      AlgorithmParameterSpec aps = createParameterSpec(oid, iterationCount); 
      Key key = securityProvider_.getPBEKey(passwd, oid);
      encryptedContentInfo_.setupCipher(oid, key, aps);      
    } catch (Exception ex) {
      // Any failure, including an unknown algorithm, is reported as InvalidKeyException, so the
      // declared NoSuchAlgorithmException is never thrown from here.
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    }    
  }
   
   
   /**
    * Sets up the cipher with a password-based key, reusing the content encryption
    * algorithm of the EncryptedContentInfo and its PBE parameters.
    */
   public void setupCipher(char[] passwd) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
                                                 InvalidParameterSpecException, InvalidKeyException {
     AlgorithmID ai = encryptedContentInfo_.getContentEncryptionAlgorithm();
     // This overload is for decryption: salt and iteration count come from the decoded algorithm
     // parameters, so setupCipher(oid, passwd) must not be used, because it would make a new salt.
     AlgorithmParameterSpec spec = ai.getAlgorithmParameters("PBE").getParameterSpec(PBEParameterSpec.class);
     try {
       Key key = securityProvider_.getPBEKey(passwd, ai);
       encryptedContentInfo_.setupCipher(key, spec);
     } catch (Exception ex) {
        throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
     }
   }
   


   AlgorithmParameterSpec createParameterSpec(AlgorithmID oid, int iterationCount) 
     throws NoSuchAlgorithmException,InvalidAlgorithmParameterException,InvalidParameterSpecException {
     // construct AlgorithmParameterSpec for this encryption algorithm
     SecureRandom sr = securityProvider_.getSecureRandom();
     // A new 8-byte salt is drawn on every call, so two encryptions with the same password still
     // give different keys.
     byte[] salt = new byte[8];
     sr.nextBytes(salt);
     PBEParameterSpec aps = new PBEParameterSpec(salt, iterationCount);    
     // we must encode these parameters and put to AlgorithmID
     SEQUENCE seq = new SEQUENCE();
     seq.addComponent(new OCTET_STRING(salt));
     seq.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
     // The encoded parameters are SEQUENCE { OCTET STRING salt, INTEGER iterations }, e.g. 8 salt
     // bytes and 2000; this changes the passed AlgorithmID in place.
     oid.setParameter(seq);
     return aps;
   }
  

  /**
   * Set the unprotectedAttributes of this EncryptedData message.
   * @param unprotectedAttributes an array with Attributes.
   */
  public void setUnprotectedAttributes(Attribute[] unprotectedAttributes) {
    // The array is stored as given, not copied; passing null still sets version 2.
    unprotectedAttrs_ = unprotectedAttributes;
    // unprotected attributes require version 2
    version_ = 2;
  }


  public ObjectID getContentType() {
    return ObjectID.cms_encryptedData;
  }


  /**
   * Get the version of this EncryptedData object.
   * @return an int specifying the version number.
   */
  public int getVersion() {
    return version_;
  }



  /**
   * Get the unprotectedAttributes of this EncryptedData.
   * @return an array holding the unprotected Attributes or null if no 
   * unprotected attributes are available.
   */
   public Attribute[] getUnprotectedAttributes() {
     return unprotectedAttrs_;
   }

  /**
   * Get a special unprotectedAttribute of this stream.
   * @param type ObjectID of the attribute to get.
   * @return the first attribute which ID is type or null if no 
   * unprotectedAttributes are available or an attribute of the given type does not exist.
   */
  public Attribute getUnprotectedAttribute(ObjectID type) {
    if (unprotectedAttrs_ == null) {
      return null;
    }
    for (int i=0; i<unprotectedAttrs_.length; i++) {
      if (unprotectedAttrs_[i].getType().equals(type)) {
        return unprotectedAttrs_[i];
      }
    }
    return null;
  }


  /**
   * Return the input stream of the EncryptedContentInfo. When the end of this
   * stream is reached, the optional unprotected attributes are decoded.
   * @return the content input stream.
   */
  public InputStream getInputStream() {
    // Unprotected attributes follow the content in the encoding, so they become available only
    // after this stream reaches its end and notifyEOF runs; before that getUnprotectedAttributes
    // returns null.
    NotifyEOFInputStream eofStream = new NotifyEOFInputStream(encryptedContentInfo_.getInputStream());
    eofStream.addEOFListener(this);
    return eofStream;
  }



  /**
   * Get this EncryptedData as ASN1Object.
   * @return the EncryptedData as ASN1Object
   * @exception CMSException if encoding fails.
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }


  /**
   * Get this EncryptedData as ASN1Object.
   * @param blockSize an int specifying the block size to use. -1 means use data
   *  set by setBlockSize.
   * @return the EncryptedData as ASN1Object
   * @exception CMSException if encoding fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    // Zero and negative values both fall back to the stored block size.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    try {
      if (blockSize > 0) {
        encryptedContentInfo_.setBlockSize(blockSize);
      }

    } catch (Exception ex) {
      throw ex;
    }

    // now start to encode EncryptedData ===============================
    SEQUENCE result = new SEQUENCE(true);

    // component 1: version
    result.addComponent(new INTEGER(version_));

    // component 2: encryptedContentInfo_
    result.addComponent(encryptedContentInfo_.toASN1Object());

    // component 3 (optional): unprotectedAttrs
    try {
      // An empty array is left out, because the SET must hold at least one element.
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object attrsSet = ASN.createSetOf(unprotectedAttrs_);
        CON_SPEC t = new CON_SPEC(1, attrsSet, true);
        result.addComponent(t);
      }
    } catch (CodingException ex) {
      throw new CMSException ("Error encoding unprotetced attributes: " + ex.getMessage());
    }
    return result;
  }


  /**
   * Writes the DER encoded representation of this EncryptedData
   * to the specified OutputStream.
   * This will cause the underlying InputStream to be read and encrypted!<br>
   *
   * @param out the <code>OutputStream</code> to write to.
   * @exception IOException if writing fails.
   */
  public void writeTo(OutputStream out) throws IOException {        
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
  
  /**
   * Writes the DER encoded representation of this EncryptedData
   * to the specified OutputStream.
   * This will cause the underlying InputStream to be read and encrypted!<br>
   *
   *
   * @param out the <code>OutputStream</code> to write to.
   * @param blockSize an int which specifies the block size to use for this encoding.
   * @exception IOException if writing fails.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }        
  }


  /**
   * Return the encryptedContentInfo of this EncryptedData. 
   * @return the encryptedContentInfo of this EncryptedData
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }


  /**
   * Provides a String representation of this EncryptedData
   * containing version, EncryptedContentInfo and unprotected attributes.
   * @param verbose ignored; the same String is returned either way.
   * @return A string containing the information as mentioned above.
   */
  public String toString(boolean verbose) {
    StringBuffer result = new StringBuffer();

    result.append("Version: " + version_ + "\n");
    result.append("EncryptedContentInfo:\n");
    result.append(encryptedContentInfo_.toString());

    // add other unprotectedAttrs if available.
    if (unprotectedAttrs_ != null) {
      result.append("unprotected attributes:\n");
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        result.append(unprotectedAttrs_[i].toString());
      }
    }

    return result.toString();
  }

  public String toString() {
    return toString(false);
  }


  // -------------------------------------- interface EOFListener ---------------------------
  
  
  /**
   * Decode the optional unprotected attributes. Will be called when
   * the underlying EncryptedContentInfoStream (NotifyEOFInputStream)
   * has consumed all content data.
   * @exception IOException if decoding above fails.
   */
  public void notifyEOF() throws IOException {
    // note that we also have to decode the unprotectedAttrs_ here
    if (m_encryptedData.nextIsContextSpecific()) {
      try {
        // 17 is the universal SET tag hidden by the implicit [1] tag.
        int contextTag = m_encryptedData.readContextSpecific(17);
        if (contextTag != 1) {
          throw new CodingException("Invalid tag for unprotected attributes: " + contextTag);
        }
        unprotectedAttrs_ = (Attribute[])ASN.parseSequenceOf(DerCoder.decode(m_encryptedData), Attribute.class);
      } catch (CodingException ex) {          
        throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
      }      
    }
  }

}
