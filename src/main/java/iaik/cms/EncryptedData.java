package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a EncryptedData.<br/>
 * This is a fully in-memory implementation of EncryptedData. Use instances of this
 * class if you want to work with EncryptedData objects in memory.
 * 
 * EncryptedData ::= SEQUENCE {<br/>
 *     version CMSVersion,<br/>
 *     encryptedContentInfo EncryptedContentInfo,<br/>
 *     unprotectedAttrs [1] IMPLICIT SET SIZE (1..MAX) OF Attribute OPTIONAL }
 *
 * 
 */
public class EncryptedData extends EncryptedDataStream implements Content {

  /**
   * Protected, no-arg constructor.
   */
  protected EncryptedData() {    
  }

  /**
   * Creates an EncryptedData object from the passed EncryptedContentInfo object. 
   * No content will be encrypted.
   * <p>
   * Use the setupCipher() method to make this object use a specific key.
   * 
   * @param encryptedContentInfo_ the EncryptedContentInfo that is to be used for this EncryptedData.
   * @see EncryptedData#setupCipher
   */
  public EncryptedData(EncryptedContentInfo encryptedContentInfo_) {
    this();
    this.encryptedContentInfo_ = encryptedContentInfo_;
  }


  /**
   * Creates an EncryptedData object with the passed content. 
   * This content will be treated as plain text and encrypted once a cipher
   * has been set up.
   * 
   * <p>
   * Use the setupCipher(AlgorithmID, char[]) method to make this object use a specific algorithm.
   * 
   * @param content the content bytes.
   * @see EncryptedData#setupCipher
   */
  public EncryptedData(byte[] content) {
    this(ObjectID.cms_data, content);
  }
  
  
  /**
   * Creates an EncryptedData object with the passed content. 
   * This content will be treated as plain text and encrypted once a cipher
   * has been set up.
   * 
   * <p>
   * Use the setupCipher(AlgorithmID, char[]) method to make this object use a specific algorithm.
   * 
   * @param contentType the type of the content. This is an ID usually starting with "1.2.840.113549.1.7."   
   * @param content the content bytes.
   * @see EncryptedData#setupCipher
   */
  public EncryptedData(ObjectID contentType, byte[] content) {
    this();
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, content);
  }
  
  
  /**
   * Creates an EncryptedData object from a ASN1Object.
   * @param encryptedData the encoded EncryptedData as ASN1Object.
   * @exception CMSParsingException if the ASN1Object does not represent a valid EncryptedData object.
   */
  public EncryptedData(ASN1Object encryptedData) throws CMSParsingException {    
    decode(encryptedData);
  }      
 
  
  

  /**
   * Creates an EncryptedData object from an InputStream.
   * @param inputStream an InputStream providing the DER encoded data.
   * @exception IOException if an I/O error occurs.
   * @exception CMSParsingException if the InputStream cannot be parsed properly.
   */
  public EncryptedData(InputStream inputStream) throws IOException, CMSParsingException {
    decode(inputStream);
  }      
  
  
  /**
   * Decode this object from an ASN.1 object.
   * @param asn1 the object to decode.
   * @exception CMSParsingException if the ASN1Object does not represent a valid EncryptedData.
   */
  public void decode(ASN1Object asn1) throws CMSParsingException {    
    try {
      // The object is DER encoded and parsed again so that both decode paths share one parser;
      // every failure, including I/O, surfaces as CMSParsingException with only the message kept.
      decode(new ByteArrayInputStream(DerCoder.encode(asn1)));
    } catch (Exception ex) {        
      throw new CMSParsingException(ex.getMessage());
    }
  }
  
  
  /**
   * Decode this object from an InputStream.
   * @param inputStream an InputStream providing the DER encoded data.
   * @exception IOException if reading fails.
   * @exception CMSParsingException if the InputStream cannot be parsed properly.
   */
  public void decode(InputStream inputStream) throws IOException, CMSParsingException { 
    
    // A caller may hand in a DerInputStream positioned inside an outer structure; wrapping it
    // again would lose that position, so only plain streams get wrapped.
    if (!(inputStream instanceof DerInputStream)) {
      inputStream = new DerInputStream(inputStream);
    }
    // decode the main EncryptedData -----------------------------------------------------------------------
    DerInputStream derInput = ((DerInputStream)inputStream).readSequence();
    // The version is read as is and not checked; a message with unprotected attributes is expected
    // to carry 2, but any value decodes.
    version_ = derInput.readInteger().intValue();
    encryptedContentInfo_ = new EncryptedContentInfo();
    // The whole EncryptedContentInfo, content included, is read into memory here, so the optional
    // attributes that follow can be parsed at once instead of waiting for end of stream as the
    // streaming parent does.
    encryptedContentInfo_.decode(derInput);
    
    // decode unprotectedAttrs if present.
    if (derInput.nextIsContextSpecific()) {
      try {
        // 17 is passed as the expected universal tag of the implicitly tagged element, so [1]
        // IMPLICIT is read as a SET.
        int contextTag = derInput.readContextSpecific(17);
        if (contextTag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " + contextTag);
        }
        unprotectedAttrs_ = (Attribute[])ASN.parseSequenceOf(DerCoder.decode(derInput), Attribute.class);
      } catch (CodingException ex) {          
        throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
      }      
    }
  }    

  
  /**
   * Get this content.
   * @return the content as byte array.
   */
  public byte[] getContent() {
    // The cast holds only when the info was built or decoded by this class; an
    // EncryptedContentInfoStream handed in through a subclass constructor would fail here.
    return ((EncryptedContentInfo)encryptedContentInfo_).getContent();
  }



  /**
   * Get this EncryptedData as ASN1Object.
   * @param blockSize an int specifying the block size to use. -1 means use data
   *  set by setBlockSize.
   * @return the EncryptedData as ASN1Object
   * @exception CMSException if encoding fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    // Zero and negative values both mean "use the stored block size"; if that is also not
    // positive, the content is encoded in definite-length form.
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
    SEQUENCE result = new SEQUENCE(blockSize > 0);

    // component 1: version
    result.addComponent(new INTEGER(version_));

    // component 2: encryptedContentInfo_
    result.addComponent(encryptedContentInfo_.toASN1Object());

    // component 3 (optional): unprotectedAttrs
    try {
      // An empty array is treated like null and the field is left out, because the SET is defined
      // with at least one element.
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object attrsSet = ASN.createSetOf(unprotectedAttrs_);
        // Implicit tagging replaces the SET tag with [1], matching the decoder, which expects
        // universal tag 17 under it.
        CON_SPEC t = new CON_SPEC(1, attrsSet, true);
        result.addComponent(t);
      }
    } catch (Exception ex) {
      throw new CMSException("Error encoding unprotected attributes: " + ex.getMessage());      
    }
    return result;
  }


  /**
   * Get the DER encoded representation of this EncryptedData.
   * @return a byte array holding the encoded EncryptedData.
   * @exception CMSException if encoding fails.
   */
  public byte[] getEncoded() throws CMSException {

    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), os);
      return os.toByteArray();
      
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }


}
